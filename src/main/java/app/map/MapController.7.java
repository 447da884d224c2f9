package app.map;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.PatternItem;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.ActivityTracks;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.OfflineMapStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.collect.BooleanFlag;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.map2.MapCache;
import app.map2.MyLocationLayer;
import app.map2.TileLayer;
import app.meter.MeterFormatter;
import app.meter.RideTotals;
import app.tracking.TrackingManager;
import app.ui.NoUnderlineSpan;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.AsyncTasks;
import app.util.UiUtils;
import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

public class MapController
{
	private volatile MapView mapView = null;
	private volatile View overlayView = null;

	private volatile boolean ready = false;
	
	private final ScaleBar scaleBar = new MapController.ScaleBar();
	private final Attribution attribution2 = new MapController.Attribution();
	private final DetailsPanel cameraHandler2 = new MapController.DetailsPanel();
	private final QuickZoom cameraController = new MapController.QuickZoom();
	private final MapSearchButton cameraState2 = new MapController.MapSearchButton();
	private final TargetMarker cacheUpdater = new MapController.TargetMarker();

	private volatile i6.c_2 googleMap = null;
	private final Object lock = new Object();
		
	private final Activity activity;
	
	private final ArrayList<k6.g_2> gpxRoutes = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> tracks = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> visibleTiles = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> cachedTiles = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> altRoutes = new ArrayList<k6.g_2>();
	
	private volatile k6.e_2 activePolyline = null;
	private volatile k6.e_2 secondaryTrack = null;
	
	private final RideRecorder cameraHandler = new RideRecorder(this);

	private volatile k6.e_2 dummyMarker = null;
	
	private final Object loadLock = new Object();
	private final Object guardLock = new Object();
	private volatile TrackImportTask importTask = null;
	private volatile TrackImportTask dashboardListener = null;
	
	private volatile MapCache mapSession = null;
	private final List<k6.i_2> overlays = new ArrayList<k6.i_2>();
	
	private volatile long lastUpdateTime = 0;
	
	private final MyLocationLayer cameraUpdater = new MyLocationLayer(this);
	private final List<i6.c_2.i_2> cameraListeners = new ArrayList<i6.c_2.i_2>();
	private final i6.c_2.i_2 cameraIdleListener = new i6.c_2.i_2()
	{
		@Override            
		public void a()
		{	
			onCameraIdle2();
		}
	};

    private final Semaphore downloadPermits = null;
    
    private volatile boolean autoFollow = false;	
	private volatile boolean elevationVisible = false;
	
	private volatile int fenceStrokeColorIndex = 0;
	private final List<PatternItem> dashPattern = new ArrayList<PatternItem>();	
    
    private volatile int fenceStrokeWidth = 1;
    private volatile float strokeWidth = 6.0F;
    
    private volatile boolean mapLoaded = false;

    private final BooleanFlag boundsBuilder = new BooleanFlag();
    
    private final TileLoader cameraTask = new TileLoader();
    private final TileOverlayManager cacheHelper = new MapController.TileOverlayManager();

    private volatile boolean mapInitialized = false;
    private volatile LocationPair cameraCheck = null;

    private volatile k8.c_2<OfflineMapStore.MapTileRegionItem> offlineDownloader = null;
    private volatile ClusterRenderer offlineGuard = null;
    private final MapDefaults guard = new MapDefaults();
    private volatile Collection<OfflineMapStore.MapTileRegionItem> offlineRegions = null;
    
    private volatile boolean hasAttribution = false;
    
    private final MapController.DashboardState featureFlags = new MapController.DashboardState();
 
