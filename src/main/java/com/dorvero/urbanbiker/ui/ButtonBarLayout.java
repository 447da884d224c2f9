/*
 * Inflates a bar of buttons (profile, menu, contrast, map, layer, sound and GPS) into this
 * ConstraintLayout and attaches click and long-click handlers; the hosting Context must be an
 * Activity. The constructor runs initialize, which looks up the views, draws the initial icons and
 * then wires the listeners. Button state is read from Prefs, AppPrefs, ProfileManager and
 * TrackingManager. Several update methods remember the last applied value in the last* fields or
 * profileText and redraw only when that value changes or the update is forced. Actions that depend
 * on the host run only when the activity is an ActivityMain, GpsAwareActivity or MapPanel.
 */
package com.dorvero.urbanbiker.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.layout.ColorDividerView;
import app.layout.GpsAwareActivity;
import app.meter.ComplicationSnapshot;
import app.meter.MeterFormatter;
import app.prefs.Prefs;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.MainActivityUpdater;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

public class ButtonBarLayout extends ConstraintLayout
{
	protected AutoSizeImageView contrastButton = null;
	protected AutoSizeImageView mapButton = null;
	protected AutoSizeImageView layerButton = null;
	protected TextView profileButton = null;
	protected ButtonBarLayout buttonBar = null;
	protected AutoSizeImageView soundButton = null;
	protected AutoSizeImageView menuButton = null;
	protected GpsButtonLayout gpsButtonLayout = null;

	protected ColorDividerView buttonBarDivider = null;
	protected ColorDividerView profileButtonDivider = null;
	protected ColorDividerView gpsButtonDivider = null;

	/**
	 * Profile name last written to profileButton; updateProfileText compares against it to skip
	 * redundant text updates.
	 */
	protected String profileText = null;

	/**
	 * Host activity, taken by casting getContext() in initialize; a context that is not an
	 * Activity makes that cast throw.
	 */
	protected Activity activity = null;

	/**
	 * Last applied values, which start at -1 before any update; each update method compares
	 * against its own field and redraws on a difference.
	 */
	private volatile int lastRoaringState = -1;
	private volatile int lastRoaringType = -1;
	private volatile int lastContrastMode = -1;
	private volatile int lastLayerVisible = -1;

	/**
	 * Each holder wraps one hint toast; the click handlers fire it with execute(true).
	 */
	private final MyUtils.RunnableHolder profileToast = new MyUtils.RunnableHolder(new Runnable()
	{
		@Override
		public void run()
		{
			showToast(R.string.toastProfileButtonClickInfo);
		}
	});

	private final MyUtils.RunnableHolder mapToast = new MyUtils.RunnableHolder(new Runnable()
	{
		@Override
		public void run()
		{
			showToast(R.string.toastMapButtonClickInfo);
		}
	});

	private final MyUtils.RunnableHolder contrastToast = new MyUtils.RunnableHolder(new Runnable()
	{
		@Override
		public void run()
		{
			showToast(R.string.toastContrastButtonClickInfo);
		}
	});

	private final MyUtils.RunnableHolder autoThemeToast = new MyUtils.RunnableHolder(new Runnable()
	{
		@Override
		public void run()
		{
			showToast(R.string.toastAutoThemeActivated);
		}
	});

	/**
	 * Like the other GPS methods below, this forwards to gpsButtonLayout without a null check, so
	 * getViews must have found that view.
	 */
	public void setGpsLevel(final int level)
	{
		gpsButtonLayout.setCountdownText(level);
	}

	public void pauseGps()
	{
		gpsButtonLayout.clearCountdown();
	}

	public void setGpsColor(final int colorRes)
	{
		gpsButtonLayout.showCountdown(colorRes);
	}

	public void animateGps(final Animation animation)
	{
		gpsButtonLayout.startCountdownAnimation(animation);
	}

	public void updateGps(final boolean force)
	{
		gpsButtonLayout.updateGps(force);
	}

	/**
	 * Returns TrackingManager.canStartTracking(); the map, layer and profile clicks and the layer
	 * button's visibility all depend on it.
	 */
	public boolean isTrackingActive()
	{
		return TrackingManager.canStartTracking();
	}

	/**
	 * Builds an icon slot for the drawable id through MeterFormatter, using the host activity.
	 */
	public ComplicationSnapshot.Slot getIcon(int iconId)
	{
		return MeterFormatter.createIcon(activity, iconId);
	}

