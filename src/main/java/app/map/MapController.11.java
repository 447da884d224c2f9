package app.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.collect.BooleanFlag;
import app.collect.CollectionUtils;
import app.collect.CurbedBuffer;
import app.collect.LongPairState;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map2.BitmapTileProvider;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import app.map2.TileLayer;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import maps.MapLayerState;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import lib.sublimis.utils.MyUtils;
import patterns.MapOverlayItem;
import patterns.MapOverlayLayer;
import patterns.MapTileItem;

public class MapController {
    private volatile MapView mapView = null;

    private volatile View overlayView = null;
    private volatile boolean ready = false;

    private final ScaleBar scaleBar = new ScaleBar();
    private final Attribution attribution2 = new Attribution();
    private final DetailsPanel cameraHandler2 = new DetailsPanel();
    private final MeterPanel cameraState = new MeterPanel();
    private final QuickZoom cameraController = new QuickZoom();
    private final MapSearchButton cameraState2 = new MapSearchButton();
    private final TargetMarker cacheUpdater = new TargetMarker();

    private volatile MapLayerState googleMap = null;
    private volatile CameraListener cameraListener = null;

    private final Object lock = new Object();

    private final ArrayList<MapOverlayItem> gpxRoutes = new ArrayList<>();
    private final ArrayList<MapOverlayItem> gpxRoutesOffline = new ArrayList<>();
    private final ArrayList<MapOverlayItem> tracks = new ArrayList<>();
    private final ArrayList<MapOverlayItem> visibleTiles = new ArrayList<>();
    private final ArrayList<MapOverlayItem> cachedTiles = new ArrayList<>();
    private final ArrayList<MapOverlayItem> altRoutes = new ArrayList<>();

    private volatile MapOverlayLayer dummyMarker = null;

    private final Object loadLock = new Object();

    private volatile TrackLoadTask cameraRefresher = null;

    private final Runnable showTask;
    private final Runnable hideTask;
    private final Object guardLock = new Object();
    private volatile TrackImportTask dashboardListener = null;
    private final List<MapTileItem> overlays = new ArrayList<>();
    private final MyLocationLayer cameraUpdater = new MyLocationLayer(this);
    private final List<MapLayerState.MapLayerItem> cameraListeners = new ArrayList<>();
    private final MapLayerState.MapLayerItem cameraIdleListener = new MapLayerState.MapLayerItem() {
        @Override
        public void onIdle() {
            onCameraIdle2();
        }
    };
    private volatile boolean dirty = false;
    private volatile boolean busy = false;
    private volatile boolean panelMoving = false;
    private final List<PatternItem> dashPattern = new ArrayList<>();
    private volatile boolean busyFlag = false;
    private volatile int fenceStrokeColor = 0;
    private volatile int loadCount = 0;
    private final Activity activity;

    public static class LabelInfo {
        final CharSequence text;
        final double distance;

        public LabelInfo(CharSequence text, double distance) {
            this.text = text;
            this.distance = distance;
        }
    }

    public static class DashboardState {
        final LongPairState routeGroup;
        final LongPairState trackDetails;
        final BooleanFlag hueValue;
        final BooleanFlag paceValue;
        final BooleanFlag circleGroup;
        final BooleanFlag distanceValue;
        final BooleanFlag pathGroup;
        final BooleanFlag heartRateValue;
        final LongPairState dashGroup;
        final LongPairState clockValue;
        final BooleanFlag labelGroup;
        final BooleanFlag displacementValue;
        final BooleanFlag altitudeValue;
        final LongPairState boundsValue;

        public DashboardState() {
            routeGroup = new LongPairState();
            trackDetails = new LongPairState();
            hueValue = new BooleanFlag();
            paceValue = new BooleanFlag();
            circleGroup = new BooleanFlag();
            distanceValue = new BooleanFlag();
            pathGroup = new BooleanFlag();
            heartRateValue = new BooleanFlag();
            dashGroup = new LongPairState();
            clockValue = new LongPairState();
            labelGroup = new BooleanFlag();
            displacementValue = new BooleanFlag();
            altitudeValue = new BooleanFlag();
            // The style pair starts at the default style id rather than empty, and clearAllGroups
            // restores that same id instead of calling reset.
            boundsValue = new LongPairState(MapCache.MapStyle.DEFAULT_STYLE.getId2());
        }

