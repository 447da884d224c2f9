/*
 * Shows the user's position on a map layer as a marker plus two dashed accuracy circles, and keeps
 * the marker's rotation and the activities' map in step. updateLocation copies each fix into a
 * smoothing runnable stored in pendingSmoothing; between startTracking and stopTracking,
 * throttledUpdate reposts that runnable and refreshTask every 500 ms. The runnable widens the
 * shown accuracy with time since the fix and passes it to applyLocation, which draws through
 * LocationMarkers on the main thread and rotates the marker through updateDisplay.
 */
package app.map2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.util.Arrays;

import app.collect.BooleanFlag;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.map.MapController;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import maps.MapLayerOwner;
import maps.MapLayerState;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import patterns.MapOverlayLayer;

public class MyLocationLayer implements MapLayerOwner {
	/**
	 * Tag that isLocationMarker matches by equality.
	 */
	public static final Object MY_LOCATION_TAG = new Object();
	
	
	/**
	 * Holds the accuracy state and creates or updates the marker and circles kept in the outer
	 * fields.
	 */
	public class LocationMarkers {
		/**
		 * Becomes the near/far result of each fix that has an accuracy; 100 m or less counts as
		 * near.
		 */
		protected volatile boolean accurate = true;		
		/**
		 * Follows whether the map is not rotating; a change in it forces an icon rebuild.
		 */
		protected final BooleanFlag smoother = new BooleanFlag();
		