	/**
	 * Switches the stored map-shown value between 1 and 0 and turns ActivityMain navigation off or
	 * on to match. Any value other than 1 is treated as 0 and becomes 1. Nothing changes while
	 * tracking is paused or when the host is not ActivityMain.
	 */
	public void toggleMapMode()
	{
		Activity activity = this.activity;

		if (activity instanceof ActivityMain)
		{
			ActivityMain activityMain = (ActivityMain) activity;

			switch (AppPrefs.getMapShown())
			{
				case 1:
				{
					if (!TrackingManager.isPaused())
					{
						AppPrefs.setMapShown(0);
						activityMain.disableNavigation();
					}
				}
				break;

				case 0:
				default:
				{
					if (!TrackingManager.isPaused())
					{
						AppPrefs.setMapShown(1);
						activityMain.enableNavigation();
					}
				}
			}
		}
	}

	public void showToast(int resId)
	{
		TrackingManager.showToastText(resId);
	}


	// contrastButton
	public void onContrastClick(View v)
	{
		// When TrackingManager.isTrackingAllowed() is true, only the contrast hint toast fires.
		// Otherwise the background theme changes (3 becomes 4, any other value becomes 3) and all
		// activities are notified.
		animateClick(v);

		if (TrackingManager.isTrackingAllowed())
		{
			contrastToast.execute(true);
		}
		else
		{
			int theme = (Prefs.getBackgroundTheme() == 3) ? 4 : 3;

			TrackingManager.notifyActivitiesMode(theme, true);
		}
	}

	// contrastButton
	public void onContrastLongClick(View v)
	{
		// When isTrackingAllowed() is true, the automatic visual theme is turned off. Otherwise it
		// is turned on, and the toast fires only if isTrackingAllowed() reports true after that
		// change. refresh then redraws the buttons and the contrast icon.
		animateClick(v);

		if (TrackingManager.isTrackingAllowed())
		{
			Prefs.setVisualThemeAuto(false);
		}
		else
		{
			Prefs.setVisualThemeAuto(true);

			if (TrackingManager.isTrackingAllowed())
			{
				autoThemeToast.execute(true);
			}
		}

		refresh();
	}

	/**
	 * Forces the profile text, GPS and sound updates only; contrast and layer state are handled by
	 * refresh and updateButtons.
	 */
	public void updateAll(boolean forced)
	{
		updateProfileText(forced);
		updateGps(forced);
		updateSoundButton(forced);
	}

