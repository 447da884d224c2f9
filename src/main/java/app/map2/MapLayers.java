/*
 * Catalogs the map tile layers the app can offer: each layer object reports an id, display name,
 * color, icon, attribution and URL templates for day, night, alternate and contour tiles, and
 * layers are grouped by provider. The static block builds the per-provider lists and registers
 * them in layerGroups, whose order reorderLayers later rebuilds from the license state; lookups,
 * JSON export of usage order and the tile-provider factories all read that shared list under its
 * own lock. Paid provider layers take their API key from the shared mapKeys slots, which stay
 * empty until applyPurchase sends a purchase or reward to the key server and reportPurchase stores
 * the reply. Radar layers also depend on fetchRadarPaths filling the frame path lists before their
 * URLs name real frames.
 */
package app.map2;

import androidx.core.util.Pair;
import android.app.Activity;
import android.graphics.Color;

import com.android.billingclient.api.Purchase;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.Tile;
import com.dorvero.urbanbiker.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import app.collect.CollectionUtils;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import com.google.android.gms.ads.rewarded.RewardItem;
import app.tracking.LicenseManager;
import app.tracking.OneShotListener;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state; the single instance made in the static block carries no fields, so
 * every feature is reached through static methods.
 */
public class MapLayers {
	/**
	 * Contract each selectable layer fulfils; getId is the key used by lookups, by the saved order
	 * in layersToJson and restoreUsage, and by the provider factories, so ids have to stay unique
	 * across all registered groups.
	 */
	public interface MapLayer {
		int getId();

		String getName();

		int getColor();

		int getIconRes();

		Pair<Integer, String> getLogo();

		/**
		 * Returns a URL template with {z}, {x} and {y} markers; highDpi picks a larger-tile
		 * variant where the provider has one, while some layers return the same template either
		 * way and the Google stub returns null.
		 */
		String getTileUrl(boolean highDpi);
		String getProviderName();

		/**
		 * Returns true after running the task when the layer may be used now; the paid-provider
		 * bases return false without running it and open the rating page instead.
		 */
		boolean runIfAllowed(Activity activity, Runnable task);
		boolean isAvailable();

		/**
		 * HTML with links for display, or null when the layer shows none.
		 */
		String getAttribution();

		/**
		 * True for the three combo layers and the Google stub, false for every other layer here.
		 */
		boolean isComposite();

		/**
		 * incrementUse and decrementUse rewrite the value getLastUse returns, which layersToJson
		 * sorts on, higher meaning more recent.
		 */
		void incrementUse();

		void decrementUse();

		long getLastUse();
	}

	/**
	 * Marker implemented by the combo layers that merge a main, alternate and contour layer into
	 * one entry.
	 */
	public interface CombinedLayer {}

	/**
	 * Defaults shared by every layer: no night, contour or alternate URL, no logo, no key,
	 * high-DPI support, unconditional permission, and a getTile that throws, so these objects
	 * describe tiles rather than serve them.
	 */
	public static abstract class BaseLayer extends AbstractTileProvider implements MapLayer {
		/**
		 * Last value written by incrementUse or decrementUse, 0 until either runs; volatile so a
		 * value written on one thread is seen by readers such as the layersToJson comparators on
		 * another.
		 */
		protected volatile long lastUsed = 0L;

		/**
		 * A layer counts as ready only when it has a low-DPI night template, so with the defaults
		 * below every layer without a night style reports false; combo layers inherit readiness
		 * from their main layer through getNightUrl.
		 */
		@Override
		public boolean isReady() {
			return getNightUrl(false) != null;
		}

		/**
		 * null means the layer has no night style; overridden by layers with a dedicated dark or
		 * night template and by the combos, which forward to their main layer.
		 */
		public String getNightUrl(boolean highDpi) {
			return null;
		}

		/**
		 * Contour and alternate URLs are only supplied by the combo layers, which take them from
		 * the day templates of their contour and alternate members; null elsewhere.
		 */
		public String getContourUrl(boolean highDpi) {
			return null;
		}

		public String getAltUrl(boolean highDpi) {
			return null;
		}

		// The template is returned unchanged; the key is not inserted here.
		public String buildUrl(String template, String key) {
			return template;
		}

		/**
		 * Appends the key verbatim, so the URL has to end with the query parameter name and its
		 * equals sign already; when MyUtils.isNotEmpty(key) is false the URL comes back as given.
		 */
		public String appendKey(String url, String key) {
			return MyUtils.isNotEmpty(key) ? url + key : url;
		}

		@Override
		public Pair<Integer, String> getLogo() {
			return null;
		}

		@Override
		public int getMinZoom() {
			return Integer.MAX_VALUE;
		}

		@Override
		public int getMaxZoom() {
			return Integer.MIN_VALUE;
		}

		/**
		 * null here; each paid provider base overrides it to read its own slot of mapKeys, so a
		 * provider's key stays empty until a key-server reply has been stored.
		 */
		public String getApiKey() {
			return null;
		}

		/**
		 * Takes the next value of the shared layerUseCounter, so the layer incremented last holds
		 * the highest value of all; from a fresh start, incrementing A then B leaves A at 1 and B
		 * at 2.
		 */
		@Override
		public void incrementUse() {
			lastUsed = layerUseCounter.incrementAndGet();
		}

		/**
		 * Draws from the separate layerUseCount, which starts at 0 and only counts down, so each
		 * call gives a negative value lower than every earlier one and below anything incrementUse
		 * hands out; restoreUsage relies on this to replay a saved order.
		 */
		@Override
		public void decrementUse() {
			lastUsed = layerUseCount.decrementAndGet();
		}

		@Override
		public long getLastUse() {
			return lastUsed;
		}

		/**
		 * The layers that return false here build the same template whatever highDpi is.
		 */
		public boolean supportsHighDpi() {
			return true;
		}

		/**
		 * Runs the task synchronously through ThreadUtils.runSafe and reports success; free layers
		 * keep this, and the paid bases call it only after their license check passes.
		 */
		@Override
		public boolean runIfAllowed(Activity activity, Runnable task) {
			ThreadUtils.runSafe(task);
			return true;
		}

		/**
		 * Always throws, so these layer objects must not be handed to the map as a tile source
		 * themselves.
		 */
		@Override
		public Tile getTile(int x, int y, int zoom) {
			throw new IllegalStateException("This tile provider is only an info stub.");
		}

		@Override
		public boolean isComposite() {
			return false;
		}
	}