		private int pickFillColor(int mainColor) {
			if(isAccurate()) {
				return mainColor;
			}
			
			return MyUtils.withAlpha(0xD22B19, Color.alpha(mainColor));
		}
		
		
		private int pickStrokeColor(int mainColor) {			
			return MyUtils.withAlpha(Color.WHITE, Color.alpha(mainColor));
		}
		
		
		/**
		 * Chooses one of four drawables by rotation and accuracy, renders it at 0.2 scale and
		 * blurs it; gives null if rendering fails.
		 */
		private BitmapDescriptor makeIcon() {
			BitmapDescriptor icon = null;
			
			final boolean rotating = ActivityMain.isMapRotating();
			final int locIconId = (rotating 
									? (isAccurate() ? R.drawable.map_marker_myloc : R.drawable.map_marker_myloc_inaccurate) 
									: (isAccurate() ? R.drawable.map_marker_myloc_lr : R.drawable.map_marker_myloc_inaccurate_lr));
			
			final float iconScale = 0.2f;
			
			final Bitmap locBx = settings.renderBitmap(locIconId, iconScale);
			if(locBx != null) {
				final Bitmap locBx2 = BitmapCache.blurForContext(App.getAppContext(), locBx);
				icon = BitmapDescriptorFactory.fromBitmap(locBx2);
			}

			return icon;
		}
		
		
		private boolean isAccurate() {
			return accurate || Constants.isOfflineMode();
		}
		
		
		/**
		 * XOR flips accurate only when the near state changed on a fix with accuracy. Example:
		 * accurate true and 150 m online give nearbyChanged true, so accurate becomes false.
		 * Returns whether the style must be redrawn.
		 */
		private boolean updateAccuracy(Location location, double approximateDistanceInMeters) {
			final boolean nearbyBefore = accurate;
			final boolean nearbyNow = !isFarAway(approximateDistanceInMeters);
			final boolean nearbyChanged = (nearbyNow != nearbyBefore) && location.hasAccuracy();
			final boolean notRotating = !ActivityMain.isMapRotating();
			
			accurate ^= nearbyChanged;
			smoother.setOn(notRotating);
			final boolean smootherChanged = smoother.consumeChange();
			
			return nearbyChanged || smootherChanged;
		}

		
		private boolean isFarAway(double approximateDistanceInMeters) {
			return (approximateDistanceInMeters > 100d) 
					&& !Constants.isOfflineMode();
		}
		
		
		public void removeMarkers() {
			MapController.closeRoute(locationMarker);			
			locationMarker = null;
			
			MapController.closeSafely(accuracyCircle);			
			accuracyCircle = null;

			MapController.closeSafely(accuracyRing);			
			accuracyRing = null;
		}
		
		
		/**
		 * approximateDistance is 5 m offline, else the fix accuracy clamped to 0..maxDistance; it
		 * sets the circle radius and drives the near/far test.
		 */
		public void showLocation(final Location location, final boolean relocated) {				
			runOnMainThread(new Runnable() {						
				@Override
				public void run() {
					try {
						if(location != null) {
							final double approximateDistance 
								= (Constants.isOfflineMode() ? 5d : MyUtils.clamp(0, location.getAccuracy(), Constants.DistanceConstants.maxDistance));

							final boolean locMarkerNearbyChanged = updateAccuracy(location, approximateDistance);							
																				
							final int locStrokeColor = settings.getMyLocStrokeColor();
							// map is read once, since setMap or clearMarkers may replace it from
							// another thread during this run.
							final MapLayerState c_ = map;
							if(c_ != null) {
								if(accuracyCircle == null) {
									{
										//Fill circle
										CircleOptions mapCircleOptions = new CircleOptions();
										// Dash then gap here, and gap then dash on the ring, give
										// alternating segments of the state color and white on one
										// outline.
										mapCircleOptions
										.center(UnitConverter.locationToLatLng(location))
										.radius(approximateDistance)
										.strokeColor(pickFillColor(locStrokeColor))
										.strokeWidth(settings.getMyLocStrokeWidth())
										.strokePattern(Arrays.asList(new PatternItem[] { new Dash(settings.getMyLocStrokeWidth()), new Gap(settings.getMyLocStrokeWidth()) }))
										.zIndex(50f);
																				
										accuracyCircle = c_.addCircle(mapCircleOptions);
									}
						
									{
										//Stroke circle
										CircleOptions mapCircleOptions = new CircleOptions();
										mapCircleOptions
										.center(UnitConverter.locationToLatLng(location))
										.radius(approximateDistance)
										.strokeColor(pickStrokeColor(locStrokeColor))
										.strokeWidth(settings.getMyLocStrokeWidth())
										.strokePattern(Arrays.asList(new PatternItem[] { new Gap(settings.getMyLocStrokeWidth()), new Dash(settings.getMyLocStrokeWidth()) }))
										.zIndex(50f);
																				
										accuracyRing = c_.addCircle(mapCircleOptions);
									}
								}
	
								if(accuracyCircle != null) {
									accuracyCircle.setCenter(UnitConverter.locationToLatLng(location));
									accuracyRing.setCenter(UnitConverter.locationToLatLng(location));
	
									// Fixes without accuracy keep the previous radius.
									if(location.hasAccuracy()) {
										accuracyCircle.setRadius(approximateDistance);
										accuracyRing.setRadius(approximateDistance);
									}
									
									if(locMarkerNearbyChanged) {
										accuracyCircle.setStrokeColor(pickFillColor(locStrokeColor));
									}
									
								}						

								// A flat marker anchored a quarter down the icon; the tag and
								// marker filter let the map single this marker out.
								if(locationMarker == null) {
									MarkerOptions myLocationMarker = new MarkerOptions(); 
									myLocationMarker
									.position(UnitConverter.locationToLatLng(location))
									.rotation(location.getBearing())
									.anchor(0.5f, 0.25f)
									.icon(makeIcon())
									.title(AppUtils.getCachedString(R.string.mapMarkerMyLocation))
									.alpha(isAccurate() ? 1.0f : 0.75f)
									.flat(true)
									.zIndex(50f);

									locationMarker = c_.addMarker(myLocationMarker);

									if(locationMarker != null) {
										locationMarker.setTag(MY_LOCATION_TAG);
									}
									
									c_.setMarkerFilter(locationMarkerFilter);
								}
								
								if(locationMarker != null) {
									locationMarker.setPosition(UnitConverter.locationToLatLng(location));																
									
									// The icon is rebuilt only on near/far or rotation changes,
									// not on every fix.
									if(locMarkerNearbyChanged) {
										locationMarker.setAlpha(isAccurate() ? 1.0f : 0.75f);
										locationMarker.setIcon(makeIcon());
									}
								}
							}
						}
					}
					catch(Exception e) {
						DebugLog.logThrowable(e);
					}
				}
			});
		}
	}
	
	
	//==============================================================
	
	private final Object lock = new Object();
	
	private final LocationMarkers markers = new LocationMarkers();
	
	private final MapController settings;
	
	private volatile boolean tracking = false;
	private volatile Location lastLocation = null;  //Raw location (not for display)
	/**
	 * Start point for the accuracy growth in pendingSmoothing; updateFixTime ignores non-positive
	 * values.
	 */
	private volatile long lastFixTime = -1;  //nano
	
	private volatile MapLayerState map = null;
	
	protected volatile Circle accuracyCircle = null;
	protected volatile Circle accuracyRing = null;
	protected volatile MapOverlayLayer locationMarker = null;
	
	
	/**
	 * Reposted by throttledUpdate each period, so one fix keeps being re-applied with growing
	 * accuracy until a new fix replaces it.
	 */
	private volatile Runnable pendingSmoothing = null;
	
	private final Runnable trackTask = new Runnable() {
					@Override
					public void run() {
						settings.loadTrackRoute(false);
					}
				};

	/**
	 * With no location, only the standing-still rotation branch of updateDisplay can act, with
	 * reporting on.
	 */
	private final Runnable refreshTask = new Runnable() {
					@Override
					public void run() {
						updateDisplay(null, true, true);
					}
				};	
	
