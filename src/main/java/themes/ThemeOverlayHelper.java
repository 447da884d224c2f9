/*
 * Wraps a context in a material theme overlay read from a view's attributes or default style.
 * wrapContextWithStyles reads the overlay id, and if there is one that is not already applied, it
 * builds a ContextThemeWrapper. It then applies any extra styles named by attrs, and finally the
 * view's own theme attribute, so that theme overrides both. Otherwise the original context is
 * returned unchanged.
 */
package themes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.R;
import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayHelper {
    private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] OVERLAY_ATTRS = {com.google.android.material.R.attr.materialThemeOverlay};

    private static int readThemeOverlayId(Context context, AttributeSet attributeSet) {
        TypedArray array = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int androidThemeId = array.getResourceId(0, 0);
        int appThemeId = array.getResourceId(1, 0);
        array.recycle();
        // The platform theme attribute wins over the appcompat one; the result is 0 when neither
        // is set.
        return androidThemeId != 0 ? androidThemeId : appThemeId;
    }

    private static int[] readResourceIds(Context context, AttributeSet attributeSet, int[] attrs, int defStyleAttr, int defStyleRes) {
        int[] ids = new int[attrs.length];
        // With no attributes, no TypedArray is obtained and an empty array is returned.
        if (attrs.length > 0) {
            TypedArray array = context.obtainStyledAttributes(attributeSet, attrs, defStyleAttr, defStyleRes);
            for (int index = 0; index < attrs.length; ++index) {
                ids[index] = array.getResourceId(index, 0);
            }
            array.recycle();
        }
        return ids;
    }

    private static int readFirstResourceId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // OVERLAY_ATTRS has one entry, so index 0 always exists; 0 means no overlay.
        return readResourceIds(context, attributeSet, OVERLAY_ATTRS, defStyleAttr, defStyleRes)[0];
    }

    public static Context wrapContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // Applies no extra style attributes.
        return wrapContextWithStyles(context, attributeSet, defStyleAttr, defStyleRes, new int[0]);
    }

    public static Context wrapContextWithStyles(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes, int[] attrs) {
        int overlayId = readFirstResourceId(context, attributeSet, defStyleAttr, defStyleRes);
        // A wrapper already using this overlay is returned as is, so repeated wrapping does not
        // stack the same overlay.
        boolean alreadyApplied = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == overlayId;

        if (overlayId != 0 && !alreadyApplied) {
            Context wrapped = new ContextThemeWrapper(context, overlayId);
            // Style ids are read from the original context, not the wrapped one, and ids of 0 are
            // skipped.
            int[] styleIds = readResourceIds(context, attributeSet, attrs, defStyleAttr, defStyleRes);
            for (int styleId : styleIds) {
                if (styleId != 0) {
                    // force=true lets each style override values set before it.
                    wrapped.getTheme().applyStyle(styleId, true);
                }
            }
            int themeId = readThemeOverlayId(context, attributeSet);
            if (themeId != 0) {
                wrapped.getTheme().applyStyle(themeId, true);
            }
            return wrapped;
        }
        return context;
    }
}
