package map;

import org.json.JSONArray;

import java.io.File;

import app.map2.MapCache;

/**
 * The route files shown on the map when none are chosen: the app's own routes folder.
 */
public final class MapRoutes
{
	private MapRoutes()
	{
	}

	public static JSONArray getDefaultRoutes()
	{
		final JSONArray routes = new JSONArray();
		final File dir = MapCache.getRouteDir();

		if (dir != null)
		{
			routes.put(dir.getPath());
		}

		return routes;
	}
}
