package app.map;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.collect.BooleanFlag;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.map2.MapCache;
import app.map2.MyLocationLayer;
import app.prefs.Prefs;
import app.prefs.StorageHolder;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.Metrics.MetricType;
import com.dorvero.urbanbiker.ui.ControlButton;
import layers.MapLayerState;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import patterns.MapOverlayItem;
import patterns.MapOverlayLayer;
import patterns.MapTileItem;

/**
 * Wires the map-options dialog to the stored map preferences. Each handler writes the new value to
 * AppPrefs or Prefs first, then brings the views and the map in line with it.
 */
public class MapController
{
	private final Activity activity;

	private final Runnable showTask;

	private final Runnable hideTask;

	private final ThreadUtils.LooperThread handlerThread;
	private final AtomicReference<Handler>  handlerRef;

	private volatile MapView mapView2 = null;
	private volatile View overlayView2 = null;
	private volatile boolean mapReady2 = false;
	private final MapRefreshScheduler attribution2 = new MapRefreshScheduler();

	private volatile MapLayerState googleMap2 = null;
	private volatile MapOverlayState cameraListener2 = null;
	private final Object mapLock2 = new Object();

	private final ArrayList<MapOverlayItem> overlayRoutes2 = new ArrayList<>();
	private final ArrayList<MapOverlayItem> overlayRoutesOffline2 = new ArrayList<>();
	private final ArrayList<MapOverlayItem> overlayTracks2 = new ArrayList<>();
	private final ArrayList<MapOverlayItem> tmpOverlayTiles2 = new ArrayList<>();

	private volatile MapOverlayLayer activePolyline2 = null;
	private volatile MapOverlayLayer activePolyline2_2 = null;
	private volatile MapOverlayLayer dummyTrack2 = null;

	private volatile MapViewMode viewModeUpdater2 = null;
	private final List<MapTileItem> activeMapTiles2 = new ArrayList<MapTileItem>();

	private final MyLocationLayer mapLayerStateRefresher2 = new MyLocationLayer(this);
	private final List<MapLayerState.MapLayerItem> layersOnMap2 = new ArrayList<MapLayerState.MapLayerItem>();

	private volatile boolean isMapDirty2 = false;

	private volatile boolean includeAttribute2 = false;

	private volatile boolean includeDynfences = false;

	private volatile boolean includeWeather2 = false;

	private final List<PatternItem> polylinePattern = new ArrayList<>();

	private volatile boolean includeTraffic2 = false;

	private volatile int loadCount2 = 0;

	private volatile int mapLayer2 = 1;

	private volatile float polylineScale2 = 6.0F;

	private volatile float polylineScale2_2 = 10.0F;

	private volatile int rhumbLineMode = 0;

	private final BooleanFlag needRecalcBounds = new BooleanFlag();

	private final ScheduledMapUpdater updateCameraTask = new ScheduledMapUpdater();

	private volatile StorageHolder mapRenderer = null;

	private volatile boolean attributionIsVisible2 = false;

