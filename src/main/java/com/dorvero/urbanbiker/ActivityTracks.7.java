package com.dorvero.urbanbiker;

import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import app.collect.UnitConverter;
import app.log.DebugLog;
import map.LatLngHolder;
import app.map.MapController;
import app.meter.MeterFormatter;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.tracking.ProfileManager;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import tracking.ServiceListener;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;
import googlemap.MapLayerState;
import googlemap.MapUiSettings;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import lib.sublimis.utils.Worker;
import patterns.MapOverlayItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class ActivityTracks extends BaseActivity
		implements Refreshable, RefreshNowable, ServiceListener
{
	//@formatter:off

		private static final AtomicReference<WeakReference<Worker>> activeInstanceRef

			= new AtomicReference<>();

		private volatile boolean active = true;
		private volatile boolean busy = false;

		private final Context context = this;

		private volatile ServiceConnection serviceConnection = null;
		private volatile boolean isBound = false;

		private volatile boolean hasSelection = false;
		private volatile boolean hasCurrentTrack = false;

		private volatile TrackAdapter adapter = null;

		private final ArrayList<TrackEntry> tracks = new ArrayList<>();

		private volatile ListView listView = null;

		private volatile View emptyView = null;
		private volatile View progressView = null;

		private volatile int selectedIndex = 0;
		private final ChartController chartController = new ChartController(this);

	//@formatter:on

	public static class DialogHolder
	{
		public ProgressDialogBuilder dialog;

		/**
		 * A null source leaves dialog null.
		 */
		public DialogHolder(DialogHolder other)
		{
			copyFrom(other);
		}

		public final void copyFrom(DialogHolder other)
		{
			if (other != null)
			{
				dialog = other.dialog;
			}
		}
	}

	/**
	 * Adapter with two row types: one row per track, plus an optional trailing link row asking for
	 * storage access.
	 */
	private class TrackAdapter extends ArrayAdapter<TrackEntry>
	{
		private final ArrayList<TrackEntry> items;
		private final LayoutInflater inflater;

		private void displayTrackOnMap(final RowViews rowViews,
		                               final TrackEntry entry,
		                               final AsyncTask<?, ?, ?> task)
		{
			// mapLock guards googleMap, mapController use and both overlay lists of this row.
			synchronized (rowViews.mapLock)
			{
				try
				{
					MapController mapController = rowViews.mapController;
					if (mapController != null)
					{
						final MapView mapView = mapController.getMapView();
						if (mapView != null)
						{
							// Retries until the map is ready and laid out, then draws the track
							new Runnable()
							{
								int attempts = 0;

								@Override
								public void run()
								{
									synchronized (rowViews.mapLock)
									{
										AsyncTask<?, ?, ?> currentTask = task;
										// A null task is never treated as cancelled. Once the task
										// is cancelled, retrying stops and nothing is logged.
										if (currentTask == null || !currentTask.isCancelled())
										{
											// The map must exist and have a non-zero size in both
											// directions. For example, a 0×300 view gives 0 and
											// waits for another attempt.
											if (rowViews.googleMap != null && mapView.getHeight() * mapView.getWidth() > 0)
											{
												TrackAdapter.callDrawTrack(TrackAdapter.this, rowViews, entry);
											}
											else if (++attempts < 100)
											{
												mapView.postDelayed(this, 50L);
											}
											else
											{
												DebugLog.logMessage("mapDisplayTrackPoints not executed!");
											}
										}
									}
								}
							}.run();
						}
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		private void drawTrackPolylines(RowViews rowViews, TrackEntry entry)
		{
			synchronized (rowViews.mapLock)
			{
				if (entry != null)
				{
					ChunkStore<LatLng> trackPoints = entry.trackPoints;
					if (trackPoints != null && !trackPoints.isEmpty())
					{
						try
						{
							showMap(rowViews);

							if (rowViews.googleMap != null)
							{
								// Previous overlays are removed first. A recycled row, or a second
								// draw of the same row, would otherwise stack copies.
								clearPolylines(rowViews);

								if (trackPoints.chunks != null)
								{
									// Lock order is mapLock first, then the entry's boundsBuilder.
									// Taking them in the other order elsewhere can deadlock
									// against this path.
									synchronized (entry.boundsBuilder)
									{
										// Bounds and the first and last points are gathered once
										// per entry and kept on the entry. Later binds of the same
										// track only fit the map to the stored bounds.
										if (!entry.boundsReady)
										{
											for (ChunkStore.Chunk<LatLng> chunk : trackPoints.chunks)
											{
												for (LatLng point : chunk.items)
												{
													entry.boundsBuilder.include(point);
													// After the loop, lastPoint holds the last point of
													// the last chunk. firstPoint is set only once, from
													// the first point of the first chunk.
													entry.lastPoint.value = point;

													if (entry.firstPoint.value == null)
													{
														entry.firstPoint.value = point;
													}
												}
											}

											entry.boundsReady = true;
										}

										fitMapBounds(rowViews, MapController.toBounds(entry.boundsBuilder));
									}

									int displayColor = defaultTrackColorOf(ActivityTracks.this);

									if (entry.trackFile != null)
									{
										displayColor = Prefs.getMapTrackColor(MyUtils.toUuid(entry.trackFile.author),
										                                      defaultTrackColorOf(ActivityTracks.this));
									}

									// Options are built once per entry and reused on every later
									// draw. Each non-empty chunk becomes its own polyline, so
									// points in separate chunks are never joined by a line.
									if (entry.polylines.isEmpty())
									{
										for (ChunkStore.Chunk<LatLng> chunk : trackPoints.chunks)
										{
											if (chunk != null && !chunk.items.isEmpty())
											{
												PolylineOptions line = new PolylineOptions();

												line.C(2);
												line.q(new RoundCap());
												line.E(lineWidthOf(ActivityTracks.this));
												line.p(displayColor);

												line.n(chunk.items);

												entry.polylines.add(line);
											}
										}
									}

									// Each track is drawn twice: a wider blended outline below the line itself
									for (PolylineOptions polyline : entry.polylines)
									{
										if (polyline != null)
										{
											polyline.E(outlineWidthOf(ActivityTracks.this));
											polyline.p(MapController.withAlphaBlend(displayColor));
											polyline.F(11.0f);

											MapOverlayItem outline = rowViews.googleMap.addPolyline(polyline);
											rowViews.outlinePolylines.add(outline);

											polyline.E(lineWidthOf(ActivityTracks.this));
											polyline.p(displayColor);
											polyline.F(12.0f);

											MapOverlayItem overlay = rowViews.googleMap.addPolyline(polyline);
											rowViews.trackPolylines.add(overlay);
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							DebugLog.logThrowable(e);
						}
					}
					else
					{
						clearPolylines(rowViews);
						resetMap(rowViews);

						showNoMapStatus(rowViews);
					}
				}

				// The load status is hidden on every path, including a null entry and a caught
				// exception.
				hideLoadStatus(rowViews);
			}
		}

		private void hideLoadStatus(RowViews rowViews)
		{
			if (rowViews != null)
			{
				View loadStatus = rowViews.mapLoadStatus;
				if (loadStatus != null)
				{
					loadStatus.setVisibility(View.GONE);
				}
			}
		}

		private void showMap(RowViews rowViews)
		{
			if (rowViews != null)
			{
				if (rowViews.listRow != null)
				{
					setViewVisibility(rowViews.mapView, View.VISIBLE);
				}

				// INVISIBLE, unlike GONE, keeps the status view's layout space.
				setViewVisibility(rowViews.noMapStatus, View.INVISIBLE);
			}
		}

		private void clearPolylines(RowViews rowViews)
		{
			synchronized (rowViews.mapLock)
			{
				for (MapOverlayItem overlay : rowViews.trackPolylines)
				{
					MapController.removePolyline(overlay);
				}

				for (MapOverlayItem overlay : rowViews.outlinePolylines)
				{
					MapController.removePolyline(overlay);
				}

				rowViews.trackPolylines.clear();
				rowViews.outlinePolylines.clear();
			}
		}

		private void configureMap(RowViews rowViews)
		{
			synchronized (rowViews.mapLock)
			{
				try
				{
					if (MyUtils.isNonNull(rowViews))
					{
						if (MyUtils.isNonNull(rowViews.mapController))
						{
							rowViews.mapController.setMapUiSettings(false);
							rowViews.mapController.setAutoMode(filterModeOf(ActivityTracks.this));
						}

						MapLayerState googleMap = rowViews.googleMap;

						if (googleMap != null)
						{
							MapUiSettings settings = googleMap.getUiSettings();

							if (settings != null)
							{
								settings.setZoomControlsEnabled(false);
								settings.setCompassEnabled(false);
								settings.setMapToolbarEnabled(false);
							}
						}
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		private void showLoadStatus(RowViews rowViews)
		{
			// Overlays are cleared before the load status shows, so the previous track is not
			// visible while the new one loads.
			clearPolylines(rowViews);

			if (rowViews != null)
			{
				View loadStatus = rowViews.mapLoadStatus;
				if (loadStatus != null)
				{
					loadStatus.setVisibility(View.VISIBLE);
				}
			}
		}

		private void showNoMapStatus(RowViews rowViews)
		{
			if (rowViews != null)
			{
				setViewVisibility(rowViews.noMapStatus, View.VISIBLE);

				if (rowViews.listRow != null)
				{
					setViewVisibility(rowViews.mapView, View.INVISIBLE);
				}
			}
		}

		private void bindRow(final RowViews rowViews, final TrackEntry entry, final View rowView)
		{
			if (rowViews != null && entry != null && entry.trackFile != null)
			{
				final UUID author = MyUtils.toUuid(entry.trackFile.author);

				entry.trackFile.stats.displayMode = Prefs.getPowermeterDisplayMode(author, 1);
				int energyUnits = Prefs.getUnitsEnergy(author, TrackingManager.appSettings.units.energyUnits);

				// Both branches are needed because a recycled row may still carry the highlight of
				// the track shown in it before.
				if (entry.selected)
				{
					View listRow = rowViews.listRow;
					if (listRow != null)
					{
						listRow.setBackgroundResource(R.color.tracksListRowColorSelected);
					}
				}
				else
				{
					View listRow = rowViews.listRow;
					if (listRow != null)
					{
						// Resource id 0 removes the background.
						listRow.setBackgroundResource(0);
					}
				}

				if (Constants.isOfflineMode())
				{
					setTextSafe(rowViews.title, ProfileManager.getCurrentName() + " – Fri, May 17, 2019, 4:40 PM");
				}
				else
				{
					setTextSafe(rowViews.title, MyUtils.emptyIfNull(entry.trackFile != null ? entry.trackFile.name : null));
				}

				RideTotals totals;

				if (entry.trackFile != null)
				{
					totals = entry.trackFile.totals.copy();
				}
				else
				{
					totals = null;
				}

				if (totals != null)
				{
					long dateMsec;

					if (Constants.isOfflineMode())
					{
						dateMsec = MyUtils.now() - UnitConverter.minutesToMillis(5.0);
					}
					else
					{
						dateMsec = totals.firstActivityDate;
					}

					// A date of 0 or below shows placeholder text instead of a formatted date.
					String dateString = dateMsec > 0L
							? MyUtils.formatDate(appContextOf(ActivityTracks.this), dateMsec)
							: getPlaceholderText();

					setTextSafe(rowViews.dateText, dateString);
					ViewUtils.setText(rowViews.notesText, MyUtils.emptyIfNull(entry.trackFile.comment));

					ActivitySummary.FormattedText distanceText = MeterFormatter.formatKilometersChecked(ActivityTracks.this, totals.getTotalDistanceSync(), true);
					setTextSafe(rowViews.dataText1, valueTextOf(distanceText));
					setTextSafe(rowViews.dataUnits1, unitTextOf(distanceText));

					ActivitySummary.FormattedText durationText = MeterFormatter.buildDurationText(ActivityTracks.this, totals.getDurationValue(), true, false, false);
					durationText.unit = null;

					setTextSafe(rowViews.dataText2, valueTextOf(durationText));
					setTextSafe(rowViews.dataUnits2, unitTextOf(durationText));

					ActivitySummary.FormattedText energyText = MeterFormatter.formatValue(ActivityTracks.this, totals.getEnergyValue(), energyUnits);

					setTextSafe(rowViews.dataText3, valueTextOf(energyText));
					setTextSafe(rowViews.dataUnits3, unitTextOf(energyText));

					if (mapPreviewsEnabledOf(ActivityTracks.this))
					{
						if (compactModeOf(ActivityTracks.this))
						{
							setViewVisibility(rowViews.mapView, View.GONE);
						}
						else
						{
							final MapLayerState.OnMapClickListener mapClickListener
									= new MapLayerState.OnMapClickListener()
							{
								@Override
								public void onMapClick(LatLng latLng)
								{
									if (!busyOf(ActivityTracks.this))
									{
										// In selection mode, a tap on the map acts like a tap on
										// the row, and that in turn toggles selection through the
										// long-click path.
										if (selectionModeOf(ActivityTracks.this))
										{
											rowView.performClick();
											return;
										}

										relaySetTrackSelected(ActivityTracks.this, entry, false);
									}
								}
							};

							final MapLayerState.OnMapLongClickListener mapLongClickListener
									= new MapLayerState.OnMapLongClickListener()
							{
								@Override
								public void onMapLongClick(LatLng latLng)
								{
									rowView.performLongClick();
								}
							};

							// The controller is created once per row holder and kept when the row
							// is recycled.
							if (rowViews.mapController == null)
							{
								rowViews.mapController = new MapController(ActivityTracks.this, new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											synchronized (rowViews.mapLock)
											{
												// The map is fetched only once. Later ready
												// callbacks keep the map already stored.
												if (rowViews.googleMap == null)
												{
													MapController mapController = rowViews.mapController;
													if (mapController != null)
													{
														rowViews.googleMap = mapController.getMap();
													}
												}

												TrackAdapter.callConfigureMap(TrackAdapter.this, rowViews);

												MapLayerState googleMap = rowViews.googleMap;
												if (googleMap != null)
												{
													googleMap.setOnMapClickListener(mapClickListener);
													rowViews.googleMap.setOnMapLongClickListener(mapLongClickListener);
												}
											}
										}
										catch (Exception e)
										{
											DebugLog.logThrowable(e);
										}
									}
								}).setFenceSkipped(true).setShowArrows(true);

								mapControllersOf(ActivityTracks.this).add(rowViews.mapController);

								rowViews.mapController.initMap(rowViews.mapView, null);

								final View mapView = rowViews.mapController.getMapView();
								if (mapView != null)
								{
									mapView.setClickable(true);
								}
							}

							// Rows are recycled, so the click listeners, which capture this entry
							// and row view, are reattached on every bind once the map exists.
							// Before that, the ready callback attaches them.
							synchronized (rowViews.mapLock)
							{
								MapLayerState googleMap = rowViews.googleMap;
								if (googleMap != null)
								{
									googleMap.setOnMapClickListener(mapClickListener);
									rowViews.googleMap.setOnMapLongClickListener(mapLongClickListener);
								}
							}
						}
					}
				}

				rowView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!busyOf(ActivityTracks.this))
						{
							if (selectionModeOf(ActivityTracks.this))
							{
								rowView.performLongClick();
								return;
							}

							relaySetTrackSelected(ActivityTracks.this, entry, true);
						}
					}
				});

				rowView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						if (!busyOf(ActivityTracks.this))
						{
							// A long click flips this entry's selection and turns selection mode
							// on. The list is then invalidated so the row backgrounds are redrawn.
							entry.selected ^= true;

							setSelectionMode(ActivityTracks.this, true);

							if (listViewOf(ActivityTracks.this) != null)
							{
								listViewOf(ActivityTracks.this).invalidateViews();
							}

							relayRebuildList(ActivityTracks.this);
						}

						return true;
					}
				});

				// Previews are loaded only outside compact mode, where the map area is shown.
				if (!compactModeOf(ActivityTracks.this))
				{
					loadPreview(rowViews, entry);
				}
			}
		}

		public void clearSelection()
		{
			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null)
					{
						entry.selected = false;
					}
				}
			}
		}

		@Override
		public int getCount()
		{
			int result = super.getCount();

			// An extra row links to the storage access request
			return result > 0 && !hasStorageAccess() ? result + 1 : result;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getView(position, convertView, parent);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Positions past the track list use view type 1, the link row. This must stay below
			// getViewTypeCount().
			if (position >= items.size())
			{
				return 1;
			}

			return 0;
		}

		@Override
		public synchronized View getView(int position, View rowView, ViewGroup parent)
		{
			if (needsNewView(position, rowView) && inflater != null)
			{
				if (position < items.size())
				{
					rowView = inflater.inflate(rowLayoutIdOf(ActivityTracks.this), parent, false);
					if (rowView != null)
					{
						RowViews rowViews = new RowViews();

						rowViews.listRow = rowView.findViewById(R.id.listRow);
						rowViews.title = (TextView) rowView.findViewById(R.id.title);
						rowViews.dateText = (TextView) rowView.findViewById(R.id.trackDate);
						rowViews.dataText1 = (TextView) rowView.findViewById(R.id.dataText1);
						rowViews.dataText2 = (TextView) rowView.findViewById(R.id.dataText2);
						rowViews.dataText3 = (TextView) rowView.findViewById(R.id.dataText3);
						rowViews.dataUnits1 = (TextView) rowView.findViewById(R.id.dataUnits1);
						rowViews.dataUnits2 = (TextView) rowView.findViewById(R.id.dataUnits2);
						rowViews.dataUnits3 = (TextView) rowView.findViewById(R.id.dataUnits3);
						rowViews.mapLoadStatus = (TextView) rowView.findViewById(R.id.mapLoadStatus);
						rowViews.noMapStatus = (TextView) rowView.findViewById(R.id.noMapStatus);
						rowViews.notesText = (TextView) rowView.findViewById(R.id.notes);
						rowViews.mapView = (MapView) rowView.findViewById(R.id.mapView);

						if (compactModeOf(ActivityTracks.this))
						{
							setViewVisibility(rowViews.mapView, View.GONE);
							setViewVisibility(rowView.findViewById(R.id.mapLayout), View.GONE);
						}

						rowView.setTag(rowViews);
					}
				}
				else
				{
					rowView = inflater.inflate(R.layout.activity_tracks_row_link, parent, false);
					if (rowView != null)
					{
						RowViews rowViews = new RowViews();

						rowViews.listRow = rowView.findViewById(R.id.listRow);
						rowViews.giveAccessText = (TextView) rowView.findViewById(R.id.giveAccessText);

						rowView.setTag(rowViews);
					}
				}
			}

			if (rowView != null)
			{
				RowViews rowViews = (RowViews) rowView.getTag();
				if (rowViews != null)
				{
					if (position < items.size())
					{
						loadTrack(rowViews, getItem(position), rowView);
					}
					else
					{
						ViewUtils.setClickListener(rowViews.giveAccessText, new View.OnClickListener()
						{
							@Override
							public void onClick(View link)
							{
								requestStorageAccess(ActivityTracks.this);
							}
						});
					}
				}
			}

			return rowView;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Only track rows are enabled. The link row reacts through its own click listener.
			return position < items.size();
		}

		public TrackEntry getSelectedTrack()
		{
			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null && entry.selected)
					{
						return entry;
					}
				}

				return null;
			}
		}

		public ArrayList<TrackEntry> getSelectedTracks()
		{
			ArrayList<TrackEntry> result = new ArrayList<>();

			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null && entry.selected)
					{
						result.add(entry);
					}
				}
			}

			return result;
		}

		public void selectAll()
		{
			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null)
					{
						entry.selected = true;
					}
				}
			}
		}

		/**
		 * A recycled row is reused only when its holder matches the wanted type. Track rows are
		 * recognised by a map view, link rows by the access text. A view with no holder is always
		 * re-inflated.
		 */
		protected boolean needsNewView(int position, View rowView)
		{
			if (rowView != null)
			{
				RowViews rowViews = (RowViews) rowView.getTag();
				if (rowViews != null)
				{
					if (position < items.size())
					{
						return rowViews.mapView == null;
					}

					return rowViews.giveAccessText == null;
				}
			}

			return true;
		}

		private static class RowViews
		{
			View listRow;
			TextView title;
			TextView dateText;
			TextView dataText1;
			TextView dataText2;
			TextView dataText3;
			TextView notesText;
			TextView dataUnits1;
			TextView dataUnits2;
			TextView dataUnits3;

			View detailsView;

			TextView mapLoadStatus;
			TextView noMapStatus;
			TextView giveAccessText;
			MapView mapView;

			MapController mapController;
			MapLayerState googleMap;

			final List<MapOverlayItem> trackPolylines = new ArrayList<>();
			final List<MapOverlayItem> outlinePolylines = new ArrayList<>();
			/**
			 * Lock order: mapLock is taken before the entry's boundsBuilder.
			 */
			final Object mapLock = new Object();

			/**
			 * Each loader task has its own lock, separate from mapLock.
			 */
			AsyncTask<?, ?, ?> loadTask = null;
			final Object loadLock = new Object();

			AsyncTask<?, ?, ?> previewTask = null;
			final Object previewLock = new Object();
		}
	}

	/**
	 * One track in the list. The bounds, end points and polyline options are computed lazily and
	 * then cached here. The source can come from files, URIs or both.
	 */
	public static class TrackEntry
	{
		volatile TrackInfo trackFile;
		volatile ChunkStore<LatLng> trackPoints;
		volatile boolean selected = false;
		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		/**
		 * Also used as the lock for boundsReady, firstPoint and lastPoint.
		 */
		final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		volatile boolean boundsReady = false;
		final LatLngHolder firstPoint = new LatLngHolder();
		final LatLngHolder lastPoint = new LatLngHolder();
		final FileUtils.FileSource source;

		public TrackEntry(File[] files, Uri[] uris)
		{
			source = new FileUtils.FileSource(files, uris);
		}

		public TrackEntry(File[] files)
		{
			source = new FileUtils.FileSource(files);
		}

		public TrackEntry(Uri[] uris)
		{
			source = new FileUtils.FileSource(uris);
		}
	}

	protected static class ChartController
	{
		protected volatile TrackEntry track = null;

		protected final Object dataLock = new Object();
		protected volatile boolean useSecondary = false;
		protected volatile int leftMode = 1;
		protected volatile int pageSize = 10;

		protected final List<Integer> leftModes = new ArrayList<>();

		protected final List<Integer> loadedIds = new ArrayList<>();
	}
}
