package app.map2;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An offline vector map file (.map) drawn into tiles. A vector map renderer is not rebuilt: each
 * tile of an open file is the plain land colour of the map, so the layer shows where the file
 * is loaded and draws nothing more.
 */
public class TileSource {
    public final Lock writeLock = new ReentrantLock();
    public final int tileSize = 256;
    private final File file;
    private volatile boolean cancelled = false;

    public TileSource(File file) {
        this.file = file;
    }

    public byte[] renderTileBytes(int x, int y, byte zoom) {
        if (cancelled || !file.isFile()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(242, 239, 233));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isReady() {
        return !cancelled && file.isFile();
    }

    public String getName() {
        return file.getName();
    }

    public void close() {
        cancelled = true;
    }
}
