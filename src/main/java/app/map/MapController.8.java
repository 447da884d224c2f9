package app.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.MetricFormat;
import app.meter.RideTotals;
import app.map2.MapCache;
import app.map2.MyLocationLayer;
import app.numeric.NumberUtils;
import app.ui.ViewUtils;
import app.collect.BooleanFlag;
import app.collect.ThreadUtils;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import app.tracking.TrackingManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

public class MapController {

	private volatile MapView mapView = null;
	private volatile View overlayView = null;
	private volatile boolean ready = false;

	private final ScaleBar scaleBar = new ScaleBar();
	private final Attribution attribution = new Attribution();
	private final DetailsPanel detailsPanel = new DetailsPanel();
	private final MeterPanel meterPanel = new MeterPanel();
	private final QuickZoom quickZoom = new QuickZoom();
	private final MapSearchButton searchButton = new MapSearchButton();
	private final TargetMarker targetMarker = new TargetMarker();

	private volatile i6.c_2 googleMap = null;
	private volatile GoogleMapEvents cameraListener = null;

	private final Object lock = new Object();

	private final ArrayList<k6.g_2> gpxRoutes = new ArrayList<>();
	private final ArrayList<k6.g_2> gpxRoutesOffline = new ArrayList<>();
	private final ArrayList<k6.g_2> tracks = new ArrayList<>();
	private final ArrayList<k6.g_2> visibleTiles = new ArrayList<>();
	private final ArrayList<k6.g_2> cachedTiles = new ArrayList<>();
	private final ArrayList<k6.g_2> altRoutes = new ArrayList<>();
	private final ArrayList<k6.g_2> failedTiles = new ArrayList<>();
	private final ArrayList<k6.g_2> markersOffline = new ArrayList<>();
	private final ArrayList<k6.f_2> markers = new ArrayList<>();

	private volatile k6.e_2 activePolyline = null;
	private volatile k6.e_2 secondaryTrack = null;

	private final RideRecorder rideRecorder = new RideRecorder(this);

	private volatile k6.e_2 dummyMarker = null;

	private final Object loadLock = new Object();
	private volatile TrackLoadTask cameraRefresher = null;

	private final Object guardLock = new Object();
	private volatile MapViewMode importTask = null;
	private volatile MapViewMode dashboardListener = null;

	private volatile MapCache mapSession = null;

	private final List<k6.i_2> overlays = new ArrayList<>();

	private volatile long lastUpdateTime = 0L;

	private final MyLocationLayer locationLayer = new MyLocationLayer(this);

	private final List<i6.c_2.i_2> cameraListeners = new ArrayList<>();

	private final i6.c_2.i_2 cameraIdleListener = new i6.c_2.i_2() {
		@Override
		public void a() {
			onCameraIdle2();
		}
	};

	private final Semaphore downloadPermits = null;

	private volatile boolean dirty = false;

	private volatile boolean autoFollow = false;

	private volatile boolean busy = false;

	private volatile boolean elevationVisible = false;

	private final TimedValueGate<Object> messageQueue = new TimedValueGate<>(UnitConverter.secondsToNanos(7.0));
	private volatile int mapType = 0;
	private final List<PatternItem> dashPattern = new ArrayList<>();
	private volatile int fenceStrokeColor = 0;
	private volatile float strokeWidth = 6.0f;

	private volatile boolean mapLoaded = false;
	private final BooleanFlag boundsBuilder = new BooleanFlag();

	private final TrackStyle trackStyle = new TrackStyle();
	private final MarkerStyle markerStyle = new MarkerStyle();

	private volatile OfflineMapTask offlineMapTask = null;

	private final MyUtils.RunnableWrapper offlineMapErrorToast = new MyUtils.RunnableWrapper(new Runnable() {
		@Override
		public void run() {
			TrackingManager.showToast(R.string.toastErrorCreatingOfflineMap);
		}
	});

	private final Activity activity;
	private final Runnable showTask;
	private final Runnable hideTask;

	private final ThreadUtils.LooperThread handlerThread;
	private final AtomicReference<Handler> handlerRef;

	// Color scale legend for the selected metric, with one label per gradient segment.
	private class MeterPanel {
		private final int barCount = 5;
		/**
		 * With five bars each segment spans 0.2 of the range, so the fractions 0.0 to 0.8 passed
		 * in below cover 0..1 exactly.
		 */
		private final double segmentStep = 1.0 / barCount;

