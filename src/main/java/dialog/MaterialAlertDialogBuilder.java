/*
 * AlertDialog builder that gives dialogs a Material surface background. The constructor wraps the
 * context in the dialog overlay theme and computes the background insets. It then builds an
 * ElevatedShapeDrawable filled with the surface color or the style's background tint, using the
 * theme's dialog corner radius on Android P and later. The single-letter overrides only cast the
 * superclass result so that chained calls keep this type. a() takes the dialog from super.a(),
 * copies the decor view's elevation onto the drawable, sets the inset background on the window and
 * attaches a DialogInsetTouchListener with the same insets.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import attrs.ThemeAttrs;
import color.ThemeColors;
import shape.ElevatedShapeDrawable;
import themes.ThemeOverlayHelper;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder
{
	/**
	 * Absolute left, top, right and bottom insets. The window background and the touch listener
	 * both receive this same Rect, so they agree on the bounds.
	 */
	private final Rect backgroundInsets;

	private Drawable background;

	private static final int alertDialogStyleAttr = R.attr.alertDialogStyle;
	private static final int	defaultStyleRes			= com.google.android.material.R.style.MaterialAlertDialog_MaterialComponents;
	private static final int materialAlertDialogThemeAttr = com.google.android.material.R.attr.materialAlertDialogTheme;

	/** Creates a {@link MaterialAlertDialogBuilder} using the given context and {@code 0} default theme overlay. */
	public MaterialAlertDialogBuilder(Context context)
	{
		this(context, 0);
	}

	/** Creates a {@link MaterialAlertDialogBuilder} using the given context and theme overlay. */
	public MaterialAlertDialogBuilder(Context context, int themeOverlayResId)
	{
		// Both the context and the theme id are resolved in static helpers because this call must
		// come first. With an overlay of 0, the id comes from materialAlertDialogTheme, or is 0
		// when that is unset.
		super(wrapWithOverlayTheme(context), resolveThemeResId(context, themeOverlayResId));

		Context		dialogContext = b();
		Resources.Theme theme = dialogContext.getTheme();

		backgroundInsets = DialogBackgroundUtils.computeBackgroundInsets(dialogContext, alertDialogStyleAttr, defaultStyleRes);

		// The theme's surface color is the default; a backgroundTint set in the
		// MaterialAlertDialog style replaces it.
		int backgroundColor =
			ThemeColors.getColor(dialogContext, com.google.android.material.R.attr.colorSurface, getClass().getCanonicalName());

		TypedArray a =
			dialogContext.obtainStyledAttributes(null, com.google.android.material.R.styleable.MaterialAlertDialog, alertDialogStyleAttr, defaultStyleRes);
		backgroundColor = a.getColor(com.google.android.material.R.styleable.MaterialAlertDialog_backgroundTint, backgroundColor);
		a.recycle();

		ElevatedShapeDrawable materialShapeDrawable = new ElevatedShapeDrawable(dialogContext, null, alertDialogStyleAttr, defaultStyleRes);
		materialShapeDrawable.initElevationOverlay(dialogContext);
		materialShapeDrawable.setFillColor(ColorStateList.valueOf(backgroundColor));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			TypedValue cornerRadius = new TypedValue();
			theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerRadius, true);

			float cornerSize = cornerRadius.getDimension(b().getResources().getDisplayMetrics());
			// The corner size is applied only when the attribute resolves to a dimension of zero
			// or more; otherwise setCornerSize is not called.
			if (cornerRadius.type == TypedValue.TYPE_DIMENSION && cornerSize >= 0)
			{
				materialShapeDrawable.setCornerSize(cornerSize);
			}
		}

		background = materialShapeDrawable;
	}

	/**
	 * Wraps a given context with a materialAlertDialogTheme overlay theme if one is provided through the theme.
	 */
	private static Context wrapWithOverlayTheme(Context context)
	{
		// The overlay is resolved from the caller's context before ThemeOverlayHelper wraps it.
		int	dialogOverlayTheme = resolveDialogOverlayTheme(context);

		context	=	ThemeOverlayHelper
						.wrapContext(
							context, null, alertDialogStyleAttr, defaultStyleRes
						);

		// With no overlay (0), the ThemeOverlayHelper result is returned as is; otherwise a
		// further ContextThemeWrapper layers the overlay on top.
		return dialogOverlayTheme == 0
			? context
			: new ContextThemeWrapper(context, dialogOverlayTheme);
	}

	private static int resolveDialogOverlayTheme(Context context)
	{
		TypedValue dialogOverlayTheme = ThemeAttrs.resolve(context, materialAlertDialogThemeAttr);

		// A null from ThemeAttrs.resolve is treated as 0, meaning no overlay theme.
		return	dialogOverlayTheme == null
			? 0
			: dialogOverlayTheme.data;
	}

	/**
	 * Resolves the given theme resId to the materialAlertDialogTheme if {@code 0} is provided, otherwise the provided
	 * themeResId will be returned.
	 */
	private static int resolveThemeResId(Context context, int themeResId)
	{
		// resolveThemeResId(ctx, 0) returns the materialAlertDialogTheme value, or 0 if it is
		// unset; any nonzero id is returned unchanged.
		return themeResId == 0 ? resolveDialogOverlayTheme(context) : themeResId;
	}

	@Override
	public MaterialAlertDialogBuilder c(ListAdapter adapter, DialogInterface.OnClickListener listener)
	{
		// Each override below casts the superclass return value to this class so that builder
		// chains can keep calling these overrides.
		return (MaterialAlertDialogBuilder) super.c(adapter, listener);
	}

	@Override
	public MaterialAlertDialogBuilder d(boolean cancelable)
	{
		return (MaterialAlertDialogBuilder) super.d(cancelable);
	}

	@Override
	public MaterialAlertDialogBuilder e(View view)
	{
		return (MaterialAlertDialogBuilder) super.e(view);
	}

	@Override
	public MaterialAlertDialogBuilder f(Drawable icon)
	{
		return (MaterialAlertDialogBuilder) super.f(icon);
	}

	@Override
	public MaterialAlertDialogBuilder g(int iconId)
	{
		return (MaterialAlertDialogBuilder) super.g(iconId);
	}

	@Override
	public MaterialAlertDialogBuilder h(CharSequence message)
	{
		return (MaterialAlertDialogBuilder) super.h(message);
	}

	@Override
	public MaterialAlertDialogBuilder i(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.i(items, checkedItems, listener);
	}

	@Override
	public MaterialAlertDialogBuilder j(int id, DialogInterface.OnClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.j(id, listener);
	}

	@Override
	public MaterialAlertDialogBuilder k(CharSequence text, DialogInterface.OnClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.k(text, listener);
	}

	@Override
	public MaterialAlertDialogBuilder l(int id, DialogInterface.OnClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.l(id, listener);
	}

	@Override
	public MaterialAlertDialogBuilder m(DialogInterface.OnCancelListener onCancelListener)
	{
		return (MaterialAlertDialogBuilder) super.m(onCancelListener);
	}

	@Override
	public MaterialAlertDialogBuilder n(DialogInterface.OnDismissListener onDismissListener)
	{
		return (MaterialAlertDialogBuilder) super.n(onDismissListener);
	}

	@Override
	public MaterialAlertDialogBuilder o(DialogInterface.OnKeyListener onKeyListener)
	{
		return (MaterialAlertDialogBuilder) super.o(onKeyListener);
	}

	@Override
	public MaterialAlertDialogBuilder p(int id, DialogInterface.OnClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.p(id, listener);
	}

	@Override
	public MaterialAlertDialogBuilder q(CharSequence text, DialogInterface.OnClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.q(text, listener);
	}

	@Override
	public MaterialAlertDialogBuilder r(ListAdapter adapter, int defaultCheckedItem, DialogInterface.OnClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.r(adapter, defaultCheckedItem, listener);
	}

	@Override
	public MaterialAlertDialogBuilder s(CharSequence[] items, int defaultCheckedItem, DialogInterface.OnClickListener listener)
	{
		return (MaterialAlertDialogBuilder) super.s(items, defaultCheckedItem, listener);
	}

	@Override
	public MaterialAlertDialogBuilder t(int titleId)
	{
		return (MaterialAlertDialogBuilder) super.t(titleId);
	}

	@Override
	public MaterialAlertDialogBuilder u(CharSequence title)
	{
		return (MaterialAlertDialogBuilder) super.u(title);
	}

	@Override
	public MaterialAlertDialogBuilder v(View view)
	{
		return (MaterialAlertDialogBuilder) super.v(view);
	}

	@Override
	public AlertDialog a()
	{
		final AlertDialog dialog = super.a();
		Window        dialogWindow = dialog.getWindow();
		View          dialogView = dialogWindow.getDecorView();

		// Elevation is read from the decor view when the dialog is built, so the drawable uses the
		// window's elevation at that moment.
		if (background instanceof ElevatedShapeDrawable)
		{
			((ElevatedShapeDrawable) background).setElevation(dialogView.getElevation());
		}

		dialogWindow
			.setBackgroundDrawable(
				DialogBackgroundUtils
					.createInsetBackground(background, backgroundInsets)
			);

		// The touch listener gets the dialog and the same insets used for the window background.
		dialogView
			.setOnTouchListener(
				new DialogInsetTouchListener(dialog, backgroundInsets)
			);

		return dialog;
	}
}
