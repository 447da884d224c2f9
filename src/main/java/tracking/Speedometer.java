/*
 * Draws a speed dial on a host view's canvas and keeps the dial's options. setSpeed stores the
 * latest speed, maximum and average without redrawing. startAnimation, reset and the option
 * setters schedule the redraw. onDraw then reads the fields to draw the ring, the ticks, a needle
 * or a filled arc, the rim marks and the text. Angles follow the canvas convention, clockwise from
 * the positive x axis, so the dial runs from lower left over the top to lower right. saveState and
 * loadState carry the options through a JSON object, and loadState also picks speed or pace
 * display and refreshes the unit label.
 */
package tracking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONObject;

import app.collect.JsonHelper;
import app.collect.UnitConverter;

/**
 * The speedometer meter: a 240 degree dial with a scale up to the speed limit, a needle (or a
 * filled arc) at the current speed, marks at the average and maximum speeds, and the value as
 * text. Its options are kept in the meter's JSON.
 */
public class Speedometer
{
	/**
	 * 150 degrees is lower left. With the 240 degree sweep the dial ends at 390, which is 30
	 * degrees, lower right, leaving a 120 degree gap at the bottom.
	 */
	private static final float START_ANGLE = 150f;
	private static final float SWEEP = 240f;

	private final View host;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arc = new RectF();

	/**
	 * Volatile, so each read in onDraw sees the latest write from any thread. The values are in
	 * the unit that UnitConverter.mpsToKmhOrMph converts for display.
	 */
	private volatile double speed = 0, maxSpeed = 0, avgSpeed = 0;
	private volatile long timestamp = 0;
	private volatile boolean metric = true;
	private volatile boolean pace = false;
	/**
	 * Kept in step with pace and metric by refreshLabels.
	 */
	private String unitLabel = "km/h";

	private int backgroundColor = Color.BLACK, primaryColor = Color.WHITE, secondaryColor = Color.GRAY;
	/**
	 * Zero means not set, and onDraw then takes the canvas size.
	 */
	private int width = 0, height = 0;

	// Options
	private double speedLimit = UnitConverter.kmhToMetersPerSecond(50.0);
	private int displayMode = 0; // 0 scale and value, 1 scale only, 2 value only
	private boolean bellButton = true;
	private boolean automaticBell = false;
	private boolean needle = true;
	private boolean inaccuracyBarRight = false;
	private boolean paceIndicatorLow = false;

	public Speedometer(View host)
	{
		this.host = host;
	}

	/** The scale step: 1, 2 or 5 times a power of ten, not below the value. */
	public static double getNiceStep(double value)
	{
		// The negated test also sends NaN to 1, since NaN > 0 is false.
		if (!(value > 0))
		{
			return 1;
		}

		// Example: 7.3 gives magnitude 1 and fraction 7.3, rounded up to 10. 0.03 gives magnitude
		// 0.01 and fraction 3, so the step is 0.05.
		final double magnitude = Math.pow(10, Math.floor(Math.log10(value)));
		final double fraction = value / magnitude;
		final double nice = (fraction <= 1) ? 1 : (fraction <= 2) ? 2 : (fraction <= 5) ? 5 : 10;
		return nice * magnitude;
	}

	/** How long the needle's opening sweep runs, in milliseconds. */
	public static long getTotalInitDuration()
	{
		return 1200L;
	}

	public void refreshLabels()
	{
		unitLabel = pace ? (metric ? "min/km" : "min/mi") : (metric ? "km/h" : "mph");
	}

	public void reloadLabels()
	{
		refreshLabels();
		// postInvalidate may be called from any thread, unlike invalidate.
		host.postInvalidate();
	}

	public void setMetric(View view, boolean metricUnits)
	{
		// Redraws only when the unit really changes.
		if (metric != metricUnits)
		{
			metric = metricUnits;
			reloadLabels();
		}
	}

	/**
	 * No redraw here; the caller triggers one, for instance with startAnimation.
	 */
	public void setSpeed(double speed, double maxSpeed, double avgSpeed, long timestamp)
	{
		this.speed = speed;
		this.maxSpeed = maxSpeed;
		this.avgSpeed = avgSpeed;
		this.timestamp = timestamp;
	}

