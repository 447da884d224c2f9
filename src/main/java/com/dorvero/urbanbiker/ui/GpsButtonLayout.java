/*
 * A frame layout holding the GPS icon, a countdown label and finish and stop buttons, with its
 * behaviour delegated to a RideButtonsController. The constructor casts the context to an Activity
 * and creates the controller. It then inflates gps_button_content into this layout, hands the
 * layout to the controller, forces a first icon update and wires the listeners. Each tap animates,
 * performs its action and then refreshes the icon without forcing. The countdown methods do their
 * view work inside tasks posted through TrackingManager.postToUi.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.dorvero.urbanbiker.R;

import app.collect.ThreadUtils;
import app.layout.Identifiable;
import app.layout.IdentifiedFrameLayout;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

public class GpsButtonLayout extends IdentifiedFrameLayout implements Identifiable
{
	protected RideButtonsController gpsController = null;
	/**
	 * Its initializer runs after the super constructor but before initialize, so setButtons and
	 * the listener setup receive this layout.
	 */
	protected GpsButtonLayout self = this;
	protected AutoSizeImageView gpsImage = null;
	protected AutoSizeImageView finishButton = null;
	protected AutoSizeImageView stopButton = null;
	protected TextView countdownText = null;
	protected Activity activity = null;
	
	
	
	public GpsButtonLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}
	
	

	private void getViews()
	{
		View.inflate(activity, R.layout.gps_button_content, this);
		
		countdownText = findViewById(R.id.gpsCountdownText);
		gpsImage = findViewById(R.id.gpsImage);
		finishButton = findViewById(R.id.finishButton);
		stopButton = findViewById(R.id.stopButton);
		
		gpsController.setButtons(this.self);
	}


	
	private void initialize()
	{
		// The context must be an Activity, or this cast throws.
		activity = (Activity)getContext();
		// The controller is created before getViews because getViews passes this layout to it. The
		// views exist before updateGps reads gpsImage.
		gpsController = new RideButtonsController(activity);
		getViews();
		updateGps(true);
		setClickListeners();
	}



	private void openSettings()
	{
		NavigationDrawer.runAfterAd(activity, null, true);
	}

	private void setClickListeners()
	{
		if (self != null)
		{
			self.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onGpsClick(v);
				}
			});

			self.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					onGpsLongClick(v);
					// Returning true consumes the long press, so a click does not also fire.
					return true;
				}
			});

			self.setOnTouchListener(gpsController.touchListener);
		}
		
		if (finishButton != null)
		{
			finishButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onFinishClick(v);
				}
			});
		}


		if (stopButton != null)
		{
			stopButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onStopClick(v);
				}
			});
		}
	}

	@Override
	public boolean refresh(boolean recursively)
	{
		// The recursively flag doubles as the force flag for the icon update.
		updateGps(recursively);
		return super.refresh(recursively);
	}
	
	public void setOutlineColor(int outlineColor, int colorRecording)
	{
		if (finishButton != null)
		{
			finishButton.setOutlineColor(outlineColor);
		}
		
		if (stopButton != null)
		{
			stopButton.setOutlineColor(outlineColor);
		}
	}

	public void onGpsClick(View v)
	{
		ButtonBarLayout.animateClick(v);

		// A tap on the layout is handed to the controller's onStopClick.
		gpsController.onStopClick(v);
		updateGps(false);
	}

	public void onGpsLongClick(View v)
	{
		ButtonBarLayout.animateClick(v);

		gpsController.onGpsLongPress(v);
		updateGps(false);
	}

	public void setCountdownText(final int i)
	{
		TrackingManager.postToUi(ThreadUtils.wrapSafe(new Runnable()
		{
			@Override
			public void run()
			{
				ViewUtils.setText(countdownText, MyUtils.intToString(i));
			}
		}));
	}

	public void clearCountdown()
	{
		TrackingManager.postToUi(ThreadUtils.wrapSafe(new Runnable()
		{
			@Override
			public void run()
			{
				if (countdownText != null)
				{
					ViewUtils.setText(countdownText, "");
					ViewUtils.setVisibility(countdownText, View.INVISIBLE);
				}
			}
		}));
	}

	public void showCountdown(final int seconds)
	{
		TrackingManager.postToUi(ThreadUtils.wrapSafe(new Runnable()
		{
			@Override
			public void run()
			{
				// setCountdownText posts its own task, so the text lands one posted task after the
				// visibility change below.
				setCountdownText(seconds);

				if (countdownText != null)
				{
					countdownText.setVisibility(View.VISIBLE);
				}
			}
		}));
	}

	public void startCountdownAnimation(final Animation animation)
	{
		TrackingManager.postToUi(ThreadUtils.wrapSafe(new Runnable()
		{
			@Override
			public void run()
			{
				if (countdownText != null)
				{
					countdownText.setVisibility(View.VISIBLE);
					countdownText.startAnimation(animation);
				}
			}
		}));
	}

	public void onFinishClick(View v)
	{
		ButtonBarLayout.animateClick(v);

		openSettings();
		updateGps(false);
	}

	public boolean updateGps(boolean force)
	{
		// Button size is updated before the icon. The result is whatever updateGpsIcon returns.
		gpsController.updateButtonSize();
		return gpsController.updateGpsIcon(gpsImage, force, activity);
	}

	public void onStopClick(View v)
	{
		ButtonBarLayout.animateClick(v);

		// Stops tracking through TrackingManager rather than through the controller.
		TrackingManager.stopTracking();
		updateGps(false);
	}
}