	public void releaseMap2()
	{
		// Pending tasks are cancelled and overlays cleared before googleMap is dropped, so no task
		// or overlay still works against the map while it is torn down.
		synchronized( lock )
		{		
			cancelLocationTask();
			cancelPendingTask();
			cancelRouteTask();

			onCameraStart();
			
			cameraTask.release();
			cacheHelper.clearTiles();
			
			clearAllOverlays();
			
			googleMap = null;

			offlineDownloader = null;
			offlineGuard = null;
			offlineRegions = null;
			
			hasAttribution = false;
			
			// The field is cleared before the view's own calls run, so code holding the lock
			// afterwards never reaches a half-destroyed MapView. Exceptions are swallowed so
			// release always completes.
			MapView toDestroy = mapView;
			mapView = null;
			
			if ( toDestroy != null )
			{
				try
				{
					toDestroy.e();
					toDestroy.i();
					toDestroy.c();
				}
				catch ( Exception ex )
				{
				}
			}
		}
	}
	
	protected void updateLayerType()
	{
		synchronized( lock )
		{		
			if ( mapView != null )
			{
				// The line paint is used only when no tile layer of the session is active
				boolean useLinePaint = false;

				// The line paint applies only when the GPS is ready, a session exists, its layer
				// list is non-null and no layer is active. A null layer list counts as having an
				// active layer.
				if ( isGpsReady() && ( mapSession != null ) )
				{
					List<TileLayer> layers = mapSession.getLayers();

					if ( layers != null )
					{
						useLinePaint = true;

						for ( TileLayer layer : layers )
						{
							if ( layer.isActive() )
							{
								useLinePaint = false;
								break;
							}
						}
					}
				}

				if ( useLinePaint )
				{
					mapView.setLayerType( View.LAYER_TYPE_HARDWARE, linePaint );
				}
				else
				{
					mapView.setLayerType( View.LAYER_TYPE_HARDWARE, null );
				}
			}				
		}
	}

	public void bindLegend( View view )
	{
		cameraState2.setAnchorView( view );
	}

    private final Paint linePaint;
	private final Runnable showTask;

	private final Runnable hideTask;
	private final ThreadUtils.LooperThread handlerThread;

    public void setListener( LocationPair listener ) {
	cameraCheck = listener;
    }

    public void bindMapControls( View panel ) {
	cacheUpdater.attach( panel );
    }

    public boolean isPaused() {
	return mapInitialized;
    }

    public void refreshAll2() {
	resetCamera2();
	clearOverlays();
    }

    public boolean isDataReady() {
	return hasAttribution;
    }

    public void addTrackListener( NavigationHandler.DirectionsRequest listener ) {
	TrackingManager.getStatsInstance().addListener( listener );
    }

    public void setAutoMode( boolean enabled ) {
	synchronized ( lock ) {
	    boundsBuilder.setOn( enabled );

	    // The state is applied here only when the flag reports a pending change and the map is
	    // attached. Otherwise only the flag records the request.
	    if ( boundsBuilder.isPending() && isAttached() ) {
		applyState( enabled );
	    }
	}
    }

    public boolean isTrackingEnabled() {
	return featureFlags.tracking.isEnabled();
    }

    public long elapsedSinceLastUpdate() {
	return MyUtils.getTimeMillis() - getLastUpdate();
    }

    public long elapsedSinceLastRender() {
	return MyUtils.getTimeMillis() - getLastRender();
    }

    public void cancelPendingTask() {
	try {
	    synchronized ( guardLock ) {
		if ( importTask != null ) {
		    // cancel(false) lets a task already running finish its work. The field is cleared
		    // either way, so only the task started next counts as pending.
		    importTask.cancel( false );
		}
		importTask = null;
	    }
	} catch( Exception ex ) {
	}
    }

    public void startPendingTask() {
	try {
	    synchronized ( guardLock ) {
		// cancelPendingTask takes guardLock again, which is allowed because Java monitors are
		// reentrant. The new task is stored in the field before it is executed, so a concurrent
		// cancel can always reach it.
		cancelPendingTask();
		AsyncTasks.execute( importTask = new TrackImportTask() );
	    }
	} catch( Exception ex ) {
	}
    }