	/**
	 * Does nothing when dialogContent is null. Every control is looked up by id and null-checked
	 * on its own, so a layout may leave any of them out, except providerLayout, whose icon is read
	 * unconditionally.
	 */
	public void bindControls(final Dialog dismissWith, final DrawerLayout parentLayout
			, View dialogContent, final LatLng centerAt, boolean onlyFollowMeEx)
	{
		if (null != dialogContent)
		{
			final AutoDismisser dismisser = new AutoDismisser(new Handler());
			dismisser.setDialog(dismissWith);
			dismisser.setDrawer(parentLayout);

			// This button will toggle offline mode
			final ControlButton offlineModeButton = (ControlButton) dialogContent.findViewById(R.id.offlineModeButton);
			// This button will toggle weather
			final ControlButton weatherButton = (ControlButton) dialogContent.findViewById(R.id.weatherButton);
			// This button will toggle follow mode
			final ControlButton followButtonLive = (ControlButton) dialogContent.findViewById(R.id.followButton);
			// This button will toggle auto rotation
			final ControlButton rotateButtonLive = (ControlButton) dialogContent.findViewById(R.id.autoRotateButton);
			// This button will toggle auto zoom
			final ControlButton autoZoomButtonLive = (ControlButton) dialogContent.findViewById(R.id.autoZoomButton);
			// This button will toggle traffic
			final ControlButton trafficButton = (ControlButton) dialogContent.findViewById(R.id.layerTrafficButton);
			// This button will toggle fences
			final ControlButton fencesButton = (ControlButton) dialogContent.findViewById(R.id.showFences);

			// This button will toggle routes
			final ControlButton routesButton = (ControlButton) dialogContent.findViewById(R.id.showRoutes);

			// This button will toggle heatmap
			final ControlButton heatmapButton = (ControlButton) dialogContent.findViewById(R.id.showHeatmap);

			// This switch will toggle track coloring
			final SwitchCompat showHideTracks = (SwitchCompat) dialogContent.findViewById(R.id.trackColorSwitch);

			final SwitchCompat useHighResMap = (SwitchCompat) dialogContent.findViewById(R.id.hiResMap);
			final View useHighResMapLayout = dialogContent.findViewById(R.id.hiResMapLayout);

			final SwitchCompat shadeHills = (SwitchCompat) dialogContent.findViewById(R.id.shadeHills);
			final View shadeHillsLayout = dialogContent.findViewById(R.id.shadeHillsLayout);

			final Spinner mapFile = (Spinner) dialogContent.findViewById(R.id.mapFile);
			final Spinner trackColor = (Spinner) dialogContent.findViewById(R.id.extraSpinner);

			final View clickStreet = dialogContent.findViewById(R.id.buttonStreet);
			final View clickTerrain = dialogContent.findViewById(R.id.buttonTerrain);
			final View clickHybrid = dialogContent.findViewById(R.id.buttonHybrid);

			final View filesSelect = dialogContent.findViewById(R.id.filesSelect);

			final View layerTypeLayout = dialogContent.findViewById(R.id.layerTypeLayout);
			final View providerLayout = dialogContent.findViewById(R.id.providerLayout);
			final View followLayout = dialogContent.findViewById(R.id.followLayout);
			final View extraLayout = dialogContent.findViewById(R.id.extraLayout);
			final View miscellaneousLayout = dialogContent.findViewById(R.id.hiresAndHillsLayout);

			// providerLayout is dereferenced here with no null check, so the dialog layout must
			// contain it.
			final View providerIcon = providerLayout.findViewById(R.id.icon);

			final boolean onlyFollowMe = onlyFollowMeEx;

			// Rebuilds visibility purely from the stored online mode. It is rerun after every
			// change that can alter that mode, so it must never depend on state left by an earlier
			// run.
			final Runnable refreshLayout = new Runnable()
			{
				@Override
				public void run()
				{
					// Mode 2 is the offline map mode
					boolean isMapOfflineMode = AppPrefs.getMapOnlineMode() == 2;
					// Offline shows the file spinner and file picker and enables the provider row.
					// Online hides both, and shows the layer-type row only when MapCache reports
					// storage.
					if (isMapOfflineMode)
					{
						ViewUtils.setVisibility(mapFile, View.VISIBLE);
						ViewUtils.setVisibility(layerTypeLayout, View.GONE);
						ViewUtils.setVisibility(filesSelect, View.VISIBLE);
						setLayoutEnabled(MapController.this, providerLayout, true);
					}
					else
					{
						ViewUtils.setVisibility(mapFile, View.GONE);
						if (MapCache.hasStorage())
						{
							ViewUtils.setVisibility(layerTypeLayout, View.VISIBLE);
						}
						else
						{
							ViewUtils.setVisibility(layerTypeLayout, View.GONE);
						}
						ViewUtils.setVisibility(filesSelect, View.GONE);
						setLayoutEnabled(MapController.this, providerLayout, false);
					}

					boolean isHillshadeEnabled = updateLocationButton(MapController.this, shadeHillsLayout);

					boolean isHighResEnabled = updateButtonState(MapController.this, useHighResMapLayout);

					// Show the misc layout only if hillshade or high res is shown
					boolean enable = isHillshadeEnabled || isHighResEnabled;
					ViewUtils.setVisible(miscellaneousLayout, enable);
				}
			};

			// Runs once before any listener is attached, so the dialog opens matching the stored
			// preferences.
			refreshLayout.run();

			// onlyFollowMe swaps the whole extra section for the follow section; exactly one of
			// the two is visible.
			if (!onlyFollowMe)
			{
				ViewUtils.setVisibility(extraLayout, View.VISIBLE);
				ViewUtils.setVisibility(followLayout, View.GONE);
			}
			else
			{
				ViewUtils.setVisibility(extraLayout, View.GONE);
				ViewUtils.setVisibility(followLayout, View.VISIBLE);
			}

			// centerAt is converted to a Location only when tracking is enabled.
			if (isTrackingEnabled())
			{
				TrackingManager.findTrackRecord(UnitConverter.latLngToLocation(centerAt));
			}

			providerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dismisser is stopped on any interaction with the provider row, and this
					// handler never restarts it.
					dismisser.stop();

					TrackingManager.vibrateDefault();
					// The third argument is true exactly when the map is in offline mode (2).
					if (AppPrefs.getMapOnlineMode() == 2)
					{
						runWithCamera(refreshLayout, dismisser, true);
					}
					else
					{
						runWithCamera(refreshLayout, dismisser, false);
					}

					onUserInteraction(MapController.this);
				}
			}
			);

			if (null != mapFile)
			{
				populateMapFileSpinner(mapFile);

				mapFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// The entry can be null; the layout and map are still refreshed below in
						// that case.
						MapCache.CacheEntry newOffline = (MapCache.CacheEntry) mapFile.getItemAtPosition(position);
						if (null != newOffline)
						{
							String oldCurrent = AppPrefs.getMapOfflineFilePath();
							// A new file is stored only when a non-empty path was already saved
							// and the picked file differs from it. With no saved path, picking a
							// file stores nothing.
							if (MyUtils.isNotEmpty(oldCurrent))
							{
								if (!FileUtils.isSameFile(newOffline.file, new File(oldCurrent)))
								{
									// A different file is selected
									final String newCurrent = newOffline.file.getPath();

									// The new path reaches the preferences only through this
									// runnable, which switchTrackFile receives; it is not written
									// here directly.
									switchTrackFile(newCurrent
											, new Runnable()
													{
														@Override
														public void run()
														{
															AppPrefs.setMapOfflineFilePath(newCurrent);
														}
													}
											, null);

									dismisser.start();
								}
							}
						}

						// Make sure the state is consistent
						refreshLayout.run();

						refreshMap2();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
						onUserInteraction(MapController.this);
					}
				}
				);

				// Returning false lets the spinner still handle the touch and open. The listener
				// only pauses the dismisser and records the interaction.
				mapFile.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						dismisser.stop();

						onUserInteraction(MapController.this);

						// Do not consume the event
						return false;
					}
				}
				);
			}

			if (null != offlineModeButton)
			{
				// Any mode other than 1 shows as checked, so offline (2) and any unexpected stored
				// value look the same.
				boolean checkedMapOfflineMode = AppPrefs.getMapOnlineMode() != 1;
				offlineModeButton.setCheckedState(checkedMapOfflineMode, false);

				offlineModeButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Switch to offline (2) when currently online (1), else back to online
										boolean checked = AppPrefs.getMapOnlineMode() == 1;
										// Any mode other than 1, not only 2, switches back to
										// online.
										AppPrefs.setMapOnlineMode(checked ? 2 : 1);

										// Posted to the button's queue, so the provider reload
										// runs after this handler, and therefore after the file
										// list and layout below have been refreshed.
										offlineModeButton.post
												(
														new Runnable()
														{
															@Override
															public void run()
															{
																reloadMapProvider();
															}
														}
												);

										// The file list is reloaded before refreshLayout runs, so
										// the spinner that becomes visible already matches the new
										// mode.
										reloadMapFiles(MapController.this, mapFile);

										refreshLayout.run();

										// Here checked means the map just went offline.
										offlineModeButton.setChecked(checked);

										// Going offline turns weather off through its button's own
										// handler. That keeps the weather preference, the button
										// state and the overlay clearing in step instead of
										// duplicating them here.
										if (checked)
										{
											if (null != weatherButton)
											{
												if (weatherButton.isChecked())
												{
													// Turn off weather
													weatherButton.callOnClick();
												}
											}
										}

										dismisser.run();

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);

				offlineModeButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										// Long-pressing opens the offline-maps settings; returning
										// true keeps the normal click from firing as well.
										ActivityMain.startIntentAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMapsOffline");
										return true;
									}
								}
						);
			}

			if (null != weatherButton)
			{
				boolean checkedIncludeWeatherLayer = AppPrefs.isMapWeather();
				weatherButton.setCheckedState(checkedIncludeWeatherLayer, false);

				weatherButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = !AppPrefs.isMapWeather();
										AppPrefs.setMapWeather(checked);

										// Overlays are cleared on the next pass of the button's
										// queue, after the preference has been flipped.
										weatherButton.post
												(
														new Runnable()
														{
															@Override
															public void run()
															{
																clearOverlays2();
															}
														}
												);

										weatherButton.setChecked(checked);

										dismisser.start();

										TrackingManager.vibrateDefault();
										refreshMap2();

									}
								}
						);

				weatherButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										ActivityMain.startIntentAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMapsWeather");
										return true;
									}
								}
						);
			}

			if (null != followButtonLive)
			{
				// Any non-zero follow value counts as on.
				boolean checkedIncludeFollowMe = AppPrefs.getMapFollowMe() != 0;
				followButtonLive.setCheckedState(checkedIncludeFollowMe, false);

				followButtonLive.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// All or None
										boolean checked = AppPrefs.getMapFollowMe() != 0;
										checked = !checked;

										// Rotate and auto-zoom are shown or hidden to match the
										// new follow state, before that state is saved.
										applyViewVisibility(MapController.this, rotateButtonLive, checked ? 1 : 0);

										applyViewVisibility(MapController.this, autoZoomButtonLive, checked ? 1 : 0);

										AppPrefs.setMapFollowMe(checked ? 1 : 0);

										followButtonLive.setChecked(checked);

										dismisser.start();

										getOverlayHelper(MapController.this).refresh();

										// Every main activity is told about the change. An
										// exception from one is swallowed so the rest are still
										// notified.
										TrackingManager.forEachMainActivity
												(
														new TrackingManager.ActivityAction()
														{
															@Override
															public <T extends ActivityMain> void apply(T activity)
															{
																if (null != activity)
																{
																	try
																	{
																		activity.onMapFollowChanged();
																	}
																	catch (Exception ex)
																	{
																	}
																}
															}
														}
												);

										TrackingManager.vibrateDefault();
										onUserInteraction(MapController.this);
									}
								}
						);
			}

			if (null != rotateButtonLive)
			{

				boolean checkedIncludeRotate = AppPrefs.getMapFollowRotate() != 0;
				rotateButtonLive.setCheckedState(checkedIncludeRotate, false);

				// Rotate starts in the state implied by follow mode, so it stays consistent with
				// the follow toggle above.
				setControlState(rotateButtonLive, AppPrefs.getMapFollowMe(), false);

				rotateButtonLive.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// All or None
										boolean checked = AppPrefs.getMapFollowRotate() != 0;
										checked = !checked;

										AppPrefs.setMapFollowRotate(checked ? 1 : 0);

										rotateButtonLive.setChecked(checked);

										dismisser.start();

										TrackingManager.forEachMainActivity
												(
														new TrackingManager.ActivityAction()
														{
															@Override
															public <T extends ActivityMain> void apply(T activity)
															{
																if (null != activity)
																{
																	try
																	{
																		activity.onMapFollowChanged();
																	}
																	catch (Exception ex)
																	{
																	}
																}
															}
														}
												);

										TrackingManager.vibrateDefault();
										onUserInteraction(MapController.this);
									}
								}
						);
			}

			if (null != autoZoomButtonLive)
			{

				boolean checkedIncludeAutoZoom = AppPrefs.isMapAutoZoom();
				autoZoomButtonLive.setCheckedState(checkedIncludeAutoZoom, false);

				// Same rule as rotate: auto-zoom follows the follow-mode setting.
				setControlState(autoZoomButtonLive, AppPrefs.getMapFollowMe(), false);

				autoZoomButtonLive.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = !AppPrefs.isMapAutoZoom();
										AppPrefs.setMapAutoZoom(checked);

										autoZoomButtonLive.setChecked(checked);

										dismisser.start();

										getOverlayHelper(MapController.this).refresh();

										TrackingManager.vibrateDefault();
										onUserInteraction(MapController.this);
									}
								}
						);
			}

			if (null != trafficButton)
			{
				boolean checkedIncludeTraffic = Prefs.getMapTrafficMode() != 0;
				trafficButton.setCheckedState(checkedIncludeTraffic, false);

				trafficButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = Prefs.getMapTrafficMode() != 0;
										checked = !checked;

										// Traffic is stored as 1 or 0, although any non-zero
										// stored value reads as on.
										Prefs.setMapTrafficMode(checked ? 1 : 0);

										refreshTrackUnits();

										trafficButton.setChecked(checked);

										dismisser.start();

										onLayersChanged(MapController.this);

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);
			}

			if (null != fencesButton)
			{
				boolean checkedIncludeFences = Prefs.getMapFencesDraw() != 0;
				fencesButton.setCheckedState(checkedIncludeFences, false);

				fencesButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = Prefs.getMapFencesDraw() != 0;
										checked = !checked;

										Prefs.setMapFencesDraw(checked ? 1 : 0);

										toggleTrackLegend(true);

										fencesButton.setChecked(checked);

										dismisser.start();

										onLayersChanged(MapController.this);

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);
			}

			if (null != routesButton)
			{
				boolean checked = Prefs.getMapRoutesDraw() != 0;
				routesButton.setCheckedState(checked, false);

				routesButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = Prefs.getMapRoutesDraw() != 0;
										checked = !checked;

										Prefs.setMapRoutesDraw(checked ? 1 : 0);

										toggleFenceStroke(true);

										routesButton.setChecked(checked);

										dismisser.start();

										onLayersChanged(MapController.this);

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);

				routesButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										ActivityMain.startIntentAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMaps");
										return true;
									}
								}
						);
			}

			if (null != heatmapButton)
			{
				boolean checkedIncludeHeatmap = AppPrefs.isMapHeatmap();
				heatmapButton.setCheckedState(checkedIncludeHeatmap, false);

				heatmapButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = AppPrefs.isMapHeatmap();
										checked = !checked;

										AppPrefs.setMapHeatmap(checked);

										resetCameraPosition();

										heatmapButton.setChecked(checked);

										dismisser.start();

										onLayersChanged(MapController.this);

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);

				heatmapButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										ActivityMain.startIntentAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMaps");
										return true;
									}
								}
						);
			}

			if (null != shadeHills)
			{
				boolean checked = AppPrefs.isMapOfflineTerrain();
				shadeHills.setChecked(checked);

				// The stored value is compared first, so a callback that repeats the current state
				// changes nothing. The initial setChecked above runs before this listener exists
				// and does not trigger it.
				shadeHills.setOnCheckedChangeListener
						(
								new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										boolean highlight = AppPrefs.isMapOfflineTerrain();

										if (isChecked != highlight)
										{
											AppPrefs.setMapOfflineTerrain(isChecked);

											toggleTrackLayer(true);

											dismisser.start();

											onLayersChanged(MapController.this);

											TrackingManager.vibrateDefault();
											refreshMap2();
										}
									}
								}
						);
			}

			if (null != useHighResMap)
			{
				boolean checked = AppPrefs.isMapsHighResolution();
				useHighResMap.setChecked(checked);

				useHighResMap.setOnCheckedChangeListener
						(
								new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										boolean highlight = AppPrefs.isMapsHighResolution();

										if (isChecked != highlight)
										{
											AppPrefs.setMapsHighResolution(isChecked);

											toggleMyLocation(true);

											dismisser.start();

											onLayersChanged(MapController.this);

											TrackingManager.vibrateDefault();
											refreshMap2();
										}
									}
								}
						);
			}

			if (null != showHideTracks)
			{
				if (AppPrefs.getMapTrackColorMode() != 0)
				{
					showHideTracks.setChecked(true);
				}
				else
				{
					showHideTracks.setChecked(false);
				}

				showHideTracks.setOnCheckedChangeListener
						(
								new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										// Despite its name, prevCheckedNum is the mode implied by
										// the new switch position. For example, with a stored mode
										// of 2, switching on gives 1 != 2, so the mode is
										// rewritten to 1 and tracks are redrawn.
										int prevCheckedNum = isChecked ? 1 : 0;
										int checkedNum = AppPrefs.getMapTrackColorMode();

										if (checkedNum != prevCheckedNum)
										{
											// Coloring is stored only as 1 or 0 here. The route is
											// stopped and the map cleared before tracks are
											// redrawn with the new coloring.
											AppPrefs.setMapTrackColorMode(isChecked ? 1 : 0);
											stopRoute();
											clearAll();
											redrawTracks(MapController.this, true, false);

											dismisser.run();

											TrackingManager.vibrateDefault();
										}
									}
								}
						);
			}

			if (null != trackColor)
			{
				populateTrackHueSpinner(trackColor);

				trackColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Spinner positions map to metrics in a fixed order: 0 Altitude, 1 Slope,
						// 2 Speed, 3 Pace, 4 Duration, 5 Elapsed, 6 HeartRate, 7 Temp. Reordering
						// the spinner entries changes which metric each one selects.
						MetricType curMetric = MetricType.fromCode(AppPrefs.getMapTrackColorParameter());
						MetricType newMetric = curMetric;
						switch (position)
						{
							case 1:
							{
								newMetric = MetricType.Slope;
							}
							break;

							case 2:
							{
								newMetric = MetricType.Speed;
							}
							break;

							case 3:
							{
								newMetric = MetricType.Pace;
							}
							break;

							case 4:
							{
								newMetric = MetricType.Duration;
							}
							break;

							case 5:
							{
								newMetric = MetricType.Elapsed;
							}
							break;

							case 6:
							{
								newMetric = MetricType.HeartRate;
							}
							break;

							case 7:
							{
								newMetric = MetricType.Temp;
							}
							break;

							// Position 0 and any position beyond 7 fall back to Altitude.
							case 0:
							default:
							{
								newMetric = MetricType.Altitude;
							}
							break;

						}

						// A Spinner also reports its initial selection, so this check stops an
						// unchanged metric from causing a redraw. A changed metric is always
						// saved, but tracks are redrawn only while coloring is on.
						if (newMetric != curMetric)
						{
							AppPrefs.setMapTrackColorParameter(newMetric.getCode());
							if (AppPrefs.getMapTrackColorMode() != 0)
							{
								clearAll();
								redrawTracks(MapController.this, true, false);
								dismisser.run();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{

					}
				}
				);

				trackColor.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						dismisser.stop();

						onUserInteraction(MapController.this);

						// Do not consume the event
						return false;
					}
				}
				);

			}

			final View buttonStreet = clickStreet;
			final View buttonTerrain = clickTerrain;
			final View buttonHybrid = clickHybrid;

			updateMapButtons(buttonStreet, buttonTerrain, buttonHybrid);

			if (null != buttonStreet)
			{
				buttonStreet.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Layer codes used by these buttons: 1 for street, 4 for
										// terrain, 2 for hybrid.
										int oldVal = Prefs.getMapLayer();
										Prefs.setMapLayer(1);

										// Button highlights are refreshed on every tap, even when
										// the layer did not change.
										refreshMapButtons(MapController.this, buttonStreet, buttonTerrain, buttonHybrid);

										// notify on change
										if (1 != oldVal)
										{
											TrackingManager.vibrateDefault();
											setCameraMode(1);

											dismisser.run();

											refreshMap2();
										}
									}
								}
						);
			}

			if (null != buttonTerrain)
			{
				buttonTerrain.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										int oldVal = Prefs.getMapLayer();
										Prefs.setMapLayer(4);

										refreshMapButtons(MapController.this, buttonStreet, buttonTerrain, buttonHybrid);

										// notify on change
										if (4 != oldVal)
										{
											TrackingManager.vibrateDefault();
											setCameraMode(4);

											dismisser.run();

											refreshMap2();
										}
									}
								}
						);
			}

			if (null != buttonHybrid)
			{
				buttonHybrid.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										int oldVal = Prefs.getMapLayer();
										Prefs.setMapLayer(2);

										refreshMapButtons(MapController.this, buttonStreet, buttonTerrain, buttonHybrid);

										// notify on change
										if (2 != oldVal)
										{
											TrackingManager.vibrateDefault();
											setCameraMode(2);

											dismisser.run();

											refreshMap2();
										}
									}
								}
						);
			}

			if (null != filesSelect)
			{
				filesSelect.setOnClickListener(new SpinnerClickListener(this, mapFile));
			}

			final Runnable refreshLayoutLast = refreshLayout;
			final AutoDismisser dismisserLast = dismisser;

			ViewUtils.setClickListener(providerIcon, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The provider icon does nothing while the map is in offline mode (2).
					if (AppPrefs.getMapOnlineMode() != 2)
					{
						moveCameraAnimated(refreshLayoutLast, dismisserLast, true);
					}
				}
			});
		}

	}

}
