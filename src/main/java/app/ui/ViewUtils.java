/*
 * Wraps common Android view, dialog, drawer, activity and intent calls in static helpers that do
 * nothing, or return a fixed fallback, when given a null view, dialog, activity or builder.
 * Several helpers also catch exceptions, either silently or by logging through DebugLog, so a
 * failing UI call never reaches the caller. The size and margin setters edit the view's existing
 * LayoutParams in place and then request a layout, while the bias and weight setters hand the
 * edited params back through setLayoutParams. The class holds no state, so calls can be made in
 * any order.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;

import app.log.DebugLog;
import lib.sublimis.utils.MyUtils;

public class ViewUtils {

    public static void close(DrawerLayout drawer) {
        // Each gravity gets its own try block, so a failure to close the start drawer, for example
        // when DrawerLayout has no drawer at that gravity and throws, does not stop the end drawer
        // from closing.
        try {
            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } catch (Exception e) {
        }

        try {
            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.END);
            }
        } catch (Exception e) {
        }
    }

    public static void dismiss(DialogInterface dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public static void cancel(DialogInterface dialog) {
        try {
            if (dialog != null) {
                dialog.cancel();
            }
        } catch (Exception e) {
        }
    }

    public static void finish(Activity activity) {
        try {
            if (activity != null) {
                // runOnUiThread runs the finish at once when already on the UI thread and posts it
                // otherwise, so this can be called from a background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public static void setLongClickListener(View view, View.OnLongClickListener listener) {
        if (view != null && listener != null) {
            view.setOnLongClickListener(listener);
        }
    }

    public static void setText(TextView view, int resid) {
        // A resource id of 0 is skipped rather than passed on, so the current text is kept.
        if (view != null && resid != 0) {
            view.setText(resid);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null && text != null) {
            view.setText(text);
        }
    }

    public static void setTextColor(TextView view, int color) {
        if (view != null) {
            view.setTextColor(color);
        }
    }

    public static void setHeight(View view, int height) {
        if (view != null) {
            // The params object already attached to the view is edited in place, and nothing
            // happens when the view has no params yet, such as before it is added to a parent.
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.height = height;

                // requestLayout is skipped while isInLayout() is true, that is, during a layout
                // pass; the new height is then used only by a later layout.
                if (!view.isInLayout()) {
                    view.requestLayout();
                }
            }
        }
    }

    public static void setWidth(View view, int width) {
        if (view != null) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.width = width;

                if (!view.isInLayout()) {
                    view.requestLayout();
                }
            }
        }
    }

    public static void setTranslationX(View view, float value) {
        if (view != null) {
            view.setTranslationX(value);
        }
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            // Only MarginLayoutParams carry margins; with plain LayoutParams the call has no
            // effect.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(left, top, right, bottom);

                if (!view.isInLayout()) {
                    view.requestLayout();
                }
            }
        }
    }

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            view.setPadding(left, top, right, bottom);
        }
    }

    public static void setSize(View view, int width, int height) {
        if (view != null) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;

                if (!view.isInLayout()) {
                    view.requestLayout();
                }
            }
        }
    }

    public static void setTranslationY(View view, float value) {
        if (view != null) {
            view.setTranslationY(value);
        }
    }

    public static void shareImage(Activity activity, Uri uri) {
        // Nothing is sent unless MyUtils.canShareUri accepts this activity and uri.
        if (MyUtils.canShareUri(activity, uri)) {
            final Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The MIME type is always image/png, whatever the uri points to.
            sharingIntent.setType("image/png");

            try {
                // The chooser is created with a null title, and any failure to start it is logged
                // and dropped, including a missing activity.
                activity.startActivity(Intent.createChooser(sharingIntent, null));
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    public static Dialog buildDialog(AlertDialog.Builder builder) {
        try {
            if (builder != null) {
                return builder.create();
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        // Callers get null both when the builder is null and when create() throws, so they must
        // check before using the result.
        return null;
    }

    /**
     * Builds and shows the dialog. Returns null when the builder is null or showing throws.
     */
    public static AlertDialog showDialog(AlertDialog.Builder builder) {
        try {
            if (builder != null) {
                return builder.show();
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        return null;
    }

    public static void showFragment(DialogFragment fragment, Activity activity) {
        if (fragment != null) {
            if (activity != null) {
                if (activity instanceof FragmentActivity) {
                    try {
                        // Only a FragmentActivity has a support fragment manager, so any other
                        // activity leaves the fragment unshown; the fragment is added with an
                        // empty tag.
                        fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "");
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
        }
    }

    public static Bitmap captureBitmap(View view) {
        Bitmap bmp = null;

        try {
            if (view != null) {
                // The drawing cache is enabled with high quality and a fully transparent
                // background, then built with auto-scaling.
                view.setDrawingCacheEnabled(true);
                view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                view.setDrawingCacheBackgroundColor(0x00000000);

                view.buildDrawingCache(true);

                // The cache is copied into a new bitmap because disabling the cache on the next
                // line discards the cached bitmap; a null cache makes createBitmap throw, which is
                // caught and leaves null.
                bmp = Bitmap.createBitmap(view.getDrawingCache());

                view.setDrawingCacheEnabled(false);
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            DebugLog.logThrowable(e);
        }

        return bmp;
    }

    public static void setAlpha(View view, double alpha) {
        if (view != null) {
            // The double is narrowed to float, as View.setAlpha takes only a float.
            view.setAlpha((float) alpha);
        }
    }

    public static void post(View view, Runnable r) {
        if (view != null && r != null) {
            view.post(r);
        }
    }

    public static void postDelayed(View view, Runnable r, int ms) {
        if (view != null && r != null) {
            view.postDelayed(r, ms);
        }
    }

    public static void setBackgroundResource(View view, int resid) {
        if (view != null) {
            view.setBackgroundResource(resid);
        }
    }

    public static void setBackgroundColor(View view, int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            // False maps to GONE, not INVISIBLE, so the hidden view also gives up its space in the
            // layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void requestLayout(View view) {
        if (view != null) {
            if (!view.isInLayout()) {
                view.requestLayout();
            }
        }
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        // The Material builder is returned as a plain AlertDialog.Builder; the context is not
        // checked for null.
        return new MaterialAlertDialogBuilder(context);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context, int theme) {
        return new MaterialAlertDialogBuilder(context, theme);
    }

    public static void setImageDrawable(ImageView view, Drawable drawable) {
        // A null drawable is ignored, so this helper cannot clear the image.
        if (view != null && drawable != null) {
            view.setImageDrawable(drawable);
        }
    }

    public static void setImageResource(ImageView view, int resid) {
        if (view != null) {
            view.setImageResource(resid);
        }
    }

    /**
     * Tints the image's own pixels with the colour (SRC_ATOP), as the outlined icons do.
     */
    public static void setImageTint(ImageView view, int color) {
        if (view != null) {
            // setColorFilter replaces any color filter set before.
            view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void setCheckedState(Checkable view, boolean checked) {
        if (view != null) {
            view.setChecked(checked);
        }
    }

    public static void setCheckedChangeListener(CompoundButton view, CompoundButton.OnCheckedChangeListener listener) {
        if (view != null) {
            // Unlike setClickListener, a null listener is passed through here, which removes the
            // current listener.
            view.setOnCheckedChangeListener(listener);
        }
    }

    public static String getText(EditText view) {
        if (view != null) {
            final Editable editable = view.getText();

            if (editable != null) {
                return editable.toString();
            }
        }

        return null;
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        if (context != null) {
            return LayoutInflater.from(context);
        }

        return null;
    }

    public static int[] getLocationOnScreen(View view) {
        // A fresh array is returned on every call, holding x at index 0 and y at index 1; for a
        // null view it stays {0, 0}.
        final int[] rc = new int[]{0, 0};

        if (view != null) {
            view.getLocationOnScreen(rc);
        }

        return rc;
    }

    public static int getBaseline(TextView view) {
        if (view != null) {
            final int baseline = view.getBaseline();

            // Any negative baseline is reported as -1, the same value returned for a null view.
            return baseline >= 0 ? baseline : -1;
        }

        return -1;
    }

    public static int getHeight(View view) {
        // A view that has not been laid out yet also reports 0.
        return view != null ? view.getHeight() : 0;
    }

    public static int getWidth(View view) {
        return view != null ? view.getWidth() : 0;
    }

    public static void setImageBitmap(ImageView view, Bitmap bmp) {
        if (view != null && bmp != null) {
            view.setImageBitmap(bmp);
        }
    }

    public static void setCompoundChecked(CompoundButton view, boolean value, CompoundButton.OnCheckedChangeListener listener) {
        if (view != null) {
            // The checked state is set before the listener is attached, so the new listener does
            // not fire for this change; a listener attached earlier still would.
            view.setChecked(value);
            view.setOnCheckedChangeListener(listener);
        }
    }

    public static boolean isLaidOut(View view) {
        if (view != null) {
            return view.isLaidOut();
        }

        // A null view counts as laid out, so callers waiting for layout do not wait forever on it.
        return true;
    }

    public static boolean isShown(View view) {
        if (null != view) {
            // Only the view's own visibility is checked, not that of its parents, so this can
            // return true for a view inside a hidden container.
            return view.getVisibility() == View.VISIBLE;
        }

        return false;
    }

    public static void enableForceShowIcon(PopupMenu popup) {
        try {
            // The direct setForceShowIcon call needs appcompat 1.4; with an older one the field
            // below is used on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasForceShowIcon(popup)) {
                // On API 29 and up, where PopupMenu has a public setForceShowIcon, the method is
                // called through reflection so the code still compiles against library versions
                // that lack it.
                popup.getClass().getMethod("setForceShowIcon", boolean.class).invoke(popup, true);
            } else {
                // getDeclaredFields lists only fields declared by popup's own runtime class, so
                // mPopup is found only when popup is a plain PopupMenu and not a subclass.
                for (final Field field : popup.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);

                        // Get the menu popup helper
                        final Object menuPopupHelper = field.get(popup);

                        if (menuPopupHelper != null) {
                            (Class.forName(menuPopupHelper.getClass().getName())).getMethod("setForceShowIcon", new Class[]{boolean.class}).invoke(menuPopupHelper, new Object[]{Boolean.TRUE});
                            break;
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            // possible exceptions: NoSuchFieldException, IllegalAccessException,
            // ClassNotFoundException, NoSuchMethodException, InvocationTargetException
        }
    }

    private static boolean hasForceShowIcon(PopupMenu popup) {
        try {
            // getMethod finds only public methods, inherited ones included, so a non-public
            // setForceShowIcon counts as missing.
            popup.getClass().getMethod("setForceShowIcon", boolean.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        if (view != null && listener != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setHorizontalBias(View view, float bias) {
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();

            // Only children of a ConstraintLayout have a bias; any other params leave the view
            // unchanged.
            if (params instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) params).horizontalBias = bias;

                // Passing the edited params back through setLayoutParams makes the view lay itself
                // out again with the new bias.
                view.setLayoutParams(params);
            }
        }
    }

    public static void setVerticalBias(View view, float bias) {
        if (view != null) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) params).verticalBias = bias;

                view.setLayoutParams(params);
            }
        }
    }

    public static void setWeight(LinearLayout layout, float weight) {
        if (layout != null) {
            // The cast assumes the layout sits inside a LinearLayout; any other parent's params
            // throw ClassCastException here. The weight set is the layout's own weight in its
            // parent, not that of its children.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();

            if (params != null) {
                params.weight = weight;

                layout.setLayoutParams(params);
            }
        }
    }

    public static void setBackgroundResource(View view, Drawable drawable) {
        if (view != null) {
            // The drawable is not checked, so passing null removes the current background.
            view.setBackground(drawable);
        }
    }
}