	/** Redraws at the next frame and runs the text update with it. */
	public void startAnimation(Runnable updateText)
	{
		// updateText runs before invalidate, so the text drawn in that frame is already current.
		host.postOnAnimation(() -> {
			if (updateText != null)
			{
				updateText.run();
			}
			host.invalidate();
		});
	}

	public void reset()
	{
		setSpeed(0, 0, 0, 0);
		host.postInvalidate();
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	/** The dial follows the view's new size. */
	public void openMenu(int w, int h)
	{
		setSize(w, h);
	}

	public void applyColors(int background, int graphics)
	{
		// The one graphics colour serves as both primary and secondary.
		applyColorScheme(background, graphics, graphics);
	}

	public void applyColorScheme(int background, int primary, int secondary)
	{
		backgroundColor = background;
		primaryColor = primary;
		secondaryColor = secondary;
		host.postInvalidate();
	}

	private float angleOf(double value)
	{
		// A non-positive limit counts as 1 so the division stays defined. Example: a speed at half
		// the limit gives 150 + 240 * 0.5 = 270, the top of the dial. Speeds over the limit stop
		// at 390 and negative ones at 150.
		final double limit = (speedLimit > 0) ? speedLimit : 1;
		return START_ANGLE + (float) (SWEEP * Math.max(0, Math.min(1, value / limit)));
	}

	public void onDraw(Canvas canvas)
	{
		final int w = (width > 0) ? width : canvas.getWidth();
		final int h = (height > 0) ? height : canvas.getHeight();
		// The dial fits the shorter side and is centred in the view.
		final float size = Math.min(w, h);

		if (size <= 0)
		{
			return;
		}

		// Example: on a 400 px square, stroke is 20 and r is 180, so the ring's outer edge sits at
		// 190, inside the 200 px half size.
		final float stroke = size / 20f;
		final float cx = w / 2f, cy = h / 2f, r = size / 2f - stroke;
		arc.set(cx - r, cy - r, cx + r, cy + r);

		canvas.drawColor(backgroundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);

		if (isScaleShown())
		{
			paint.setColor(secondaryColor);
			canvas.drawArc(arc, START_ANGLE, SWEEP, false, paint);

			// Ticks at the nice steps of the limit, in the display unit.
			final double limitShown = UnitConverter.mpsToKmhOrMph(speedLimit, metric);
			// Aims at about ten ticks. A 50 km/h limit gives getNiceStep(5) = 5, with ticks at 0,
			// 5 and so on up to 50. An 80 limit gives step 10 and nine ticks.
			final double step = getNiceStep(limitShown / 10);
			paint.setStrokeWidth(stroke / 4);
			// The 1e-9 slack lets the tick at the limit itself be drawn despite rounding in the
			// repeated additions.
			for (double v = 0; v <= limitShown + 1e-9; v += step)
			{
				final double a = Math.toRadians(START_ANGLE + SWEEP * v / limitShown);
				canvas.drawLine(cx + (float) Math.cos(a) * (r - stroke), cy + (float) Math.sin(a) * (r - stroke),
						cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, paint);
			}
		}

		// Restores the full width after the thinner tick lines.
		paint.setStrokeWidth(stroke);
		paint.setColor(primaryColor);

		if (needle)
		{
			final double a = Math.toRadians(angleOf(speed));
			canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, paint);
		}
		else
		{
			// The sweep is measured from the start angle, so zero speed draws an empty arc.
			canvas.drawArc(arc, START_ANGLE, angleOf(speed) - START_ANGLE, false, paint);
		}

		// Average and maximum marks on the rim.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(secondaryColor);
		// The maximum is drawn after the average and covers it where they coincide.
		for (double v : new double[]{avgSpeed, maxSpeed})
		{
			final double a = Math.toRadians(angleOf(v));
			canvas.drawCircle(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, stroke / 2, paint);
		}

		if (isValueShown())
		{
			paint.setColor(primaryColor);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(size / 5f);
			// The value's baseline sits a fifth of the size below centre. The unit label goes
			// lower, at a third, in smaller type.
			canvas.drawText(valueText(), cx, cy + size / 5f, paint);
			paint.setTextSize(size / 12f);
			canvas.drawText(unitLabel, cx, cy + size / 3f, paint);
		}
	}