        public void clearAllGroups() {
            routeGroup.reset();
            trackDetails.reset();
            hueValue.reset();
            circleGroup.reset();
            paceValue.reset();
            distanceValue.reset();
            pathGroup.reset();
            heartRateValue.reset();
            dashGroup.reset();
            clockValue.reset();
            labelGroup.reset();
            displacementValue.reset();
            altitudeValue.reset();
            boundsValue.setAll(MapCache.MapStyle.DEFAULT_STYLE.getId2());
        }
    }

    private class FileSpinnerAdapter extends ArrayAdapter<MapCache.CacheEntry> {

        public FileSpinnerAdapter(Context context, int i, List<MapCache.CacheEntry> list) {
            super(context, i, list);
            // The two text colors are cached on the controller, with 0 meaning not loaded yet.
            // They are read from resources only while still 0.
            if (getDensityLevel(MapController.this) == 0) {
                setDensityLevel(MapController.this, AppUtils.getInteger(getActivity(MapController.this), R.color.mapDashboardItemTextColor, 0));
            }
            if (getDensityCount(MapController.this) == 0) {
                setDensityCount(MapController.this, AppUtils.getInteger(getActivity(MapController.this), R.color.mapDashboardItemTextColorSelected, 0));
            }
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            return bindRow(i, view, viewGroup, true);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Both the closed view and the drop-down pass true, so the file icon is always shown
            // and the hide branch is not reached from here.
            return bindRow(i, view, viewGroup, true);
        }

        public View bindRow(int i, View view, ViewGroup viewGroup, boolean z) {
            // Rows are inflated once and reused through the holder kept in the tag. If no inflater
            // is available, null is returned.
            if (view == null) {
                LayoutInflater layoutInflater = ViewUtils.getLayoutInflater(getContext());
                if (layoutInflater != null) {
                    view = layoutInflater.inflate(R.layout.dialog_dashboard_map_file_spinner_row, viewGroup, false);
                    if (view != null) {
                        FileRowHolder fileRowHolder = new FileRowHolder();
                        fileRowHolder.icon = view.findViewById(R.id.icon);
                        fileRowHolder.text = view.findViewById(R.id.text);
                        view.setTag(fileRowHolder);
                    }
                }
            }
            if (view != null) {
                FileRowHolder fileRowHolder = (FileRowHolder) view.getTag();
                if (fileRowHolder != null) {
                    ImageView icon = fileRowHolder.icon;
                    if (icon != null) {
                        if (z) {
                            int accentColor = TrackingManager.getAccentColor();
                            ViewUtils.setImageBitmap(fileRowHolder.icon, TrackingManager.loadBitmap(getActivity(MapController.this), R.drawable.ic_dialog_file, accentColor));
                        } else {
                            ViewUtils.setVisible(icon, false);
                        }
                    }
                    if (fileRowHolder.text != null) {
                        String str = getItem(i).fileName;
                        ViewUtils.setText(fileRowHolder.text, MyUtils.toDisplayText(str));
                        // The entry whose path equals the offline map file in preferences is drawn
                        // in the selected color. All others use the normal item color.
                        if (MyUtils.stringsEqual(getItem(i).file.getPath(), AppPrefs.getMapOfflineFilePath())) {
                            ViewUtils.setTextColor(fileRowHolder.text, getDensityCount(MapController.this));
                        } else {
                            ViewUtils.setTextColor(fileRowHolder.text, getDensityLevel(MapController.this));
                        }
                    }
                }
            }
            return view;
        }

        private static class FileRowHolder {
            TextView text;
            ImageView icon;

            private FileRowHolder() {
            }
        }
    }

    private class MeterSpinnerAdapter extends ArrayAdapter<String> {