    public void refreshTracks( boolean force ) {
	TrackingManager m = TrackingManager.peekInstance();
	ChunkStore parts = m != null ? m.getRouteHistory( force ) : null;

	// Route lines are redrawn only when forced or when the history reports changes. Without a
	// TrackingManager nothing is drawn.
	if ( parts != null && ( force || parts.dirty ) ) {
	    int lineColor = fenceStrokeColorIndex;
	    addRouteLines( visibleTiles, parts, lineColor );
	}	
    }

    public void applyState( boolean enabled ) {
	synchronized ( lock ) {
	    try {
		boundsBuilder.setOn( enabled );
		// The pending change is consumed here, so a later setAutoMode with the same value does not
		// apply it twice.
		boundsBuilder.consumeChange();

		if ( googleMap != null ) {
		    if ( enabled ) {
			googleMap.q( 1 );
		    } else {
			googleMap.q( 0 );
		    }
		}

		boolean anyActive = false;

		// With no overlays, the layers are not checked at all, and the layer type is refreshed
		// instead of finishing the camera move.
		if ( !overlays.isEmpty() && ( mapSession != null ) ) {
		    List<TileLayer> layers = mapSession.getLayers();

		    if ( layers != null ) {
			for ( TileLayer layer : layers ) {
			    if ( layer.isActive() ) {
				anyActive = true;
				break;
			    }
			}
		    }
		}

		if ( anyActive )
		{
		    finishCameraMove();
		}
		else
		{
			updateLayerType();
		}
	    }
	    catch ( Exception ex )
	    {
		DebugLog.logThrowable( ex );
	    }
	}	
    }

    public boolean isContentVisible() {
	return ViewUtils.isVisible( overlayView );
    }

    public void onVisibilityChanged( boolean visible ) {
	if ( visible ) {
	    startRouteTask();
	}
    }

    public void finishUpdate() {
	synchronized ( lock ) {
	    try {

		if ( !isFollowingCamera() && ( cameraUpdater != null ) ) {
		    cameraUpdater.refresh();
		}

		clearRoute();
	    } catch ( Exception ex ) {
		// Ignore it
	    }
	}
    }

    public void setTrackData( RideTotals totals, UnitConverter.Flags settings, UnitConverter.Snapshot value ) {
	cameraHandler2.setTrackData( totals, settings, value );
	if ( totals != null ) {
	    synchronized ( lock ) {
		// The default radius follows the total distance, and the offline task is rebuilt under the
		// same lock so it sees the new value.
		guard.defaultRadius = totals.getTotalDistanceSync();
		recreateOfflineTask();
	    }
	}
    }

    private class ScaleBar {
	private volatile String unitMeters;
	private volatile String unitFeet;
	private volatile String unitKilometers;
	private volatile String unitMiles;

	public final int baseColor = Color.HSVToColor( 204, new float[] { 0.0F, 0.0F, 1.0F } );
	public final int orangeColor = Color.HSVToColor( 204, new float[] { 30.0F, 0.6F, 1.0F } );
	/**
	 * All four colours use alpha 204 of 255.
	 */
	public final int blueColor = Color.HSVToColor( 204, new float[] { 210.0F, 0.6F, 1.0F } );
	public final int grayColor = Color.HSVToColor( 204, new float[] { 0.0F, 0.0F, 0.5F } );

	private final LoadingIndicator loadingIndicator = new LoadingIndicator();
	private volatile View rootView = null;
	private volatile TextView scaleText = null;
	private volatile double scaleDistance = 0.0;

	public void refreshLoading() {
	    loadingIndicator.refresh();
	}

	public void hide() {
	    ViewUtils.setVisibility( rootView, View.GONE );
	}

	public void loadUnits() {
	    unitMeters = AppUtils.getString( R.string.unitM );
	    unitFeet = AppUtils.getString( R.string.unitFt );
	    unitKilometers = AppUtils.getString( R.string.unitKm );
	    unitMiles = AppUtils.getString( R.string.unitMiles );
	}