	/** The shown value: speed in the display unit, or pace as minutes and seconds per unit. */
	private String valueText()
	{
		final double shown = UnitConverter.mpsToKmhOrMph(speed, metric);
		if (!pace)
		{
			return String.valueOf(Math.round(shown));
		}
		// A zero, negative or NaN speed has no pace and shows a dash.
		if (!(shown > 0))
		{
			return "-";
		}
		// Seconds per km or mile are 3600 divided by the speed per hour. Example: 20 km/h gives
		// 180 s, shown as "3:00". 13 km/h gives 277 s, shown as "4:37".
		final long seconds = Math.round(3600 / shown);
		final long rest = seconds % 60;
		return (seconds / 60) + ":" + (rest < 10 ? "0" : "") + rest;
	}

	/**
	 * A null object comes back as null; otherwise the same object is returned, filled in.
	 */
	public JSONObject saveState(JSONObject json)
	{
		if (json != null)
		{
			JsonHelper.putDouble(json, "speedLimit", speedLimit);
			JsonHelper.putLong(json, "displayMode", displayMode);
			JsonHelper.putBoolean(json, "bellButton", bellButton);
			JsonHelper.putBoolean(json, "automaticBell", automaticBell);
			JsonHelper.putBoolean(json, "needle", needle);
			JsonHelper.putBoolean(json, "inaccuracyBarRight", inaccuracyBarRight);
			JsonHelper.putBoolean(json, "paceIndicatorLow", paceIndicatorLow);
		}

		return json;
	}

	public boolean loadState(JSONObject json)
	{
		if (json == null)
		{
			return false;
		}

		// Each key missing from json keeps its current value.
		speedLimit = json.optDouble("speedLimit", speedLimit);
		displayMode = json.optInt("displayMode", displayMode);
		bellButton = json.optBoolean("bellButton", bellButton);
		automaticBell = json.optBoolean("automaticBell", automaticBell);
		needle = json.optBoolean("needle", needle);
		inaccuracyBarRight = json.optBoolean("inaccuracyBarRight", inaccuracyBarRight);
		paceIndicatorLow = json.optBoolean("paceIndicatorLow", paceIndicatorLow);
		// Pace display follows the stored option, and reloadLabels updates the label and redraws.
		pace = paceIndicatorLow;
		reloadLabels();
		return true;
	}

	public boolean isBellButtonEnabled()
	{
		return bellButton;
	}

	/**
	 * No redraw, since the bell options don't change the dial.
	 */
	public void toggleBellButton()
	{
		bellButton = !bellButton;
	}

	public boolean isAutomaticBellEnabled()
	{
		return automaticBell;
	}

	public void toggleSound()
	{
		automaticBell = !automaticBell;
	}

	public boolean isScaleShown()
	{
		// The scale shows in modes 0 and 1, the value in modes 0 and 2.
		return displayMode != 2;
	}

	public boolean isValueShown()
	{
		return displayMode != 1;
	}

	public void cycleDisplayMode()
	{
		// The mode steps 0, 1, 2, 0. Going back adds 2 mod 3, so 0 goes to 2 without a negative
		// remainder.
		displayMode = (displayMode + 1) % 3;
		host.postInvalidate();
	}

	public void cycleDisplayModeBack()
	{
		displayMode = (displayMode + 2) % 3;
		host.postInvalidate();
	}

	public boolean isIndicatorNeedleEnabled()
	{
		return needle;
	}

	public void toggleIndicatorNeedle()
	{
		needle = !needle;
		host.postInvalidate();
	}

	public boolean isInaccuracyBarRight()
	{
		return inaccuracyBarRight;
	}

	public void toggleInaccuracyBarMode()
	{
		// No redraw, since onDraw doesn't read this option.
		inaccuracyBarRight = !inaccuracyBarRight;
	}

	public boolean isPaceIndicatorLow()
	{
		return paceIndicatorLow;
	}

	public void togglePaceIndicator()
	{
		paceIndicatorLow = !paceIndicatorLow;
		// pace mirrors the option, as in loadState.
		pace = paceIndicatorLow;
		reloadLabels();
	}

	public double getSpeedLimit()
	{
		return speedLimit;
	}

	public void setSpeedLimit(View view, double limit)
	{
		// Non-positive and NaN limits are ignored, which keeps the division in angleOf positive.
		if (limit > 0)
		{
			speedLimit = limit;
			host.postInvalidate();
		}
	}
}
