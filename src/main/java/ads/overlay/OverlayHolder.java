/*
 * Detaches a web view from its parent ViewGroup and records the parent, the view's child index,
 * its layout parameters and the context returned by F(). Building one removes the view from its
 * parent as a side effect. When the parent is not a ViewGroup it throws OverlayException instead.
 */
package ads.overlay;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.internal.ads.wp0;

public final class OverlayHolder {
    public final int childIndex;
    public final Context activityContext;
    public final ViewGroup.LayoutParams layoutParams;
    public final ViewGroup parentView;

    public OverlayHolder(wp0 webView) throws OverlayException {
        layoutParams = webView.getLayoutParams();

        ViewParent parent = webView.getParent();
        activityContext = webView.F();

        if (parent instanceof ViewGroup) {
            parentView = (ViewGroup) parent;
            // The index must be read before removeView, because indexOfChild returns -1 once the
            // child is gone.
            childIndex = parentView.indexOfChild(webView.C());
            parentView.removeView(webView.C());
            webView.V0(true);
        } else {
            throw new OverlayException(
                    "Could not get the parent of the WebView for an overlay.");
        }
    }
}