	public void setInsets( int left, int top, int right, int bottom ) {
	    int extraBottom = MyUtils.getDimensionPixels( activity, R.dimen.mapScaleBarExtraPaddingBottom, 10 );
	    ViewUtils.setMargins( rootView, 0, 0, 0, bottom + extraBottom );
	    ViewUtils.setTranslationX( rootView, ( left - right ) / 2.0F );
	}

	public void setScaleDistance( double distance ) {
	    scaleDistance = distance;
	}

	public void setView( View view ) {
	    rootView = view;
	    if ( view != null ) {
		scaleText = (TextView) view.findViewById( R.id.mapScaleBar );
		loadingIndicator.setView( view.findViewById( R.id.mapLoading ) );
	    }
	    loadUnits();
	}

	public void show() {
	    ViewUtils.setVisibility( rootView, View.VISIBLE );
	}

	/**
	 * The bar aims at a third of the width. Below one long unit (km or mile) it switches to short
	 * units, and the chosen unit label follows that same test. A NaN value also falls through to
	 * short units.
	 */
	public void update( int width, double distance ) {
	    setScaleDistance( distance );
	    boolean metric = TrackingManager.settings.units.isMetric;

	    // The bar aims at a third of the given width
	    double thirdDistance = distance / 3.0;
	    int thirdWidth = width / 3;

	    double value = UnitConverter.toLongUnits( thirdDistance, metric );
	    double longValue = value;
	    if ( !( longValue >= 1.0 ) ) {
		value = UnitConverter.toShortUnits( thirdDistance, metric );
	    }

	    // Pick the round bar value whose length is closest to the target width
	    double magnitude = Math.pow( 10.0, Math.floor( Math.log10( value ) ) );
	    double[] steps = { 0.5, 1.0, 2.5, 5.0, 10.0, 25.0 };
	    double targetWidth = thirdWidth;
	    int barWidth = thirdWidth;
	    double barValue = value;
	    // A candidate wins only if it is strictly closer than the full target width. Otherwise the
	    // bar keeps the raw value at thirdWidth. For a zero distance the magnitude is 0, every
	    // candidate width rounds from NaN to 0 and ties the start, so the raw value stays.
	    double bestDiff = targetWidth;

	    for ( int i = 0; i < steps.length; i++ ) {
		double candidate = steps[i] * magnitude;
		int candidateWidth = (int) Math.round( targetWidth * candidate / value );
		double diff = Math.abs( thirdWidth - candidateWidth );
		if ( diff < bestDiff ) {
		    bestDiff = diff;
		    barWidth = candidateWidth;
		    barValue = candidate;
		}
	    }

	    ViewUtils.setWidth( scaleText, barWidth );

	    String unit = longValue >= 1.0 ? ( metric ? unitKilometers : unitMiles ) : ( metric ? unitMeters : unitFeet );

	    if ( scaleText != null ) {
		ViewUtils.setText( scaleText, MyUtils.formatValue( barValue, unit ) );

		Drawable background = scaleText.getBackground();

		if ( background instanceof GradientDrawable ) {
		    GradientDrawable drawable = (GradientDrawable) background;

		    double meters;
		    if ( longValue >= 1.0 ) {
			meters = UnitConverter.longUnitsToMeters( barValue, metric );
		    } else {
			meters = UnitConverter.shortUnitsToMeters( barValue, metric );
		    }

		    // Rounder corners for longer distances
		    drawable.setCornerRadius( (float) MyUtils.clamp( 0.0,
			    MyUtils.clamp( 0.0, Math.log( MyUtils.clamp( 1.0, meters - 50.0, 10000.0 ) ) / Math.log( 10000.0 ), 1.0 )
			    * scaleText.getHeight() / 3.0, scaleText.getHeight() / 3.0F ) );

		    // Short distances get a colored rim
		    if ( meters <= 100.0 ) {
			drawable.setColors( new int[] { orangeColor, baseColor, baseColor, orangeColor } );
		    } else if ( meters <= 250.0 ) {
			drawable.setColors( new int[] { blueColor, baseColor, baseColor, blueColor } );
		    } else if ( meters <= 500.0 ) {
			drawable.setColors( new int[] { grayColor, baseColor, baseColor, grayColor } );
		    } else {
			drawable.setColors( new int[] { baseColor, baseColor } );
		    }

		    drawable.setOrientation( GradientDrawable.Orientation.LEFT_RIGHT );
		}
	    }
	}
    }

