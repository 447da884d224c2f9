package app.map;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.collect.UnitConverter;
import app.layer.MapLayerState;
import app.map2.MapLayers;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import com.google.android.gms.maps.MapView;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import patterns.MapOverlayItem;
import patterns.MapOverlayLayer;
import patterns.MapTileItem;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map view, its overlays and the per-map indicators. Fields touched from more than one
 * thread are volatile, and the three overlay item lists share one lock object.
 */
public class MapController {
    private volatile MapView mapView = null;
    private volatile View overlayView = null;
    private volatile boolean ready = false;

    private final ScaleBar scaleBar = new ScaleBar();
    private final Attribution attribution2 = new Attribution();
    private final QuickZoom cameraController = new QuickZoom();

    private volatile MapLayerState googleMap = null;
    private volatile CameraListener cameraListener = null;

    private final Activity activity;

    private final Object lock = new Object();
    private final ArrayList<MapOverlayItem> gpxRoutesOffline = new ArrayList<>();
    private final ArrayList<MapOverlayItem> tracks = new ArrayList<>();
    private final ArrayList<MapOverlayItem> altRoutes =	new ArrayList<>();

    private volatile MapOverlayLayer activePolyline = null;
    private volatile MapOverlayLayer secondaryTrack = null;
    private volatile TrackImportTask importTask = null;

    private final Runnable showTask;
    private final Runnable hideTask;

    private final List<MapTileItem> overlays = new ArrayList<>();

    private volatile boolean busy = false;
    private volatile int loadCount = 0;

    private class FadeOverlay {
        private volatile View view = null;
        private volatile boolean visible = false;

        private final MapLayerState.MapLayerItem listener = new MapLayerState.MapLayerItem() {
            @Override
            public void onTick() {
                dismissNow();
                removeCallbacks();
            }
        };

