/*
 * Draws a speedometer dial on the owner view's canvas. Setters store volatile state and post an
 * invalidate, and onDraw reads that state on the next frame. setSize must run before anything is
 * drawn, because onDraw returns while the dial rectangle is empty. Scale labels are rebuilt only
 * when the limit, the units, the paddings or loaded settings change. saveState and loadState carry
 * the limit, the display mode and the toggles, but not the speeds or colors.
 */
package com.dorvero.urbanbiker.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONObject;

import app.collect.JsonHelper;

/**
 * The dial of a speedometer cell: a 270 degree scale up to the speed limit, the needle at the
 * current speed, marks for the average and maximum speed, and the speed as text. Speeds are in
 * meters per second; the scale and text show km/h or mph. Its display settings are saved with the
 * cell's JSON.
 */
public class Speedometer
{
	/**
	 * Android arc angles run clockwise from three o'clock, so the scale starts at lower left and
	 * ends at 405°, which is lower right, leaving a gap at the bottom for the value text.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;
	/**
	 * Ten intervals give eleven tick lines; the even ones are longer and carry the six labels.
	 */
	private static final int TICKS = 10;

	private static final long INIT_ANIMATION_DELAY = 300;
	private static final long INIT_ANIMATION_DURATION = 1200;

	private static final double KMH_PER_MPS = 3.6;
	private static final double MPH_PER_MPS = 2.2369362920544;

	/**
	 * Display modes cycle: 0 scale and value, 1 scale only, 2 value only.
	 */
	private static final int DISPLAY_MODES = 3;

	private final View owner;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF dial = new RectF();
	private volatile int cellWidth = 0, cellHeight = 0, paddingLeft = 0, paddingRight = 0;

	private volatile int backgroundColor = Color.BLACK;

	private volatile boolean metric = true;
	private volatile String[] labels = new String[0];

	private volatile double speed = 0;
	private volatile double maxSpeed = 0;
	private volatile double avgSpeed = 0;
	private volatile long timeStamp = 0;

	/**
	 * Needle position as a fraction of the scale while the start animation runs, else -1.
	 */
	private volatile float animatedFraction = -1;

	/**
	 * The default limit is 50 km/h in m/s, about 13.89.
	 */
	private volatile double speedLimit = 50 / KMH_PER_MPS;
	private volatile int displayMode = 0;
	private volatile boolean indicatorNeedle = true;
	private volatile boolean inaccuracyBarRight = false;
	private volatile boolean paceIndicatorLow = false;
	private volatile boolean bellButton = false;
	private volatile boolean automaticBell = false;

	public Speedometer(View owner)
	{
		this.owner = owner;

		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		tickPaint.setStyle(Paint.Style.STROKE);
		needlePaint.setStyle(Paint.Style.STROKE);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		markPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		applyColorScheme(Color.BLACK, Color.WHITE, Color.GRAY);
	}

	public static long getInitAnimationDelay()
	{
		return INIT_ANIMATION_DELAY;
	}

	public static long getTotalInitDuration()
	{
		return INIT_ANIMATION_DURATION;
	}

	/**
	 * Snaps a scale value to a readable step: whole numbers below 10, else multiples of 5.
	 */
	public static double getNiceStep(double value)
	{
		// For example, 7.4 gives 7, and 23 gives 25 because 23 / 5 = 4.6 rounds to 5.
		if (Math.abs(value) < 10)
		{
			return Math.round(value);
		}

		return Math.round(value / 5.0) * 5.0;
	}

	private void redraw()
	{
		if (owner != null)
		{
			owner.postInvalidate();
		}
	}

	private double toDisplayUnits(double metersPerSecond)
	{
		// For example, 10 m/s shows as 36 km/h or about 22.37 mph.
		return metersPerSecond * (metric ? KMH_PER_MPS : MPH_PER_MPS);
	}

	public void setMetric(View view, boolean isMetric)
	{
		// Labels are rebuilt only on a real change of units, but the view is redrawn either way.
		if (metric != isMetric)
		{
			metric = isMetric;
			refreshLabels();
		}
		redraw();
	}

	public void setSpeed(double newSpeed, double newMaxSpeed, double newAvgSpeed, long newTimeStamp)
	{
		// Negative inputs are clamped to zero. The timestamp is stored but not drawn.
		speed = Math.max(0, newSpeed);
		maxSpeed = Math.max(0, newMaxSpeed);
		avgSpeed = Math.max(0, newAvgSpeed);
		timeStamp = newTimeStamp;
		redraw();
	}

	public void reset()
	{
		setSpeed(0, 0, 0, 0);
	}