        public MeterSpinnerAdapter(Context context, int i, List<String> list) {
            super(context, i, list);
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            return getView(i, view, viewGroup);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater layoutInflater = ViewUtils.getLayoutInflater(getContext());
                if (layoutInflater != null && (view = layoutInflater.inflate(R.layout.dialog_dashboard_map_trackhue_spinner_row, viewGroup, false)) != null) {
                    MeterRowHolder meterRowHolder = new MeterRowHolder();
                    meterRowHolder.icon = view.findViewById(R.id.icon);
                    meterRowHolder.text = view.findViewById(R.id.text);
                    view.setTag(meterRowHolder);
                }
            }
            if (view != null) {
                MeterRowHolder meterRowHolder2 = (MeterRowHolder) view.getTag();
                if (meterRowHolder2 != null) {
                    if (meterRowHolder2.icon != null) {
                        int accentColor = TrackingManager.getAccentColor();
                        // Icons follow item position: 1 to 8 map to slope, speed, pace, duration,
                        // clock, heart rate, temperature and displacement. Position 0 and any
                        // higher position fall to altitude, so the item list must keep that order.
                        switch (i) {
                            case 1:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_slope, accentColor));
                                break;
                            case 2:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_speed, accentColor));
                                break;
                            case 3:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_pace, accentColor));
                                break;
                            case 4:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_duration, accentColor));
                                break;
                            case 5:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_clock, accentColor));
                                break;
                            case 6:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_heartrate, accentColor));
                                break;
                            case 7:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_temperature, accentColor));
                                break;
                            case 8:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_displacement, accentColor));
                                break;
                            default:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_altitude, accentColor));
                                break;
                        }
                    }
                    if (meterRowHolder2.text != null) {
                        String str = (String) getItem(i);
                        ViewUtils.setText(meterRowHolder2.text, MyUtils.toDisplayText(str));
                        return view;
                    }
                    return view;
                }
                return view;
            }
            return view;
        }

        private static class MeterRowHolder {
            TextView text;
            ImageView icon;

            private MeterRowHolder() {
            }
        }
    }

    public class LocationCamera {
        private final CurbedBuffer<Double> zoomQueue;
        private final Object lock = new Object();
        private final CurbedBuffer<CameraRequest> locationQueue;
        private volatile double zoomValue = 0.0d;
        private volatile double zoomTarget = 0.0d;
        private volatile long zoomTime = 0;
        private volatile double zoomLast = 0.0d;
        private volatile double zoomOffset = 0.0d;
        private final CameraRequest snapshot = new CameraRequest((Location) null, 0.0d, 0.0d);

        public LocationCamera() {
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            // Zoom requests are buffered with a 1000 ms interval and location requests with 500
            // ms. Both dispatchers run their work on the main thread.
            zoomQueue = new CurbedBuffer<>(1000L, timeUnit, new CurbedBuffer.Dispatcher<Double>() {
                @Override
                public void dispatch(Double zoom, long dueTime) {
                    if (canZoom()) {
                        setZoomFromSpeed(zoom.doubleValue());
                    }
                }

                @Override
                public void runPooled(Runnable task, long l2) {
                    postToMainThread(task);
                }

                @Override
                public void postDelayed(Runnable task, long l2) {
                    // Delays arrive in microseconds and are converted to milliseconds for the
                    // main-thread post.
                    postDelayedToMain(task, UnitConverter.microsToMillis(l2));
                }

                @Override
                public void postImmediate(Runnable task) {
                    removeMainCallback(task);
                }
            });
            locationQueue = new CurbedBuffer<>(500L, timeUnit, new CurbedBuffer.Dispatcher<CameraRequest>() {
                @Override
                public void dispatch(CameraRequest request, long l2) {
                    if (canShowLocation()) {
                        Location location = canShowGps() ? request.location : null;
                        // Zoom 0 is passed instead of the queued value when auto zoom is off, the
                        // camera is auto-following or a user gesture is active.
                        float f = (!canZoom() || isAutoFollow(MapController.this) || isUserGesture(MapController.this)) ? 0.0f : (float) request.speed;
                        // -1 means no bearing. A bearing set on the request wins over the
                        // location's own bearing, and neither is used unless bearing display is
                        // enabled.
                        float f2 = -1.0f;
                        if (canShowBearing()) {
                            if (request.hasBearing()) {
                                f2 = (float) request.getBearing();
                            } else if (request.location != null && request.location.hasBearing()) {
                                f2 = request.location.getBearing();
                            }
                        }
                        moveCameraToLocation(location, f2, f);
                    }
                }

                @Override
                public void runPooled(Runnable task, long l2) {
                    postToMainThread(task);
                }

                @Override
                public void postDelayed(Runnable task, long l2) {
                    postDelayedToMain(task, UnitConverter.microsToMillis(l2));
                }

                @Override
                public void postImmediate(Runnable task) {
                    removeMainCallback(task);
                }
            });
        }

        private void queueLocation(boolean z) {
            // A copy is queued so that later changes to the snapshot under the lock do not alter a
            // request already waiting. The Location reference itself is shared, not copied.
            this.locationQueue.offerInternal(new CameraRequest(this.snapshot), z);
        }

        private void flushLocation() {
            queueLocation(false);
        }

        private void queueZoom(boolean z) {
            this.zoomQueue.offerInternal(Double.valueOf(this.zoomTarget), z);
        }

        private void flushZoom() {
            queueZoom(false);
        }

        private void updateZoom(double d, long j) {
            zoomTo(d, j, false);
        }

        /**
         * The value dispatched here is the zoom target, and it is stored in the snapshot's speed
         * field. The location dispatcher later passes that field to moveCameraToLocation as the
         * zoom. Driving mode pins it to 18.
         */
        private void setZoomFromSpeed(double d) {
            synchronized (this.lock) {
                if (isDrivingMode()) {
                    this.snapshot.setSpeed(18.0d);
                } else {
                    this.snapshot.setSpeed(d);
                }
                flushLocation();
            }
        }

        public void stop() {
        }

        public void startLocationUpdates() {
            this.locationQueue.touch(10L, TimeUnit.SECONDS);
        }

        public void startZoomUpdates() {
            this.zoomQueue.touch(10L, TimeUnit.SECONDS);
        }

        public boolean canShowLocation() {
            return isDrivingMode() || (canShowGps() && TrackingManager.isLocationAvailable());
        }

        public boolean canShowBearing() {
            return isDrivingMode() || (AppPrefs.getMapFollowMe() != 0 && AppPrefs.getMapFollowRotate() != 0);
        }

        public boolean canShowGps() {
            return isDrivingMode() || AppPrefs.getMapFollowMe() != 0;
        }

        public boolean canZoom() {
            return !isDrivingMode() && AppPrefs.isMapAutoZoom();
        }

        /**
         * A null location keeps the previous one in the snapshot but still queues a camera update.
         * When GPS following is off, the stored location is dropped instead.
         */
        public void onLocation(Location location) {
            synchronized (this.lock) {
                if (canShowGps()) {
                    if (location != null) {
                        this.snapshot.setLocation(location);
                    }
                    flushLocation();
                } else {
                    clearLocation();
                }
            }
        }

        public void zoomTo(double d, long j, boolean z) {
            synchronized (this.lock) {
                if (canZoom()) {
                    // Unless z forces it, an update with a time older than the last accepted one
                    // is dropped, and tryAcquire must also grant it. onSpeed uses the forced path
                    // to reapply the last input with a new offset.
                    if (z || (j >= this.zoomTime && getMainMenuHost(MapController.this).tryAcquire(getOverlayHelper(MapController.this), 0, j))) {
                        // Speed maps to zoom as 18.05889 minus log2 of the speed, since 1.44269504
                        // is 1/ln 2. For d = 8 that gives 18.05889 - 3 = 15.06. For d = 1 it gives
                        // 18.06, which the clamp below cuts to 17. Values below 1, including 0 and
                        // negatives, go straight to 17, so the logarithm never sees them.
                        double d2 = d >= 1.0d ? (Math.log(d) * -1.44269504d) + 18.05889d : 17.0d;
                        // The user offset, which stays within -2..+2, is added before clamping, so
                        // the result stays within zoom 9..17 whatever the offset is.
                        double dM = MyUtils.clamp(9.0d, d2 + this.zoomOffset, 17.0d);
                        double dM2 = MyUtils.clamp(9.0d, d2, 17.0d);
                        double dRound = Math.round(dM);
                        Math.round(dM2);
                        // The rounded target only moves when none is set yet or when the new value
                        // passes the 0.6 threshold check. Smaller changes update zoomValue but
                        // leave the target where it is.
                        if (this.zoomTarget <= 0.0d || MyUtils.isBeyondThreshold(dM, this.zoomValue, 0.6d, this.zoomTarget)) {
                            this.zoomTarget = dRound;
                        }
                        this.zoomValue = dM;
                        this.zoomTime = j;
                        flushZoom();
                        // The raw input is kept so onSpeed can recompute the zoom for the same
                        // input after the offset changes.
                        this.zoomLast = d;
                    }
                } else {
                    clearZoom();
                }
            }
        }

        /**
         * The argument is compared against the current rounded target, and the rounded difference
         * is added to the offset. With target 14 and d = 15.4 the offset grows by 1. The sum is
         * clamped to -2..+2. Values of 0 or less are ignored.
         */
        public void onSpeed(double d) {
            if (d <= 0.0d) {
                return;
            }
            synchronized (this.lock) {
                if (this.zoomTarget > 0.0d) {
                    double d2 = Math.round(d - this.zoomTarget);
                    double dM = MyUtils.clamp(-2.0d, this.zoomOffset + d2, 2.0d);
                    if (dM != this.zoomOffset) {
                        this.zoomOffset = dM;
                        zoomTo(this.zoomLast, this.zoomTime, true);
                        // The new offset is stored in preferences. The else branch below restores
                        // it, rounded and clamped, while no target exists yet.
                        AppPrefs.setMapAutoZoomSensitivity(dM);
                    }
                } else {
                    this.zoomOffset = MyUtils.clampFloat(-2.0f, Math.round(AppPrefs.getMapAutoZoomSensitivity()), 2.0f);
                }
            }
        }

        public void resetLocation() {
            this.locationQueue.cancelDeadline();
            queueLocation(true);
        }

        public void clearLocation() {
            synchronized (this.lock) {
                this.snapshot.clearLocation();
            }
        }

        /**
         * Setting zoomTarget to 0 makes the next zoomTo accept its rounded value unconditionally.
         * It also makes onSpeed reload the offset from preferences.
         */
        public void clearZoom() {
            synchronized (this.lock) {
                this.snapshot.clearSpeedAltitude();
                this.zoomTarget = 0.0d;
                this.zoomLast = 0.0d;
            }
        }

        /**
         * Despite its name, this stores the argument as the snapshot's bearing and queues a camera
         * update. A negative value means no bearing, since hasBearing requires at least 0.
         */
        public void setSpeed(double d) {
            synchronized (this.lock) {
                this.snapshot.setBearing(d);
                flushLocation();
            }
        }
    }

    /**
     * Absent values are marked by sentinels: bearing and accuracy below 0, speed of 0 or less,
     * altitude of exactly 0, and null location or bounds. A real altitude of exactly 0 therefore
     * reads as missing.
     */
    static class CameraRequest {
        volatile double altitude;
        volatile double bearing;
        volatile Location location;
        volatile double speed;
        volatile double accuracy;
        volatile LatLngBounds bounds;
        volatile int zoomLevel;

        public CameraRequest() {
            this.location = null;
            this.speed = 0.0d;
            this.altitude = 0.0d;
            this.bearing = -1.0d;
            this.accuracy = -1.0d;
            this.bounds = null;
            this.zoomLevel = 0;
        }

        public CameraRequest(CameraRequest cameraRequest) {
            this.location = null;
            this.speed = 0.0d;
            this.altitude = 0.0d;
            this.bearing = -1.0d;
            this.accuracy = -1.0d;
            this.bounds = null;
            this.zoomLevel = 0;
            if (cameraRequest != null) {
                this.location = cameraRequest.location;
                this.speed = cameraRequest.speed;
                this.altitude = cameraRequest.altitude;
                this.bearing = cameraRequest.bearing;
                this.accuracy = cameraRequest.accuracy;
                this.bounds = cameraRequest.bounds;
            }
        }

        public CameraRequest(Location location, double d, double d2) {
            this.location = null;
            this.speed = 0.0d;
            this.altitude = 0.0d;
            this.bearing = -1.0d;
            this.accuracy = -1.0d;
            this.bounds = null;
            this.zoomLevel = 0;
            this.location = location;
            this.speed = d;
            this.bearing = d2;
        }

        public double getBearing() {
            return this.bearing;
        }

        public LatLngBounds getBounds() {
            return this.bounds;
        }

        public int getZoomLevel() {
            return this.zoomLevel;
        }

        public Location getLocation() {
            return this.location;
        }

        public double getAccuracy() {
            return this.accuracy;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof CameraRequest) {
                CameraRequest cameraRequest = (CameraRequest) obj;
                // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike
                // ==.
                if (Double.compare(this.speed, cameraRequest.speed) == 0 && Double.compare(this.altitude, cameraRequest.altitude) == 0 && Double.compare(this.bearing, cameraRequest.bearing) == 0 && Double.compare(this.accuracy, cameraRequest.accuracy) == 0 && this.zoomLevel == cameraRequest.zoomLevel && Objects.equals(this.bounds, cameraRequest.bounds)) {
                    if (MyUtils.bothNotNull(this.location, cameraRequest.location)) {
                        // Two locations count as equal when isSameLocation accepts them with
                        // tolerance 1.0 and their bearings match exactly. A null on only one side
                        // makes the requests unequal.
                        return MyUtils.isSameLocation(this.location, cameraRequest.location, 1.0d) && this.location.getBearing() == cameraRequest.location.getBearing();
                    }
                    return this.location == null && cameraRequest.location == null;
                }
            }
            return false;
        }

        public double getSpeed() {
            return this.speed;
        }

        public double getAltitude() {
            return this.altitude;
        }

        public boolean hasBearing() {
            return this.bearing >= 0.0d;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.location, Double.valueOf(this.speed), Double.valueOf(this.altitude), Double.valueOf(this.bearing), Double.valueOf(this.accuracy), this.bounds, Integer.valueOf(this.zoomLevel));
        }

        public boolean hasBounds() {
            return this.bounds != null;
        }

        public boolean hasLocation() {
            return this.location != null;
        }

        public boolean hasAccuracy() {
            return this.accuracy >= 0.0d;
        }

        public boolean hasSpeed() {
            return this.speed > 0.0d;
        }

        public boolean hasAltitude() {
            return this.altitude != 0.0d;
        }

        public void clearLocation() {
            this.location = null;
        }

        public void clearSpeedAltitude() {
            this.speed = 0.0d;
            this.altitude = 0.0d;
        }

        public void setBearing(double d) {
            this.bearing = d;
        }

        public void setBounds(LatLngBounds latLngBounds) {
            this.bounds = latLngBounds;
        }

        public void setZoomLevel(int i) {
            this.zoomLevel = i;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setAccuracy(double d) {
            this.accuracy = d;
        }

        public void setSpeed(double d) {
            this.speed = d;
        }

        public void setAltitude(double d) {
            this.altitude = d;
        }
    }

    /**
     * Manages the heatmap tile overlay. Its overlays are recognised by tag 500 in the shared
     * overlay list. Every provider added is kept in addedTiles so it can be closed when the
     * overlay goes.
     */
    private class TileOverlayManager {
        private final BooleanFlag tileOverlayOptions;
        private final List<TileLayer> addedTiles;

        private TileOverlayManager() {
            this.tileOverlayOptions = new BooleanFlag();
            this.addedTiles = new ArrayList<>();
        }

        /**
         * The preference is copied into the flag before the change is consumed. The result of
         * isLoading is not used; only its side effect matters.
         */
        public void refreshTiles() {
            setTilesEnabled(AppPrefs.isMapHeatmap());
            if (isVisible() && isAttached()) {
                isLoading();
                synchronized (getGuardLock(MapController.this)) {
                    if (isEnabled()) {
                        addTile(500);
                    } else {
                        removeTiles();
                    }
                }
            }
        }

        private List<MapTileItem> getRemovableTiles() {
            ArrayList<MapTileItem> arrayList = new ArrayList<>();
            synchronized (getGuardLock(MapController.this)) {
                try {
                    Iterator iterator = getOverlays(MapController.this).iterator();
                    while (iterator.hasNext()) {
                        MapTileItem tileOverlay = (MapTileItem) iterator.next();
                        // The scan stops at the first match, so at most one overlay is returned.
                        // An exception ends the scan and returns whatever was found so far.
                        if (tileOverlay.getTag() == 500.0f) {
                            arrayList.add(tileOverlay);
                            break;
                        }
                    }
                } catch (Exception unused) {
                }
            }
            return arrayList;
        }

        private boolean addTile(int i) {
            boolean z = false;
            if (isAttached() && !isPaused()) {
                synchronized (getGuardLock(MapController.this)) {
                    try {
                        // An overlay is only added when none with tag 500 exists and the map is
                        // present, so repeated calls do not stack heatmaps.
                        if (!CollectionUtils.isNotEmpty(getRemovableTiles()) && getGoogleMap(MapController.this) != null) {
                            TileLayer tileLayerCreateHeatmapProvider = MapLayers.createHeatmapProvider(2000);
                            if (tileLayerCreateHeatmapProvider != null) {
                                // Bitmap providers are switched to double size before they are
                                // wrapped.
                                if (tileLayerCreateHeatmapProvider instanceof BitmapTileProvider) {
                                    ((BitmapTileProvider) tileLayerCreateHeatmapProvider).setDoubleSize(true);
                                }
                                TileOverlayOptions tileOverlayOptionsF = new TileOverlayOptions().s(MapCache.wrapLayer(tileLayerCreateHeatmapProvider, tileLayerCreateHeatmapProvider.getZIndex())).u(i).t(tileLayerCreateHeatmapProvider.getOpacity()).n(false);
                                MapTileItem mapTileItemAddTileOverlay = getGoogleMap(MapController.this).addTileOverlay(tileOverlayOptionsF);
                                if (mapTileItemAddTileOverlay != null) {
                                    getOverlays(MapController.this).add(mapTileItemAddTileOverlay);
                                    // The provider is recorded only after the map accepted the
                                    // overlay, and true is returned only in that case.
                                    this.addedTiles.add(tileLayerCreateHeatmapProvider);
                                    z = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
            return z;
        }

        private void removeTiles() {
            synchronized (getGuardLock(MapController.this)) {
                try {
                    Iterator<MapTileItem> it = getOverlays(MapController.this).iterator();
                    while (it.hasNext()) {
                        MapTileItem next = it.next();
                        if (next.getTag() == 500.0f) {
                            next.remove();
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while the list is being scanned.
                            it.remove();
                        }
                    }
                    // All recorded providers are closed and the list is emptied, even those whose
                    // overlay was not found above.
                    for (TileLayer tileLayer : this.addedTiles) {
                        tileLayer.close();
                    }
                    this.addedTiles.clear();
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        public boolean isEnabled() {
            return this.tileOverlayOptions.isOn();
        }

        protected boolean isVisible() {
            return this.tileOverlayOptions.isPending();
        }

        protected boolean isLoading() {
            return this.tileOverlayOptions.consumeChange();
        }

        public void clearTiles() {
            synchronized (getGuardLock(MapController.this)) {
                setTilesEnabled(false);
                removeTiles();
            }
        }

        public void fadeTiles() {
            synchronized (getGuardLock(MapController.this)) {
                try {
                    Iterator<MapTileItem> it = getRemovableTiles().iterator();
                    while (it.hasNext()) {
                        // Full opacity is set only on the single overlay that getRemovableTiles
                        // returns.
                        it.next().setOpacity(1.0f);
                    }
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        public void dimTiles() {
            synchronized (getGuardLock(MapController.this)) {
                try {
                    Iterator<MapTileItem> it = getRemovableTiles().iterator();
                    while (it.hasNext()) {
                        // Half opacity is set only on the single overlay that getRemovableTiles
                        // returns.
                        it.next().setOpacity(0.5f);
                    }
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        public boolean updateTiles() {
            boolean zAddTile = false;
            if (!isEnabled()) {
                synchronized (getGuardLock(MapController.this)) {
                    removeTiles();
                    setTilesEnabled(false);
                }
                return false;
            }
            // The overlay is always rebuilt: the old one is removed and a new one is added. The
            // guard lock that the helpers take again is re-entrant.
            removeTiles();
            if (addTile(500)) {
                zAddTile = true;
            }
            if (zAddTile) {
                // The scale bar hint is hidden and the flag turned on only when a new overlay was
                // actually added.
                getScaleBar(MapController.this).hideHint();
                setTilesEnabled(true);
            }
            return zAddTile;
        }

        public void setTilesEnabled(boolean z) {
            this.tileOverlayOptions.setOn(z);
        }
    }
}