        private void fadeOut(final View view) {
            if (null != view) {
                // Any running animation is cancelled first, so a pending end action from an
                // earlier fade does not override this one.
                view.clearAnimation();
                view
                    .animate()
                        .alpha(0.0f)
                        .setStartDelay(0)
                        .setDuration(200)
                        .setInterpolator(new LinearInterpolator())
                        .withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.setVisible(view, false);
                                }
                            }
                        )
                    .start();
            }
        }

        private void dismissNow() {
            hide();
        }

        private void fadeIn(final View view) {
            if (null != view) {
                view.clearAnimation();
                view
                        .animate()
                        .alpha(1.0f)
                        .setStartDelay(0)
                        .setDuration(100)
                        .setInterpolator(new LinearInterpolator())
                        .withStartAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.setVisible(view, true);
                                    }
                                }
                        )
                        .start();
            }
        }

        public void onReady() {
            // The overlay is shown only when the tick listener is accepted.
            if (addTickListener(listener)) {
                show();
            }
        }

        public void hide() {
            // The flag makes repeated hide or show calls no-ops, so a running fade is not
            // restarted.
            if (visible) {
                visible = false;
                fadeOut(view);
            }
        }

        public void setView(View v) {
            view = v;
        }

        public void show() {
            if (!visible) {
                visible = true;
                fadeIn(view);
            }
        }
    }

    /**
     * Weather radar indicator. It is shown dimmed and its icon reflects how much of the radar
     * frame interval is left.
     */
    private class WeatherIndicator {
        private volatile ImageView weatherIcon = null;
        private volatile boolean visible = false;
        private volatile int iconRes = 0;

        private void fadeOut(final View view) {
            if (null != view) {
                view.clearAnimation();
                view
                    .animate()
                        .alpha(0.0f)
                        .setStartDelay(0)
                        .setDuration(200)
                        .setInterpolator(new LinearInterpolator())
                        .withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.setVisible(view, false);
                                }
                            }
                        )
                    .start();
            }
        }

        private void fadeIn(final View view) {
            if (null != view) {
                view.clearAnimation();
                // The target alpha is 0.3, not 1.0, so the icon stays translucent over the map.
                view
                        .animate()
                        .alpha(0.3f)
                        .setStartDelay(0)
                        .setDuration(100)
                        .setInterpolator(new LinearInterpolator())
                        .withStartAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.setVisible(view, true);
                                    }
                                }
                        )
                        .start();
            }
        }

        public void updateAge(long ageMinutes) {
            int res = 0;

            // A negative age means no frame time is known yet, so the waiting icon is shown.
            if (ageMinutes < 0) {
                res = R.drawable.ic_map_weather_wait;
            } else {
                long ageMinutesMax = MapLayers.RadarLayer.frameIntervalMinutes;

                // p is the number of minutes left in the frame interval, and the icon bucket uses
                // p as a fraction of the interval. For example, with an interval of 60 and an age
                // of 15, p is 45 and the fraction is 0.75. So a fresh frame picks a
                // higher-percentage icon.
                long p = ageMinutesMax - ageMinutes;
                double age = UnitConverter.toPercent(p / (double) ageMinutesMax);

                // With fewer than 7 minutes left, the waiting icon wins over every bucket. This
                // also covers an age past the interval, where p is negative.
                if (p < 7) {
                    res = R.drawable.ic_map_weather_wait;
                } else if (age < 10.0) {
                    res = R.drawable.ic_map_weather;
                } else if (age < 30.0) {
                    res = R.drawable.ic_map_weather_25_perc;
                } else if (age < 55.0) {
                    res = R.drawable.ic_map_weather_50_perc;
                } else if (age < 80.0) {
                    res = R.drawable.ic_map_weather_75_perc;
                } else {
                    res = R.drawable.ic_map_weather_100_perc;
                }
            }

            // The drawable is set only when the icon changes. bind() resets iconRes to 0, so the
            // first update after a rebind always applies.
            if (res != iconRes) {
                ViewUtils.setImageResource(weatherIcon, res);
                iconRes = res;
            }
        }

        public void showInfoDialog(Activity activity) {
            new ConfirmDialog(activity)
                    .setPositiveListener(
                            new DialogInterface.OnClickListener() {
                                // The positive button does nothing beyond closing the dialog.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    )
                    .setNegativeButton(R.string.menuSettings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityMain.startIntentAction(MapController.getActivity(MapController.this), "com.dorvero.intent.action.settingsMapsWeather");
                                }
                            }
                    )
                    .getBuilder()
                    .setTitleText(AppUtils.getCachedString(
                            R.string.dialogWeatherInfoTitle))
                    .setMessageText(AppUtils.getCachedString(
                            R.string.dialogWeatherInfoMessage))
                    .setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.ic_map_weather_100_perc))
                    .build();
        }

        public void hide() {
            if (visible) {
                visible = false;

                fadeOut(weatherIcon);
            }
        }

        public void bind(View container) {
            // With a null container, the previously bound icon is kept. The listeners and reset
            // state below still apply to it.
            if (null != container) {
                weatherIcon = (ImageView)container.findViewById(R.id.weatherIndicator);
            }

            ViewUtils.setClickListener(weatherIcon,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showInfoDialog(MapController.getActivity(MapController.this));
                        }
                    }
            );

            ViewUtils.setLongClickListener(weatherIcon,
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Returning false leaves the long press unconsumed.
                            return false;
                        }
                    }
            );

            // The flags are reset without any animation. The next show() therefore fades in even
            // if the icon was visible before.
            visible = false;
            iconRes = 0;
        }

        public void layout(int l,
                           int t,
                           int r,
                           int b) {
            // Shift vertically by half the difference between top and bottom offsets
            int add = (t > b)
                    ? t - b
                    : 0;

            int sub = (b > t)
                    ? b - t
                    : 0;

            ViewUtils.setMargins2(weatherIcon, l, 0, r, 0);
            ViewUtils.setTranslationY(weatherIcon, (add - sub) / 2.0f);
        }

        public void show() {
            // The icon appears only while the map updater reports active. Otherwise show() does
            // nothing and leaves visible false.
            if (MapController.getMapUpdater(MapController.this).isActive() && !visible) {
                visible = true;

                fadeIn(weatherIcon);
            }
        }
    }

}
