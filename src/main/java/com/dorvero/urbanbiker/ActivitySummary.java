/*
 * Runs the ride summary screen: it builds a meter layout for the current orientation through the
 * presenter, keeps it refreshed on a timer, and manages the screen-on flag, theme colors and two
 * side drawers. Starting the activity runs startRunnable, which enables refreshScheduler; its
 * ticks call updateStatusAndLayout, which copies ride totals, decides whether the screen stays on,
 * and refreshes the status bar, button bar and meters. Stopping or destroying the activity
 * disables the scheduler first, so later ticks return at once. Layout edits go to the presenter
 * under the orientation suffix, then through showEditedLayout to be redrawn and saved. Static
 * helpers tint whole view trees and show info dialogs for meter modes.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.AppDialogBuilder;
import com.dorvero.urbanbiker.ui.ButtonBarLayout;
import com.dorvero.urbanbiker.ui.ButtonDialogBuilder;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ControlPanel;
import com.dorvero.urbanbiker.ui.DelayedTaskRunner;
import com.dorvero.urbanbiker.ui.DelayedUpdateActivity;
import com.dorvero.urbanbiker.ui.MapPanel;
import com.dorvero.urbanbiker.ui.NavigationDrawer;
import com.dorvero.urbanbiker.ui.NavigationPanel;
import com.dorvero.urbanbiker.ui.RideScreen;
import com.dorvero.urbanbiker.ui.StatusBarView;

import java.util.concurrent.atomic.AtomicBoolean;

import maps.MapLayerState;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.layout.ColorDividerView;
import app.layout.GpsAwareActivity;
import app.layout.LayoutManager;
import app.layout.ScreenMode;
import app.map.PlaceSearchHelper;
import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.ui.AutoSizeTextView;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;
import app.util.AppUtils;
import app.util.UiUtils;
import app.layout.Identifiable;
import org.json.JSONObject;
import java.util.UUID;
import transition.TransitionHelper;
import app.ui.FadeListener;
import app.ui.ViewUtils;
import app.ui.WindowBackgroundHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.tracking.DisplayController;
import app.tracking.LicenseManager;
import app.tracking.LocaleUtils;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import app.tracking.TrackingManager;
import app.color.ColorInterpolator;
import app.meter.RideTotals;

/**
 * Most interface methods below pass the call to the presenter under the current orientation suffix
 * and index 0, to the two drawers, or to the navigation sheet controller.
 */
