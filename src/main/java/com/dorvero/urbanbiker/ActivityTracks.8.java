package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import app.chart.SvgChart;
import app.collect.UnitConverter;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ChartMarker;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import app.log.DebugLog;
import app.map.LocationPair;
import app.meter.MeterFormatter;
import app.meter.MeterHelper;
import app.prefs.StorageHolder;
import app.strava.TrackUploader;
import tags.TagValue;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import app.tracking.TrackingManager;
import tracking.TracksListener;
import app.ui.ViewUtils;
import app.util.AppUtils;

public class ActivityTracks extends BaseActivity
		implements Refreshable, RefreshNowable, TracksListener
{
	private static final Object LOCK = new Object();

	private volatile boolean firstLoad = true;
	private volatile boolean bound = false;
	private volatile ServiceConnection serviceConnection = null;
	private volatile boolean busy = false;

	private volatile TrackAdapter adapter = null;

	private final ArrayList<TrackEntry> tracks = new ArrayList<>();
	
	private volatile ListView listView = null;
	private volatile View emptyView = null;
	private volatile View progressView = null;

	private volatile int bottomSheetState = 0;
	private volatile int listPosition = 0;
	private volatile AlertDialog activeDialog = null;
	
	private final TrackUploader chartController = new TrackUploader( this );
	private final ActivityCloudAccounts.RefreshRunnable refreshCallback = new ActivityCloudAccounts.RefreshRunnable()
	{
		@Override
		public void run()
		{
			getUploader(ActivityTracks.this).updateDialogViews();
		}
	};

	private volatile float chartZoomX = 6;
	private volatile float chartZoomY = 10;
	
	private volatile int chartIndex = 0;
	
	private final int defaultUnits = TrackingManager.getAccentColor();
	
	private volatile String folderName = null;
	private final StorageHolder trackFilter = new StorageHolder();

	private volatile TrackEntry currentTrack = null;
	
	/**
	 * One track's source files and/or URIs, plus cached map geometry and samples. The loaded and
	 * boundsReady flags record whether those caches are filled.
	 */
	public static class TrackEntry
	{
		volatile TrackInfo trackFile;
		volatile ChunkStore<LatLng> trackPoints;
		
		volatile boolean loaded = false;
		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		volatile boolean boundsReady = false;
		
		final LocationPair elevationSamples = new LocationPair();
		final LocationPair altitudeSeries = new LocationPair();
		final FileUtils.FileSet source;
		
		public TrackEntry( final File[] files, final Uri[] uris )
		{
			super();
			
			this.source = new FileUtils.FileSet( files, uris );
		}
		
		public TrackEntry( final File[] files )
		{
			super();
			
			this.source = new FileUtils.FileSet( files );
		}
		
		public TrackEntry( final Uri[] uris )
		{
			super();
			
			this.source = new FileUtils.FileSet( uris );
		}
	}
	
	public static class DialogHolder
	{
		public ProgressDialogBuilder dialog;

		/**
		 * Passing null leaves dialog null. Otherwise both holders share the same builder instance.
		 */
		public DialogHolder( final DialogHolder other )
		{
			super();
			copyFrom( other );
		}

		public final void copyFrom( final DialogHolder other )
		{
			if ( null != other )
			{
				this.dialog = other.dialog;
			}
		}
	}

	/**
	 * Owns the history chart's views, the two selected modes and the loaded series. Series access
	 * is guarded by dataLock.
	 */
	protected static class ChartController
	{
		protected volatile TrackEntry track = null;
		protected final Object dataLock = new Object();
		protected volatile boolean useSecondary = false;
		protected volatile int leftMode = 1;
		protected volatile int pageSize = 10;
        protected final List<Integer> leftModes = new ArrayList<>();
        protected final List<Integer> loadedIds = new ArrayList<>();

        protected static class ChartViews
        {
            View root;
            com.github.mikephil.charting.charts.d_2 chart;
            ProgressBar progress;
            MaterialButton firstButton;
            MaterialButton secondButton;
            MaterialButton primaryTool;
            MaterialButton fourthButton;
            TextView titleText;
            TextView distanceText;
            TextView durationText;
            TextView rightLabel;
            MaterialButtonToggleGroup toggleGroup;
            PopupMenu leftSpinner;
            PopupMenu rightSpinner;
            boolean dirty = false;
        }

        protected final ChartViews views = new ChartViews();
		protected final UnitConverter.Flags chartBuilder = new UnitConverter.Flags();
        protected volatile List<List<Entry>> leftData = null;
        protected volatile List<List<Entry>> rightData = null;
        protected final Object taskLock = new Object();
        protected volatile AsyncTask<?,?,?> loadTask = null;
        protected final MyUtils.CancelCheck cancelCheck = new MyUtils.CancelCheck()
        {
            @Override
            public boolean isCancelled()
            {
                // The field is read once, so the null check and isCancelled act on the same task
                // even if loadTask is replaced meanwhile.
                final AsyncTask<?,?,?> task = loadTask;
                return ( null != task ) && task.isCancelled();
            }
        };
        protected final Activity activity;
        
		public ChartController( Activity activity )
		{
            super();
            this.activity = activity;
		}
		
		protected PopupMenu createMenu( View anchor, int selected )
		{
			PopupMenu menu = null;
			if ( null != anchor )
			{
				try
				{
					menu = new PopupMenu( activity, anchor );
					ViewUtils.enableForceShowIcon( menu );

					final Menu m = menu.getMenu();
					// Menu contents depend on useSecondary at creation time; a later toggle does
					// not rebuild menus already created here.
					populateMenu( m, useSecondary );
					checkMenuItem( m, selected );

					menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							final int selectedMode = item.getItemId();
							
							// The anchor's identity decides which mode and preference are updated.
							// Any other anchor changes neither, but reloadSecondary still runs.
							if ( anchor == views.firstButton )
							{
								leftMode = selectedMode;
								AppPrefs.setTracksHistoryChartMode1( selectedMode );
							}
							else if ( anchor == views.secondButton )
							{
								// The second menu's item id is stored in pageSize, which the
								// marker and axis colours use as the second mode.
								pageSize = selectedMode;
								AppPrefs.setTracksHistoryChartMode2( selectedMode );
							}
				
							reloadSecondary();

							return true;
						}
					} );
				}
				catch ( Exception e )
				{
					DebugLog.logThrowable( e );
				}
			}
			
			return menu;
		}

		protected void bindMenus()
		{
			// createMenu returns null when the anchor is null or construction throws, so either
			// spinner may be null.
			views.leftSpinner = createMenu( views.firstButton, leftMode );
			views.rightSpinner = createMenu( views.secondButton, pageSize );
		}
		
		protected void updateEmptyState()
		{
			// INVISIBLE keeps the base label's layout space while the empty-state label is shown.
			// The screenshot button is disabled whenever there is no data.
			if ( hasNoData() )
			{
				ViewUtils.setVisibility( views.durationText, View.INVISIBLE );
				ViewUtils.setVisible( views.rightLabel, true );
				
				ViewUtils.setEnabled( views.fourthButton, false );
			}
			else
			{
				ViewUtils.setVisibility( views.durationText, View.VISIBLE );
				ViewUtils.setVisible( views.rightLabel, false );

				ViewUtils.setEnabled( views.fourthButton, true );
			}
		}

		protected void updateResetButton()
		{
			// The reset button is enabled only while isChartIdle holds for the chart.
			if ( isChartIdle( views.chart ) )
			{
				ViewUtils.setEnabled( views.primaryTool, true );
			}
			else
			{
				ViewUtils.setEnabled( views.primaryTool, false );
			}
		}

		public void refresh()
		{
			// initChart must run first so the views exist before data is reloaded.
			initChart();

			reloadPrimary();
		}

		protected void applyMeterModes( final List<String> storageTags )
		{
			if ( null != storageTags )
			{
				for ( final String tag : storageTags )
				{
					final TagValue tv = ChartStorage.Parser.parse( tag );

					// Tags that fail to parse or have no mode are skipped. A non-null flag must be
					// a Boolean and a mode must be an Integer, otherwise the cast throws
					// ClassCastException.
					if ( ( null != tv ) && ( null != tv.mode ) )
					{
						// A true flag routes the mode to loadedIds, a false flag to leftModes, and
						// a null flag adds nothing. Mode 1 also brings in 7 and 23, and mode 14
						// brings in 25. Nothing checks for duplicates.
						if ( ( null != tv.flag ) && ( ( Boolean ) tv.flag ).booleanValue() )
						{
							loadedIds.add( ( Integer ) tv.mode );
							
							switch ( ( Integer ) tv.mode )
							{
								case 1:
									loadedIds.add( 7 );
									loadedIds.add( 23 );
									break;
								case 14:
									loadedIds.add( 25 );
									break;
								default:
									// Nothing
							}
						}
						else if ( null != tv.flag )
						{
							leftModes.add( ( Integer ) tv.mode );
							
							switch ( ( Integer ) tv.mode )
							{
								case 1:
									leftModes.add( 7 );
									leftModes.add( 23 );
									break;
								case 14:
									leftModes.add( 25 );
									break;
								default:
									// Nothing
							}
						}
					}
				}
					
				final String[] allModes = MyUtils.getStringArray( activity, R.array.meterModesValues );
									
				// If the resource array is null, both lists keep their insertion order.
				if ( null != allModes )
				{
					final List<String> allModesList = Arrays.asList( allModes );

					// Modes missing from the list go after the listed ones; mode 25 is placed right after mode 14
					final Comparator<Integer> comparator = new Comparator<Integer>()
					{
						@Override
						public int compare( final Integer o1, final Integer o2 )
						{
							final int i1 = MyUtils.indexOf( o1.toString(), allModesList );
							final int i2 = MyUtils.indexOf( o2.toString(), allModesList );

							if ( ( i1 >= 0 ) && ( i2 >= 0 ) )
							{
								return i1 - i2;
							}
							else if ( i1 >= 0 )
							{
								if ( o2.intValue() == 25 )
								{
									if ( i1 <= MyUtils.indexOf( Integer.toString( 14 ), allModesList ) )
									{
										return -1;
									}
									else
									{
										return 1;
									}
								}
								else
								{
									return -1;
								}
							}
							else if ( i2 >= 0 )
							{
								if ( o1.intValue() == 25 )
								{
									if ( i2 <= MyUtils.indexOf( Integer.toString( 14 ), allModesList ) )
									{
										return 1;
									}
									else
									{
										return -1;
									}
								}
								else
								{
									return 1;
								}
							}
							else
							{
								return 0;
							}
						}
					};

					MyUtils.sort( leftModes, comparator );
					MyUtils.sort( loadedIds, comparator );
				}
				
				// This runs only when storageTags is non-null, and always after sorting.
				fixSelectedModes();
			}
		}

		/**
		 * Reloading here only cancels the running task.
		 */
		public void reload()
		{
			cancelTask();
		}

		/**
		 * Attaches {@code data} to the chart and filters the legend entries
		 * by comparing each label with the previous one.
		 */
		protected void setChartData( final com.github.mikephil.charting.charts.d_2 chart, final n3.i_2 data )
		{
			if ( null != chart )
			{
				final m3.e_2 legend = chart.getLegend();
				if ( null != legend )
				{
					legend.F();
				}

				// Null data is swapped for a new empty instance, so the chart never receives null.
				chart.setData( null == data ? new n3.i_2() : data );
				chart.setDrawMarkers( true );
				
				final m3.e_2 legend2 = chart.getLegend();
				if ( null != legend2 )
				{
					final m3.f_2[] list = legend2.n();
					if ( null != list )
					{
						final List<m3.f_2> newList = new ArrayList<>();
						m3.f_2 prev = null;
						boolean hasChanged = false;
						for ( m3.f_2 iter : list )
						{
							if ( null == prev )
							{
								newList.add( iter );
							}
							else
							{
								if ( ( null != iter.a ) && MyUtils.isDifferent( prev.a, iter.a ) )
								{
									newList.add( iter );
								}
								else
								{
									hasChanged = true;
								}
							}

							prev = iter;
						}

						// The legend is replaced only when at least one entry was dropped.
						if ( hasChanged )
						{
							chart.getLegend().G( newList );
							chart.v();
						}
					}
				}

				chart.invalidate();
			}
		}
		
		protected void updateChart( com.github.mikephil.charting.charts.d_2 chart, UnitConverter.Flags chartBuilder )
		{
			// When this check passes, data is rebuilt with zero offsets and the chart is reset.
			// Otherwise only the visible data is rebuilt.
			if ( ( null != chart ) && chart.s() )
			{
				updateChartLocked( chart, chartBuilder );
				
				resetChart( chart );
			}
			else
			{
                // dataLock is the same lock the toggle listener holds when switching useSecondary,
                // so the series and the axis base are read consistently.
                synchronized ( dataLock )
                {
				    setChartData( chart, buildVisibleData( chart, leftData, rightData, chartBuilder ) );
                }
			}
		}

        /**
         * Shows the name and unit of the x-axis base (distance or duration).
         */
        protected void updateChartBase()
        {
            final String text1;
            final String text2;

            // In duration mode the x values are formatted as time, so no unit label is added.
            if ( useSecondary )
            {
                text1 = MeterHelper.getModeName( activity, 4 );
                text2 = null;
            }
            else
            {
                text1 = MeterHelper.getModeName( activity, 5 );
                text2 = MeterHelper.getUnitLabel( 5, chartBuilder );
            }

            ViewUtils.setText( views.durationText, MyUtils.combine( text1, text2 ) );
        }

		/**
		 * Applies the common line and fill styling to a data set.
		 */
		protected void styleDataSet( n3.j_2 set, int color )
		{
			if ( null != set )
			{
				set.F0( false );
				set.q0( false );
				set.G0( n3.j_2.a_2.LINEAR );

				// withAlpha with 0xFF makes line colours fully opaque whatever alpha the caller's
				// colour had.
				set.o0( MyUtils.withAlpha( color, 0xFF ) );

				set.z0( MyUtils.withAlpha( color, 0xFF ) );
				set.A0( false );

				set.C0( true );
				// The fill fades from alpha 0x50 at the top to 0x20 at the bottom.
				set.D0( new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[] { MyUtils.withAlpha( color, 0x50 ), MyUtils.withAlpha( color, 0x20 ) } ) );
				set.E0( 0.75f );

				set.B0( 2 );
			}
		}

		/**
		 * Rebuilds the chart data with zero offsets.
		 */
		protected void updateChartLocked( com.github.mikephil.charting.charts.d_2 chart, UnitConverter.Flags chartBuilder )
		{
			if ( null != chart )
			{
                synchronized ( dataLock )
                {
				    setChartData( chart, buildChartData( chart, 0, 0, leftData, rightData, chartBuilder ) );
                }
			}
		}

        protected void setTrack( TrackEntry track )
        {
            this.track = track;
        }

        protected void initChart()
		{
			// The setup runs only on the first call; dirty stays true afterwards, so later calls
			// return at once.
			if ( ! views.dirty )
			{
                views.dirty = true;

                // Local copies are captured by the anonymous listeners below.
                Activity activity = this.activity;
				final UnitConverter.Flags chartBuilder = this.chartBuilder;

				views.root = activity.findViewById( R.id.chartFrame );
				views.chart = ( com.github.mikephil.charting.charts.d_2 ) activity.findViewById( R.id.dataChart );

				final com.github.mikephil.charting.charts.d_2 chartLocal = views.chart;

				chartLocal.setDrawMarkers( false );
				chartLocal.g();
				chartLocal.E();
				chartLocal.setDescription( null );
				chartLocal.setPinchZoom( true );

				chartLocal.getLegend().K( m3.e_2.e_3.HORIZONTAL );
				chartLocal.getLegend().L( m3.e_2.f_2.TOP );
				chartLocal.getLegend().M( true );
				chartLocal.getLegend().J( 1 );
				chartLocal.getLegend().h( 10 );
				chartLocal.getLegend().g( AppUtils.getInteger( activity, R.color.primaryTextColor, 0xFF000000 ) );

				// Disable zooming in the y-axis
				chartLocal.setScaleYEnabled( false );

				chartLocal.setDrawBorders( true );
				chartLocal.setBorderWidth( 0.5f );
				chartLocal.setBorderColor( 0xFF888888 );

				// The empty state is shown by the rightLabel text view instead, see
				// updateEmptyState.
				chartLocal.setNoDataText( null );

				chartLocal.setOnChartValueSelectedListener( new s3.d_2()
					{
						@Override
						public void a( Entry e, p3.c_2 h )
						{
							// Nothing
						}

						@Override
						public void b()
						{
							// Nothing
						}
					} );

				ChartMarker marker = new ChartMarker( activity,
					R.layout.chart_marker_view, new ChartMarker.MarkerTextFormatter()
					{
						@Override
						public CharSequence format( Entry entry )
						{
							final SpannableStringBuilder ssb = new SpannableStringBuilder();

							if ( null != entry )
							{
								final float x = entry.p();
								// Each mode's colour is resolved against the other mode, matching
								// the axis colours set below.
								final int selectedMode1 = leftMode;
								final int selectedMode2 = pageSize;
								final int unselectedMode1 = selectedMode2;
								final int unselectedMode2 = selectedMode1;

								final int color1 = MyUtils.withAlpha( resolveColor( selectedMode1, unselectedMode1 ), 0xFF );
								final int color2 = MyUtils.withAlpha( resolveColor( selectedMode2, unselectedMode2 ), 0xFF );

								final List<List<Entry>> left = leftData;
								if ( null != left )
								{
									final Double value = valueAtX( left, x );

									if ( null != value )
									{
										// Mode 7 is formatted as pace; every other mode is
										// formatted as a plain number.
										if ( selectedMode1 == 7 )
										{
											ssb.append( MyUtils.colored( MeterFormatter.formatPace( null, value.doubleValue() ).text.toString(), color1 ) );
										}
										else
										{
											ssb.append( MyUtils.colored( MyUtils.formatNumber( value.doubleValue() ), color1 ) );
										}
										ssb.append( "\n" );
									}
								}

								final List<List<Entry>> right = rightData;
								if ( null != right )
								{
									final Double value = valueAtX( right, x );

									if ( null != value )
									{
										if ( selectedMode2 == 7 )
										{
											ssb.append( MyUtils.colored( MeterFormatter.formatPace( null, value.doubleValue() ).text.toString(), color2 ) );
										}
										else
										{
											ssb.append( MyUtils.colored( MyUtils.formatNumber( value.doubleValue() ), color2 ) );
										}
										ssb.append( "\n" );
									}
								}

								// In duration mode x is in hours and is converted to minutes
								// before formatting.
								if ( useSecondary )
                                {
                                    ssb.append( MyUtils.colored( MeterFormatter.formatDuration( null, UnitConverter.hoursToMinutes( x ) ).text, Color.DKGRAY ) );
                                }
								else
								{
									ssb.append( MyUtils.colored( MyUtils.formatNumber( x ), Color.DKGRAY ) );
								}
							}

							return ssb;
						}
					} );
				chartLocal.setMarker( marker );

				chartLocal.setOnChartGestureListener( new s3.c_2()
					{
                        boolean touched = false;
                        boolean dragging = false;

						@Override
						public void a( MotionEvent me, s3.b_2.a_2 lastPerformedGesture )
						{
                            // Only a gesture that involved dragging rebuilds the chart data. The
                            // reset button state is refreshed at the end of every gesture.
                            if ( dragging )
                            {
                                ActivityTracks.ChartController.this.updateChart( chartLocal, chartBuilder );
                            }

                            updateResetButton();
                        }

						@Override
						public void b( MotionEvent me, float dX, float dY )
						{
                            dragging = true;
                            touched = true;
                        }

						@Override
						public void c( MotionEvent me1, MotionEvent me2, float velocityX, float velocityY )
						{
                            touched = true;
                        }

						@Override
						public void d( MotionEvent me, s3.b_2.a_2 lastPerformedGesture )
                        {
                            dragging = false;
                            touched = false;
                        }

						@Override
						public void e( MotionEvent me )
						{
							// Nothing
						}

						@Override
						public void f( MotionEvent me )
						{
							// Nothing
						}

						@Override
						public void g( MotionEvent me )
						{
                            // This callback marks a drag and calls the end handler at once, so the
                            // chart is rebuilt immediately.
                            dragging = true;
                            touched = true;

                            a( me, null );
						}

						@Override
						public void h( MotionEvent me, float scaleX, float scaleY )
						{
                            touched = true;
                        }
					} );

				m3.i_2 xAxis = chartLocal.getXAxis();
				xAxis.G( MyUtils.withAlpha( Color.GRAY, 0x30 ) );
				xAxis.N( m3.i_2.a_2.BOTTOM );
				xAxis.g( Color.GRAY );
				xAxis.D( false );
				xAxis.J( new o3.g_2()
					{
						@Override
						public String c( float value )
						{
							// Duration-mode x values are hours and are converted to minutes for
							// the label.
							if ( useSecondary )
                            {
                                return SvgChart.formatTime( UnitConverter.hoursToMinutes( value ) );
                            }
							else
							{
								return MyUtils.formatNumber( value );
							}
						}
					} );

				m3.j_2 yLeftAxis = chartLocal.getAxisLeft();
				yLeftAxis.D( false );
				yLeftAxis.J( new o3.g_2()
				{
					@Override
					public String c( float value )
					{
						return MyUtils.formatNumber( value );
					}
				} );
				int leftColor = resolveColor( leftMode, pageSize );
				yLeftAxis.G( MyUtils.withAlpha( leftColor, 0x30 ) );
				yLeftAxis.g( MyUtils.withAlpha( leftColor, 0xFF ) );

				m3.j_2 yRightAxis = chartLocal.getAxisRight();
				yRightAxis.E( false );
				yRightAxis.D( false );
				yRightAxis.J( new o3.g_2()
				{
					@Override
					public String c( float value )
					{
						return MyUtils.formatNumber( value );
					}
				} );
				yRightAxis.g( MyUtils.withAlpha( resolveColor( pageSize, leftMode ), 0xFF ) );

				MaterialButtonToggleGroup durationDistanceToggle = activity.findViewById( R.id.distanceDurationToggle );
				views.toggleGroup = durationDistanceToggle;
				if ( null != durationDistanceToggle )
				{
					durationDistanceToggle.addOnButtonCheckedListener( new MaterialButtonToggleGroup.OnButtonCheckedListener()
                    {
                        @Override
                        public void onButtonChecked( MaterialButtonToggleGroup group, int checkedId, boolean isChecked )
                        {
                            // The listener also fires for unchecked buttons, and those are
                            // ignored. A checked id other than the two toggles leaves useSecondary
                            // unchanged but still reloads.
                            if ( isChecked )
                            {
                                synchronized ( dataLock )
                                {
                                    if ( checkedId == R.id.distanceToggle )
                                    {
                                        useSecondary = false;
                                    }
                                    else if ( checkedId == R.id.durationToggle )
                                    {
                                        useSecondary = true;
                                    }
                                }

                                reloadPrimary();
                            }
                        }
					} );
				}
				
				// The layout must contain these ids; a missing button throws NullPointerException
				// at setIcon.
				final MaterialButton distanceToggle = activity.findViewById( R.id.distanceToggle );
				distanceToggle.setIcon(
					TrackingManager.createDrawable( activity, R.drawable.ic_meter_distance, 0.5f, null ) );

				final MaterialButton durationToggle = activity.findViewById( R.id.durationToggle );
				durationToggle.setIcon(
					TrackingManager.createDrawable( activity, R.drawable.ic_meter_duration, 0.5f, null ) );


                MaterialButton resetButton = activity.findViewById( R.id.resetButton );
                views.primaryTool = resetButton;
                resetButton.setIcon(
                        TrackingManager.createDrawable( activity, R.drawable.ic_undo, 0.5f, null ) );
                resetButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        resetZoom();
                    }
                } );
                // The reset button starts disabled until a gesture ends with the chart idle.
                ViewUtils.setEnabled( resetButton, false );

                MaterialButton screenshotButton = activity.findViewById( R.id.screenshotButton );
                views.fourthButton = screenshotButton;
                screenshotButton.setIcon(
                        TrackingManager.createDrawable( activity, R.drawable.ic_screenshot, 0.5f, null ) );
                screenshotButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        showShareDialog();
                    }
                } );

                views.titleText = ( TextView ) activity.findViewById( R.id.chartTitle );
                views.distanceText = ( TextView ) activity.findViewById( R.id.chartSubtitle );
                views.durationText = ( TextView ) activity.findViewById( R.id.chartBase );
                views.rightLabel = ( TextView ) activity.findViewById( R.id.chartNoData );
                views.progress = ( ProgressBar ) activity.findViewById( R.id.chartLoading );
                ViewUtils.setTextResource( views.rightLabel, R.string.tracksHistoryChartEmptyInfo );

				final MaterialButton modeSpinnerFirst = activity.findViewById( R.id.chartData1 );
                views.firstButton = modeSpinnerFirst;
				final MaterialButton modeSpinnerSecond = activity.findViewById( R.id.chartData2 );
                views.secondButton = modeSpinnerSecond;

                ViewUtils.setClickListener( modeSpinnerFirst, new View.OnClickListener()
                {
                    @Override
                    public void onClick( final View v )
                    {
                        showPrimaryPopup();
                    }
                } );

                ViewUtils.setClickListener( modeSpinnerSecond, new View.OnClickListener()
                {
                    @Override
                    public void onClick( final View v )
                    {
                        dismissSecondaryPopup();
                    }
                } );

                refreshModeIcons();
			}
		}

        /**
         * Only the item matching checkedItemId is made checkable and checked. Every other item is
         * made non-checkable, so at most one check mark shows.
         */
        protected void checkMenuItem( Menu menu, int checkedItemId )
        {
            if ( null != menu )
            {
                MenuItem item;
                for ( int i = 0; i < menu.size(); i++ )
                {
                    item = menu.getItem( i );
                    if ( null != item )
                    {
                        if ( item.getItemId() == checkedItemId )
                        {
                            item.setCheckable( true ).setChecked( true );
                        }
                        else
                        {
                            item.setCheckable( false ).setChecked( false );
                        }
                    }
                }
            }
        }
    }
}