	/**
	 * Shared settings for the heatmap overlay: half opacity, no icon or attribution, always
	 * available, and a minimum zoom of 11 in place of the base default.
	 */
	public static abstract class StravaBaseLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(176, 96, 32);
		}

		@Override
		public int getIconRes() {
			return 0;
		}

		@Override
		public String getAttribution() {
			return null;
		}

		@Override
		public String getProviderName() {
			return "Strava";
		}

		@Override
		public float getOpacity() {
			return 0.5f;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public int getMinZoom() {
			return 11;
		}
	}

	/**
	 * Shared settings for the weather overlays: half opacity by default, no icon or attribution,
	 * always available; CoverageLayer raises its opacity to 0.75.
	 */
	public static abstract class RainViewerBaseLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(32, 96, 176);
		}

		@Override
		public int getIconRes() {
			return 0;
		}

		@Override
		public String getAttribution() {
			return null;
		}

		@Override
		public String getProviderName() {
			return "RainViewer";
		}

		@Override
		public float getOpacity() {
			return 0.5f;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	}

	/**
	 * Base for the Thunderforest layers: key from mapKeys slot 0, which reportPurchase fills from
	 * the tf field, with isAvailable and runIfAllowed both gated on
	 * LicenseManager.hasThunderforest.
	 */
	public static abstract class ThunderforestBaseLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(48, 144, 64);
		}

		@Override
		public String getAttribution() {
			String attribution =
					"Maps \u00a9 <a href=\"http://www.thunderforest.com\">Thunderforest</a>, Data \u00a9 <a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap contributors</a>";
			return attribution;
		}

		@Override
		public String getProviderName() {
			return "Thunderforest";
		}

		@Override
		public String getApiKey() {
			return mapKeys.get(0);
		}

		/**
		 * Without the license the task is skipped, the rating page opens on the given activity and
		 * false tells the caller the task did not run.
		 */
		@Override
		public boolean runIfAllowed(Activity activity, Runnable task) {
			if (LicenseManager.hasThunderforest()) {
				return super.runIfAllowed(activity, task);
			} else {
				LicenseManager.showRatingPage(activity);

				return false;
			}
		}

		@Override
		public boolean isAvailable() {
			return LicenseManager.hasThunderforest();
		}
	}

	/**
	 * Base for the Mapbox layers: key from slot 1, filled from the mb field, gated on
	 * LicenseManager.hasMapbox; the slot index has to match the order in which reportPurchase
	 * writes keys.
	 */
	public static abstract class MapboxBaseLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(64, 64, 176);
		}

		@Override
		public String getAttribution() {
			return
					"\u00a9 <a href='https://www.mapbox.com/about/maps/'>Mapbox</a> \u00a9 <a href='http://www.openstreetmap.org/copyright'>OpenStreetMap</a> <strong><a href='https://www.mapbox.com/map-feedback/' target='_blank'>Improve this map</a></strong>";
		}

		@Override
		public String getProviderName() {
			return "Mapbox";
		}

		@Override
		public String getApiKey() {
			return mapKeys.get(1);
		}

		@Override
		public boolean runIfAllowed(Activity activity, Runnable task) {
			if (LicenseManager.hasMapbox()) {
				return super.runIfAllowed(activity, task);
			} else {
				LicenseManager.showRatingPage(activity);

				return false;
			}
		}

		@Override
		public boolean isAvailable() {
			return LicenseManager.hasMapbox();
		}
	}

	/**
	 * Base for the HERE layers: key from slot 2, filled from the hr field, gated on
	 * LicenseManager.hasHereMaps.
	 */
	public static abstract class HereBaseLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(34, 153, 238);
		}

		@Override
		public String getAttribution() {
			return "<strong>\u00a9 <a href='https://www.here.com/'>HERE</a></strong>";
		}

		@Override
		public String getProviderName() {
			return "HERE";
		}

		@Override
		public String getApiKey() {
			return mapKeys.get(2);
		}

		@Override
		public boolean runIfAllowed(Activity activity, Runnable task) {
			if (LicenseManager.hasHereMaps()) {
				return super.runIfAllowed(activity, task);
			} else {
				LicenseManager.showRatingPage(activity);

				return false;
			}
		}

		@Override
		public boolean isAvailable() {
			return LicenseManager.hasHereMaps();
		}
	}

	/**
	 * Base for the MapTiler layers: key from slot 3, filled from the mt field, gated on
	 * LicenseManager.hasMaptiler; it is the only provider base that supplies a logo, a drawable id
	 * paired with a link.
	 */
	public static abstract class MapTilerBaseLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(238, 153, 34);
		}

		@Override
		public Pair<Integer, String> getLogo() {
			return new Pair<>(R.drawable.maptiler_logo, "https://maptiler.com/");
		}

		@Override
		public String getAttribution() {
			return "<a href=\"https://www.maptiler.com/copyright/\" target=\"_blank\">&copy; MapTiler</a> <a href=\"https://www.openstreetmap.org/copyright\" target=\"_blank\">&copy; OpenStreetMap contributors</a>";
		}

		@Override
		public String getProviderName() {
			return "MapTiler";
		}

		@Override
		public String getApiKey() {
			return mapKeys.get(3);
		}

		@Override
		public boolean runIfAllowed(Activity activity, Runnable task) {
			if (LicenseManager.hasMaptiler()) {
				return super.runIfAllowed(activity, task);
			} else {
				LicenseManager.showRatingPage(activity);

				return false;
			}
		}

		@Override
		public boolean isAvailable() {
			return LicenseManager.hasMaptiler();
		}
	}

	public static class OpenCycleMapLayer extends ThunderforestBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_opencyclemap;
		}

		@Override
		public int getId() {
			return 100;
		}

		@Override
		public String getName() {
			return "OpenCycleMap";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/cycle/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	/**
	 * The only Thunderforest layer with a night template, the dark transport style, so it is the
	 * only layer of its group for which isReady is true.
	 */
	public static class ThunderforestTransportLayer extends ThunderforestBaseLayer {
		@Override
		public String getNightUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/transport-dark/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/transport-dark/{z}/{x}/{y}.png?apikey=", getApiKey());
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_transport;
		}

		@Override
		public int getId() {
			return 101;
		}

		@Override
		public String getName() {
			return "Transport";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/transport/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/transport/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	/**
	 * Landscape, Outdoors, Spinal Map, Pioneer, Mobile Atlas and Neighbourhood follow the
	 * OpenCycleMap pattern and differ only in style path, icon, id and name; the group's ids are
	 * in the 100s.
	 */
	public static class ThunderforestLandscapeLayer extends ThunderforestBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_landscape;
		}

		@Override
		public int getId() {
			return 102;
		}

		@Override
		public String getName() {
			return "Landscape";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/landscape/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/landscape/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	public static class ThunderforestOutdoorsLayer extends ThunderforestBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_outdoors;
		}

		@Override
		public int getId() {
			return 103;
		}

		@Override
		public String getName() {
			return "Outdoors";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/outdoors/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	public static class ThunderforestSpinalMapLayer extends ThunderforestBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_spinalmap;
		}

		@Override
		public int getId() {
			return 105;
		}

		@Override
		public String getName() {
			return "Spinal Map";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/spinal-map/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/spinal-map/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	public static class ThunderforestPioneerLayer extends ThunderforestBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_pioneer;
		}

		@Override
		public int getId() {
			return 106;
		}

		@Override
		public String getName() {
			return "Pioneer";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/pioneer/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/pioneer/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	public static class ThunderforestMobileAtlasLayer extends ThunderforestBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_mobileatlas;
		}

		@Override
		public int getId() {
			return 107;
		}

		@Override
		public String getName() {
			return "Mobile Atlas";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/mobile-atlas/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	public static class ThunderforestNeighbourhoodLayer extends ThunderforestBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_thunder_neighbourhood;
		}

		@Override
		public int getId() {
			return 108;
		}

		@Override
		public String getName() {
			return "Neighbourhood";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://tile.thunderforest.com/neighbourhood/{z}/{x}/{y}@2x.png?apikey=", getApiKey());
			}
			return buildUrl("https://tile.thunderforest.com/neighbourhood/{z}/{x}/{y}.png?apikey=", getApiKey());
		}
	}

	/**
	 * Merges three Mapbox styles into one entry: streets for day and night, outdoors as the
	 * alternate and the satellite contour style as the contour source. The members are its own
	 * instances, separate from those registered in mapboxLayers, so their use values are separate
	 * too.
	 */
	public static class MapboxComboLayer extends MapboxBaseLayer implements CombinedLayer {
		protected final BaseLayer mainLayer = new MapboxStreetsLayer();
		protected final BaseLayer altLayer = new MapboxOutdoorsLayer();
		protected final BaseLayer contourLayer = new MapboxSatelliteContourLayer();

		@Override
		public String getContourUrl(boolean highDpi) {
			return contourLayer.getTileUrl(highDpi);
		}

		/**
		 * Streets has no night template, so this is null and isReady is false for this combo.
		 */
		@Override
		public String getNightUrl(boolean highDpi) {
			return mainLayer.getNightUrl(highDpi);
		}

		/**
		 * Alternate and contour both use the members' day templates, never their night ones.
		 */
		@Override
		public String getAltUrl(boolean highDpi) {
			return altLayer.getTileUrl(highDpi);
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_combo;
		}

		@Override
		public int getId() {
			return 350;
		}

		/**
		 * The same display string is shared by every combo layer and the Google stub; only getId
		 * tells them apart.
		 */
		@Override
		public String getName() {
			return "\ud83d\udee3 \ufe0f \u26f0\ufe0f  \ud83c\udf0e";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			return mainLayer.getTileUrl(highDpi);
		}

		@Override
		public boolean isComposite() {
			return true;
		}
	}

	/**
	 * Mapbox templates put the tile size in the path, 512 for highDpi and 256 otherwise, and end
	 * with access_token= for the key.
	 */
	public static class MapboxStreetsLayer extends MapboxBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_streets;
		}

		@Override
		public int getId() {
			return 300;
		}

		@Override
		public String getName() {
			return "Streets";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/streets-v11/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/streets-v11/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}
	}

	public static class MapboxOutdoorsLayer extends MapboxBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_outdoors;
		}

		@Override
		public int getId() {
			return 301;
		}

		@Override
		public String getName() {
			return "Outdoors";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/outdoors-v11/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/outdoors-v11/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}
	}

	public static class MapboxSatelliteContourLayer extends MapboxBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_satellite_streets;
		}

		@Override
		public int getId() {
			return 303;
		}

		@Override
		public String getName() {
			return "Satellite Contour";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/example-account/STYLE_ID_PLACEHOLDER/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/example-account/STYLE_ID_PLACEHOLDER/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}
	}

	public static class MapboxSatelliteLayer extends MapboxBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_satellite;
		}

		@Override
		public int getId() {
			return 304;
		}

		@Override
		public String getName() {
			return "Satellite Clean";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/satellite-v9/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/satellite-v9/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}
	}

	/**
	 * Day and night use the navigation preview styles, so this layer reports ready;
	 * NavigationGuide and LightDark pair a day and a night style the same way.
	 */
	public static class MapboxNavigationViewLayer extends MapboxBaseLayer {
		@Override
		public String getNightUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-preview-night-v4/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-preview-night-v4/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_navi;
		}

		@Override
		public int getId() {
			return 305;
		}

		@Override
		public String getName() {
			return "Navigation View";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-preview-day-v4/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-preview-day-v4/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}
	}

	public static class MapboxNavigationGuideLayer extends MapboxBaseLayer {
		@Override
		public String getNightUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-guidance-night-v4/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-guidance-night-v4/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_guidance;
		}

		@Override
		public int getId() {
			return 306;
		}

		@Override
		public String getName() {
			return "Navigation Guide";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-guidance-day-v4/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/navigation-guidance-day-v4/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}
	}

	/**
	 * Light style by day and dark style by night; its id 302 sits among the Mapbox 300s although
	 * initMapboxLayers registers it last in the group.
	 */
	public static class MapboxLightDarkLayer extends MapboxBaseLayer {
		@Override
		public String getNightUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/dark-v10/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/dark-v10/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_mapbox_darklight;
		}

		@Override
		public int getId() {
			return 302;
		}

		@Override
		public String getName() {
			return "Light/Dark";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.mapbox.com/styles/v1/mapbox/light-v10/tiles/512/{z}/{x}/{y}?access_token=", getApiKey());
			}
			return buildUrl("https://api.mapbox.com/styles/v1/mapbox/light-v10/tiles/256/{z}/{x}/{y}?access_token=", getApiKey());
		}
	}

	/**
	 * HERE combo: normal map for day and night, terrain as alternate, satellite as contour; since
	 * HereNormalLayer has a night style, this combo, unlike the Mapbox and MapTiler combos, has a
	 * night URL and reports ready.
	 */
	public static class HereComboLayer extends HereBaseLayer implements CombinedLayer {
		protected final BaseLayer mainLayer = new HereNormalLayer();
		protected final BaseLayer altLayer = new HereTerrainLayer();
		protected final BaseLayer contourLayer = new HereSatelliteLayer();

		@Override
		public String getContourUrl(boolean highDpi) {
			return contourLayer.getTileUrl(highDpi);
		}

		@Override
		public String getNightUrl(boolean highDpi) {
			return mainLayer.getNightUrl(highDpi);
		}

		@Override
		public String getAltUrl(boolean highDpi) {
			return altLayer.getTileUrl(highDpi);
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_here_combo;
		}

		@Override
		public int getId() {
			return 250;
		}

		@Override
		public String getName() {
			return "\ud83d\udee3 \ufe0f \u26f0\ufe0f  \ud83c\udf0e";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			return mainLayer.getTileUrl(highDpi);
		}

		@Override
		public boolean isComposite() {
			return true;
		}
	}

	/**
	 * HERE templates carry the size in the size query parameter, 512 or 256, keep ppi=400 in both,
	 * and end with apiKey= for the key.
	 */
	public static class HereTerrainLayer extends HereBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_here_terrain;
		}

		@Override
		public int getId() {
			return 202;
		}

		@Override
		public String getName() {
			return "Terrain";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=topo.day&ppi=400&size=512&features=pois:all&apiKey=", getApiKey());
			}
			return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=topo.day&ppi=400&size=256&features=pois:all&apiKey=", getApiKey());
		}
	}

	public static class HereNormalLayer extends HereBaseLayer {
		@Override
		public String getNightUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.night&ppi=400&size=512&features=pois:all&apiKey=", getApiKey());
			}
			return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.night&ppi=400&size=256&features=pois:all&apiKey=", getApiKey());
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_here_normal;
		}

		@Override
		public int getId() {
			return 200;
		}

		@Override
		public String getName() {
			return "Normal";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.day&ppi=400&size=512&features=pois:all&apiKey=", getApiKey());
			}
			return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.day&ppi=400&size=256&features=pois:all&apiKey=", getApiKey());
		}
	}

	/**
	 * Same explore styles as Normal, by day and by night, plus the public transit feature set.
	 */
	public static class HereTransitLayer extends HereBaseLayer {
		@Override
		public String getNightUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.night&features=public_transit:all_systems,pois:all&ppi=400&size=512&apiKey=", getApiKey());
			}
			return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.night&features=public_transit:all_systems,pois:all&ppi=400&size=256&apiKey=", getApiKey());
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_here_transit;
		}

		@Override
		public int getId() {
			return 204;
		}

		@Override
		public String getName() {
			return "Transit";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.day&features=public_transit:all_systems,pois:all&ppi=400&size=512&apiKey=", getApiKey());
			}
			return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.day&features=public_transit:all_systems,pois:all&ppi=400&size=256&apiKey=", getApiKey());
		}
	}

	public static class HereSatelliteLayer extends HereBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_here_hybrid;
		}

		@Override
		public int getId() {
			return 203;
		}

		@Override
		public String getName() {
			return "Satellite";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.satellite.day&ppi=400&size=512&features=pois:all&apiKey=", getApiKey());
			}
			return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=explore.satellite.day&ppi=400&size=256&features=pois:all&apiKey=", getApiKey());
		}
	}

	/**
	 * Uses the logistics style with vehicle restriction features and has no night template.
	 */
	public static class HereTruckLayer extends HereBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_here_truck;
		}

		@Override
		public int getId() {
			return 205;
		}

		@Override
		public String getName() {
			return "Truck";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=logistics.day&ppi=400&size=512&features=vehicle_restrictions:active_and_inactive&apiKey=", getApiKey());
			}
			return buildUrl("https://maps.hereapi.com/v3/base/mc/{z}/{x}/{y}/png?style=logistics.day&ppi=400&size=256&features=vehicle_restrictions:active_and_inactive&apiKey=", getApiKey());
		}
	}

	/**
	 * MapTiler combo: the OpenStreetMap style as main, Topographique as alternate and Satellite as
	 * contour; the main layer has no night template, so getNightUrl yields null here.
	 */
	public static class MapTilerComboLayer extends MapTilerBaseLayer implements CombinedLayer {
		protected final BaseLayer mainLayer = new MapTilerOsmLayer();
		protected final BaseLayer altLayer = new MapTilerTopographiqueLayer();
		protected final BaseLayer contourLayer = new MapTilerSatelliteLayer();

		@Override
		public String getContourUrl(boolean highDpi) {
			return contourLayer.getTileUrl(highDpi);
		}

		@Override
		public String getNightUrl(boolean highDpi) {
			return mainLayer.getNightUrl(highDpi);
		}

		@Override
		public String getAltUrl(boolean highDpi) {
			return altLayer.getTileUrl(highDpi);
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_combo;
		}

		@Override
		public int getId() {
			return 450;
		}

		@Override
		public String getName() {
			return "\ud83d\udee3 \ufe0f \u26f0\ufe0f  \ud83c\udf0e";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			return mainLayer.getTileUrl(highDpi);
		}

		@Override
		public boolean isComposite() {
			return true;
		}
	}

	/**
	 * MapTiler templates differ by size: the high-DPI one has no size segment and the other
	 * inserts /256/ before the tile coordinates; both end with key=.
	 */
	public static class MapTilerOutdoorLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_outdoor;
		}

		@Override
		public int getId() {
			return 401;
		}

		@Override
		public String getName() {
			return "Outdoor";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/outdoor-v2/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/outdoor-v2/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerStreetsLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_streets;
		}

		@Override
		public int getId() {
			return 402;
		}

		@Override
		public String getName() {
			return "Streets";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/streets-v2/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/streets-v2/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerTopographiqueLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_topographique;
		}

		@Override
		public int getId() {
			return 403;
		}

		@Override
		public String getName() {
			return "Topographique";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/topographique/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/topographique/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerTopoLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_topo;
		}

		@Override
		public int getId() {
			return 404;
		}

		@Override
		public String getName() {
			return "Topo";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/topo-v2/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/topo-v2/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerBasicLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_basic;
		}

		@Override
		public int getId() {
			return 405;
		}

		@Override
		public String getName() {
			return "Basic";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/basic-v2/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/basic-v2/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	/**
	 * This style and the OpenStreetMap style request .jpg tiles while the other MapTiler styles
	 * request .png.
	 */
	public static class MapTilerSatelliteLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_satellite;
		}

		@Override
		public int getId() {
			return 406;
		}

		@Override
		public String getName() {
			return "Satellite";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/hybrid/{z}/{x}/{y}.jpg?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/hybrid/256/{z}/{x}/{y}.jpg?key=", getApiKey());
		}
	}

	public static class MapTilerBrightLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_bright;
		}

		@Override
		public int getId() {
			return 407;
		}

		@Override
		public String getName() {
			return "Bright";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/bright-v2/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/bright-v2/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerTonerLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_toner;
		}

		@Override
		public int getId() {
			return 408;
		}

		@Override
		public String getName() {
			return "Toner";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/toner-v2/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/toner-v2/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerVoyagerLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_voyager;
		}

		@Override
		public int getId() {
			return 409;
		}

		@Override
		public String getName() {
			return "Voyager";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/voyager/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/voyager/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerPastelLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_pastel;
		}

		@Override
		public int getId() {
			return 410;
		}

		@Override
		public String getName() {
			return "Pastel";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/pastel/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/pastel/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerWinterLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_winter;
		}

		@Override
		public int getId() {
			return 411;
		}

		@Override
		public String getName() {
			return "Winter";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/winter-v2/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/winter-v2/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerOsmLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_osm;
		}

		@Override
		public int getId() {
			return 412;
		}

		@Override
		public String getName() {
			return "OpenStreetMap";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/openstreetmap/{z}/{x}/{y}.jpg?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/openstreetmap/256/{z}/{x}/{y}.jpg?key=", getApiKey());
		}
	}

	/**
	 * Its id 460 lies outside the 401 to 413 run of the other single MapTiler styles, next to the
	 * combo's 450; what matters is only that it is unique.
	 */
	public static class MapTilerSwisstopoLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_swisstopo;
		}

		@Override
		public int getId() {
			return 460;
		}

		@Override
		public String getName() {
			return "Swisstopo LBM";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/ch-swisstopo-lbm-vivid/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/ch-swisstopo-lbm-vivid/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	public static class MapTilerOceanLayer extends MapTilerBaseLayer {
		@Override
		public int getIconRes() {
			return R.drawable.map_tile_maptiler_ocean;
		}

		@Override
		public int getId() {
			return 413;
		}

		@Override
		public String getName() {
			return "Ocean";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			if (highDpi) {
				return buildUrl("https://api.maptiler.com/maps/ocean/{z}/{x}/{y}.png?key=", getApiKey());
			}
			return buildUrl("https://api.maptiler.com/maps/ocean/256/{z}/{x}/{y}.png?key=", getApiKey());
		}
	}

	/**
	 * Heatmap overlay built only by createHeatmapProvider and added to no group, so getLayerById
	 * never returns it.
	 */
	public static class GlobalHeatmapLayer extends StravaBaseLayer {
		@Override
		public int getId() {
			return 2000;
		}

		@Override
		public String getName() {
			return "Global Heatmap";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			// Size is chosen through the px query value, 512 or 256, and no key is added.
			return "https://heatmap-external-c.strava.com/tiles/all/purple/{z}/{x}/{y}.png?px=" + (highDpi ? "512" : "256");
		}
	}

	/**
	 * One frame of the radar overlay. Each instance fixes its frame offset at construction, while
	 * the URL is resolved at each getTileUrl call from the shared path lists and host, so the same
	 * instance points at newer frames once fetchRadarPaths has refreshed them.
	 */
	public static class RadarLayer extends RainViewerBaseLayer implements TileOverlay {
		/**
		 * Host prefix for radar and coverage tiles; volatile because the fetchRadarPaths response
		 * handler replaces it while tile URLs are built on other threads.
		 */
		protected static volatile String baseUrl = "https://tilecache.rainviewer.com";

		/**
		 * Past frame paths filled by fetchRadarPaths, index 0 holding the last entry of the
		 * response's past array; both the refresh and currentPath synchronize on the list itself.
		 */
		protected static final List<String> pastPaths = new ArrayList<>();
		/**
		 * Up to three nowcast paths stored in the reverse of their response order, empty when the
		 * response had fewer than three; guarded by its own monitor like pastPaths.
		 */
		protected static final List<String> nowcastPaths = new ArrayList<>();

		/**
		 * Frame spacing taken from UnitConverter.hoursToMinutes(10.0); timestamps, start times and
		 * slot alignment are all divided by this value.
		 */
		public static final long frameIntervalMinutes = (long) UnitConverter.hoursToMinutes(10.0);

		/**
		 * Aligned start slot with the frame offset subtracted; differsFromBase compares against it
		 * and getExpiry measures from it.
		 */
		protected final long startTime;
		protected final long timestamp;
		/**
		 * Which frame to show: zero or positive values index pastPaths, negative values from -3 to
		 * -1 index nowcastPaths.
		 */
		protected final long frameIndex;

		public RadarLayer(long startTime, long timestamp) {
			frameIndex = timestamp / frameIntervalMinutes;
			this.startTime = alignToInterval(startTime) - timestamp;
			this.timestamp = timestamp;
		}

		/**
		 * Current wall-clock time in whole seconds, the value alignToInterval and getExpiry are
		 * fed with.
		 */
		public static long nowSeconds() {
			return MyUtils.currentTimeMillis() / 1000L;
		}

		public static long alignToInterval(long time) {
			return frameIntervalMinutes * ((time - 30L) / frameIntervalMinutes);
		}

		public static String getBaseUrl() {
			return baseUrl;
		}

		/**
		 * Loads the radar index asynchronously and returns at once: true when the request was
		 * queued, false when no request queue exists, in which case no callback runs. Each
		 * delivered response or error leads to one of the three callbacks; oldFirstPath holds the
		 * caller's last known newest past path and is updated here.
		 */
		public static boolean fetchRadarPaths(Runnable onSuccessDifferent, Runnable onSuccessUnchanged, Runnable onFailure, AtomicReference<String> oldFirstPath) {
			// Routed through toMapServer, so a configured map server replaces the public host.
			final Request<String> request = new StringRequest(Request.Method.GET, toMapServer("https://api.rainviewer.com/public/weather-maps.json"), new OneShotListener<String>() {
				@Override
				public void onResponse(String response) {
					super.onResponse(response);

					// Parsing and list updates run in a task posted through
					// TrackingManager.postImmediate, not in the listener itself.
					TrackingManager.postImmediate(new Runnable() {
						@Override
						public void run() {
							if (response != null) {
								final String newBaseUrl = JsonHelper.extractJsonString(response, "host");

								// The host is only replaced by a non-empty value that differs, so
								// a reply without host keeps the previous one.
								if (MyUtils.isNotEmpty(newBaseUrl) && MyUtils.isDifferent(newBaseUrl, baseUrl)) {
									baseUrl = newBaseUrl;
								}

								final JSONArray past = JsonHelper.extractJsonArray(response, "past");

								// A missing past array leaves the old paths in place, while an
								// empty one clears them.
								if (past != null) {
									synchronized (pastPaths) {
										pastPaths.clear();

										final int length = past.length();

										if (length >= 1) {
											// Newest first, at most six frames.
											for (int i = 0; i < 6 && i < length; i++) {
												// Reads from the end of the array, so with 10
												// entries the indices read are 9 down to 4 and with
												// 3 entries 2 down to 0; entries without a path are
												// skipped, so the list can end up shorter than six.
												final JSONObject item = JsonHelper.getJsonObjectAt(past, length - 1 - i);
												final String path = JsonHelper.getStringOr(item, "path", null);

												if (MyUtils.isNotEmpty(path)) {
													pastPaths.add(path);
												}
											}
										}
									}
								}

								final JSONArray forecast = JsonHelper.extractJsonArray(response, "nowcast");

								if (forecast != null) {
									synchronized (nowcastPaths) {
										nowcastPaths.clear();

										// Nowcast paths are only taken when at least three exist;
										// entries 2, 1 and 0 are added in that order, so
										// nowcastPaths[0] holds response entry 2. With fewer than
										// three the list is just cleared.
										if (forecast.length() >= 3) {
											for (int i = 2; i >= 0; i--) {
												final JSONObject item = JsonHelper.getJsonObjectAt(forecast, i);
												final String path = JsonHelper.getStringOr(item, "path", null);

												if (MyUtils.isNotEmpty(path)) {
													nowcastPaths.add(path);
												}
											}
										}
									}
								}

								// The path at pastPaths[0] decides which success callback runs: a
								// non-null path that differs from oldFirstPath is stored there and
								// onSuccessDifferent is posted to the UI, otherwise
								// onSuccessUnchanged runs.
								final String newFirstPath = CollectionUtils.firstOfList(pastPaths);

								if (newFirstPath != null && !MyUtils.isEqual(oldFirstPath.get(), newFirstPath)) {
									oldFirstPath.set(newFirstPath);

									TrackingManager.postToUi(new Runnable() {
										@Override
										public void run() {
											ThreadUtils.runSafe(onSuccessDifferent);
										}
									});
								} else {
									// Runs on the current thread instead of being posted through
									// postToUi like onSuccessDifferent.
									ThreadUtils.runSafe(onSuccessUnchanged);
								}
							} else {
								// A null body is reported the same way as a network error.
								ThreadUtils.runSafe(onFailure);
							}
						}
					});
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Failure is reported before the status code is logged, and only the debug log
					// receives the code.
					TrackingManager.postImmediate(new Runnable() {
						@Override
						public void run() {
							ThreadUtils.runSafe(onFailure);

							if (error != null && error.networkResponse != null) {
								DebugLog.logToFileIfDebug("WEATHER MAP: Network status code: " + error.networkResponse.statusCode);
							}
						}
					});
				}
			});
			// Caching is off, so each call asks the server for the current frame list.
			request.setShouldCache(false);

			final RequestQueue queue = TrackingManager.getRequestQueue2();

			if (queue != null) {
				queue.add(request);

				return true;
			}

			return false;
		}

		@Override
		public boolean supportsHighDpi() {
			return false;
		}

		/**
		 * Time since the stored start, measured from 30 before now, the same lag alignToInterval
		 * applies; with startTime 4I and now 4I+100 the result is 70.
		 */
		@Override
		public long getExpiry() {
			return nowSeconds() - 30L - startTime;
		}

		/**
		 * True when a freshly computed start differs from the one fixed at construction.
		 */
		protected boolean differsFromBase(long startTime) {
			return startTime != this.startTime;
		}

		/**
		 * Picks this frame's path under the matching list's lock; frame -3 maps to
		 * nowcastPaths[0], -1 to nowcastPaths[2] and frame 0 to pastPaths[0]. An index outside the
		 * list yields an empty string, which leaves the URL without a frame path.
		 */
		protected String currentPath() {
			String result = "";

			if (frameIndex < 0L) {
				synchronized (nowcastPaths) {
					if (frameIndex + 3L >= 0L && frameIndex + 3L < nowcastPaths.size()) {
						result = nowcastPaths.get((int) frameIndex + 3);
					}
				}
			} else {
				synchronized (pastPaths) {
					if (frameIndex < pastPaths.size()) {
						result = pastPaths.get((int) frameIndex);
					}
				}
			}

			return result;
		}

		/**
		 * Cacheable only once the current aligned slot has moved past the one this layer was built
		 * for: built with start 4I and offset 0, it is not cacheable while now aligns to 4I and
		 * becomes cacheable when now aligns to 5I.
		 */
		@Override
		public boolean isCacheable() {
			return differsFromBase(alignToInterval(nowSeconds()) - timestamp);
		}

		@Override
		public int getId() {
			return 1001;
		}

		@Override
		public String getName() {
			return "Radar";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			// Always the 256-pixel size; the segment after the coordinates is 8 for nowcast frames
			// and 2 for past frames, chosen by the sign of frameIndex.
			return baseUrl + currentPath() + "/256/{z}/{x}/{y}/" + (frameIndex < 0L ? "8" : "2") + "/1_1.png";
		}
	}

	/**
	 * Radar coverage overlay; it reads the host from RadarLayer, so host changes made by
	 * fetchRadarPaths apply to it as well.
	 */
	public static class CoverageLayer extends RainViewerBaseLayer {
		@Override
		public int getId() {
			return 1002;
		}

		@Override
		public String getName() {
			return "Coverage";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			return RadarLayer.getBaseUrl() + "/v2/coverage/0/256/{z}/{x}/{y}/0/0_0.png";
		}

		@Override
		public float getOpacity() {
			return 0.75f;
		}
	}

	/**
	 * Entry for the built-in base map: id 0, no tile or night URL, composite and always available.
	 * It is the first layer of the first group in both group orders, so getDefaultLayer and every
	 * failed id lookup return it, and createLayerProvider returns null for it.
	 */
	public static class GoogleStubLayer extends BaseLayer {
		@Override
		public int getId() {
			return 0;
		}

		@Override
		public String getName() {
			return "\ud83d\udee3 \ufe0f \u26f0\ufe0f  \ud83c\udf0e";
		}

		@Override
		public int getColor() {
			return Color.rgb(96, 96, 128);
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_google;
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			return null;
		}

		@Override
		public String getNightUrl(boolean highDpi) {
			return null;
		}

		@Override
		public String getProviderName() {
			return "Google";
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public String getAttribution() {
			return null;
		}

		@Override
		public boolean isComposite() {
			return true;
		}
	}

	/**
	 * Free topographic layer with no key or license check; one template serves both DPI settings,
	 * matching supportsHighDpi.
	 */
	public static class OpenTopoMapLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(192, 160, 32);
		}

		@Override
		public boolean supportsHighDpi() {
			return false;
		}

		@Override
		public int getId() {
			return 4;
		}

		@Override
		public String getName() {
			return "OpenTopoMap";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			return "https://tile.opentopomap.org/{z}/{x}/{y}.png";
		}

		@Override
		public String getProviderName() {
			return "OpenTopoMap";
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public String getAttribution() {
			return
					"Kartendaten: \u00a9 <a href=\"https://openstreetmap.org/copyright\">OpenStreetMap</a>-Mitwirkende, SRTM | Kartendarstellung: "
				  + "\u00a9 <a href=\"http://opentopomap.org\">OpenTopoMap</a> (<a href=\"https://creativecommons.org/licenses/by-sa/3.0/\">CC-BY-SA</a>)";
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_opentopomap;
		}
	}

	/**
	 * Free cycling layer with a single template for both DPI settings, no key and no license
	 * check.
	 */
	public static class CyclOsmLayer extends BaseLayer {
		@Override
		public int getColor() {
			return Color.rgb(160, 64, 176);
		}

		@Override
		public int getId() {
			return 5;
		}

		@Override
		public String getName() {
			return "CyclOSM";
		}

		@Override
		public String getTileUrl(boolean highDpi) {
			return "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
		}

		@Override
		public String getProviderName() {
			return "CyclOSM";
		}

		@Override
		public boolean supportsHighDpi() {
			return false;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public String getAttribution() {
			return "Map tiles by <a href=\"https://www.cyclosm.org\">CyclOSM</a>. Data by <a href=\"http://openstreetmap.org\">OpenStreetMap</a>, under <a href=\"http://creativecommons.org/licenses/by-sa/3.0\">CC BY SA</a>.";
		}

		@Override
		public int getIconRes() {
			return R.drawable.map_tile_cyclosm;
		}
	}

	/**
	 * Ordered provider groups offered to the user; the static block fills it and reorderLayers
	 * rebuilds it from the same list objects, so layer instances and their use values survive
	 * reordering. Readers and reorderLayers synchronize on this list.
	 */
	private static final List<List<MapLayer>> layerGroups = new ArrayList<>();

	/**
	 * One list per provider, created once in the static block and never replaced; the init methods
	 * fill them with the instances used for the life of the process.
	 */
	private static final List<MapLayer> googleLayers;
	private static final List<MapLayer> cyclOsmLayers;
	private static final List<MapLayer> openTopoLayers;
	private static final List<MapLayer> thunderforestLayers;
	private static final List<MapLayer> mapboxLayers;
	/**
	 * Filled with the HERE layers by initHereLayers and registered as a group by addHereGroup.
	 */
	private static final List<MapLayer> openLayerGroups;
	private static final List<MapLayer> mapTilerLayers;

	/**
	 * First purchase and reward kept by rememberPurchase; refreshThrottle replays them while any
	 * key slot is empty.
	 */
	private static volatile Purchase currentPurchase = null;
	private static volatile RewardItem rewardInfo = null;

	// Thunderforest, Mapbox, Here, MapTiler.
	private static final AtomicReferenceArray<String> mapKeys = new AtomicReferenceArray<>(new String[] {"", "", "", "", "", ""});

	/**
	 * layerUseCounter counts up for incrementUse; layerUseCount starts at the same value, 0 at
	 * class init, and counts down for decrementUse, so any use in this session outranks every
	 * restored position.
	 */
	private static final AtomicLong layerUseCounter = new AtomicLong(0L);
	private static final AtomicLong layerUseCount = new AtomicLong(layerUseCounter.get());

	/**
	 * Wraps the key refresh in a ThreadUtils.ThrottledRunner with a five-second interval given in
	 * nanoseconds, with the task itself wrapped by ThreadUtils.wrapSafe.
	 */
	private static final ThreadUtils.ThrottledRunner refreshThrottle = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(5.0), ThreadUtils.wrapSafe(new Runnable() {
		@Override
		public void run() {
			// Once all six slots are filled nothing is resent; with nothing remembered
			// applyPurchase does nothing either.
			if (!areMapKeysReady()) {
				applyPurchase(getPurchase(), getRewardInfo());
			}
		}
	}));

	/**
	 * Assigned last in the static block, after every group is registered.
	 */
	protected static final MapLayers instance;

	static {
		// All six slots start empty, so every paid layer has no key and areMapKeysReady is false
		// until a key-server reply arrives.
		mapKeys.set(0, "");
		mapKeys.set(1, "");
		mapKeys.set(2, "");
		mapKeys.set(3, "");
		mapKeys.set(4, "");
		mapKeys.set(5, "");

		layerGroups.clear();

		googleLayers = new ArrayList<>();
		cyclOsmLayers = new ArrayList<>();
		openTopoLayers = new ArrayList<>();
		thunderforestLayers = new ArrayList<>();
		mapboxLayers = new ArrayList<>();
		openLayerGroups = new ArrayList<>();
		mapTilerLayers = new ArrayList<>();

		// Fills each provider list with fresh layer instances; these are the objects that lookups
		// and use values refer to from then on.
		initBaseLayers();
		initThunderforestLayers();
		initMapboxLayers();
		initHereLayers();
		initMapTilerLayers();

		// Initial group order: Google first, then the two open groups, then every paid provider
		// whatever its license; reorderLayers can later move licensed providers ahead of the open
		// groups.
		addGoogleGroup();
		addOpenLayerGroups();
		addThunderforestGroup();
		addMapboxGroup();
		addHereGroup();
		addMapTilerGroup();

		instance = new MapLayers();
	}

	/**
	 * Private, so the instance made in the static block is the only one.
	 */
	private MapLayers() {}

	public static MapLayers getInstance() {
		return instance;
	}

	/**
	 * Exports the group and layer order as nested arrays of ids, highest use value first, without
	 * altering the live groups. Groups rank by their best member: groups with use values {3, -1}
	 * and {5} come out as the {5} group first, then the other with its 3 before its -1.
	 */
	public static JSONArray layersToJson() {
		final JSONArray result = new JSONArray();

		// Sorting a copy leaves layerGroups and its lock untouched during the comparisons.
		final List<List<MapLayer>> groups = copyLayerGroups();

		// Reverse sort rule.
		MyUtils.sortList(groups, new Comparator<List<MapLayer>>() {
			@Override
			public int compare(List<MapLayer> o1, List<MapLayer> o2) {
				// Starting from Long.MIN_VALUE makes an empty group rank after any group with a
				// member.
				long used1 = Long.MIN_VALUE;
				long used2 = Long.MIN_VALUE;

				for (MapLayer l : o1) {
					final long tmp = l.getLastUse();

					if (tmp > used1) {
						used1 = tmp;
					}
				}

				for (MapLayer l : o2) {
					final long tmp = l.getLastUse();

					if (tmp > used2) {
						used2 = tmp;
					}
				}

				// Arguments swapped to sort in descending order.
				return Long.compare(used2, used1);
			}
		});

		// Reverse sort rule.
		for (List<MapLayer> group : groups) {
			// Layers inside each group also go highest value first; layers never used keep 0,
			// which puts them above restored layers holding negative values and below layers used
			// in this session.
			MyUtils.sortList(group, new Comparator<MapLayer>() {
				@Override
				public int compare(MapLayer o1, MapLayer o2) {
					return Long.compare(o2.getLastUse(), o1.getLastUse());
				}
			});
		}

		for (List<MapLayer> group : groups) {
			final JSONArray innerJson = new JSONArray();

			for (MapLayer l : group) {
				innerJson.put(l.getId());
			}

			result.put(innerJson);
		}

		return result;
	}

	/**
	 * Falls back to the default layer, so an unknown id such as -1 yields the Google stub instead
	 * of null.
	 */
	public static MapLayer getLayerById(int id) {
		MapLayer result = getDefaultLayer();

		synchronized (layerGroups) {
			for (List<MapLayer> layers : layerGroups) {
				for (MapLayer l : layers) {
					if (l.getId() == id) {
						result = l;

						// Ends only the inner loop, so scanning continues and a later layer with
						// the same id would replace the match.
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Shallow copies: callers may reorder or sort the lists freely, but the layer objects are
	 * shared with the live groups.
	 */
	public static List<List<MapLayer>> copyLayerGroups() {
		final List<List<MapLayer>> copy = new ArrayList<>();

		synchronized (layerGroups) {
			for (List<MapLayer> g : layerGroups) {
				final List<MapLayer> innerCopy = new ArrayList<>(g);
				copy.add(innerCopy);
			}
		}

		return copy;
	}

	/**
	 * An unknown id resolves to the Google stub, which is composite, so it answers true.
	 */
	public static boolean isComposite(int id) {
		final MapLayer layer = getLayerById(id);
		return layer.isComposite();
	}

	/**
	 * Compares the resolved layer's id, so an unknown id also answers true.
	 */
	public static boolean isGoogleLayer(int id) {
		final MapLayer layer = getLayerById(id);
		return layer.getId() == 0;
	}

	/**
	 * reportPurchase sends nothing for a Pro or ProPlus SKU.
	 */
	private static boolean isProSku(String sku) {
		return MyUtils.isEqual(sku, LicenseManager.LicenseType.Pro.getSku()) || MyUtils.isEqual(sku, LicenseManager.LicenseType.ProPlus.getSku());
	}

	/**
	 * Replays a saved layersToJson array: each listed id, in saved order, gets the next lower
	 * negative use value, so restoring [[5,4],[100]] gives layer 5 the value -1, layer 4 -2 and
	 * layer 100 -3, and a new export keeps that order. Non-array entries and ids read as -1 are
	 * skipped; an unknown id resolves to the default layer, which is decremented.
	 */
	public static void restoreUsage(JSONArray extractedCardsJson) {
		if (extractedCardsJson != null) {
			for (int i = 0; i < extractedCardsJson.length(); i++) {
				final JSONArray innerJson = extractedCardsJson.optJSONArray(i);

				if (innerJson != null) {
					for (int j = 0; j < innerJson.length(); j++) {
						final int id = innerJson.optInt(j, -1);

						if (id != -1) {
							final MapLayer l = getLayerById(id);

							if (l != null) {
								l.decrementUse();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the group order from the current licenses: Google, licensed providers, the two open
	 * groups, then unlicensed providers, each set in Thunderforest, Mapbox, HERE, MapTiler order.
	 * With only Mapbox licensed the result is Google, Mapbox, CyclOSM, OpenTopoMap, Thunderforest,
	 * HERE, MapTiler. The lock is held throughout, so readers never see the cleared list.
	 */
	public static void reorderLayers() {
		synchronized (layerGroups) {
			layerGroups.clear();

			addGoogleGroup();

			// Each license is read once, so both passes below agree even if the license state
			// changes during the rebuild.
			final boolean hasThunderforest = LicenseManager.hasThunderforest();
			final boolean hasMapbox = LicenseManager.hasMapbox();
			final boolean hasHereMaps = LicenseManager.hasHereMaps();
			final boolean hasMapTiler = LicenseManager.hasMaptiler();

			boolean addedThunderforest = false;
			boolean addedMapbox = false;
			boolean addedHere = false;
			boolean addedMapTiler = false;

			if (hasThunderforest) {
				addThunderforestGroup();

				addedThunderforest = true;
			}

			if (hasMapbox) {
				addMapboxGroup();

				addedMapbox = true;
			}

			if (hasHereMaps) {
				addHereGroup();

				addedHere = true;
			}

			if (hasMapTiler) {
				addMapTilerGroup();

				addedMapTiler = true;
			}

			addOpenLayerGroups();

			// Unlicensed groups are still added after the open groups, so every provider stays
			// listed; runIfAllowed then handles the missing license when a layer is chosen.
			if (!addedThunderforest) {
				addThunderforestGroup();
			}

			if (!addedMapbox) {
				addMapboxGroup();
			}

			if (!addedHere) {
				addHereGroup();
			}

			if (!addedMapTiler) {
				addMapTilerGroup();
			}
		}
	}

	/**
	 * This does nothing once all six keys are present. Otherwise it records the first purchase or
	 * reward and requests keys once per entry of purchase.getProducts(), each with purchase.getPurchaseToken(), plus once
	 * for the reward.
	 */
	public static void applyPurchase(Purchase purchase, RewardItem reward) {
		if (!areMapKeysReady()) {
			if (purchase != null || reward != null) {
				// Because rememberPurchase keeps only the first pair, refreshThrottle later
				// replays that first purchase or reward, even when this call passed a different
				// one.
				rememberPurchase(purchase, reward);

				if (purchase != null) {
					// Each product of the purchase is reported in its own request with the shared
					// token; Pro SKUs are dropped inside reportPurchase.
					for (String sku : purchase.getProducts()) {
						reportPurchase(sku, purchase.getPurchaseToken(), null);
					}
				}

				if (reward != null) {
					reportPurchase(null, null, reward);
				}
			}
		}
	}

	/**
	 * Posts one key request and, on a reply, overwrites all six mapKeys slots from it. Nothing is
	 * sent for a Pro SKU or when both productId and reward are null.
	 */
	private static void reportPurchase(final String productId, final String purchaseToken, final RewardItem reward) {
		if (!isProSku(productId) && (productId != null || reward != null)) {
			// The key server address comes from a string resource and is routed through
			// toMapServer.
			final String mapkeysServerUrl = toMapServer(AppUtils.getCachedString(R.string.apiMapkLink));
			final Request<String> request = new StringRequest(Request.Method.POST, mapkeysServerUrl, new OneShotListener<String>() {
				@Override
				public void onResponse(String response) {
					super.onResponse(response);

					// Errors and a null body leave the current keys as they are.
					if (response != null) {
						final JSONObject data = JsonHelper.parseJson(response);

						// A parse failure is only logged; the slot writes below still run with
						// data null.
						if (data == null) {
							DebugLog.logToFileIfDebug("MAPK: BAD RESPONSE! ~~~~~~");
						}

						final String thunderKey = JsonHelper.getStringOr(data, "tf", null);
						final String mapboxKey = JsonHelper.getStringOr(data, "mb", null);
						final String hereKey = JsonHelper.getStringOr(data, "hr", null);
						final String maptilerKey = JsonHelper.getStringOr(data, "mt", null);
						final String daKey = JsonHelper.getStringOr(data, "da", null);
						final String eaKey = JsonHelper.getStringOr(data, "ea", null);

						// Slot order has to match the provider bases: 0 Thunderforest from tf, 1
						// Mapbox from mb, 2 HERE from hr, 3 MapTiler from mt, and 4 and 5 for the
						// spare keys from da and ea; each value is stored through
						// MyUtils.nonNullString.
						mapKeys.set(0, MyUtils.nonNullString(thunderKey));
						mapKeys.set(1, MyUtils.nonNullString(mapboxKey));
						mapKeys.set(2, MyUtils.nonNullString(hereKey));
						mapKeys.set(3, MyUtils.nonNullString(maptilerKey));
						mapKeys.set(4, MyUtils.nonNullString(daKey));
						mapKeys.set(5, MyUtils.nonNullString(eaKey));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {}
			}) {
				// Form fields for the POST; the LinkedHashMap keeps them in insertion order.
				@Override
				protected Map<String, String> getParams() {
					final Map<String, String> result = new LinkedHashMap<>();

					result.put("packageName", TrackingManager.getAppPackageName());
					// The app version is sent as the fixed value 484.
					result.put("appVer", MyUtils.asString(484L));

					// Product and token are sent only together and only when both are non-empty,
					// so a reward-only call sends just the reward code.
					if (MyUtils.areNotEmpty(productId, purchaseToken)) {
						result.put("productId", productId);
						result.put("token", purchaseToken);
					}

					// The reward amount is what goes out as rewardCode.
					if (MyUtils.isNotNull(reward)) {
						result.put("rewardCode", MyUtils.asString(reward.getAmount()));
					}

					result.put("device", MyUtils.getDeviceInfo());

					return result;
				}
			};
			// No caching, so every call reaches the server.
			request.setShouldCache(false);

			final RequestQueue queue = TrackingManager.getRequestQueue2();

			// Without a queue the request is dropped and no callback follows.
			if (queue != null) {
				queue.add(request);
			}
		}
	}

	/**
	 * Stores the pair only when neither field was set before; later calls, even with a different
	 * purchase, change nothing.
	 */
	public static void rememberPurchase(Purchase purchase, RewardItem reward) {
		if (currentPurchase == null && rewardInfo == null) {
			currentPurchase = purchase;
			rewardInfo = reward;
		}
	}

	/**
	 * Package-level accessors that expose this class's shared state to other classes in the
	 * package.
	 */
	static AtomicLong getLayerUseCounter() {
		return layerUseCounter;
	}

	static AtomicReferenceArray getMapKeys() {
		return mapKeys;
	}

	static Purchase getPurchase() {
		return currentPurchase;
	}

	static AtomicLong getLayerUseCount() {
		return layerUseCount;
	}

	static RewardItem getRewardInfo() {
		return rewardInfo;
	}

	/**
	 * True only when all six slots, the two spare keys included, are non-empty.
	 */
	static boolean areMapKeysReady() {
		return hasAllMapKeys();
	}

	/**
	 * The two free layers are registered as two separate groups, CyclOSM before OpenTopoMap.
	 */
	private static void addOpenLayerGroups() {
		layerGroups.add(cyclOsmLayers);
		layerGroups.add(openTopoLayers);
	}

	private static void addGoogleGroup() {
		layerGroups.add(googleLayers);
	}

	/**
	 * Registers openLayerGroups, the list holding the HERE layers.
	 */
	private static void addHereGroup() {
		layerGroups.add(openLayerGroups);
	}

	private static void addMapboxGroup() {
		layerGroups.add(mapboxLayers);
	}

	private static void addMapTilerGroup() {
		layerGroups.add(mapTilerLayers);
	}

	private static void addThunderforestGroup() {
		layerGroups.add(thunderforestLayers);
	}

	/**
	 * Stops at the first empty slot.
	 */
	private static boolean hasAllMapKeys() {
		boolean result = true;

		for (int i = 0; i < mapKeys.length(); i++) {
			result = MyUtils.isNotEmpty(mapKeys.get(i));

			if (!result) {
				break;
			}
		}

		return result;
	}

	/**
	 * Runs refreshThrottle through runNow; its task resends the remembered purchase only while a
	 * key slot is empty.
	 */
	public static void refresh() {
		refreshThrottle.runNow();
	}

	/**
	 * Each of these three groups holds a single layer.
	 */
	private static void initBaseLayers() {
		googleLayers.add(new GoogleStubLayer());
		cyclOsmLayers.add(new CyclOsmLayer());
		openTopoLayers.add(new OpenTopoMapLayer());
	}

	/**
	 * The combo goes first, so it heads the HERE group; the Mapbox and MapTiler groups are built
	 * the same way.
	 */
	private static void initHereLayers() {
		final List<MapLayer> hereLayers = new ArrayList<>();

		final MapLayer hereCombo = new HereComboLayer();
		hereLayers.add(hereCombo);

		final MapLayer hereTerrain = new HereTerrainLayer();
		hereLayers.add(hereTerrain);

		final MapLayer hereNormal = new HereNormalLayer();
		hereLayers.add(hereNormal);

		final MapLayer hereTransit = new HereTransitLayer();
		hereLayers.add(hereTransit);

		final MapLayer hereSatellite = new HereSatelliteLayer();
		hereLayers.add(hereSatellite);

		final MapLayer hereTruck = new HereTruckLayer();
		hereLayers.add(hereTruck);

		// Copied into openLayerGroups, the list addHereGroup registers.
		openLayerGroups.addAll(hereLayers);
	}

	/**
	 * Combo first, then the single styles in display order.
	 */
	private static void initMapboxLayers() {
		final List<MapLayer> mapboxLayerList = new ArrayList<>();

		final MapLayer combo = new MapboxComboLayer();
		mapboxLayerList.add(combo);

		final MapLayer streets = new MapboxStreetsLayer();
		mapboxLayerList.add(streets);

		final MapLayer outdoors = new MapboxOutdoorsLayer();
		mapboxLayerList.add(outdoors);

		final MapLayer satelliteContour = new MapboxSatelliteContourLayer();
		mapboxLayerList.add(satelliteContour);

		final MapLayer satellite = new MapboxSatelliteLayer();
		mapboxLayerList.add(satellite);

		final MapLayer navigationView = new MapboxNavigationViewLayer();
		mapboxLayerList.add(navigationView);

		final MapLayer navigationGuide = new MapboxNavigationGuideLayer();
		mapboxLayerList.add(navigationGuide);

		final MapLayer lightDark = new MapboxLightDarkLayer();
		mapboxLayerList.add(lightDark);

		mapboxLayers.addAll(mapboxLayerList);
	}

	/**
	 * Combo first, then fourteen single styles in display order.
	 */
	private static void initMapTilerLayers() {
		final List<MapLayer> mapTilerLayerList = new ArrayList<>();

		final MapLayer combo = new MapTilerComboLayer();
		mapTilerLayerList.add(combo);

		final MapLayer outdoor = new MapTilerOutdoorLayer();
		mapTilerLayerList.add(outdoor);

		final MapLayer streets = new MapTilerStreetsLayer();
		mapTilerLayerList.add(streets);

		final MapLayer topographique = new MapTilerTopographiqueLayer();
		mapTilerLayerList.add(topographique);

		final MapLayer topo = new MapTilerTopoLayer();
		mapTilerLayerList.add(topo);

		final MapLayer basic = new MapTilerBasicLayer();
		mapTilerLayerList.add(basic);

		final MapLayer satellite = new MapTilerSatelliteLayer();
		mapTilerLayerList.add(satellite);

		final MapLayer bright = new MapTilerBrightLayer();
		mapTilerLayerList.add(bright);

		final MapLayer toner = new MapTilerTonerLayer();
		mapTilerLayerList.add(toner);

		final MapLayer voyager = new MapTilerVoyagerLayer();
		mapTilerLayerList.add(voyager);

		final MapLayer pastel = new MapTilerPastelLayer();
		mapTilerLayerList.add(pastel);

		final MapLayer winter = new MapTilerWinterLayer();
		mapTilerLayerList.add(winter);

		final MapLayer osm = new MapTilerOsmLayer();
		mapTilerLayerList.add(osm);

		final MapLayer swisstopo = new MapTilerSwisstopoLayer();
		mapTilerLayerList.add(swisstopo);

		final MapLayer ocean = new MapTilerOceanLayer();
		mapTilerLayerList.add(ocean);

		mapTilerLayers.addAll(mapTilerLayerList);
	}

	/**
	 * Puts the map server, the system property "urbanbiker.mapServer" (scheme://host:port) read at
	 * each call, in place of the scheme, host and port of a URL, keeping its path and query; without
	 * a map server the URL stays as it is.
	 */
	public static String toMapServer(String url) {
		final String server = System.getProperty("urbanbiker.mapServer");
		if (server == null || server.isEmpty() || url == null) {
			return url;
		}
		final int hostStart = url.indexOf("://");
		if (hostStart < 0) {
			return url;
		}
		final int pathStart = url.indexOf('/', hostStart + 3);
		return server + (pathStart < 0 ? "/" : url.substring(pathStart));
	}

	/**
	 * The id argument is not read; the result is always a low-DPI heatmap layer.
	 */
	public static TileLayer createHeatmapProvider(int id) {
		return new OnlineTileLayer(new GlobalHeatmapLayer(), false);
	}

	/**
	 * Only layers with a nonzero id get a tile source; the Google stub, and unknown ids that
	 * resolve to it, give null.
	 */
	public static TileLayer createLayerProvider(int id, boolean highDpi) {
		final MapLayer layer = getLayerById(id);

		if (layer != null && layer.getId() != 0 && layer instanceof BaseLayer) {
			return new OnlineTileLayer((BaseLayer) layer, highDpi);
		} else {
			return null;
		}
	}

	/**
	 * Weather overlays are picked by id, not through getLayerById, and never with high DPI; ids
	 * other than 1001 and 1002 give null, and the time arguments only matter for 1001.
	 */
	public static TileOverlay createWeatherProvider(int id, long startTime, long timestamp) {
		switch (id) {
			case 1001:
				return new TimedOnlineTileLayer(new RadarLayer(startTime, timestamp), false);
			case 1002:
				return new TimedOnlineTileLayer(new CoverageLayer(), false);
		}

		return null;
	}

	/**
	 * Fills the Thunderforest group in display order, OpenCycleMap first.
	 */
	private static void initThunderforestLayers() {
		final List<MapLayer> thunderforestLayerList = new ArrayList<>();

		final MapLayer cycle = new OpenCycleMapLayer();
		thunderforestLayerList.add(cycle);

		final MapLayer transport = new ThunderforestTransportLayer();
		thunderforestLayerList.add(transport);

		final MapLayer landscape = new ThunderforestLandscapeLayer();
		thunderforestLayerList.add(landscape);

		final MapLayer outdoors = new ThunderforestOutdoorsLayer();
		thunderforestLayerList.add(outdoors);

		final MapLayer spinalMap = new ThunderforestSpinalMapLayer();
		thunderforestLayerList.add(spinalMap);

		final MapLayer pioneer = new ThunderforestPioneerLayer();
		thunderforestLayerList.add(pioneer);

		final MapLayer mobileAtlas = new ThunderforestMobileAtlasLayer();
		thunderforestLayerList.add(mobileAtlas);

		final MapLayer neighborhood = new ThunderforestNeighbourhoodLayer();
		thunderforestLayerList.add(neighborhood);

		thunderforestLayers.addAll(thunderforestLayerList);
	}

	/**
	 * Returns a copy of the group holding the id, or an empty list when no group does; unlike
	 * getLayerById there is no fallback.
	 */
	public static List<MapLayer> getGroupContaining(int id) {
		final List<MapLayer> group = new ArrayList<>();

		synchronized (layerGroups) {
			for (List<MapLayer> iter : layerGroups) {
				for (MapLayer l : iter) {
					if (l.getId() == id) {
						group.addAll(iter);

						// Only the inner loop ends here, so an id present in two groups would
						// yield both groups joined together.
						break;
					}
				}
			}
		}

		return group;
	}

	/**
	 * Throws if no group is registered; after the static block and after reorderLayers the first
	 * group is Google's, so this is the Google stub.
	 */
	public static MapLayer getDefaultLayer() {
		synchronized (layerGroups) {
			return layerGroups.get(0).get(0);
		}
	}

	/**
	 * Slots 4 and 5 come from the da and ea fields of the key reply and stay empty until one
	 * arrives.
	 */
	public static String getSpareKeyOne() {
		return mapKeys.get(4);
	}

	public static String getSpareKeyTwo() {
		return mapKeys.get(5);
	}
}
