/*
 * Helpers for the space around a Material alert dialog's background. One reads the four inset
 * dimensions from the MaterialAlertDialog style; the other wraps a drawable so that it is drawn
 * inside those insets.
 */
package dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.internal.n_2;

public class DialogBackgroundUtils
{
  public static Rect computeBackgroundInsets(Context context, int defStyleAttr, int defStyleRes)
  {
    // Each inset falls back to the library's default dimension resource when the style does not
    // set it; the TypedArray is recycled once all four values are read.
    TypedArray a = n_2.i(context, null, R.styleable.MaterialAlertDialog, defStyleAttr, defStyleRes);
    int backgroundInsetStart = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetStart, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));
    int backgroundInsetTop = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetTop, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));
    int backgroundInsetEnd = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetEnd, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));
    int backgroundInsetBottom = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetBottom, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));

    a.recycle();

    // Start and end become left and right by layout direction: under RTL the end inset goes on the
    // left and the start inset on the right, so the Rect holds absolute sides.
    boolean isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

    return new Rect(
      isRtl ? backgroundInsetEnd : backgroundInsetStart,
      backgroundInsetTop,
      isRtl ? backgroundInsetStart : backgroundInsetEnd,
      backgroundInsetBottom);
  }

  public static InsetDrawable createInsetBackground(Drawable basis, Rect backgroundInsets)
  {
    // The Rect's sides map directly onto InsetDrawable's left, top, right and bottom, so the Rect
    // must already be resolved for layout direction.
    return	new InsetDrawable(
							basis,
							backgroundInsets.left
							,
							backgroundInsets.top
							,
							backgroundInsets.right
							,
							backgroundInsets.bottom
						);
  }
}
