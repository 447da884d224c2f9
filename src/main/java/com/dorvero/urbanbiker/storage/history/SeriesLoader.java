package com.dorvero.urbanbiker.storage.history;

import com.dorvero.urbanbiker.storage.ChartStorage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.log.DebugLog;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

/**
 * Reads one chart of a saved ride back as series: each polyline of the SVG chart is one segment of
 * "x,y" points.
 */
public class SeriesLoader
{
	public interface ValueMapper<T>
	{
		T map(double x, double y);
	}

	/**
	 * Adds the chart's segments to store, each point through the mapper. Stops, keeping what it
	 * read, once cancel is no longer active.
	 */
	public static <T> void load(FileUtils.FileSet source, String key, List<List<T>> store, MyUtils.CancelCheck cancel, ValueMapper<T> mapper)
	{
		if (key == null || store == null)
		{
			return;
		}

		InputStream in = ChartStorage.openEntry(source, key);
		if (in == null)
		{
			return;
		}

		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			List<T> segment = null;

			for (String line = reader.readLine(); line != null && (cancel == null || cancel.isActive()); line = reader.readLine())
			{
				if (line.contains("<polyline class=\"data\""))
				{
					segment = new ArrayList<T>();
					store.add(segment);
					line = line.substring(line.indexOf("points=\"") + 8);
				}
				else if (line.contains("\""))
				{
					segment = null;
				}

				if (segment != null)
				{
					for (String pair : line.trim().split("\\s+"))
					{
						String[] xy = pair.split(",");
						Double x = xy.length == 2 ? MyUtils.parseDouble(xy[0]) : null;
						Double y = xy.length == 2 ? MyUtils.parseDouble(xy[1]) : null;
						if (x != null && y != null)
						{
							segment.add(mapper.map(x, y));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
		finally
		{
			FileUtils.closeQuietly(in);
		}
	}
}
