package bootstrap;

import android.app.Application;

/**
 * Readies the drawing of offline vector maps for the app. The vector renderer is not rebuilt (see
 * app.map2.TileSource), so there is nothing to ready.
 */
public final class Initializer {
    private Initializer() {
    }

    public static void init(Application app) {
    }
}