		private volatile View panelView = null;

		private volatile TextView primaryText;
		private volatile TextView secondaryText;
		private volatile TextView tertiaryText;
		private volatile TextView quaternaryText;
		private volatile TextView unitsText;
		private volatile AutoSizeImageView iconView;

		private volatile MetricFormat.MetricType meterType = MetricFormat.MetricType.Altitude;
		private volatile double minValue = 0;
		private volatile double maxValue = 100;
		private volatile int iconRes = 0;


		/**
		 * Runs inline on the main thread; from any other thread it is posted to the UI. A null
		 * runnable is ignored.
		 */
		private void postOnUi(final Runnable runnable) {
			if (null != runnable) {
				if (ThreadUtils.isMainThread()) {
					runnable.run();
				} else {
					TrackingManager.postToUi(runnable);
				}
			}
		}

		private void refreshAll() {
			postOnUi(refreshRunnable);
		}

		private void bindBarValue(Context context, TextView textView, double startFraction) {
			applyBarStyle(context, textView, startFraction, false);
		}

		private void applyBarStyle(Context context, TextView textView, double startFraction, boolean showUnit) {
			if (null != textView) {
				GradientDrawable backgroundGradient = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT,
					new int[]{
						MetricFormat.gradientColor(startFraction, 0),
						MetricFormat.gradientColor(startFraction + segmentStep, 0)
					}
				);

				// Each label shows the metric value at the upper end of its segment. With min 0,
				// max 100 and startFraction 0.2, the value is 0 + (0.2 + 0.2) * 100 = 40.
				double rawValue = minValue + (startFraction + segmentStep) * (maxValue - minValue);
				ActivitySummary.FormattedText ft = MetricFormat.format(context, meterType, rawValue, false);

				ViewUtils.setBackground(textView, backgroundGradient);
				ViewUtils.setText(textView, showUnit ? ft.unit : ft.text);
			}
		}

		private void bindUnitValue(Context context, TextView textView, double startFraction) {
			applyBarStyle(context, textView, startFraction, true);
		}

		private final Runnable refreshRunnable = new Runnable() {

			@Override
			public void run() {

				// This does nothing until both the panel and the overlay are set. If the overlay
				// is not yet measured, its width is 0, and so the panel width becomes 0.
				if (MyUtils.allNotNull(panelView, overlayView)) {
					final Activity activity = MapController.this.activity;

					final float widthRatio = 1.8f;

					// The panel takes the overlay width divided by 1.8. For example, 1080 px gives
					// 600 px.
					final int panelWidth = Math.round(overlayView.getWidth() / widthRatio);

					ViewUtils.setWidth(panelView, panelWidth);

					// The units label sits in the first segment, 0.0 to 0.2, and shows only the
					// unit of the value at 0.2. The four value labels take the remaining segments.
					bindUnitValue(activity, unitsText, 0 * segmentStep);
					bindBarValue(activity, primaryText, 1 * segmentStep);
					bindBarValue(activity, secondaryText, 2 * segmentStep);
					bindBarValue(activity, tertiaryText, 3 * segmentStep);
					bindBarValue(activity, quaternaryText, 4 * segmentStep);

					ViewUtils.setImageResource(iconView, iconRes);
					// The icon is tinted with the colour at the low end of the gradient.
					ViewUtils.setImageTint(iconView, MetricFormat.gradientColor(0.0, 0));
				}
			}
		};

		private final Runnable showRunnable = new Runnable() {
			@Override
			public void run() {
				ViewUtils.setVisibility(panelView, View.VISIBLE);
			}
		};