	/**
	 * Each run reposts itself 500 ms later while isReady() holds; startTracking and refresh
	 * trigger it and stopTracking disables it.
	 */
	private final ThreadUtils.DelayedTask throttledUpdate = new ThreadUtils.DelayedTask(0L) {
				private final int delayMillis = 500;  
				
				@Override
				protected void onRun() {
					TrackingManager.postToUrbanHandler(this);
				}
	
				@Override
				protected void onStop() {
					TrackingManager.postToHandlerThread(this);
				}
				
				@Override
				public void run() {
					if (!isReady()) {
						return;
					}
										
					TrackingManager.postToUrbanHandler(pendingSmoothing);
					TrackingManager.postToUrbanHandler(refreshTask);
	
					if (isReady()) {
						TrackingManager.postDelayedUrban(this, delayMillis);					
					}
				}
			};	
	
	protected final MapLayerState.MarkerFilter locationMarkerFilter = new MapLayerState.MarkerFilter() {
				@Override
				public boolean accept(MapOverlayLayer marker) {
					return isLocationMarker(marker);
				}
			};
	
	
	/**
	 * Markers are drawn only while tracking, as the result reports; updateDisplay gets
	 * isTracking() as its display flag and relocated as its report flag.
	 */
	private boolean applyLocation(Location location, boolean relocated) {
		boolean ok = false;
		
		try {
			if(isTracking()) {
				markers.showLocation(location, relocated);
				ok = true;
			}
			
			updateDisplay(location, relocated, isTracking());
		}
		catch(Exception e) {
			DebugLog.logThrowable(e);
		}
		
		return ok;
	}	
	
	
	/**
	 * Acts only when eco mode is off and the map follows the user, in driving mode or with
	 * follow-me 1. Each activity gets the value through setMapZoom and the location through
	 * setLocation, and its exceptions are dropped so the others still run.
	 */
	private void reportToActivity(final Location location, final double speed) {
		if (!TrackingManager.isEcoModeOff()) {
			return;
		}

		final boolean pos = settings.isDrivingMode() || (AppPrefs.getMapFollowMe() == 1);
		
		if (!pos) {
			return;
		}
	
		try {
			TrackingManager.forEachMainActivity(new TrackingManager.ActivityAction() {				
				@Override
				public <T extends ActivityMain> void apply(T t) {
					if(t != null) {
						try {
							t.setMapZoom(speed);									
							t.setLocation(location);									
						}
						catch(Exception e) {}
					}					
				}
			});
		}
		catch(Exception e) {}
	}
	

	public MyLocationLayer(MapController settings) {
		this.settings = settings;
	}
	
	
	@Override
	public void setListener(MapLayerOwner.LayerListener listener) {}
	
	@Override
	public void deactivate() {}
	
	
	/**
	 * fixTime 0 makes the current fix use its own elapsed realtime.
	 */
	public void startTracking() {
		tracking = true;
		
		TrackingManager.addListener(this);

		updateLocation(TrackingManager.getCurrentLocation(), 0);
		
		throttledUpdate.trigger();
	}

	
	/**
	 * Runs removal on the calling thread, unlike setMap, then detaches the map so nothing draws
	 * until setMap is called.
	 */
	public void clearMarkers() {
		markers.removeMarkers();		
		
		synchronized(lock) {
			map = null;
		}
	}
	
	
	public void stopTracking() {
		tracking = false;
		
		throttledUpdate.disable();
		
		TrackingManager.removeListener(this);
	}
	
	
	private void removeMarkers() {
		runOnMainThread(new Runnable() {					
			@Override
			public void run() {
				try {
					markers.removeMarkers();
				}
				catch(Exception e) {
					DebugLog.logThrowable(e);
				}
			}
		});
	}
	
	
	public static boolean isLocationMarker(MapOverlayLayer marker) {				
		if(marker != null) {
			Object markerTag = marker.getTag();
			return MY_LOCATION_TAG.equals(markerTag);
		}
		else {
			return false;
		}				
	}
	
	
	/**
	 * Runs the periodic refresh again, so the marker follows changed follow settings.
	 */
	public void refresh() {
		throttledUpdate.trigger();
	}
	
	
	private boolean isTracking() {
		return tracking;
	}
	
	
	/**
	 * Runs inline on the main thread, otherwise posts to the UI thread; null is ignored.
	 */
	private void runOnMainThread(Runnable runnable) {				
		if(runnable != null) {																										
			if(ThreadUtils.isMainThread()) {
				ThreadUtils.passThrough(runnable).run();
			}
			else {
				TrackingManager.postToUi(runnable);
			}
		}
	}
	
	
	public Location getLastLocation() {
		return lastLocation;
	}
	
	
	/**
	 * At or below 5 km/h over a 6 s window, or with an invalid speed, rotation comes from
	 * RideTracker's static bearing, skipped when negative; when faster, it comes from the fix
	 * bearing if present. Rotation and report run on the main thread.
	 */
	protected void updateDisplay(final Location location, final boolean report, boolean display) {			
		if(display) {
			final double staticSpeed = UnitConverter.kmhToMetersPerSecond(5d);
			final long period = UnitConverter.secondsToNanos(6d);
			final long now = MyUtils.elapsedNanos();
			final double instantSpeed = RideTracker.activityFlag(now, period);
			
			if(!Smoothing.isValid(instantSpeed) || !(instantSpeed > staticSpeed)) {
				final int staticBearing = RideTracker.getStaticLatestInt(now);
				
				if(staticBearing >= 0) {
					runOnMainThread(new Runnable() {					
						@Override
						public void run() {
							if(locationMarker != null) {
								locationMarker.setRotation(staticBearing);
							}
							
							if(report) {
								reportToActivity(null, staticBearing);							
							}
						}
					});						
				}
			}
			else if(location != null) {
				if(location.hasBearing()) {
					final float bearing = location.getBearing();
					
					runOnMainThread(new Runnable() {					
						@Override
						public void run() {
							if(locationMarker != null) {
								locationMarker.setRotation(bearing);
							}
							
							if(report) {
								reportToActivity(location, bearing);
							}
						}
					});		
				}
			}
		}
	}		
	
	
	/**
	 * Markers on the old map are removed on the main thread; the next showLocation recreates them
	 * on the new map.
	 */
	public void setMap(MapLayerState newMap) {
		synchronized(lock) {
			this.map = newMap;  //Could be null
			
			removeMarkers();
		}
	}	


