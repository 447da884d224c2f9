/*
 * Lists the app's own external files folder on each storage volume, as reported by the platform.
 * Volumes that report no folder are skipped. Without an app context, the result is an empty list.
 */
package data;

import android.content.Context;

import com.dorvero.urbanbiker.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's storage folders, one on each mounted volume (internal first).
 */
public final class StorageVolumes
{
	public static final class Volume
	{
		public final File root;

		Volume(File root)
		{
			this.root = root;
		}
	}

	private StorageVolumes()
	{
	}

	public static List<Volume> getVolumes()
	{
		final List<Volume> volumes = new ArrayList<>();
		final Context context = App.getAppContext();

		if (context != null)
		{
			for (File dir : context.getExternalFilesDirs(null))
			{
				// getExternalFilesDirs puts null in the array for volumes that are not available.
				if (dir != null)
				{
					volumes.add(new Volume(dir));
				}
			}
		}

		return volumes;
	}

	public static List<String> getVolumePaths()
	{
		final List<String> paths = new ArrayList<>();

		for (Volume v : getVolumes())
		{
			paths.add(v.root.getPath());
		}

		return paths;
	}
}
