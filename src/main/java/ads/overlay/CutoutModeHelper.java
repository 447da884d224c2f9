/*
 * Writes the given display cutout mode into the window layout parameters.
 */
package ads.overlay;

import android.view.WindowManager;

public final class CutoutModeHelper {
    public static void apply(WindowManager.LayoutParams atts, int target) {
        atts.layoutInDisplayCutoutMode = target;
    }
}