	/**
	 * This is the only constructor, so every instance, including one inflated from XML, goes
	 * through initialize.
	 */
	public ButtonBarLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		initialize();
	}

	public void refresh()
	{
		// Re-reads the visibility settings first, then redraws the contrast icon if its mode
		// changed and asks TrackingManager to refresh its activities.
		refreshButtons();

		updateContrastAndRefresh();
	}

	public void updateContrastAndRefresh()
	{
		updateContrastButton(false);

		TrackingManager.refreshActivities();
	}

	private void refreshButtons()
	{
		{
			// The menu and contrast buttons follow their show settings; the map button below is
			// shown only while tracking is not paused and the host is ActivityMain.
			boolean visible = Prefs.getButtonMenuShow();
			ViewUtils.setVisible(menuButton, visible);
		}

		{
			boolean visible = Prefs.getButtonContrastShow();
			ViewUtils.setVisible(contrastButton, visible);
		}

		{
			boolean visible = !TrackingManager.isPaused() && (activity instanceof ActivityMain);

			mapButton.setVisibility(visible ? VISIBLE : GONE);
		}

		updateGpsButton();

		updateLayerButton(false);
	}

	private void setOutlines(boolean enabled)
	{
		// Covers the four icon buttons and the bar divider; the profile button and the other
		// dividers are left alone here.
		ActivitySummary.setOutlinedTree(contrastButton, enabled);
		ActivitySummary.setOutlinedTree(mapButton, enabled);
		ActivitySummary.setOutlinedTree(layerButton, enabled);
		ActivitySummary.setOutlinedTree(menuButton, enabled);

		if (buttonBarDivider != null)
		{
			buttonBarDivider.setDrawOutlines(enabled);
		}
	}

	/**
	 * Redraws the sound icon when forced or when the roaring state or type has changed since the
	 * last draw. State 1 shows the roar icon and any other state the off icon; the type only
	 * triggers the redraw.
	 */
	private void updateSoundButton(boolean forced)
	{
		if (soundButton != null)
		{
			int roaringState = Prefs.getRoaringState();
			int roaringType = Prefs.getRoaringType();

			if (forced || (roaringState != lastRoaringState) || (roaringType != lastRoaringType))
			{
				lastRoaringState = roaringState;
				lastRoaringType = roaringType;

				int resId = (roaringState != 1) ? R.drawable.btn_sound_roar_off : R.drawable.btn_sound_roar;

				MainActivityUpdater.applyBitmap(soundButton, getIcon(resId));
			}
		}
	}

	public static void animatePress(View v, Runnable callback)
	{
		// Only a non-null view that is VISIBLE is pulsed; invisible or gone views get no
		// animation.
		if ((v != null) && (v.getVisibility() == VISIBLE))
		{
			ViewPropertyAnimator pa = v.animate();
			pa = pulse(pa);
		}
	}


	private static void vibrateClick()
	{
		TrackingManager.vibrateDefault();
	}

	public static void animateClick(View v)
	{
		animateClickWith(v, null);
	}

	/**
	 * Every button press goes through here: the press animation first, then the default vibration,
	 * which runs even when no animation played.
	 */
	public static void animateClickWith(View v, Runnable callback)
	{
		animatePress(v, callback);

		vibrateClick();
	}

	/**
	 * Two-step press effect: scale to 90% over 60 ms with acceleration, then back to 100% over 150
	 * ms with deceleration, about 210 ms in all. A null animator is returned as it is.
	 */
	public static ViewPropertyAnimator pulse(final ViewPropertyAnimator pa)
	{
		if (MyUtils.isNotNull(pa))
		{
			pa.scaleX(0.9f).scaleY(0.9f)
					.setDuration(60)
					.setInterpolator(new AccelerateInterpolator())
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							pa.scaleX(1f).scaleY(1f)
									.setDuration(150)
									.setInterpolator(new DecelerateInterpolator())
									.setListener(new Animator.AnimatorListener()
									{
										@Override
										public void onAnimationStart(Animator animation)
										{

										}

										@Override
										public void onAnimationEnd(Animator animation)
										{

										}

										@Override
										public void onAnimationCancel(Animator animation)
										{

										}

										@Override
										public void onAnimationRepeat(Animator animation)
										{

										}
									});
						}
					});
		}

		return pa;
	}


	private void getViews()
	{
		// Inflates with the activity as context, so initialize must set activity before calling
		// this; any id missing from the inflated layout leaves its field null.
		View.inflate(activity, R.layout.button_bar_content, this);

		buttonBar = findViewById(R.id.buttonBar);
		profileButton = findViewById(R.id.profileButton);
		menuButton = findViewById(R.id.menuButton);
		contrastButton = findViewById(R.id.contrastButton);
		mapButton = findViewById(R.id.mapButton);
		layerButton = findViewById(R.id.layerButton);
		soundButton = findViewById(R.id.soundButton);
		buttonBarDivider = findViewById(R.id.buttonBarDivider);
		profileButtonDivider = findViewById(R.id.profileButtonDivider);
		gpsButtonDivider = findViewById(R.id.gpsButtonDivider);
		gpsButtonLayout = findViewById(R.id.gpsButtonLayout);
	}

	private void initialize()
	{
		// Order matters: activity is set before getViews inflates with it, and the views must
		// exist before updateButtons draws icons and setupClickListeners attaches handlers.
		activity = (Activity) getContext();

		getViews();

		updateButtons();

		setupClickListeners();
	}

	private void updateGpsButton()
	{
		Activity activity = this.activity;

		// Applies only to GpsAwareActivity hosts.
		if (activity instanceof GpsAwareActivity)
		{
			GpsAwareActivity a = (GpsAwareActivity) activity;

			// The host layout is reset unless free placement and the tracking button are both
			// enabled.
			if (!AppPrefs.isTrackingButtonFreePlacement() || !Prefs.getButtonTrackingEnabled())
			{
				a.resetLayout();
			}

			// The bar's own GPS button appears only when the host has no GPS button of its own and
			// the tracking-button setting is on. Its divider then stays invisible but keeps its
			// space; otherwise both are marked not visible.
			if (!a.hasGpsButton() && Prefs.getButtonTrackingEnabled())
			{
				ViewUtils.setVisible(gpsButtonLayout, true);

				ViewUtils.setVisibility(gpsButtonDivider, INVISIBLE);
			}
			else
			{
				ViewUtils.setVisible(gpsButtonLayout, false);

				ViewUtils.setVisible(gpsButtonDivider, false);
			}
		}
	}

	private static void handleMapClick(ButtonBarLayout view, View v)
	{
		// Static forwarders let the anonymous listeners reach the private handlers through an
		// explicit ButtonBarLayout reference.
		view.onMapClick(v);
	}

	private void onMapClick(View v)
	{
		animateClick(v);

		// Opens the map in ActivityMain when tracking can start; otherwise it shows the map hint
		// toast in any host.
		if (isTrackingActive())
		{
			Activity activity = this.activity;

			if (activity instanceof ActivityMain)
			{
				// Show the Map:
				((ActivityMain) activity).showMap();
			}
		}
		else
		{
			mapToast.execute(true);
		}
	}

	private static void handleMapLongClick(ButtonBarLayout view, View v)
	{
		view.onMapLongClick(v);
	}

	private void onMapLongClick(View v)
	{
		animateClick(v);

		toggleMapMode();
	}


	// layerButton
	private static void handleLayerClick(ButtonBarLayout view, View v)
	{
		view.onLayerClick(v);
	}

	private void onLayerClick(View v)
	{
		animateClick(v);

		// Opens the map the same way as onMapClick, but shows no toast when tracking cannot start.
		if (isTrackingActive())
		{
			Activity activity = this.activity;

			if (activity instanceof ActivityMain)
			{
				// Show the Map:
				((ActivityMain) activity).showMap();
			}
		}
	}

	// layerButton
	private static void handleLayerLongClick(ButtonBarLayout view, View v)
	{
		view.onLayerLongClick(v);
	}

	private void onLayerLongClick(View v)
	{
		animateClick(v);

		// Toggles map traffic in ActivityMain; the press is ignored when tracking cannot start.
		if (isTrackingActive())
		{
			Activity activity = this.activity;

			if (activity instanceof ActivityMain)
			{
				((ActivityMain) activity).toggleMapTraffic();
			}
		}
	}


	// profileButton
	private static void handleProfileClick(ButtonBarLayout view, View v)
	{
		view.onProfileClick(v);
	}

	private void onProfileClick(View v)
	{
		animateClick(v);

		Activity activity = null;
		// The assignment inside the condition runs only when isTrackingActive() is true. A
		// non-ActivityMain host or inactive tracking shows the profile hint toast instead of
		// cycling the map layer.
		if (isTrackingActive() && ((activity = this.activity) instanceof ActivityMain))
		{
			((ActivityMain) activity).cycleMapLayer();
		}
		else
		{
			profileToast.execute(true);
		}
	}

	// profileButton
	private static void handleProfileLongClick(ButtonBarLayout view, View v)
	{
		view.onProfileLongClick(v);
	}

	private void onProfileLongClick(View v)
	{
		animateClick(v);

		// Opens the profile selector for the host activity whatever the tracking state.
		NavigationDrawer.openProfileSelector(activity);
	}



	/**
	 * Each button gets listeners only if getViews found it. The long-click handlers return true,
	 * which consumes the long press so no ordinary click follows it.
	 */
	private void setupClickListeners()
	{
		// contrastButton
		if (contrastButton != null)
		{
			contrastButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onContrastClick(v);
				}
			});
			contrastButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					onContrastLongClick(v);
					return true;
				}
			});
		}

		// profileButton
		if (profileButton != null)
		{
			profileButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleProfileClick(ButtonBarLayout.this, v);
				}
			});
			profileButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					handleProfileLongClick(ButtonBarLayout.this, v);
					return true;
				}
			});
		}

		// mapButton
		if (mapButton != null)
		{
			mapButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleMapClick(ButtonBarLayout.this, v);
				}
			});
			mapButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					handleMapLongClick(ButtonBarLayout.this, v);
					return true;
				}
			});
		}

		// layerButton
		if (layerButton != null)
		{
			layerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleLayerClick(ButtonBarLayout.this, v);
				}
			});
			layerButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					handleLayerLongClick(ButtonBarLayout.this, v);
					return true;
				}
			});
		}

		// menuButton
		if (menuButton != null)
		{
			// Click and long click on the menu button do the same thing.
			menuButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					animateClick(v);
					handleMenuClick(ButtonBarLayout.this);
				}
			});
			menuButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					animateClick(v);
					handleMenuClick(ButtonBarLayout.this);
					return true;
				}
			});
		}
	}

	private static void handleMenuClick(ButtonBarLayout buttonBar)
	{
		buttonBar.openMenu();
	}

	private void openMenu()
	{
		// Only MapPanel hosts open a menu; elsewhere the press shows only its animation and
		// vibration.
		if (activity instanceof MapPanel)
		{
			((MapPanel) activity).showMenu(null);
		}
	}


	public void applyTheme(final int color1, final int color2, boolean editingOff, final ColorDividerView hline)
	{
		int backgroundRes = 0;
		boolean outlines = false;

		// With editing off, only the bar divider is visible and profileButton gets background 0.
		// With editing on, all three dividers are invisible, profileButton gets the dark meter
		// background and outlines are turned on. Either way, the dividers and the optional hline
		// take both colours.
		if (editingOff)
		{
			ViewUtils.setVisibility(buttonBarDivider, VISIBLE);
			ViewUtils.setVisibility(gpsButtonDivider, INVISIBLE);
			ViewUtils.setVisibility(profileButtonDivider, INVISIBLE);
		}
		else
		{
			ViewUtils.setVisibility(buttonBarDivider, INVISIBLE);
			ViewUtils.setVisibility(gpsButtonDivider, INVISIBLE);
			ViewUtils.setVisibility(profileButtonDivider, INVISIBLE);

			backgroundRes = R.drawable.meter_bg_dark;
			outlines = true;
		}

		ActivityMain.setViewBackground(profileButton, backgroundRes, 0);

		if (hline != null)
		{
			hline.setColors(color1, color2);
			hline.setDrawOutlines(outlines);
		}

		if (buttonBarDivider != null)
		{
			buttonBarDivider.setColors(color1, color2);
		}

		if (profileButtonDivider != null)
		{
			profileButtonDivider.setColors(color1, color2);
		}

		if (gpsButtonDivider != null)
		{
			gpsButtonDivider.setColors(color1, color2);
		}

		setOutlines(outlines);
	}

	public void updateContrastButton(final boolean forced)
	{
		// The mode comes from MyUtils.toInt(isTrackingAllowed()). Mode 0 picks the plain contrast
		// icon and any other value the auto icon; the icon is redrawn only on a change or when
		// forced.
		final int newMode = MyUtils.toInt(TrackingManager.isTrackingAllowed());

		if (forced || (newMode != lastContrastMode))
		{
			lastContrastMode = newMode;

			ComplicationSnapshot.Slot iconEntry = getIcon((newMode == 0) ? R.drawable.btn_contrast : R.drawable.btn_contrast_auto);
			MainActivityUpdater.applyBitmap(contrastButton, iconEntry);
		}
	}

	public void applyColors(int color, int textColor, boolean isEditing)
	{
		int outlineAlpha = MyUtils.limit(textColor, 0xff);

		// Profile text takes textColor with color as its outline, the four icon buttons take
		// outline tints, outlines follow isEditing, and gpsButtonLayout receives both colours.
		ActivitySummary.setTextOutlineTree(profileButton, textColor, color);

		ActivitySummary.setOutlineTintTree(contrastButton, outlineAlpha, color);
		ActivitySummary.setOutlineTintTree(mapButton, outlineAlpha, color);
		ActivitySummary.setOutlineTintTree(layerButton, outlineAlpha, color);
		ActivitySummary.setOutlineTintTree(menuButton, outlineAlpha, color);

		setOutlines(isEditing);

		gpsButtonLayout.setOutlineColor(color, textColor);
	}

	public void updateLayerButton(final boolean forced)
	{
		// The layer button is visible only while tracking can start; the cached value skips
		// repeated visibility calls when nothing changed.
		boolean trackingActive = isTrackingActive();

		int visible = MyUtils.toInt(trackingActive);

		if (forced || (visible != lastLayerVisible))
		{
			lastLayerVisible = visible;

			ViewUtils.setVisible(layerButton, trackingActive);
		}
	}

	public void updateProfileText(final boolean forced)
	{
		if (profileButton != null)
		{
			String profileName = ProfileManager.getCurrentName();

			// Writes the current profile name only when it differs from the last one written, or
			// when forced.
			if (forced || !MyUtils.isEqual(profileName, profileText))
			{
				ViewUtils.setText(profileButton, profileName);
				profileText = profileName;
			}
		}
	}

	public void updateButtons()
	{
		// Initial draw, run from initialize. Profile text, contrast and sound are forced, and the
		// map, layer and menu icons are applied unconditionally. Layer visibility goes through its
		// unforced change check.
		updateProfileText(true);

		updateContrastButton(true);

		MainActivityUpdater.applyBitmap(mapButton, getIcon(R.drawable.btn_map));
		MainActivityUpdater.applyBitmap(layerButton, getIcon(R.drawable.btn_map_layer));

		updateLayerButton(false);
		updateSoundButton(true);

		MainActivityUpdater.applyBitmap(menuButton, getIcon(R.drawable.btn_menu));
	}
}
