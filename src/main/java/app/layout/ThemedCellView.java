/*
 * Cell view with theme colors for two states, held in paired snapshots: pair 1 is built from the
 * mode 3 colors and pair 2 from the mode 4 colors. applyThemeColor fills both pairs from a custom
 * color and applies the pair for the current stored mode, and interpolate blends between the
 * pairs. Per-cell preference colors and their use flags round-trip through toJson and fromJson.
 * Snapshot fields are reused as color slots: in prefs1 and prefs2, orientation holds the
 * background preference and step the foreground, while in themeData step, orientation and
 * lastOrientation hold three colors.
 */
package app.layout;

import android.content.Context;
import android.view.View;

import com.dorvero.urbanbiker.ui.DelayedUpdateActivity;

import org.json.JSONObject;

import app.collect.JsonHelper;
import app.log.DebugLog;
import app.meter.MeterHelper;
import app.tracking.TrackingManager;
import app.color.ColorInterpolator;

public abstract class ThemedCellView extends BaseCellView {
    /**
     * A single shared instance, so resetRedraw can remove a pending post before posting it again.
     */
    protected final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidateView(ThemedCellView.this);
        }
    };

    public volatile int themeMode = 0;

    protected volatile boolean useColorFg1 = false;
    protected volatile boolean useColorFg2 = false;
    protected volatile boolean useColorBg1 = false;
    protected volatile boolean useColorBg2 = false;

    /**
     * Written by applyThemeColor and read by interpolate; these final objects are changed in place
     * and never replaced.
     */
    protected final DelayedUpdateActivity.Snapshot themeData1 = new DelayedUpdateActivity.Snapshot();
    protected final DelayedUpdateActivity.Snapshot themeData2 = new DelayedUpdateActivity.Snapshot();

    protected final DelayedUpdateActivity.Snapshot prefs1 = new DelayedUpdateActivity.Snapshot();
    protected final DelayedUpdateActivity.Snapshot prefs2 = new DelayedUpdateActivity.Snapshot();


    public ThemedCellView(Context context) {
        super(context);
    }


    public boolean isUseColorBg1() {
        return useColorBg1;
    }

    public boolean isUseColorBg2() {
        return useColorBg2;
    }

    public boolean isUseColorFg1() {
        return useColorFg1;
    }

    public boolean isUseColorFg2() {
        return useColorFg2;
    }

    public boolean isMetersVisualThemeMode4() {
        return getMetersVisualThemeMode() == 4;
    }


    public ThemedCellView setPrefColorBg1(int prefColorBg1) {
        prefs1.orientation = prefColorBg1;
        return this;
    }


    public ThemedCellView setPrefColorBg2(int prefColorBg2) {
        prefs2.orientation = prefColorBg2;
        return this;
    }


    public ThemedCellView setPrefColorFg1(int prefColorFg1) {
        prefs1.step = prefColorFg1;
        return this;
    }


    public ThemedCellView setPrefColorFg2(int prefColorFg2) {
        prefs2.step = prefColorFg2;
        return this;
    }



    public ThemedCellView setUseColorBg1(boolean useColorBg1) {
        this.useColorBg1 = useColorBg1;
        return this;
    }


    public ThemedCellView setUseColorBg2(boolean useColorBg2) {
        this.useColorBg2 = useColorBg2;
        return this;
    }


    public ThemedCellView setUseColorFg1(boolean useColorFg1) {
        this.useColorFg1 = useColorFg1;
        return this;
    }


    public ThemedCellView setUseColorFg2(boolean useColorFg2) {
        this.useColorFg2 = useColorFg2;
        return this;
    }

    @Override
    public JSONObject toJson()
    {
        final JSONObject data = super.toJson();

        // ThemeMode is always written; the four flags are written together, and only when at least
        // one of them is set.
        JsonHelper.putLong(data, "ThemeMode", getThemeMode());

        if (isUseColorFg1() || isUseColorFg2() || isUseColorBg1() || isUseColorBg2())
        {
            JsonHelper.putBoolean(data, "UseColorFg1", isUseColorFg1());
            JsonHelper.putBoolean(data, "UseColorFg2", isUseColorFg2());
            JsonHelper.putBoolean(data, "UseColorBg1", isUseColorBg1());
            JsonHelper.putBoolean(data, "UseColorBg2", isUseColorBg2());
        }

        // Each color is written only when its flag is set, and putPrefColor also drops it when it
        // is zero.
        if (isUseColorFg1())
        {
            putPrefColor(data, "ColorFg1", getPrefColorFg1());
        }

        if (isUseColorFg2())
        {
            putPrefColor(data, "ColorFg2", getPrefColorFg2());
        }

        if (isUseColorBg1())
        {
            putPrefColor(data, "ColorBg1", getPrefColorBg1());
        }

        if (isUseColorBg2())
        {
            putPrefColor(data, "ColorBg2", getPrefColorBg2());
        }

        return data;
    }


    @Override
    public boolean fromJson(JSONObject data)
    {
        boolean parsed = super.fromJson(data);

        // Nothing is read if the base parse failed; any missing key keeps the current value as its
        // fallback.
        if ((data != null) && parsed)
        {
            setThemeMode((int) JsonHelper.getLongOr(data, "ThemeMode", getThemeMode()));

            setUseColorFg1(JsonHelper.getBooleanOr(data, "UseColorFg1", isUseColorFg1()));
            setUseColorFg2(JsonHelper.getBooleanOr(data, "UseColorFg2", isUseColorFg2()));
            setUseColorBg1(JsonHelper.getBooleanOr(data, "UseColorBg1", isUseColorBg1()));
            setUseColorBg2(JsonHelper.getBooleanOr(data, "UseColorBg2", isUseColorBg2()));

            // The cast to int restores the bits of a color written from an int by putPrefColor.
            setPrefColorFg1((int) JsonHelper.getLongOr(data, "ColorFg1", getPrefColorFg1()));
            setPrefColorFg2((int) JsonHelper.getLongOr(data, "ColorFg2", getPrefColorFg2()));
            setPrefColorBg1((int) JsonHelper.getLongOr(data, "ColorBg1", getPrefColorBg1()));
            setPrefColorBg2((int) JsonHelper.getLongOr(data, "ColorBg2", getPrefColorBg2()));

            // Called only after every field is set, so the hook sees the loaded values.
            onThemeLoaded();
        }

        return parsed;
    }

    public int getMetersVisualThemeMode() {
        return TrackingManager.getTripCount();
    }

    public int getPrefColorBg1() {
        return prefs1.orientation;
    }



    public int getPrefColorBg2() {
        return prefs2.orientation;
    }



    public int getPrefColorFg1() {
        return prefs1.step;
    }



    public int getPrefColorFg2() {
        return prefs2.step;
    }



    public DelayedUpdateActivity.Snapshot getThemeData1() {
        return themeData1;
    }



    public DelayedUpdateActivity.Snapshot getThemeData2() {
        return themeData2;
    }



    public int getThemeMode() {
        return themeMode;
    }


    @Override
    public void interpolate(float t) {
        // Skipped entirely in theme mode 4, which leaves the current colors in place.
        if (!isMetersVisualThemeMode4())
        {
            final DelayedUpdateActivity.Snapshot data1 = themeData1;
            final DelayedUpdateActivity.Snapshot data2 = themeData2;

            // Each of the three color slots is blended between the two pairs by t.
            final int bg1 = ColorInterpolator.blend(data1.step,             data2.step            , t);
            final int fg =  ColorInterpolator.blend(data1.orientation,      data2.orientation     , t);
            final int strokeColor = ColorInterpolator.blend(data1.lastOrientation, data2.lastOrientation, t);

            setColorsFull(fg, bg1, strokeColor);
        }
    }



    /**
     * A custom color replaces the defaults only when it is nonzero and no per-cell color flag is
     * set. Themes 0, 1 and 2 mix it into the step slot, and themes 1 and 3 put it in the
     * orientation slot with alpha 0x44, so theme 1 gets both. Every other case falls back to the
     * mode colors for step and 0 for orientation.
     */
    public void applyThemeColor(int customThemeColor) {
        final int meterThemeMode = getMetersVisualThemeMode();

        final int customColor = MeterHelper.MeterColor.colorOf(customThemeColor);
        if (supportsStrokeColor(meterThemeMode) && DelayedUpdateActivity.isNonZero(customColor)) {
            // The custom color is blended at 0.4 with the mode 3 color for pair 1 and with the
            // mode 4 color for pair 2.
            themeData1.step = ColorInterpolator.blend(customColor, TrackingManager.colorForMode(3), 0.4f);
            themeData2.step = ColorInterpolator.blend(customColor, TrackingManager.colorForMode(4), 0.4f);
        } else {
            themeData1.step = TrackingManager.colorForMode(3);
            themeData2.step = TrackingManager.colorForMode(4);
        }

        if (supportsFillColor(meterThemeMode) && DelayedUpdateActivity.isNonZero(customColor)) {
            themeData1.orientation = withTransparency(customColor);
            themeData2.orientation = withTransparency(customColor);
        } else {
            themeData1.orientation = 0;
            themeData2.orientation = 0;
        }

        // This slot always takes the mode colors, whatever the custom color is.
        themeData1.lastOrientation = TrackingManager.getModeColor(3);
        themeData2.lastOrientation = TrackingManager.getModeColor(4);

        // Pick the theme data matching the current mode
        final DelayedUpdateActivity.Snapshot currentState =
                (TrackingManager.getStoredValue() == 3)
                        ? themeData1
                        : themeData2;

        // Pair 1 applies when the stored value is 3 and pair 2 otherwise; orientation goes in as
        // bg1, step as fg, and lastOrientation as both the recording color and the outline.
        setOutlineColorVal(currentState.lastOrientation);
        setColorsFull(
                currentState.orientation,
                currentState.step,
                currentState.lastOrientation);
    }


    private boolean supportsFillColor(int theme) {
        return (theme == 1 ||
            theme == 3)
            && isUsingDefaultColors();
    }


    private boolean supportsStrokeColor(int theme) {
        return (theme == 0 ||
            theme == 1 ||
            theme == 2)
            && isUsingDefaultColors();
    }

    /**
     * Keeps the RGB bits and sets alpha to 0x44; for example, 0xFF123456 becomes 0x44123456.
     */
    public static int withTransparency(int val) {
        return (val & 0x00FFFFFF) | 0x44000000;
    }

    /**
     * True only when none of the four per-cell color flags is set.
     */
    private boolean isUsingDefaultColors() {
        return !(isUseColorFg1() || isUseColorFg2() || isUseColorBg1() || isUseColorBg2());
    }

    public static void putPrefColor(final JSONObject data, final String name, final int prefColor) {
        if (DelayedUpdateActivity.isNonZero(prefColor)) {
            JsonHelper.putLong(data, name, prefColor);
        }
    }


    public void setThemeMode(int themeMode) {
        this.themeMode = themeMode;
    }



    public boolean isNightMode() {
        return TrackingManager.canStartTracking();
    }


    public void resetRedraw() {
        // Drops a pending copy of the runnable, then posts it to the UI thread; its run invalidates
        // this view.
        synchronized (invalidateRunnable) {
            // Holding the runnable's lock keeps the remove and post steps of concurrent callers
            // from interleaving.
            TrackingManager.removeFromHandler(invalidateRunnable);
            TrackingManager.postToUi(invalidateRunnable);
        }
    }



    public void invalidateView(View view) {
        if (view != null) {
            // Exceptions from invalidate are logged, not rethrown, and a null view does nothing.
            try {
                view.invalidate();
            } catch (Exception err) {
                DebugLog.logThrowable(err);
            }
        }
    }
}