    private class Attribution {
	private volatile TextView textView = null;
	private volatile AutoSizeImageView logoView = null;
	private volatile int logoResId = -1;

	private void replaceUrlSpan( SpannableStringBuilder builder, final URLSpan span ) {
	    if ( builder != null && span != null ) {
		int spanStart = builder.getSpanStart( span );
		int spanEnd = builder.getSpanEnd( span );
		// The replacement reuses the old span's range and flags, so the link covers the same text.
		// Only URLs starting with "http" (including https) are opened.
		int spanFlags = builder.getSpanFlags( span );

		builder.setSpan( new NoUnderlineSpan() {
		    @Override
		    public void onClick( View view ) {
			String url = span.getURL();
			if ( MyUtils.startsWith( url, "http" ) ) {
			    MyUtils.openUrl( activity, url );
			}
		    }
		}, spanStart, spanEnd, spanFlags );

		builder.removeSpan( span );
	    }
	}

	private void setHtml( TextView view, String html ) {
	    if ( view != null ) {
		// A null html clears the text instead of leaving stale attribution.
		if ( html != null ) {
		    CharSequence sequence = Html.fromHtml( html );
		    SpannableStringBuilder builder = new SpannableStringBuilder( sequence );
		    URLSpan[] spans = builder.getSpans( 0, sequence.length(), URLSpan.class );

		    for ( URLSpan span : spans ) {
			replaceUrlSpan( builder, span );
		    }

		    ViewUtils.setText( view, builder );
		    return;
		}

		ViewUtils.setText( view, "" );
	    }
	}

	public void hide() {
	    ViewUtils.setVisibility( textView, View.GONE );
	    ViewUtils.setVisibility( logoView, View.GONE );
	}

	/**
	 * The text is centred between the insets, while the logo moves left by the whole right inset.
	 */
	public void setInsets( int left, int top, int right, int bottom ) {
	    ViewUtils.setMargins( textView, 0, 0, 0, bottom );
	    ViewUtils.setTranslationX( textView, ( left - right ) / 2.0F );
	    ViewUtils.setMargins( logoView, 0, 0, 0, bottom );
	    ViewUtils.setTranslationX( logoView, -right );
	}

	public void setLogo( final g0.c_2<Integer, String> logo ) {
	    if ( logo != null ) {
		logoResId = logo.a.intValue();
		ViewUtils.setOnClickListener( logoView, new View.OnClickListener() {
		    @Override
		    public void onClick( View view ) {
			MyUtils.openUrl( activity, logo.b );
		    }
		} );
	    } else {
		// -1 marks "no logo". show() tests it, so the logo view is never made visible without an
		// image.
		logoResId = -1;
		ViewUtils.setVisibility( logoView, View.GONE );
	    }

	    if ( logoResId != -1 ) {
		UiUtils.setImage( logoView, logoResId );
		return;
	    }

	    if ( logoView != null ) {
		logoView.clearImage();
	    }
	}

	public void setText( String html ) {
	    setHtml( textView, html );
	    // The movement method is needed for the replaced spans to receive clicks.
	    if ( textView != null ) {
		textView.setMovementMethod( LinkMovementMethod.getInstance() );
	    }
	}

	public void setView( View view ) {
	    if ( view != null ) {
		textView = (TextView) view.findViewById( R.id.mapAttributionText );
		logoView = (AutoSizeImageView) view.findViewById( R.id.mapAttributionLogo );
	    }
	}

	public void show() {
	    ViewUtils.setVisibility( textView, View.VISIBLE );
	    if ( logoResId != -1 ) {
		ViewUtils.setVisibility( logoView, View.VISIBLE );
	    }
	}
    }

