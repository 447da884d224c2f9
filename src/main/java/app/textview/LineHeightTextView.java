/*
 * Line height is handled in two places, and both are gated by the theme boolean
 * textAppearanceLineHeightEnabled. At construction, the view's own attributes and style are
 * checked for android:lineHeight or lineHeight. Only if both are absent is the textAppearance
 * taken from those same attributes and its line height applied. setTextAppearance instead applies
 * the new appearance's line height whenever the flag is on. Both paths share findLineHeight, which
 * treats -1 as "not set".
 */
package app.textview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;

import resources.ThemeAttrs;
import resources.TypedArrayReader;
import themes.ThemeOverlayHelper;

/*
 * TextView that applies the line height of its text appearance when the theme
 * enables textAppearanceLineHeightEnabled and the view itself sets no line height.
 */
public class LineHeightTextView extends AppCompatTextView
{
    public LineHeightTextView(Context context, AttributeSet attrs) {
        // Uses textViewStyle as the default style attribute, so plain XML inflation picks up the
        // theme's TextView style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before it reaches super, and applyAttributes reads it back
        // through getContext(), so theme lookups use the wrapped theme. defStyleRes is always 0
        // here.
        super(ThemeOverlayHelper.wrapContext(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // The line height is applied after the superclass call. Unlike the constructor path, this
        // path does not check for a line height set on the view itself, so an appearance that
        // defines one replaces it.
        super.setTextAppearance(context, resid);
        boolean lineHeightEnabled = isLineHeightEnabled(context);
        if (lineHeightEnabled) {
            applyLineHeight(context.getTheme(), resid);
        }
    }

    private static boolean isLineHeightEnabled(Context context) {
        // True is passed as the fallback for themes that do not define the attribute.
        return ThemeAttrs.getBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static boolean hasLineHeight(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Reads through the MaterialTextView styleable, so both android:lineHeight and the app
        // lineHeight attribute are visible. The same attrs, style attribute and style resource are
        // used as for textAppearance.
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int lineHeight = findLineHeight(
                context,
                a,
                R.styleable.MaterialTextView_android_lineHeight,
                R.styleable.MaterialTextView_lineHeight);
        // Recycled before returning because a TypedArray must not be used after recycle. Only the
        // extracted int is kept.
        a.recycle();

        return lineHeight != -1;
    }

    private static int readTextAppearance(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // Gives -1 when no textAppearance is set, which applyAttributes takes as "nothing to
        // apply".
        int textAppearanceResId = a.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        a.recycle();
        return textAppearanceResId;
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();

        boolean lineHeightEnabled = isLineHeightEnabled(context);
        if (lineHeightEnabled) {
            Resources.Theme theme = context.getTheme();
            boolean hasLineHeight = hasLineHeight(context, theme, attrs, defStyleAttr, defStyleRes);
            if (!hasLineHeight) {
                int textAppearanceResId = readTextAppearance(theme, attrs, defStyleAttr, defStyleRes);
                if (textAppearanceResId != -1){
                    applyLineHeight(theme, textAppearanceResId);
                }
            }
        }
    }

    private void applyLineHeight(Resources.Theme theme, int textAppearanceResId) {
        // Reads the appearance style itself rather than the view's attributes, using the
        // MaterialTextAppearance indices.
        TypedArray a = theme.obtainStyledAttributes(textAppearanceResId, R.styleable.MaterialTextAppearance);
        int lineHeight = findLineHeight(
                getContext(),
                a,
                R.styleable.MaterialTextAppearance_android_lineHeight,
                R.styleable.MaterialTextAppearance_lineHeight);
        a.recycle();

        // A -1 from findLineHeight means no value was found, so the current line height stays. A
        // value of 0 is still applied.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    // Returns the first non-negative dimension among the given attributes, or -1 if none is set.
    private static int findLineHeight(Context context, TypedArray a, int... attrIndices) {
        int lineHeight = -1;

        // The loop stops at the first non-negative result, so earlier indices take precedence. For
        // example, with android:lineHeight unset and lineHeight at 20px, the first pass yields -1,
        // the second yields 20 and the loop ends.
        for (int i = 0; (i < attrIndices.length) && (lineHeight < 0); i++) {
            int attrIndex = attrIndices[i];
            lineHeight = TypedArrayReader.readDimensionOr(context, a, attrIndex, -1);
        }

        return lineHeight;
    }
}