	public void updateFixTime(long newFixTime) {
		if (newFixTime > 0) {
			lastFixTime = newFixTime;
		}
	}

	
	/**
	 * Each fix reloads the route on the main thread, then replaces pendingSmoothing if tracking
	 * may start; null fixes are ignored.
	 */
	public void updateLocation(Location location, long fixTime) {
		if(location != null) {
			try {
				// The ride line grows with each fix.
				runOnMainThread(trackTask);

				// A copy, so setAccuracy in the runnable leaves the caller's Location unchanged.
				final Location snapshot = new Location(location);
				
				if (TrackingManager.canStartTracking()) {
					final long finalFixTime = (fixTime > 0 ? fixTime : snapshot.getElapsedRealtimeNanos());  //nano
					
					pendingSmoothing = new Runnable() {
						private volatile boolean first = true;	
						private volatile float lastApplied = -1;
						private volatile float baseAccuracy = 0;

						private final int maxAccuracy = 400;  //meter

						@Override
						public void run() {
							try {
								// The first run makes this fix current and sets the accuracy
								// floor, at least 0.1 m.
								if (first) {
									baseAccuracy = Math.max(0.1f, snapshot.getAccuracy());
									lastLocation = snapshot;  
									lastFixTime = finalFixTime;
								}
								
								// Work continues only while this snapshot is lastLocation, that
								// is, until a newer fix's first run replaces it.
								if (snapshot.equals(lastLocation)) {
									if (snapshot.getAccuracy() < maxAccuracy) {
										final double instantSpeed = snapshot.getSpeed();
										// Fix speed if positive, else the ride average with NaN as
										// 0, and never below Constants.DelayConstants.longDelay.
										final double speed = Math.max(Constants.DelayConstants.longDelay, (instantSpeed > 0 ? instantSpeed : Smoothing.nanToZero(TrackingManager.getStats().getAverageSpeed())));
										final long timeDifference = MyUtils.elapsedNanos() - lastFixTime; 
										final double distance = speed * UnitConverter.nanosToSeconds(timeDifference);								
										// Example: if speed is 5 m/s and 12 s have passed since
										// the fix, this gives 60 m, kept between baseAccuracy and
										// 400 m.
										final float accuracy = (float) MyUtils.clamp(baseAccuracy, distance, maxAccuracy);
										
										// The first run passes true as relocated so the activity
										// gets a report; later runs apply only changed values.
										if (first || (accuracy != lastApplied)) {
											snapshot.setAccuracy(accuracy);
											applyLocation(snapshot, first);
											
											lastApplied = accuracy;
										}
									}
									else { //Bad accuracy
										// Fixes of 400 m or worse are shown once, unchanged.
										if (first) {
											applyLocation(snapshot, true);
										}
									}
								}
								
								first = false;
							}
							catch(Exception e) {
							}
						}
					};
				}
			}
			catch(Exception e) {}				
		}
	}
	
}