    private class DetailsPanel {
	private View rootView = null;
	private View table = null;
		private View extraRow = null;
		private boolean expanded = false;
		/**
		 * The preference stores 1 when expanded and 2 when collapsed. bindViews treats every value
		 * other than 2, including an unset one, as expanded.
		 */
		private final View.OnClickListener toggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				AppPrefs.setTrackPreviewDetailsSize( !expanded ? 2 : 1 );
				applyToggleState();
			}
		};
		private final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				updateTrackLayout();
				postLayout();
			}
		};
		
		private TextView distanceText;
		private TextView durationText;
		private TextView energyText;
		private TextView speedText;
		private TextView powerText;
		private TextView powerLabelText;
		private TextView ascentText;
		
		// Aligns the baselines of the values in each row of the table
		private void applyPadding() {
			try {
				int[] paddings = new int[3];
				int[] amounts = new int[3];

				paddings[0] = amounts[0] = ViewUtils.getBaseline( distanceText );
				paddings[1] = amounts[1] = ViewUtils.getBaseline( durationText );
				paddings[2] = amounts[2] = ViewUtils.getBaseline( energyText );

				int densestPadding = maxBaselineOf( MapController.this, amounts );

				if ( densestPadding >= 0 ) {

					if ( paddings[0] >= 0 ) {
						ViewUtils.setPadding( distanceText, distanceText.getPaddingLeft(), distanceText.getPaddingTop(), distanceText.getPaddingRight(), distanceText.getPaddingBottom() + paddings[0] - densestPadding );
					}

					if ( paddings[1] >= 0 ) {
						ViewUtils.setPadding( durationText, durationText.getPaddingLeft(), durationText.getPaddingTop(), durationText.getPaddingRight(), durationText.getPaddingBottom() + paddings[1] - densestPadding );
					}

					if ( paddings[2] >= 0 ) {
						ViewUtils.setPadding( energyText, energyText.getPaddingLeft(), energyText.getPaddingTop(), energyText.getPaddingRight(), energyText.getPaddingBottom() + paddings[2] - densestPadding );
					}
				}

				paddings[0] = amounts[0] = ViewUtils.getBaseline( speedText );
				paddings[1] = amounts[1] = ViewUtils.getBaseline( powerText );
				paddings[2] = amounts[2] = ViewUtils.getBaseline( ascentText );

				densestPadding = maxBaselineOf( MapController.this, amounts );

				if ( densestPadding >= 0 ) {

					if ( paddings[0] >= 0 ) {
						ViewUtils.setPadding( speedText, speedText.getPaddingLeft(), speedText.getPaddingTop(), speedText.getPaddingRight(), speedText.getPaddingBottom() + paddings[0] - densestPadding );
					}

					if ( paddings[1] >= 0 ) {
						ViewUtils.setPadding( powerText, powerText.getPaddingLeft(), powerText.getPaddingTop(), powerText.getPaddingRight(), powerText.getPaddingBottom() + paddings[1] - densestPadding );
					}

					if ( paddings[2] >= 0 ) {
						ViewUtils.setPadding( ascentText, ascentText.getPaddingLeft(), ascentText.getPaddingTop(), ascentText.getPaddingRight(), ascentText.getPaddingBottom() + paddings[2] - densestPadding );
					}
				}
			} catch (Exception ex) {
			}
		}
		
	/**
	 * Returns 0 both when the table is hidden and when it was never bound.
	 */
	public int getPanelHeight() {
	    if ( table != null && ViewUtils.isVisible( table ) ) {
		return table.getHeight();
	    }
	    return 0;
	}

	public void bindViews() {
			if ( rootView != null ) {
		distanceText = (TextView) rootView.findViewById(R.id.distanceValue );
		durationText = (TextView) rootView.findViewById(R.id.durationValue );
		energyText = (TextView) rootView.findViewById(R.id.energyValue );
		speedText = (TextView) rootView.findViewById(R.id.speedValue );
		powerText = (TextView) rootView.findViewById(R.id.powerValue );
		powerLabelText = (TextView) rootView.findViewById(R.id.powerLabel );
		ascentText = (TextView) rootView.findViewById(R.id.ascentValue );

		table = rootView.findViewById(R.id.trackDetailsTable );
		extraRow = rootView.findViewById(R.id.extraRow );

		expanded = ( AppPrefs.getTrackPreviewDetailsSize() != 2 );
		applyToggleState();

		if ( table != null ) {
			table.setOnClickListener( toggleListener );
		}
			}
		}
		
		private void postLayout() {
			ViewUtils.post(table, new Runnable() {
				@Override
				public void run() {
					applyPadding();
				}
			});
		}

		/**
		 * The expanded state hides the extra row and halves the table's weight. The layout update
		 * is posted so it runs after the visibility change takes effect.
		 */
		private void applyToggleState() {
			if ( expanded ) {
				ViewUtils.setVisibility(extraRow, View.GONE );
				ViewUtils.setWeight( (LinearLayout)table, 1.0F );
			} else {
				ViewUtils.setVisibility(extraRow, View.VISIBLE );
				ViewUtils.setWeight( (LinearLayout)table, 2.0F );
			}

			ViewUtils.post(table, updateRunnable );
		}
		
	/**
	 * INVISIBLE keeps the panel's space in the layout, unlike GONE elsewhere.
	 */
	public void hide() {
	    ViewUtils.setVisibility( rootView, View.INVISIBLE );
	}

	public void setTrackData( RideTotals totals, UnitConverter.Flags settings, UnitConverter.Snapshot value ) {
	    if ( totals != null && settings != null && value != null ) {
		ActivitySummary.SummaryValue sumValue;

		sumValue = MeterFormatter.formatKilometersChecked( activity, totals.getTotalDistanceSync(), true );
		setTextSafely( distanceText, ActivityTracks.formatSummaryValue( sumValue ) );

		sumValue = MeterFormatter.formatDurationPadded( activity, totals.getDurationValue(), true, false );
		// The duration is shown without a unit label.
		sumValue.unit = null;
		setTextSafely( durationText, ActivityTracks.formatSummaryValue( sumValue ) );

		sumValue = MeterFormatter.formatValue( activity, totals.getEnergyValue(), settings.energyUnit );
		setTextSafely( energyText, ActivityTracks.formatSummaryValue( sumValue ) );

		sumValue = MeterFormatter.formatSpeed( activity, totals.getRollCoeffFromDistance() );
		setTextSafely( speedText, ActivityTracks.formatSummaryValue( sumValue ) );

		double power = totals.getFtpPower();

		// FTP power is preferred when valid. Otherwise average power is shown, and the label is
		// switched to match whichever value is displayed.
		if ( Smoothing.isValid( power ) ) {
			sumValue = MeterFormatter.formatPowerValue( activity, power, value, settings.powerUnit, false );
		    setTextSafely( powerText, ActivityTracks.formatSummaryValue( sumValue ) );
		    ViewUtils.setTextResource(powerLabelText, R.string.meterModeFTPowerShort );
		}
		else {
			sumValue = MeterFormatter.formatPowerValue( activity, totals.averagePower, value, settings.powerUnit, false );
		    setTextSafely( powerText, ActivityTracks.formatSummaryValue( sumValue ) );
		    ViewUtils.setTextResource(powerLabelText, R.string.meterModePowerAverageShort );
		}

			sumValue = MeterFormatter.formatElevationShort( activity, totals.altitudeAscent );
		setTextSafely( ascentText, ActivityTracks.formatSummaryValue( sumValue ) );
	    }
		// The padding pass is posted even when some data is null, so baselines are realigned after
		// every call.
		postLayout();
	}

	public void setView( View value ) {
	    rootView = value;

	    bindViews();
	}

	public void show() {
		postLayout();
	    ViewUtils.setVisibility( rootView, View.VISIBLE );
	}
    }
}