	/**
	 * Sweeps the needle over the scale and back, then runs onEnd.
	 */
	public void startAnimation(final Runnable onEnd)
	{
		// The animated value rises from 0 to 1 and falls back to 0 over 1200 ms after a 300 ms
		// delay, and it overrides the needle's speed position.
		final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f, 0f);
		animator.setStartDelay(INIT_ANIMATION_DELAY);
		animator.setDuration(INIT_ANIMATION_DURATION);
		animator.addUpdateListener(a -> {
			animatedFraction = (float) a.getAnimatedValue();
			redraw();
		});
		animator.addListener(new android.animation.AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(android.animation.Animator animation)
			{
				// Setting -1 hands the needle back to the real speed.
				animatedFraction = -1;
				redraw();

				if (onEnd != null)
				{
					onEnd.run();
				}
			}
		});
		animator.start();
	}

	public double getSpeedLimit()
	{
		return speedLimit;
	}

	/**
	 * Limits of zero or less are ignored.
	 */
	public void setSpeedLimit(View view, double limit)
	{
		// The limit is the divisor in fractionOf, so it must stay positive.
		if (limit > 0)
		{
			speedLimit = limit;
			refreshLabels();
			redraw();
		}
	}

	public boolean isScaleShown()
	{
		return displayMode != 2;
	}

	public boolean isValueShown()
	{
		return displayMode != 1;
	}

	public void cycleDisplayMode()
	{
		displayMode = (displayMode + 1) % DISPLAY_MODES;
		redraw();
	}

	public void cycleDisplayModeBack()
	{
		// Adding DISPLAY_MODES before subtracting keeps the remainder non-negative, so mode 0
		// steps back to 2.
		displayMode = (displayMode + DISPLAY_MODES - 1) % DISPLAY_MODES;
		redraw();
	}

	public boolean isIndicatorNeedleEnabled()
	{
		return indicatorNeedle;
	}

	public void toggleIndicatorNeedle()
	{
		indicatorNeedle = !indicatorNeedle;
		redraw();
	}

	public boolean isInaccuracyBarRight()
	{
		return inaccuracyBarRight;
	}

	public void toggleInaccuracyBarMode()
	{
		inaccuracyBarRight = !inaccuracyBarRight;
		redraw();
	}

	public boolean isPaceIndicatorLow()
	{
		return paceIndicatorLow;
	}

	public void togglePaceIndicator()
	{
		paceIndicatorLow = !paceIndicatorLow;
		redraw();
	}

	public boolean isBellButtonEnabled()
	{
		return bellButton;
	}

	public void toggleBellButton()
	{
		// The bell settings are not drawn, so neither toggle redraws.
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

	public void applyColors(int background, int graphics)
	{
		applyColorScheme(background, graphics, graphics);
	}

	public void applyColorScheme(int background, int primary, int secondary)
	{
		backgroundColor = background;
		// The primary color goes to the ticks, the needle and the large value. The secondary color
		// goes to the arc, the marks and the small labels.
		arcPaint.setColor(secondary);
		tickPaint.setColor(primary);
		needlePaint.setColor(primary);
		markPaint.setColor(secondary);
		textPaint.setColor(primary);
		labelPaint.setColor(secondary);
		redraw();
	}

	/**
	 * Scale labels, in display units, from 0 to the speed limit.
	 */
	public void refreshLabels()
	{
		final double top = toDisplayUnits(speedLimit);
		// There are six labels. For example, the default limit gives 0, 10, 20, 30, 40, 50 in
		// km/h, and 0, 6, 12, 19, 25, 31 in mph (from a top of about 31.07). This method does not
		// redraw, while reloadLabels does.
		final String[] newLabels = new String[TICKS / 2 + 1];

		for (int i = 0; i < newLabels.length; i++)
		{
			newLabels[i] = String.valueOf(Math.round(top * i / (newLabels.length - 1)));
		}

		labels = newLabels;
	}

	public void reloadLabels()
	{
		refreshLabels();
		redraw();
	}

	/**
	 * Fits the dial, a square centred in the cell between its side paddings, to the cell's size.
	 */
	public void setSize(int width, int height)
	{
		cellWidth = width;
		cellHeight = height;
		final float inner = Math.max(0, width - paddingLeft - paddingRight);
		// The dial is the largest square that fits the padded width and the height. For example,
		// 300 by 200 with no padding gives a size of 200, a stroke of about 8.33, and a dial from
		// x 58.33 to 241.67.
		final float size = Math.min(inner, height);
		final float stroke = size / 24f;
		// The dial is inset by a full stroke so the arc's stroke and the rim marks, which reach
		// half a stroke past the rim, stay inside the cell.
		final float left = paddingLeft + (inner - size) / 2f + stroke;
		final float top = (height - size) / 2f + stroke;

		dial.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);

		arcPaint.setStrokeWidth(stroke);
		tickPaint.setStrokeWidth(stroke / 3f);
		needlePaint.setStrokeWidth(stroke / 2f);
		textPaint.setTextSize(size / 5f);
		labelPaint.setTextSize(size / 14f);
	}

	/** The layout's side paddings of the cell (LayoutManager.setViewPadding); the dial is fitted again. */
	public void openMenu(int left, int right)
	{
		paddingLeft = left;
		paddingRight = right;
		// The dial is refitted with the last stored cell size, so the paddings must be set first.
		setSize(cellWidth, cellHeight);
		refreshLabels();
		redraw();
	}

	private float fractionOf(double value)
	{
		// The result is clamped to 0..1, so speeds above the limit pin the needle at the end of
		// the scale.
		return (speedLimit > 0) ? (float) Math.max(0, Math.min(1, value / speedLimit)) : 0f;
	}

	private float angleOf(float fraction)
	{
		// The angle is converted to radians for cos and sin. A fraction of 0.5 gives 270°, which
		// points straight up because screen y grows downward.
		return (float) Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
	}

	public void onDraw(Canvas canvas)
	{
		// The dial is empty until setSize gives it a positive size.
		if (dial.isEmpty())
		{
			return;
		}

		final float cx = dial.centerX();
		final float cy = dial.centerY();
		final float radius = dial.width() / 2f;

		if (isScaleShown())
		{
			canvas.drawArc(dial, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

			for (int i = 0; i <= TICKS; i++)
			{
				final float a = angleOf((float) i / TICKS);
				final float inner = radius * ((i % 2 == 0) ? 0.8f : 0.87f);
				canvas.drawLine(cx + (float) Math.cos(a) * inner, cy + (float) Math.sin(a) * inner,
						cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, tickPaint);
			}

			// A local copy is read once, since refreshLabels may swap the array while drawing
			// runs. The array stays empty, so no labels are drawn, until something calls
			// refreshLabels.
			final String[] scaleLabels = labels;
			for (int i = 0; i < scaleLabels.length; i++)
			{
				// Math.max guards against dividing by zero when there is only one label.
				final float a = angleOf((float) i / Math.max(1, scaleLabels.length - 1));
				final float r = radius * 0.65f;
				// Subtracting half of ascent plus descent centres the text vertically on the label
				// point.
				canvas.drawText(scaleLabels[i], cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r - (labelPaint.ascent() + labelPaint.descent()) / 2f, labelPaint);
			}

			// Average and maximum speed marks on the rim
			drawMark(canvas, cx, cy, radius, fractionOf(avgSpeed));
			drawMark(canvas, cx, cy, radius, fractionOf(maxSpeed));
		}

		if (indicatorNeedle)
		{
			// A non-negative animatedFraction means the start animation is running.
			final float fraction = (animatedFraction >= 0) ? animatedFraction : fractionOf(speed);
			final float a = angleOf(fraction);
			canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * radius * 0.9f, cy + (float) Math.sin(a) * radius * 0.9f, needlePaint);
		}

		if (isValueShown())
		{
			// The value sits at 0.6 of the radius below the centre, inside the gap at the bottom
			// of the scale.
			canvas.drawText(String.valueOf(Math.round(toDisplayUnits(speed))), cx, cy + radius * 0.6f, textPaint);
		}
	}

	private void drawMark(Canvas canvas, float cx, float cy, float radius, float fraction)
	{
		// A zero fraction, meaning no average or maximum yet, draws no mark.
		if (fraction > 0)
		{
			final float a = angleOf(fraction);
			// The mark's radius is half the arc stroke, so it matches the width of the arc.
			canvas.drawCircle(cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, arcPaint.getStrokeWidth() / 2f, markPaint);
		}
	}

	public JSONObject saveState(JSONObject json)
	{
		// Values are written into the caller's object when one is given, else into a new one.
		final JSONObject result = (json != null) ? json : new JSONObject();

		JsonHelper.putDouble(result, "SpeedLimit", speedLimit);
		JsonHelper.putLong(result, "DisplayMode", displayMode);
		JsonHelper.putBoolean(result, "Needle", indicatorNeedle);
		JsonHelper.putBoolean(result, "InaccuracyBarRight", inaccuracyBarRight);
		JsonHelper.putBoolean(result, "PaceIndicatorLow", paceIndicatorLow);
		JsonHelper.putBoolean(result, "BellButton", bellButton);
		JsonHelper.putBoolean(result, "AutomaticBell", automaticBell);

		return result;
	}

	/**
	 * Absent keys keep the current values.
	 */
	public boolean loadState(JSONObject json)
	{
		// Only a null object returns false; missing keys still count as loaded.
		if (json == null)
		{
			return false;
		}

		final double limit = JsonHelper.getDoubleOr(json, "SpeedLimit", speedLimit);
		if (limit > 0)
		{
			speedLimit = limit;
		}
		// floorMod maps any stored number into 0..2, so 4 becomes 1 and -1 becomes 2.
		displayMode = (int) Math.floorMod(JsonHelper.getLongOr(json, "DisplayMode", displayMode), (long) DISPLAY_MODES);
		indicatorNeedle = JsonHelper.getBooleanOr(json, "Needle", indicatorNeedle);
		inaccuracyBarRight = JsonHelper.getBooleanOr(json, "InaccuracyBarRight", inaccuracyBarRight);
		paceIndicatorLow = JsonHelper.getBooleanOr(json, "PaceIndicatorLow", paceIndicatorLow);
		bellButton = JsonHelper.getBooleanOr(json, "BellButton", bellButton);
		automaticBell = JsonHelper.getBooleanOr(json, "AutomaticBell", automaticBell);

		refreshLabels();
		redraw();

		return true;
	}
}