public class ActivitySummary
        extends DelayedUpdateActivity
        implements MapPanel, RideScreen, FadeListener, Refreshable, RefreshNowable, GpsAwareActivity
{
    /**
     * Loaded from the keep-on preference in refresh. While false, every refresh tick clears the
     * keep-screen-on state and skips the idle test.
     */
    private boolean autoDimEnabled = true;
    /**
     * Loaded from the allow-inactive-off preference. It only matters while autoDimEnabled is true,
     * where it gates the whole recording and idle check.
     */
    private boolean autoDimAllowed = true;
    /**
     * Mirrors the last value given to setScreenOn, so updateStatusAndLayout only touches window
     * flags when the wanted state differs from this one.
     */
    private boolean screenOn = true;
    /**
     * Obtained in onCreate, handed back to ServiceMain.unbindNoop in onDestroy, then cleared.
     */
    private volatile ServiceConnection serviceConnection = null;
    /**
     * The same instance is refilled from TrackingManager on every refresh tick.
     */
    private final RideTotals sensorBuffer = new RideTotals();
    /**
     * Both views in the holder are looked up in findViews and may stay null if the layout lacks
     * them, so every use checks for null first.
     */
    private final StatusBarHolder statusBarHolder = new StatusBarHolder();
    private View topLayout = null;
    private View mainLayout = null;
    private View elementsScrollLayout = null;
    /**
     * Null until findViews runs and again if the layout has no button bar; most uses check for
     * null, but retryUntilReady and adjustLayoutMargins use it directly.
     */
    private volatile ButtonBarLayout buttonBar = null;
    private final NavigationDrawer dataPanel = new NavigationDrawer(this);
    private final ControlPanel metersPanel = new ControlPanel(this);
    private final WindowBackgroundHelper themeColors = new WindowBackgroundHelper(this);
    /**
     * Both stamps start at Long.MIN_VALUE. Each tick stores the presenter's current stamp here and
     * calls refreshElements only when it differs from appliedSettingsStamp. Example: the first
     * tick reads 42, which differs from MIN_VALUE, so it refreshes and records 42; a later tick
     * that reads 42 again skips the refresh unless it is forced.
     */
    private volatile long settingsStamp = Long.MIN_VALUE;
    private volatile long appliedSettingsStamp = Long.MIN_VALUE;
    private final PlaceSearchHelper resultDispatcher = new PlaceSearchHelper(this);
    private final NavigationPanel navigationSheetController = new NavigationPanel(this);
    private final TransitionHelper mapController = new TransitionHelper(App.getAppContext());
    /**
     * The first task runs a normal update (false) and the second a forced one (true). Each logs
     * its exception, so one failing tick does not escape into the runner.
     */
    private final DelayedTaskRunner refreshScheduler = new DelayedTaskRunner(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        updateStatusAndLayout(false);
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    try {
                        updateStatusAndLayout(true);
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            });
    /**
     * Registered as the lifecycle's enable action and also run directly from onStart and onResume.
     * The runner is enabled before restartDelayed, so the ticks it schedules get past the
     * isEnabled guard in updateStatusAndLayout.
     */
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            TrackingManager.setPaused(true);
            refreshScheduler.enable();
            refreshScheduler.restartDelayed();
        }
    };
    /**
     * Counterpart of startRunnable. Disabling comes before cancelPending, so a tick that still
     * runs returns at the isEnabled guard instead of touching views.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            TrackingManager.setPaused(false);
            refreshScheduler.disable();
            refreshScheduler.cancelPending();
        }
    };

    /**
     * Both runnables are given to the lifecycle here, before any Android lifecycle callback can
     * reach it.
     */
    public ActivitySummary() {
        super(ScreenMode.Overview);
        lifecycle.setOnDisable(stopRunnable);
        lifecycle.setOnEnable(startRunnable);
    }

    /**
     * Polls the presenter until the current orientation's meter layout reports it is laid out,
     * then refreshes the elements and the button bar's GPS state. Each try is posted to topLayout,
     * so topLayout must already be found.
     */
    private void retryUntilReady() {
        Runnable task = new Runnable() {
            int attempts = 0;
            @Override
            public void run() {
                // The suffix is taken from getOrientation on every run, so a rotation between
                // tries checks the new orientation's layout.
                boolean ready = presenter.isViewLaidOut(LayoutManager.orientationSuffix(getOrientation()), 0);

                if (ready) {
                    refreshElements();
                    buttonBar.updateGps(true);
                } else {
                    // Post-increment: attempts 0 to 4 pass the test, so the task reposts itself at
                    // most five times, six runs in all. If the layout never reports ready, it
                    // stops silently and buttonBar GPS is never updated.
                    if (attempts ++ < 5) {
                        ViewUtils.post(topLayout, this);
                    }
                }
            }
        };
        ViewUtils.post(topLayout, task);
    }


    /**
     * The background pattern preference picks the theme. onStateChanged calls this after its super
     * call.
     */
    private void applyCurrentTheme() {
        int theme = Prefs.getBackgroundPattern();
        themeColors.onTick(theme);
    }

    private void prepareSensors() {
        
    }

    private void prepareLayoutExtras() {

    }

    private void resetOverlayState() {
        
    }

    /**
     * The drawers are wired to the DrawerLayout earlier in setupLayout, so this must come after
     * attachDrawer and setDrawerLayout.
     */
    private void showPanels() {
        dataPanel.initDrawer();
        metersPanel.bindAll();
    }

    /**
     * Back presses call this while either drawer is open, closing both.
     */
    private void resetPanels() {
        dataPanel.closeDrawer();
        metersPanel.closeDrawer();
    }

    /**
     * Rebuilds the whole view tree; onCreate and every portrait or landscape configuration change
     * call it. The order matters: the content view must be set before findViews, findViews must
     * fill topLayout and mainLayout before the drawers, presenter and navigation sheet use them,
     * and the navigation sheet needs topLayout to be a MotionLayout or the cast throws.
     */
    private void setupLayout() {
        ActivityMain.configureSystemBars(this);

        setContentView(R.layout.nav_drawer_layout_summary);
        ActivityMain.setLayoutFullscreen(this);
        themeColors.release();

        findViews();

        // The same DrawerLayout holds both panels, which is why toggleControlPanel and resetPanels
        // always handle the pair together.
        DrawerLayout navDrawer = findViewById(R.id.drawer_layout);
        dataPanel.attachDrawer(navDrawer);

        metersPanel.setDrawerLayout(navDrawer);
        mainLayout.requestApplyInsets();

        // Passing null makes reloadElementsLayout look up the elements layout itself.
        reloadElementsLayout(getOrientation(), null);
        navigationSheetController.bind(findViewById(R.id.navigationSheet), (androidx.constraintlayout.motion.widget.MotionLayout) topLayout);
        refreshElements();
        // setFullscreen only changes navigation sheet visibility, so during a recording the sheet
        // is shown as soon as the layout is built.
        if (TrackingManager.isRecording2()) {
            setFullscreen(true);
        }
        adjustLayoutMargins();

        prepareSensors();

        resetOverlayState();

        applyStyle(true);
        prepareLayoutExtras();
        showPanels();
        applyStyle(true);
    }

    /**
     * Caps the status bar at 8% and the button bar at 15% of the main layout's extent, measured as
     * height in portrait and width in landscape. Example: a portrait main layout 2000 px tall
     * gives caps of 160 and 300; a status bar of 200 px is cut to 160, and a button bar of 250 px
     * is left alone. The caps only ever shrink a bar, never enlarge it.
     */
    private void adjustLayoutMargins() {
        TrackingManager.postToUi(new Runnable() {
            @Override
            public void run() {
                // Meter height depends on the main layout's height, so it is recomputed in the
                // same posted pass.
                updateMeterHeight();

                int resultHeight;
                int resultWidth;
                if (isPortrait()) {
                    // Despite its name, resultWidth holds the status bar's extent along the same
                    // axis as resultHeight, and statusbarHeightByOrientation holds the button
                    // bar's.
                    resultHeight = ViewUtils.getHeight(mainLayout);
                    resultWidth = ViewUtils.getHeight(statusBarHolder.statusBar);
                    int statusbarHeightByOrientation = ViewUtils.getHeight(buttonBar);
                    int maxStatusbarHeight = Math.round(resultHeight * 0.08f);
                    int maxButtonbarHeight = Math.round(resultHeight * 0.15f);

                    if (resultWidth > maxStatusbarHeight) {
                        ViewUtils.setHeight(statusBarHolder.statusBar, maxStatusbarHeight);
                    }
                    if (statusbarHeightByOrientation > maxButtonbarHeight) {
                        ViewUtils.setHeight(buttonBar, maxButtonbarHeight);
                    }
                } else {
                    // Landscape uses widths, so the caps scale with the layout's width instead of
                    // its height.
                    resultHeight = ViewUtils.getWidth(mainLayout);
                    resultWidth = ViewUtils.getWidth(statusBarHolder.statusBar);
                    int statusbarHeightByOrientation = ViewUtils.getWidth(buttonBar);
                    int maxStatusbarHeight = Math.round(resultHeight * 0.08f);
                    int maxButtonbarHeight = Math.round(resultHeight * 0.15f);

                    if (resultWidth > maxStatusbarHeight) {
                        ViewUtils.setWidth(statusBarHolder.statusBar, maxStatusbarHeight);
                    }
                    if (statusbarHeightByOrientation > maxButtonbarHeight) {
                        ViewUtils.setWidth(buttonBar, maxButtonbarHeight);
                    }
                }
            }
        });
    }

    /**
     * One refresh tick: copy ride totals, settle the screen-on state, refresh elements when the
     * layout stamp changed, then update the meters, status bar, button bar and flashlight state.
     * forceRefresh true makes every step redraw even if nothing changed.
     */
    private void updateStatusAndLayout(boolean forceRefresh) {
        // The runner is disabled by stopRunnable and onDestroy, so a tick that fires after that
        // changes nothing.
        if (!refreshScheduler.isEnabled()) {
            return;
        }

        // The totals are copied into the reused buffer first, then RideTotals.touch is called on
        // that copy.
        TrackingManager.copyRideTotals(sensorBuffer);
        RideTotals.touch(sensorBuffer);

        if (autoDimEnabled) {
            if (autoDimAllowed) {
                long now = MyUtils.getNanoTime();
                long start = TrackingManager.getStartTime();
                // The interval is divided by 1000, scaled by 1.1, floored at 300 and multiplied by
                // 1e9, giving a window in the same nanosecond unit as getNanoTime. Example: an
                // interval of 600000 gives 600, then 660, then 660e9 ns; an interval of 60000
                // gives 60, then 66, which the floor raises to 300e9 ns.
                long updateInterval = TrackingManager.getUpdateInterval() / 1000;
                boolean isRecording = TrackingManager.isTaskRunning();

                // While the task runs, the screen stays on no matter how long ago the start time
                // was.
                if (isRecording) {
                    if (!screenOn) {
                        setScreenOn(true);
                    }
                } else {
                    // Idle means MyUtils.isWithinInterval finds the current time outside the
                    // window measured from the start time; the screen is then allowed to turn off.
                    boolean isIdle = !MyUtils.isWithinInterval(now, start, Math.max((long) (updateInterval * 1.1d), 300L) * 1000000000L);
                    if (isIdle) {
                        if (screenOn) {
                            setScreenOn(false);
                        }
                    } else {
                        if (!screenOn) {
                            setScreenOn(true);
                        }
                    }
                }
            }
        } else {
            // With the keep-on preference off, the keep-on state is cleared again on any tick
            // where screenOn is still true.
            if (screenOn) {
                setScreenOn(false);
            }
        }

        // The stamp is recomputed on every tick because the layout can change through edits or
        // rotation between ticks.
        settingsStamp = getSettingsStamp();
        if (forceRefresh || settingsStamp != appliedSettingsStamp) {
            refreshElements();
            appliedSettingsStamp = settingsStamp;
        }

        // Despite its name, updateSummaryTitle only passes forceRefresh to
        // presenter.setViewsLocked for the current orientation.
        updateSummaryTitle(forceRefresh);

        if (statusBarHolder.statusBar != null) {
            statusBarHolder.statusBar.updateAll(forceRefresh);
        }

        if (buttonBar != null) {
            buttonBar.updateAll(forceRefresh);
        }

        // The meters drawer is refreshed last, after both bars.
        metersPanel.updateFlashlightState(forceRefresh);
    }

    /**
     * Callers check screenOn before calling, so the window flag is only written on a real change.
     * refresh calls this directly to set the first state.
     */
    private void setScreenOn(boolean on) {
        UiUtils.setWindowFlags(this, on, null);
        screenOn = on;
    }

    /**
     * Builds a meter help text by adding the shared digital filter notice after a blank line,
     * unless MyUtils.containsText reports the notice is already in the description. Example:
     * description "A" and notice "N" give "A\n\nN".
     */
    public static CharSequence getMeterInfoText(int resId) {
        final String short_desc = AppUtils.getCachedString(resId);
        final String short_all = AppUtils.getCachedString(R.string.infoDigitalFilterNotice);
        final String the_desc;

        if (MyUtils.containsText(short_desc, short_all)) {
            the_desc = short_desc;
        } else {
            the_desc = short_desc + "\n\n" + short_all;
        }

        return the_desc;
    }

    /**
     * The new main color gets the alpha of the view's current default text color through
     * MyUtils.withAlpha, so only the hue changes. The shadow is replaced only when the view
     * already has one (radius above 0) and its color differs; its offsets and radius are kept.
     */
    public static void applyTextTintWithShadow(TextView textView, int mainColor, int shadowColor, boolean preserveShadowAlpha) {
        if (textView != null) {
            try {
                int mainAlpha = Color.alpha(textView.getTextColors().getDefaultColor());
                textView.setTextColor(MyUtils.withAlpha(mainColor, mainAlpha));

                float shadowRadius = textView.getShadowRadius();
                int currShadow = textView.getShadowColor();

                if (shadowRadius > 0 && shadowColor != currShadow) {
                    textView.setShadowLayer(shadowRadius, textView.getShadowDx(), textView.getShadowDy(),
                            preserveShadowAlpha ? MyUtils.withAlpha(shadowColor, Color.alpha(textView.getShadowColor())) : shadowColor);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same alpha-preserving text tint as the shadow variant. Only AutoSizeTextView gets the
     * outline color; any other TextView only has its text color changed.
     */
    public static void applyTextTintWithOutline(TextView textView, int mainColor, int outlineColor) {
        if (textView != null) {
            try {
                int textAlpha = Color.alpha(textView.getTextColors().getDefaultColor());
                textView.setTextColor(MyUtils.withAlpha(mainColor, textAlpha));

                if (textView instanceof AutoSizeTextView) {
                    ((AutoSizeTextView) textView).setOutlineColor(outlineColor);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Fills the view fields from the current content view; setupLayout calls it after each
     * setContentView, so the fields always point at the newest tree.
     */
    private void findViews() {
        topLayout = findViewById(R.id.topLayout);
        mainLayout = findViewById(R.id.mainLayout);
        elementsScrollLayout = findViewById(R.id.elementsScrollLayout);

        try {
            // The map controller is reset before it is attached to the new topLayout. A failure is
            // logged and the view lookups below still run.
            mapController.reset();
            mapController.attach(topLayout);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        buttonBar = findViewById(R.id.buttonBar);

        statusBarHolder.statusBar= (StatusBarView) findViewById(R.id.statusBarView);

        if (statusBarHolder.statusBar != null) {
            // The status bar gets a reference to this activity before any tick updates it.
            statusBarHolder.statusBar.setActivity(this);
        }

        statusBarHolder.statusDivider = (ColorDividerView) findViewById(R.id.statusbarDivider);
    }

    /**
     * Waits without a retry limit: it checks again every 300 ms until mainLayout is laid out, then
     * asks for insets and a new layout pass. This differs from retryUntilReady, which stops after
     * a fixed number of tries.
     */
    private void requestInsetsWhenLaidOut() {
        ViewUtils.post(mainLayout, new Runnable() {
            @Override
            public void run() {
                if (mainLayout.isLaidOut()) {
                    mainLayout.requestApplyInsets();
                    mainLayout.requestLayout();
                } else {
                    ViewUtils.postDelayed(mainLayout, this, 300);
                }
            }
        });
    }
    public static int getDefaultSpacing(int colorMain, int colorOffset) {
        return 32;
    }

    /**
     * tintColor may be null; it is passed on to TrackingManager.createBitmap unchanged.
     */
    private static Bitmap loadMeterBitmap(Context context, int resId, Integer tintColor) {
        return TrackingManager.createBitmap(context, resId, tintColor);
    }
    /**
     * Meter height is the dimension summaryMeterHeight, with 55 passed as the fallback, capped at
     * 17% of the main layout's height. Example: height 1000 gives a cap of 170, so a preferred 150
     * stays 150; height 600 gives a cap of 102, so 150 becomes 102. If mainLayout has no height
     * yet, the cap is 0 and the preferred value is used.
     */
    private void updateMeterHeight() {
        int totalHeight = ViewUtils.getHeight(mainLayout);
        int maxMeterHeight = Math.round(totalHeight * 0.17f);

        int preferredMeterHeight = MyUtils.getDimensionPx(App.getAppContext(), R.dimen.summaryMeterHeight, 55);
        int targetHeight = maxMeterHeight > 0 ? Math.min(preferredMeterHeight, maxMeterHeight) : preferredMeterHeight;

        // Both orientation styles get the same height, so rotating keeps the meter size.
        presenter.setMeterStyle("port", 0, targetHeight);
        presenter.setMeterStyle("land", 0, targetHeight);
    }

    /**
     * Attaches the presenter to the meter container and shows the layout for the given orientation
     * with animation, then starts the readiness polling and meter sizing. Without an elements
     * layout nothing happens.
     */
    private void reloadElementsLayout(int orientation, ConstraintLayout scroller) {
        if (scroller == null) {
            scroller = findViewById(R.id.elementsLayout);
        }

        if (scroller != null) {
            presenter.attach(this, scroller, null);

            String layout = LayoutManager.orientationSuffix(orientation);
            presenter.displayLayoutAnimated(layout, 0, true);
            refreshLayoutAndHeight();
        }
    }
    /**
     * Used after every layout display: it polls until the layout is ready and recomputes meter
     * height.
     */
    private void refreshLayoutAndHeight() {
        retryUntilReady();
        updateMeterHeight();
    }

    /**
     * startSize goes into setSizeForOrientation at index 0, and the status divider is handed to
     * the button bar so both are themed together. Every caller shown passes 0 as startSize.
     */
    private void applyBarColors(int startColor, int endColor, int startSize) {
        setSizeForOrientation(0, startSize);

        if (buttonBar != null) {
            buttonBar.applyTheme(startColor, endColor, true, statusBarHolder.statusDivider);
        }
    }

    /**
     * Colors for an ongoing fade: two color pairs from TrackingManager are blended by fraction,
     * then pushed to the bars and the status bar. fraction 0 gives the start colors and 1 the end
     * colors.
     */
    private void applyFractionColors(float fraction) {
        int progressPrimary = TrackingManager.getModeColor(3);
        int progressSecondary = TrackingManager.getModeColor(4);
        int startColor = TrackingManager.colorForMode(3);
        int endColor = TrackingManager.colorForMode(4);

        // Note the crossover: the blend of colorForMode values is used as the bars' second color
        // and the status bar color, while the blend of getModeColor values is their first.
        int blendedText = ColorInterpolator.blend(startColor, endColor, fraction);
        int blendedSecondary = ColorInterpolator.blend(progressPrimary, progressSecondary, fraction);

        applyBarColors(blendedSecondary, blendedText, 0);

        // The fraction also sets the orientation scale, so scale and color move together during
        // the fade.
        setScaleForOrientation(fraction);
        getDefaultSpacing(blendedSecondary, blendedText);

        if (statusBarHolder.statusBar != null) {
            statusBarHolder.statusBar.setStatusBarColor(blendedText);
        }

        if (buttonBar != null) {
            buttonBar.applyColors(blendedSecondary, blendedText, false);
        }
    }

    /**
     * Final colors after a fade. Unlike applyFractionColors it sets the orientation offset instead
     * of the scale.
     */
    private void applyColors(int colorMain, int colorSecondary) {
        applyBarColors(colorMain, colorSecondary, 0);
        setOffsetForOrientation(colorMain, colorSecondary);
        getDefaultSpacing(colorMain, colorSecondary);

        if (statusBarHolder.statusBar != null) {
            statusBarHolder.statusBar.setStatusBarColor(colorSecondary);
        }

        if (buttonBar != null) {
            buttonBar.applyColors(colorMain, colorSecondary, false);
        }

    }

    /**
     * SRC_IN replaces every opaque pixel of an icon with the color and keeps its shape.
     */
    public static void tintViewTree(View view, int color) {
        tintViewTreeWithMode(view, color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Walks the tree depth first: groups are recursed into, ImageViews get the color filter, and
     * other views are skipped. Each child has its own try block, so one failing child does not
     * stop its siblings. A root that is itself an ImageView is tinted directly.
     */
    public static void tintViewTreeWithMode(View view, int color, PorterDuff.Mode mode) {
        if (view != null) {
            try {
                if (view instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view;

                    for (int i = 0; i < parent.getChildCount(); ++i) {
                        View child = parent.getChildAt(i);
                        if (child != null) {
                            try {
                                if (child instanceof ViewGroup) {
                                    tintViewTreeWithMode(child, color, mode);
                                } else if (child instanceof ImageView) {
                                    ((ImageView) child).setColorFilter(color, mode);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(color, mode);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same walk as tintViewTreeWithMode, but only AutoSizeImageView children get the outline flag;
     * plain ImageViews are left alone.
     */
    public static void setOutlinedTree(View view, boolean isSelected) {
        if (view != null) {
            try {
                if (view instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view;

                    for (int i = 0; i < parent.getChildCount(); ++i) {
                        View child = parent.getChildAt(i);
                        if (child != null) {
                            try {
                                if (child instanceof ViewGroup) {
                                    setOutlinedTree(child, isSelected);
                                } else if (child instanceof AutoSizeImageView) {
                                    ((AutoSizeImageView) child).setIsOutlined(isSelected);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                } else if (view instanceof AutoSizeImageView) {
                    ((AutoSizeImageView) view).setIsOutlined(isSelected);
                }
            } catch (Exception e) {

            }
        }
    }

    public static void setOutlineTintTree(View view, int color, int outlineColor) {
        setOutlineTintTreeWithMode(view, color, outlineColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Only AutoSizeImageView gets both the color filter and the outline color; plain ImageViews
     * are skipped, unlike in tintViewTreeWithMode.
     */
    public static void setOutlineTintTreeWithMode(View view, int color, int outlineColor, PorterDuff.Mode mode) {
        if (view != null) {
            try {
                if (view instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view;

                    for (int i = 0; i < parent.getChildCount(); ++i) {
                        View child = parent.getChildAt(i);
                        if (child != null) {
                            try {
                                if (child instanceof ViewGroup) {
                                    setOutlineTintTreeWithMode(child, color, outlineColor, mode);
                                } else if (child instanceof AutoSizeImageView) {
                                    ((ImageView) child).setColorFilter(color, mode);
                                    ((AutoSizeImageView) child).setOutlineColor(outlineColor);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                } else if (view instanceof AutoSizeImageView) {
                    ((ImageView) view).setColorFilter(color, mode);
                    ((AutoSizeImageView) view).setOutlineColor(outlineColor);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Uses the same color for text and shadow and keeps each shadow's existing alpha.
     */
    public static void setTextTintTree(View view, int color) {
        setTextTintTreeWithShadow(view, color, color, true);
    }

    /**
     * Every TextView in the tree, including subclasses such as Button, goes through
     * applyTextTintWithShadow; other leaf views are skipped.
     */
    public static void setTextTintTreeWithShadow(View view, int color, int shadowColor, boolean preserveShadowAlpha) {
        if (view != null) {
            try {
                if (view instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view;

                    for (int i = 0; i < parent.getChildCount(); ++i) {
                        View child = parent.getChildAt(i);
                        if (child != null) {
                            try {
                                if (child instanceof ViewGroup) {
                                    setTextTintTreeWithShadow(child, color, shadowColor, preserveShadowAlpha);
                                } else if (child instanceof TextView) {
                                    applyTextTintWithShadow((TextView) child, color, shadowColor, preserveShadowAlpha);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                } else if (view instanceof TextView) {
                    applyTextTintWithShadow((TextView) view, color, shadowColor, preserveShadowAlpha);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same walk as setTextTintTreeWithShadow, but each TextView is handled by
     * applyTextTintWithOutline.
     */
    public static void setTextOutlineTree(View view, int color, int outlineColor) {
        if (view != null) {
            try {
                if (view instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view;

                    for (int i = 0; i < parent.getChildCount(); ++i) {
                        View child = parent.getChildAt(i);
                        if (child != null) {
                            try {
                                if (child instanceof ViewGroup) {
                                    setTextOutlineTree(child, color, outlineColor);
                                } else if (child instanceof TextView) {
                                    applyTextTintWithOutline((TextView) child, color, outlineColor);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                } else if (view instanceof TextView) {
                    applyTextTintWithOutline((TextView) view, color, outlineColor);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * The unit is chosen first, so even a missing altitude comes back with a unit. A known value
     * is converted with UnitConverter, formatted with no decimals and left unformatted, so getText
     * adds the unit; a missing one gets the placeholder and is marked formatted, so getText shows
     * the placeholder alone.
     */
    public static FormattedText formatAltitude(Context context, double altitudeMeters) {
        FormattedText result = new FormattedText();
        // The units setting is read from the shared static TrackingManager.appSettings, so a
        // change there affects the next call.
        TrackingManager.SensorState settings = TrackingManager.appSettings;

        if (settings.units.metric) {
            result.unit = AppUtils.getCachedString(R.string.unitM);
        } else {
            result.unit = AppUtils.getCachedString(R.string.unitFt);
        }

        // This special value marks a missing altitude
        if (altitudeMeters != -8.900295434028806e-308) {
            result.text = MyUtils.formatDecimal(UnitConverter.toFeetOrMeters(altitudeMeters, settings.units.metric), 0);
            return result;
        }

        result.text = TrackingManager.getPlaceholderText();
        result.markFormatted();
        return result;
    }

    /**
     * The builder is created on the calling thread, but it is set up and shown inside
     * runOnUiThread, so this can be called from any thread. With a callback the dialog has a
     * confirm button that runs it and a negative action that cancels; without one it has a
     * positive button that does nothing and is made cancelable.
     */
    public static void showAlertDialog(Activity activity, int titleResId, int messageResId, int buttonResId, final Runnable positiveCallback) {
        if (activity != null) {
            final ButtonDialogBuilder builder = new ConfirmDialog(activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.setIcon(TrackingManager.createIconDrawable2(activity, R.drawable.ic_dialog_alert, null))
                            .setTitle(titleResId)
                            .setMessage(messageResId);

                    if (positiveCallback != null) {
                        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (positiveCallback != null) {
                                    positiveCallback.run();
                                }
                            }
                        };

                        builder.setPositiveButton(buttonResId, confirm);
                        builder.setOnNegative(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                    } else {
                        builder.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setCancelable();
                    }

                    builder.build();
                }
            });
        }
    }

    /**
     * Resolves the message through the string cache and passes it to showMessageDialog.
     */
    public static void showIconDialog(Context context, int titleResId, int messageResId, Drawable icon) {
        showMessageDialog(context, titleResId, AppUtils.getCachedString(messageResId), icon);
    }


    /**
     * The icon is optional; a null icon leaves the dialog without one.
     */
    public static void showMessageDialog(Context context, int titleResId, CharSequence message, Drawable icon) {
        final AppDialogBuilder builder = new ConfirmDialog(context);

        if (icon != null) {
            builder.setIcon(icon);
        }

        builder.setTitle(titleResId);
        builder.setContentText(message);

        builder.build();
    }

    /**
     * The meter icon is tinted with the accent color before it is wrapped as a drawable.
     */
    public static void showMeterIconDialog(Context context, int titleResId, int messageResId, int iconId) {
        Bitmap icon = ActivitySummary.loadMeterBitmap(context, iconId, TrackingManager.getAccentColor());
        Resources resources = BitmapCache.getResources2(context);
        showIconDialog(context, titleResId, messageResId, new BitmapDrawable(resources, icon));
    }
    /**
     * Maps a meter mode code to an icon, title and message and shows it. Five branches (modes 10,
     * 14, 15, 16, 18 and 19) build their message with getMeterInfoText, so the filter notice is
     * added; the rest use a plain string id. Codes without a case leave titleResId at -1 and show
     * nothing.
     */
    public static void showMeterModeInfo(Context context, int mode) {
        int titleResId = -1;
        int descResId = -1;
        Bitmap rawIcon = null;
        int highlightColor = TrackingManager.getAccentColor();
        CharSequence customMessage = null;

        switch (mode) {
            // Modes 1 and 2 share the speed entry; likewise 14 and 19 share the power entry below.
            case 1:
            case 2:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_speed, highlightColor);
                titleResId = R.string.infoMeterModeSpeedTitle;
                descResId = R.string.infoMeterModeSpeedMsg;
                break;
            case 6: /* DISTANCE_ODO */
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_distance_odo, highlightColor);
                titleResId = R.string.infoMeterModeDistanceOdoTitle;
                descResId = R.string.infoMeterModeDistanceOdoMsg;
                break;
            case 5:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_distance, highlightColor);
                titleResId = R.string.infoMeterModeDistanceTitle;
                descResId = R.string.infoMeterModeDistanceMsg;
                break;
            case 7:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_pace, highlightColor);
                titleResId = R.string.infoMeterModePaceTitle;
                descResId = R.string.infoMeterModePaceMsg;
                break;
            case 4:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_duration, highlightColor);
                titleResId = R.string.infoMeterModeDurationTitle;
                descResId = R.string.infoMeterModeDurationMsg;
                break;
            case 3:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_elapsed_time, highlightColor);
                titleResId = R.string.infoMeterModeElapsedTitle;
                descResId = R.string.infoMeterModeElapsedMsg;
                break;
            case 8:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_acceleration, highlightColor);
                titleResId = R.string.infoMeterModeAccelerationTitle;
                descResId = R.string.infoMeterModeAccelerationMsg;
                break;
            case 15: // Vertical power
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_power_climb, highlightColor);
                titleResId = R.string.infoMeterModeVerticalPowerTitle;
                customMessage = getMeterInfoText(R.string.infoMeterModeVerticalPowerMsg);
                break;
            case 18: /* SLOPE */
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_slope, highlightColor);
                titleResId = R.string.infoMeterModeSlopeTitle;
                customMessage = getMeterInfoText(R.string.infoMeterModeSlopeMsg);
                break;
            case 41:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_wriggle, highlightColor);
                titleResId = R.string.infoMeterModeWriggleTitle;
                descResId = R.string.infoMeterModeWriggleMsg;
                break;
            case 14:
            case 19: // Power
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_power, highlightColor);
                titleResId = R.string.infoMeterModePowerTitle;
                customMessage = getMeterInfoText(R.string.infoMeterModePowerMsg);
                break;
            case 10: // Altitude
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_altitude, highlightColor);
                titleResId = R.string.infoMeterModeAltitudeTitle;
                customMessage = getMeterInfoText(R.string.infoMeterModeAltitudeMsg);
                break;
            case 13: // Energy
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_energy, highlightColor);
                titleResId = R.string.infoMeterModeEnergyTitle;
                descResId = R.string.infoMeterModeEnergyMsg;
                break;
            case 17:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_efficacy, highlightColor);
                titleResId = R.string.infoMeterModeEfficacyTitle;
                descResId = R.string.infoMeterModeEfficacyMsg;
                break;
            case 16:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_speed_vertical, highlightColor);
                titleResId = R.string.infoMeterModeVerticalSpeedTitle;
                customMessage = getMeterInfoText(R.string.infoMeterModeVerticalSpeedMsg);
                break;
            case 12: // Descent
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_altitude_descent, highlightColor);
                titleResId = R.string.infoMeterModeDescentTitle;
                descResId = R.string.infoMeterModeDescentMsg;
                break;
            case 11: // Ascent
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_altitude_ascent, highlightColor);
                titleResId = R.string.infoMeterModeAscentTitle;
                descResId = R.string.infoMeterModeAscentMsg;
                break;
            case 31:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_clock, highlightColor);
                titleResId = R.string.infoMeterModeClockTitle;
                descResId = R.string.infoMeterModeClockMsg;
                break;
            case 33:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_battery, highlightColor);
                titleResId = R.string.infoMeterModeBatteryTitle;
                descResId = R.string.infoMeterModeBatteryMsg;
                break;
            case 103:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_steps, highlightColor);
                titleResId = R.string.infoMeterModeStepCountTitle;
                descResId = R.string.infoMeterModeStepCountMsg;
                break;
            case 104:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_steps_cadence, highlightColor);
                titleResId = R.string.infoMeterModeStepCadenceTitle;
                descResId = R.string.infoMeterModeStepCadenceMsg;
                break;
            case 20:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_temperature, highlightColor);
                titleResId = R.string.infoMeterModeTemperatureTitle;
                descResId = R.string.infoMeterModeTemperatureMsg;
                break;
            case 21:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_pressure, highlightColor);
                titleResId = R.string.infoMeterModePressureTitle;
                descResId = R.string.infoMeterModePressureMsg;
                break;
            case 24:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_humidity, highlightColor);
                titleResId = R.string.infoMeterModeHumidityTitle;
                descResId = R.string.infoMeterModeHumidityMsg;
                break;
            case 32:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_power_balance, highlightColor);
                titleResId = R.string.infoMeterModePowerBalanceTitle;
                descResId = R.string.infoMeterModePowerBalanceMsg;
                break;
            case 101:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_heartrate, highlightColor);
                titleResId = R.string.infoMeterModeHeartRateTitle;
                descResId = R.string.infoMeterModeHeartRateMsg;
                break;
            case 100:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_cadence, highlightColor);
                titleResId = R.string.infoMeterModeCadenceTitle;
                descResId = R.string.infoMeterModeCadenceMsg;
                break;
            case 110:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_media, highlightColor);
                titleResId = R.string.infoMeterModeMediaControlsTitle;
                descResId = R.string.infoMeterModeMediaControlsMsg;
                break;
            case 23:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_energy_kinetic, highlightColor);
                titleResId = R.string.infoMeterModeKineticEnergyTitle;
                descResId = R.string.infoMeterModeKineticEnergyMsg;
                break;
            case 22:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_power_ft, highlightColor);
                titleResId = R.string.infoMeterModeFuncThresholdPowerTitle;
                descResId = R.string.infoMeterModeFuncThresholdPowerMsg;
                break;
            case 102:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_gear_ratio, highlightColor);
                titleResId = R.string.infoMeterModeGearRatioTitle;
                descResId = R.string.infoMeterModeGearRatioMsg;
                break;
            case 105:
                rawIcon = loadMeterBitmap(context, R.drawable.ic_meter_displacement, highlightColor);
                titleResId = R.string.infoMeterModeRadiusTitle;
                descResId = R.string.infoMeterModeRadiusMsg;
                break;
            // Mode -1 has a title and message but no icon, so its dialog is shown without one.
            case -1:
                titleResId = R.string.infoMeterModeNoneTitle;
                descResId = R.string.infoMeterModeNoneMsg;
                break;
        }

        // Android resource ids are positive, so the -1 start value safely marks that no case
        // matched.
        if (titleResId >= 0) {
            Resources resources = BitmapCache.getResources2(context);
            Drawable icon = rawIcon != null ? new BitmapDrawable(resources, rawIcon) : null;

            if (customMessage != null) {
                showMessageDialog(context, titleResId, customMessage, icon);
            } else {
                showIconDialog(context, titleResId, descResId, icon);
            }
        }
    }

    /**
     * The data drawer is closed first, so the two drawers are never open together when the meters
     * drawer opens.
     */
    @Override
    public void toggleControlPanel() {
        dataPanel.closeDrawer();
        metersPanel.toggleDrawer();
    }

    /**
     * Here it only applies the screen orientation through ActivityMain; onCreate, refresh and
     * onConfigurationChanged call it.
     */
    @Override
    public void close() {
        ActivityMain.applyScreenOrientation(this);
    }

    /**
     * Copies screen preferences into the shared TrackingManager.appSettings fields as assigned
     * below, then calls lifecycle.refresh. The settings object is static and shared, so other
     * readers see these values from then on.
     */
    @Override
    public void collapse() {
        TrackingManager.SensorState sensorSetup = TrackingManager.appSettings;
        sensorSetup.accurate = AppPrefs.isScreenAutoPocketMode();
        sensorSetup.lastUpdateTime = AppPrefs.getScreenAutoPocketModeDelay();
        sensorSetup.gpsEnabled = Prefs.getScreenWaveOnOffMode();
        sensorSetup.fastMode2 = Prefs.getScreenSaverEnable();
        sensorSetup.lastSampleTime = Prefs.getScreenSaverTimeout();
        sensorSetup.samplesSeen = Prefs.getScreenSaverDimBrightness();
        lifecycle.refresh();
    }

    /**
     * Reports the lifecycle's timed-out state.
     */
    @Override
    public boolean isExpanded() {
        return lifecycle.isTimedOut();
    }

    /**
     * Goes through this class's onStateChanged override, so the background pattern is applied as
     * well.
     */
    void applyStyle(boolean isVisible) {
        onStateChanged(Prefs.getBackgroundTheme(), isVisible);
    }

    /**
     * Reloads all preferences and applies them. Prefs.initialize must come first so the getters
     * below read current values. setScreenOn(autoDimEnabled) sets the starting window flag and
     * screenOn before the next tick checks it. onCreate calls this after setupLayout, since it
     * uses buttonBar, the status bar and the presenter.
     */
    @Override
    public void refresh() {
        Prefs.initialize(this);

        updateFilter();

        autoDimEnabled = Prefs.getScreenKeepOn();
        autoDimAllowed = Prefs.getScreenAllowInactiveOff();

        collapse();
        close();
        ActivityMain.setLayoutFullscreen(this);

        setScreenOn(autoDimEnabled);
        // Here the first flag is passed as null and only the above-lock-screen flag is given, the
        // opposite of setScreenOn.
        UiUtils.setWindowFlags(this, null, Prefs.getAboveLockscreen());

        resetOverlayState();
        refreshElements();
        navigationSheetController.refresh();

        applyStyle(false);

        if (buttonBar != null) {
            buttonBar.refresh();
        }

        if (statusBarHolder.statusBar != null) {
            statusBarHolder.statusBar.resetStatusBar();
        }
    }
    /**
     * Holds FadeListener.lock, the same lock as onFadeProgress, so the final colors are never
     * mixed with a progress step. The final colors go to the window background, both bars and both
     * drawers.
     */
    @Override
    public void onFadeEnd(final int colorMain, final int colorSecondary) {
        synchronized (FadeListener.lock) {
            try {
                themeColors.setBackgroundColor(colorMain);
                applyColors(colorMain, colorSecondary);
                dataPanel.setBackgroundColors(colorMain, colorSecondary);
                metersPanel.setColors(colorMain, colorSecondary);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }
    @Override
    public void onShown() {
        if (buttonBar != null) {
            buttonBar.updateContrastAndRefresh();
        }
    }
    /**
     * The base class handles the state first; the background pattern is then applied on top of it.
     */
    @Override
    public void onStateChanged(int theme, boolean isVisible) {
        super.onStateChanged(theme, isVisible);

        applyCurrentTheme();
    }

    @Override
    public void setDragEnabled(boolean enabled) {
        try {
            mapController.setEnabled(enabled);
        } catch (Exception e) {

        }
    }

    /**
     * Each fade step blends the two mode colors by intensity for the background and colors the
     * bars through applyFractionColors.
     */
    @Override
    public void onFadeProgress(float intensity) {
        synchronized (FadeListener.lock) {
            try {
                int tint1 = TrackingManager.getModeColor(3);
                int tint2 = TrackingManager.getModeColor(4);

                int blended = ColorInterpolator.blend(tint1, tint2, intensity);
                // OR-ing 0xFF000000 sets the alpha byte to 255 and keeps the RGB, so the
                // background is never see-through during a fade. Example: 0x80336699 becomes
                // 0xFF336699.
                blended |= 0xFF000000;

                themeColors.setBackgroundColor(blended);
                applyFractionColors(intensity);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }
    /**
     * Captures only when completed is still false. Translation is reset first so the captured
     * bitmap is not shifted by an earlier moveTo. Returns true only when a capture was made.
     */
    @Override
    public boolean handleMenuItem(MapLayerState.ScreenshotCallback callback, AtomicBoolean completed) {
        if (!completed.get()) {
            resetTranslation();
            callback.onScreenshot(ViewUtils.captureBitmap(themeColors.getView()));
            return true;
        }

        return false;
    }

    /**
     * Posted to the scroll layout, so the bounds update runs later instead of inside the caller.
     */
    void refreshElements() {
        ViewUtils.post(elementsScrollLayout, new Runnable() {
            @Override
            public void run() {
                navigationSheetController.updateLayoutBounds();
            }
        });
    }

    /**
     * Any change in the presenter's weighted sum for the current orientation triggers
     * refreshElements on the next tick.
     */
    long getSettingsStamp() {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        return presenter.computeWeightedSum(layoutKey, 0);
    }

    @Override
    public ScreenMode getScreenMode() {
        return ScreenMode.Overview;
    }

    @Override
    public boolean isOpen() {
        return lifecycle.isRunning();
    }
    /**
     * Dragging is allowed only while the refresh runner is enabled, that is between startRunnable
     * and stopRunnable.
     */
    @Override
    public boolean allowsDrag() {
        return refreshScheduler.isEnabled();
    }
    /**
     * dx is not used; any scroll just asks for insets again once the layout is ready.
     */
    @Override
    public void onScrolled(int dx) {
        requestInsetsWhenLaidOut();
    }
    @Override
    public PlaceSearchHelper getRouteState() {
        return resultDispatcher;
    }

    /**
     * Undoes any offset set by moveTo.
     */
    public void resetTranslation() {
        topLayout.setTranslationX(0);
        topLayout.setTranslationY(0);
    }

    /**
     * Moves topLayout by an offset whose axes depend on TrackingManager.getCounter. Values 1 and 3
     * swap the axes, value 2 keeps them, and any other value, 0 included, uses (dx, -dy). Example:
     * dx 10 and dy 5 give (-5, -10) for 1, (-10, 5) for 2, (5, 10) for 3 and (10, -5) otherwise.
     * It is ignored while the runner is disabled unless forceReset is set.
     */
    @Override
    public void moveTo(final double dx, final double dy, boolean forceReset) {
        if (forceReset || refreshScheduler.isEnabled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // topLayout is null until setupLayout has run, so an early call does nothing.
                    if (topLayout != null) {
                        int rot = TrackingManager.getCounter();
                        double translationX;
                        double translationY;

                        if (rot == 1) {
                            translationX = -dy;
                            translationY = -dx;
                        } else if (rot == 2) {
                            translationX = -dx;
                            translationY = dy;
                        } else if (rot == 3) {
                            translationX = dy;
                            translationY = dx;
                        } else {
                            translationX = dx;
                            translationY = -dy;
                        }

                        topLayout.setTranslationX((float) translationX);
                        topLayout.setTranslationY((float) translationY);
                    }
                }
            });
        }
    }
    /**
     * The flag only sets whether the navigation sheet is visible.
     */
    @Override
    public void setFullscreen(boolean isFullscreen) {
        navigationSheetController.setVisible(isFullscreen);
    }
    @Override
    public void onStateChanged(NavigationPanel.NavigationInfo state) {
        navigationSheetController.applyState(state);
    }
    @Override
    public ControlPanel getMenu() {
        return metersPanel;
    }

    /**
     * The anchor is not used; the menu key reaches this with null.
     */
    @Override
    public void showMenu(View anchor) {
        dataPanel.updateDrawer();
    }
    @Override
    public ButtonBarLayout getButtonBar() {
        return buttonBar;
    }

    /**
     * Called on every tick with that tick's force flag.
     */
    public void updateSummaryTitle(boolean forceRefresh) {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        presenter.setViewsLocked(layoutKey, 0, forceRefresh);
    }

    public void updateFilter() {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        presenter.refreshViews(layoutKey, 0);
    }

    /**
     * The search helper sees every result after the base class has handled it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultDispatcher.handleSearchResult(requestCode, resultCode, data);
    }
    /**
     * A back press first closes any open drawer; otherwise the navigation sheet may take it when
     * showIfHidden returns true; only then does the default handling run.
     */
    @Override
    public void onBackPressed() {
        if (isBusy()) {
            resetPanels();
        } else if (!navigationSheetController.showIfHidden()) {
            super.onBackPressed();
        }
    }
    /**
     * The order matters: preferences are loaded, the activity is registered with TrackingManager,
     * the orientation and app state are set, and the view tree is built before refresh reads the
     * views. The service connection is stored for onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Prefs.initialize(this);
        TrackingManager.addActivityTracked(this, false);
        close();
        ActivitySettings.initAppState(this);

        setupLayout();
        refresh();

        serviceConnection = ServiceMain.getNoConnection(this);
        TrackingManager.postImmediate(new Runnable() {
            @Override
            public void run() {
                // Hardware volume keys then change the music stream while this screen is in front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        });
    }
    /**
     * Portrait and landscape both rebuild the whole view tree; any other orientation value keeps
     * the current views. runSecondary is called either way, and any failure is logged instead of
     * thrown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            LocaleUtils.withLocale(this);
            close();

            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    setupLayout();
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    setupLayout();
                    break;
                default:
                    break;
            }

            refreshScheduler.runSecondary();
            ActivityMain.setLayoutFullscreen(this);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Restarts the refresh runner and applies pending licenses. The map controller is enabled only
     * once TrackingManager is initialized. The license prompt and startup check run 10 ms later
     * and are skipped if the activity is finishing or destroyed by then.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            ThreadUtils.runSafe(startRunnable);
            refreshScheduler.runSecondary();

            LicenseManager.applyPendingLicenses(this);

            try {
                mapController.setEnabled(TrackingManager.isInitialized());
                mapController.attach(topLayout);
            } catch (Exception e) {

            }

            mainLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) {
                        LicenseManager.maybePrompt(ActivitySummary.this);
                        AppSettings.checkStartup();
                    }
                }
            }, 10);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * stopRunnable disables the runner, so ticks stop while the screen is hidden, and the map
     * controller is detached from topLayout.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            ThreadUtils.runSafe(stopRunnable);
            mapController.detach(topLayout);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }
    /**
     * The runner is disabled and its pending task cancelled before the presenter releases its
     * views, so no later tick reaches released views. The activity is then removed from
     * TrackingManager and the service connection is unbound and cleared.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            mapController.release();
            refreshScheduler.disable();
            refreshScheduler.cancelPending();

            presenter.releaseAllViews();
            TrackingManager.removeActivity(this);
            ServiceMain.unbindNoop(this, serviceConnection);

            serviceConnection = null;
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }
    /**
     * Only the lifecycle is stopped here; the runner itself is disabled in onStop and onDestroy.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
            lifecycle.stop();
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }
    /**
     * Calling onUserInteraction gives DisplayController a fresh activity time, so returning to the
     * screen counts as user activity.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            lifecycle.resume();
            
            refreshScheduler.runSecondary();
            ThreadUtils.runSafe(startRunnable);
            onUserInteraction();
            TrackingManager.refreshOnResume(this);

        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showMenu(null);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Every touch or key press records the current nanosecond time with DisplayController.
     */
    @Override
    public void onUserInteraction() {
        DisplayController.onUserActivity(MyUtils.getNanoTime());
        super.onUserInteraction();
    }

    /**
     * Fills insets with the margins around the usable area and returns false, leaving insets
     * untouched, only when MyUtils.notNull rejects insets or mainLayout. With preferElementBounds
     * and a laid-out element container, each margin is the gap between mainLayout and that
     * container, clamped at 0. Example: main spans 0 to 1080, elements 40 to 1040, so left and
     * right are 40. Otherwise system window insets are used, or mainLayout's padding when
     * getRootWindowInsets returns null, as it does for a detached view.
     */
    @Override
    public boolean isInside(Rect insets, boolean preferElementBounds) {
        boolean result;

        if (MyUtils.notNull(insets, mainLayout)) {
            result = true;

            View elements = elementsScrollLayout;
            int left;
            int top;
            int right;
            int bottom;

            if (preferElementBounds && elements != null && elements.isLaidOut()) {
                left = Math.max(0, elements.getLeft() - mainLayout.getLeft());
                right = Math.max(0, mainLayout.getRight() - elements.getRight());
                top = Math.max(0, elements.getTop() - mainLayout.getTop());
                bottom = Math.max(0, mainLayout.getBottom() - elements.getBottom());
            } else {
                WindowInsets metrics = mainLayout.getRootWindowInsets();

                if (metrics != null) {
                    left = metrics.getSystemWindowInsetLeft();
                    top = metrics.getSystemWindowInsetTop();
                    right = metrics.getSystemWindowInsetRight();
                    bottom = metrics.getSystemWindowInsetBottom();
                } else {
                    left = mainLayout.getPaddingLeft();
                    top = mainLayout.getPaddingTop();
                    right = mainLayout.getPaddingRight();
                    bottom = mainLayout.getPaddingBottom();
                }
            }

            insets.set(left, top, right, bottom);
        } else {
            result = false;
        }

        return result;
    }
    @Override
    public int getGaugeCount() {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        return presenter.countGauges(layoutKey, 0);
    }
    /**
     * Like the other edit methods, it redraws and saves only when the presenter reports that the
     * layout changed.
     */
    @Override
    public void insertElement(UUID id, Identifiable.ViewType type, int action) {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        if (presenter.moveElement(layoutKey, 0, id, type, action)) {
            showEditedLayout(layoutKey);
        }
    }

    @Override
    public void onElementMoved(UUID id, int action) {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        if (presenter.moveCellInLayout(layoutKey, 0, id, action)) {
            showEditedLayout(layoutKey);
        }
    }

    /**
     * The last meter stays: a layout is never left empty.
     */
    @Override
    public void onElementSelected(UUID id) {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        // countGauges is checked first, so with a single gauge removeElementAndRelink is never
        // called and nothing is redrawn or saved.
        if (presenter.countGauges(layoutKey, 0) > 1 && presenter.removeElementAndRelink(layoutKey, id)) {
            showEditedLayout(layoutKey);
        }
    }

    @Override
    public int getElementSides(UUID id) {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        return presenter.getElementSides(layoutKey, 0, id);
    }

    /**
     * Unlike the other edits, the import takes no layout index, only the orientation key.
     */
    @Override
    public void importLayout(JSONObject layout) {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        if (presenter.importLayout(layout, layoutKey)) {
            showEditedLayout(layoutKey);
        }
    }

    @Override
    public void lockMeters() {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        presenter.lockMeters(layoutKey, 0);
    }

    @Override
    public void saveLayout() {
        presenter.saveState();
    }

    @Override
    public boolean hasGpsButton() {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        return presenter.hasGpsButton(layoutKey, 0);
    }

    /**
     * Clears every element from the current orientation's layout; redraw and save follow only if
     * the presenter reports a change.
     */
    @Override
    public void resetLayout() {
        String layoutKey = LayoutManager.orientationSuffix(getOrientation());
        if (presenter.removeAllElements(layoutKey)) {
            showEditedLayout(layoutKey);
        }
    }

    /**
     * Each successful edit ends here: the layout is shown again without animation, readiness
     * polling and meter sizing are restarted, and the presenter state is saved so the edit is
     * kept.
     */
    private void showEditedLayout(String layoutKey) {
        presenter.displayLayout(layoutKey, 0);
        refreshLayoutAndHeight();
        saveLayout();
    }
    /**
     * The button bar counts as the primary view only while it is shown in portrait; otherwise null
     * is returned.
     */
    @Override
    public View getPrimaryView() {
        return ViewUtils.isShown(buttonBar) && isPortrait() ? buttonBar : null;
    }
    @Override
    public View getSecondaryView() {
        return topLayout;
    }

    /**
     * True while either drawer is open; onBackPressed then closes both instead of leaving.
     */
    private boolean isBusy() {
        return dataPanel.isDrawerOpen() || metersPanel.isDrawerOpen();
    }

    /**
     * Groups the status bar and its divider, which findViews looks up together and applyBarColors
     * hands together to the button bar.
     */
    private static class StatusBarHolder {
        StatusBarView statusBar;
        ColorDividerView statusDivider;
    }

    /**
     * Keeps value text and unit apart; the formatted flag decides whether getText joins them.
     */
    public static class FormattedText {
        public volatile CharSequence text;
        public volatile CharSequence unit;

        private volatile boolean formatted;

        public FormattedText() {
            formatted = false;
            text = "";
            unit = "";
        }

        /**
         * Starts unformatted, so getText adds the unit unless markFormatted is called.
         */
        public FormattedText(CharSequence text, CharSequence unit) {
            formatted = false;
            this.text = text;
            this.unit = unit;
        }

        public boolean isUnformatted() {
            return !formatted;
        }
        /**
         * Null text gives "". Spannable text is returned as it is, without the unit, even when
         * unformatted. Unformatted plain text is joined with its unit by MyUtils.concatWithUnit,
         * and formatted text is returned alone; formatAltitude's placeholder uses that last path.
         */
        public CharSequence getText() {
            if (text != null) {
                if (text instanceof Spannable) {
                    return text;
                }
                if (isUnformatted()) {
                    return MyUtils.concatWithUnit(text, unit);
                }
                return text;
            }

            return "";
        }

        /**
         * Nothing clears the flag again, so once marked, the unit is never added for this
         * instance.
         */
        public void markFormatted() {
            formatted = true;
        }
    }
}
