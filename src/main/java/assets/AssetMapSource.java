package assets;

import android.content.res.AssetManager;

import rendertheme.RenderTheme;

/** A render theme read from the app's assets: the folder its images are in, and its XML file. */
public class AssetMapSource implements RenderTheme {
    private final AssetManager assets;
    private final String folder;
    private final String file;

    public AssetMapSource(AssetManager assets, String folder, String file) {
        this.assets = assets;
        this.folder = folder;
        this.file = file;
    }
}