		private final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				ViewUtils.setVisibility(panelView, View.GONE);
			}
		};

		public void bindViews() {
			// This does nothing until a panel view has been set. Otherwise it re-reads every child
			// view and schedules a full refresh.
			if (null != panelView) {
				primaryText = panelView.findViewById(R.id.l1);
				secondaryText = panelView.findViewById(R.id.l2);
				tertiaryText = panelView.findViewById(R.id.l3);
				quaternaryText = panelView.findViewById(R.id.l4);
				unitsText = panelView.findViewById(R.id.units);
				iconView = panelView.findViewById(R.id.icon);

				refreshAll();
			}
		}

		public void hidePanel() {
			postOnUi(hideRunnable);
		}

		public void showPanel() {
			postOnUi(showRunnable);
		}

		public void setPanelView(View panelView) {
			if (null != panelView) {
				this.panelView = panelView;

				bindViews();
			}
		}

		public void setMeter(MetricFormat.MetricType meterType, RideTotals rideTotals) {
			// A null rideTotals leaves the panel unchanged and does not show it.
			if (null != rideTotals) {
				this.meterType = meterType;
				switch (meterType) {
					// Altitude and any type not listed below use the altitude range.
					default:
						this.minValue = rideTotals.altitudeMin;
						this.maxValue = rideTotals.altitudeMaxRecorded;
						this.iconRes = R.drawable.ic_meter_altitude;
						break;

					case Slope:
						this.minValue = rideTotals.getSlope();
						this.maxValue = rideTotals.getMaxSlope();
						this.iconRes = R.drawable.ic_meter_slope;
						break;

					case Speed:
						this.minValue = 0.0;
						// Speed and Pace both span 0 to the maximum speed, with a NaN maximum
						// mapped to 0.
						this.maxValue = NumberUtils.nanToZero(rideTotals.speedMax);
						this.iconRes = R.drawable.ic_meter_speed;
						break;

					case Pace:
						this.minValue = 0.0;
						this.maxValue = NumberUtils.nanToZero(rideTotals.speedMax);
						this.iconRes = R.drawable.ic_meter_pace;
						break;

					case Duration:
						this.minValue = 0.0;
						this.maxValue = rideTotals.getDurationValue();
						this.iconRes = R.drawable.ic_meter_duration;
						break;

					case Elapsed:
						this.minValue = 0.0;
						this.maxValue = rideTotals.getElapsed();
						this.iconRes = R.drawable.ic_meter_clock;
						break;

					case HeartRate:
						this.minValue = rideTotals.getMinHeartRate();
						this.maxValue = rideTotals.getMaxHeartRate();
						this.iconRes = R.drawable.ic_meter_heartrate;
						break;

					case Temp:
						this.minValue = rideTotals.getMinTemp();
						this.maxValue = rideTotals.getMaxTemp();
						this.iconRes = R.drawable.ic_meter_temperature;
						break;

					case Cadence:
						this.minValue = rideTotals.getMinCadence();
						this.maxValue = rideTotals.getMaxCadence();
						this.iconRes = R.drawable.ic_meter_cadence;
						break;

					case Displacement:
						this.minValue = 0.0;
						this.maxValue = rideTotals.getMaxDisplacement();
						this.iconRes = R.drawable.ic_meter_displacement;
						break;
				}

				refreshAll();
				showPanel();
			}
		}

		public void setBottomOffset(int verticalOffset) {
			final int extraPadding = MyUtils.getDimensionPx(activity, R.dimen.mapScaleBarExtraPaddingBottom, 10);

			ViewUtils.setMargins2(panelView, 0, verticalOffset + extraPadding, 0, 0);
		}
	}

	// Zoom in / zoom out buttons that zoom while held down.
	private class QuickZoom {

		private volatile int savedZoomMode;
		private final long tapDelay = UnitConverter.secondsToNanos(0.25);
		private final long holdDelay = UnitConverter.secondsToNanos(3.0);
		/**
		 * The 0.25 s tap window becomes 250 ms, plus 25 ms gives 275 ms, so the delayed run lands
		 * just after the tap window has closed. The hold timeout works the same way: 3.0 s becomes
		 * 3025 ms.
		 */
		private final long tapTimeout = UnitConverter.nanosToMillis(tapDelay) + 25L;
		private final long holdTimeout = UnitConverter.nanosToMillis(holdDelay) + 25L;

		private volatile View containerView = null;
		private volatile View layoutView = null;
		private volatile ImageView zoomInButton = null;
		private volatile ImageView zoomOutButton = null;
		private volatile int marginOffset = 100;
		private volatile float cameraZoom = 0;
		private volatile com.google.android.gms.maps.model.LatLngBounds visibleBounds = null;
		private volatile com.google.android.gms.maps.model.LatLng cameraTarget = null;
		private volatile boolean zoomingIn = false;
		private volatile long lastTouchTime = 0;
		private volatile boolean enabled = true;
		private volatile boolean zoomInverted = false;
		private volatile boolean hidden = false;
		private volatile boolean suppressed = false;

		private final Runnable zoomInRunnable = new Runnable() {
			@Override
			public void run() {
				AppPrefs.setMapFollowMe(1);
				// currentLocation() returns null when there is no location source or no last fix.
				// The zoom is then applied without moving the camera.
				zoomAtTarget(3.0f, currentLocation());
				// The vibration fires 3025 ms after this zoom step.
				TrackingManager.postDelayedToUi(vibrateRunnable, holdTimeout);
			}
		};

		private final Runnable zoomOutRunnable = new Runnable() {
			@Override
			public void run() {
				zoomVertical(-3.0f);
			}
		};

		private final Runnable vibrateRunnable = new Runnable() {
			@Override
			public void run() {
				TrackingManager.vibrateDefault();
			}
		};

		private boolean fadeButtons() {
			fadeButton(zoomInButton);
			fadeButton(zoomOutButton);

			return true;
		}

		/**
		 * Returns false and does nothing if the button is not visible. Otherwise it flashes the
		 * button to opaque in 125 ms, then after 300 ms fades it out over 1500 ms.
		 */
		private boolean fadeButton(final View btn) {
			final boolean success;

			if (ViewUtils.isVisible(btn)) {
				btn.animate()
					.alpha(1.0f)
					.setStartDelay(0).setDuration(125)
					.setInterpolator(new DecelerateInterpolator())
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							btn.animate()
								.alpha(0.0f)
								.setStartDelay(300).setDuration(1500)
								.setInterpolator(new AccelerateInterpolator())
								.withEndAction(new Runnable() {
									@Override
									public void run() {
										// Once the fade-out finishes while the container is
										// visible, suppressed stops later visibility refreshes
										// from flashing the buttons again. Only hideButtons clears
										// it.
										if (ViewUtils.isVisible(containerView)) {
											suppressed = true;
										}
									}
								})
							;
						}
					});
				success = true;
			} else {
				success = false;
			}

			return success;
		}

		private LatLng currentLocation() {
			LatLng result = null;

			if (MyUtils.notNull(getLocationSource())) {
				LocationEx lastLocation = LocationEx.fromLocation(getLocationSource().getLastLocation());
				if (null != lastLocation) {
					result = lastLocation.toLatLng();
				}
			}

			return result;
		}

		private void captureCamera() {
			// The press time is recorded for tap detection, and the zoom is captured so that a
			// hold can be undone on release.
			lastTouchTime = MyUtils.now();

			CameraPosition camera = currentCameraPosition();

			if (null != camera) {
				cameraZoom = camera.zoom;
			}
		}

		private void restoreZoomMode() {
			AppPrefs.setMapFollowMe(savedZoomMode);
		}

		private void finishZoomIn() {
			// A release within 0.25 s of the press counts as a tap.
			final boolean isTap = MyUtils.isWithin(lastTouchTime, tapDelay);
			if (isTap) {
				TrackingManager.postToHandler(zoomInRunnable);
			}

			TrackingManager.postToHandler(vibrateRunnable);

			// Restore previous follow-me mode!
			restoreZoomMode();

			// After a hold, the camera returns to the absolute zoom captured at the press. If no
			// camera position was captured, cameraZoom is 0, and animateCamera then applies no
			// zoom change.
			if (!isTap) {
				zoomByAmount(cameraZoom, 0);
			}
		}

		private void finishZoomOut() {
			if (MyUtils.isWithin(lastTouchTime, tapDelay)) {
				TrackingManager.postToHandler(zoomOutRunnable);
			} else {
				zoomByAmount(cameraZoom, 0);
			}
		}

		private void updateZoomIcons() {
			final boolean invert = zoomInverted;
			if (null != zoomInButton) {
				if (invert) {
					ViewUtils.setImageDrawable(zoomInButton, TrackingManager.loadScaledBitmap(activity, R.drawable.ic_zoom_out, 1.0f, getMarkerColor()));
				} else {
					ViewUtils.setImageDrawable(zoomInButton, TrackingManager.loadScaledBitmap(activity, R.drawable.ic_zoom_in, 1.0f, getMarkerColor()));
				}
			}

			if (null != zoomOutButton) {
				if (invert) {
					ViewUtils.setImageDrawable(zoomOutButton, TrackingManager.loadScaledBitmap(activity, R.drawable.ic_zoom_in, 1.0f, getMarkerColor()));
				} else {
					ViewUtils.setImageDrawable(zoomOutButton, TrackingManager.loadScaledBitmap(activity, R.drawable.ic_zoom_out, 1.0f, getMarkerColor()));
				}
			}
		}

		private void startPressFeedback(final View btn) {
			if (null != btn) {
				btn.clearAnimation();
				btn.animate()
					.alpha(1.0f)
					.setStartDelay(0).setDuration(0)
					.setInterpolator(new LinearInterpolator())
					.withEndAction(null)
					.start();
			}
		}

		private void endPressFeedback(final View btn) {
			if (null != btn) {
				btn.clearAnimation();
				btn.animate()
					.alpha(0.0f)
					.setStartDelay(300).setDuration(900)
					.setInterpolator(new AccelerateInterpolator())
					.withEndAction(null)
				;
			}
		}

		private void beginZoomIn() {
			captureCamera();
			zoomVertical(3.0f);

			// Save follow-me mode, just to restore it once finger lifted!
			savedZoomMode = AppPrefs.getMapFollowMe();

			// This is posted regardless of whether the finger is still down, and it runs once, 275
			// ms after the press.
			TrackingManager.postDelayedToUi(zoomInRunnable, tapTimeout);
		}

		private void beginZoomOut() {
			captureCamera();
			zoomVertical(-3.0f);

			TrackingManager.postDelayedToUi(zoomOutRunnable, tapTimeout);
		}

		// 1 if there is room for twice the buttons' height, -1 if not, 0 if not yet measured.
		private int computeLayoutState(final int paddingTop, final int paddingBottom) {
			int result = 0;

			int h;
			if (null != overlayView) {
				h = overlayView.getHeight();
			} else {
				h = 0;
			}

			if (h > 0 && null != layoutView) {
				if (h - paddingTop - paddingBottom >= 2 * layoutView.getHeight()) {
					result = 1;
				} else {
					result = -1;
				}
			}

			return result;
		}

		public void hideButtons() {
			ViewUtils.setVisibility(layoutView, View.GONE);
			ViewUtils.setVisibility(zoomInButton, View.GONE);
			ViewUtils.setVisibility(zoomOutButton, View.GONE);

			suppressed = false;
		}

		private void zoomVertical(final float zoomDelta) {
			zoomByAmount(0, zoomDelta);
		}

		private void zoomByAmount(final float zoom, final float zoomDelta) {
			// The target is the last camera target reported through updateCameraState. It is null
			// until the first report, and then the request carries no location.
			animateCamera(zoom, zoomDelta, cameraTarget);
		}

		private void animateCamera(final float zoom, final float zoomDelta, final LatLng target) {
			try {
				final CameraRequest request = new CameraRequest();

				if (null != target) {
					request.setLocation(UnitConverter.latLngToLocation(target));
				}

				// A positive zoom is taken as an absolute level and overrides zoomDelta. With zoom
				// 0, a non-zero delta zooms relative to the current level. With both 0, only the
				// location, if any, is applied.
				if (zoom > 0) {
					request.setZoom(zoom);
				} else if (zoomDelta != 0) {
					request.setZoomBy(zoomDelta);
				}

				setOfflineLoaded(true);
				applyCameraRequest(request, 2, true);
			} catch (Exception ex) {

			}
		}

		private void zoomAtTarget(final float zoomDelta, final LatLng target) {
			animateCamera(0, zoomDelta, target);
		}

		public void bindButtons() {
			{
				marginOffset = MyUtils.getDimensionPx(activity, R.dimen.mapQuickZoomExtraMarginHoriz, 100);

				if (null != containerView) {
					layoutView = containerView.findViewById(R.id.mapQuickZoomLayout);
					zoomInButton = containerView.findViewById(R.id.mapQuickZoomIn);
					zoomOutButton = containerView.findViewById(R.id.mapQuickZoomOut);
				}

				if (null != zoomInButton) {
					zoomInButton.setOnTouchListener(new View.OnTouchListener() {
						private volatile boolean pressed = false;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean processed = false;
							final boolean invertMode = zoomInverted;

							if (null != event) {
								final int action = event.getActionMasked();

								switch (action) {
									case MotionEvent.ACTION_DOWN: {
										// zoomingIn is shared by both buttons, so only one press
										// is active at a time. A press on the other button while
										// one is held is ignored, and onTouch returns false for
										// it.
										if (!zoomingIn) {
											zoomingIn = true;
											pressed = true;

											processed = true;

											// In inverted mode the buttons swap roles.
											// updateZoomIcons swaps their icons to match.
											if (invertMode) {
												beginZoomOut();
											} else {
												beginZoomIn();
											}

											startPressFeedback(zoomInButton);
										}
										break;
									}

									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL: {
										if (zoomingIn) {
											// pressed is per listener. A release on a button whose
											// own press was ignored still clears zoomingIn and its
											// feedback, but it runs no finish step.
											if (pressed) {
												if (invertMode) {
													finishZoomOut();
												} else {
													finishZoomIn();
												}
											}
											zoomingIn = false;
											processed = true;

											endPressFeedback(zoomInButton);
										}

										pressed = false;
										break;
									}

									default: {
										break;
									}
								}
							}

							return processed;
						}
					});
				}

				if (null != zoomOutButton) {
					zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
						private volatile boolean pressed = false;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean processed = false;
							final boolean invertMode = zoomInverted;

							if (null != event) {
								final int action = event.getActionMasked();

								switch (action) {
									case MotionEvent.ACTION_DOWN: {
										if (!zoomingIn) {
											zoomingIn = true;
											pressed = true;

											processed = true;

											if (invertMode) {
												beginZoomIn();
											} else {
												beginZoomOut();
											}

											startPressFeedback(zoomOutButton);
										}
										break;
									}

									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL: {
										if (zoomingIn) {
											if (pressed) {
												if (invertMode) {
													finishZoomIn();
												} else {
													finishZoomOut();
												}
											}
											zoomingIn = false;
											processed = true;

											endPressFeedback(zoomOutButton);
										}

										pressed = false;
										break;
									}

									default: {
										break;
									}
								}
							}

							return processed;
						}
					});
				}

				updateZoomIcons();

				refreshVisibility();
			}
		}

		public void hideButtonAlpha() {
			ViewUtils.setAlpha(zoomInButton, 0.0);
			ViewUtils.setAlpha(zoomOutButton, 0.0);
		}

		public void setOverlayView(View overlayView) {
			if (null != overlayView) {
				containerView = overlayView;

				bindButtons();
			}
		}

		public void layoutButtons(int left, int top, int right, int bottom) {
			// Both horizontal margins are widened by marginOffset. Vertical margins are used as
			// given.
			ViewUtils.setMargins2(layoutView, left + marginOffset, top, right + marginOffset, bottom);

			final boolean oldHidden = hidden;

			// State 0 means the views are not measured yet, so hidden keeps its previous value.
			final int layoutState = computeLayoutState(top, bottom);

			switch (layoutState) {
				case 1: {
					hidden = false;
					break;
				}

				case -1: {
					hidden = true;
					break;
				}

				default: {
					break;
				}
			}

			// Visibility is refreshed only when hidden actually flips, so repeated layout passes
			// do not restart the fade.
			if (hidden != oldHidden) {
				refreshVisibility();
			}
		}

		public void showButtons() {
			ViewUtils.setVisibility(layoutView, View.VISIBLE);
			ViewUtils.setVisibility(zoomInButton, View.VISIBLE);
			ViewUtils.setVisibility(zoomOutButton, View.VISIBLE);
		}

		/**
		 * visibleBounds is stored as given, even when null. The target is kept from the last
		 * non-null camera position.
		 */
		public void updateCameraState(com.google.android.gms.maps.model.LatLngBounds visibleBounds, CameraPosition cameraPos) {
			this.visibleBounds = visibleBounds;
			if (null != cameraPos) {
				this.cameraTarget = cameraPos.target;
			}
		}

		public void loadPreferences() {
			enabled = AppPrefs.isMapQuickZoom();
			zoomInverted = AppPrefs.isMapQuickZoomInvert();

			updateZoomIcons();

			refreshVisibility();
		}

		public void refreshVisibility() {
			updateVisibility(false);
		}

		public void updateVisibility(boolean force) {
			final boolean showMap = enabled && !hidden;

			if (showMap) {
				if (hasGoogleMap()) {
					showButtons();

					// A forced update makes the buttons visible but fully transparent and skips
					// the fade.
					if (force) {
						hideButtonAlpha();
						return;
					} else {
						// In UI mode 1 the buttons stay transparent instead of flashing.
						if (AppPrefs.getMapUiMode() == 1) {
							hideButtonAlpha();
						} else {
							if (!suppressed) {
								fadeButtons();
							}
						}
					}
				}
			} else {
				hideButtons();
			}
		}

	}
}
