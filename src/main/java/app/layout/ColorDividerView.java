/*
 * Cell view that draws a divider and takes its colors from the two tracking mode colors.
 * Construction builds two anti-aliased stroke paints sized for the display, then applies the
 * divider color from XML attributes. interpolate blends the mode colors and routes them through
 * setColorsUniform, setColorsFull and setColors into the two paints.
 */
package app.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dorvero.urbanbiker.R;

import app.tracking.TrackingManager;
import app.color.ColorInterpolator;
import lib.sublimis.ui.BitmapCache;

public class ColorDividerView extends BaseCellView {
    protected volatile Paint primaryPaint = null;
    protected volatile Paint secondaryPaint = null;
    protected volatile float dividerSpacing = 1.0f;
    protected volatile float offsetStart = 0.0f;
    protected volatile float offsetEnd = 0.0f;
    protected volatile int dividerColor = 0;
    protected volatile int dividerStyle = 0;
    protected volatile float minLength = 1.0f;


    public ColorDividerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must run before applyAttributes, which writes into primaryPaint.
        initPaints(context);
        applyAttributes(attrs);
    }


    private void initPaints(Context context) {
        // Below API 28 the view is drawn with a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setColor(0xC0808080);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setStyle(Paint.Style.STROKE);

        final float primaryLineWidth = BitmapCache.scaleForDisplay(context, 2);
        final float secondaryLineWidth = BitmapCache.scaleForDisplay(context, 3);
        primaryPaint.setStrokeWidth(primaryLineWidth);
        secondaryPaint.setStrokeWidth(secondaryLineWidth);

        // Spacing never drops below 1, whatever the display scaling gives.
        dividerSpacing = Math.max(1, BitmapCache.scaleForDisplay(context, 8));
        minLength = BitmapCache.scaleForDisplay(context, 20);
    }


    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ADivider, 0, 0);
            if (a != null) {
                // Falls back to the same gray as initPaints when the attribute is absent.
                int color = a.getColor(R.styleable.ADivider_color, 0xC0808080);
                primaryPaint.setColor(color);

                a.recycle();
            }
        }
    }


    protected void onLengthChanged(float length) {
    }

    @Override
    public void interpolate(float fade) {
        // The mode 3 and mode 4 colors are blended by fade into one background and one foreground.
        final int colorSave = TrackingManager.getModeColor(3);
        final int colorTrack = TrackingManager.getModeColor(4);
        final int textSave = TrackingManager.colorForMode(3);
        final int textTrack = TrackingManager.colorForMode(4);


        final int bg = ColorInterpolator.blend(colorSave, colorTrack, fade);
        final int fg = ColorInterpolator.blend(textSave, textTrack, fade);

        // This ends in setColors(bg, fg): the secondary paint takes bg, and the primary paint
        // takes a 3:2 mix of fg and bg.
        setColorsUniform(bg, fg);
    }


    @Override
    public void setColors(int savingColor, int trackingColor) {
        // Each channel weighs the tracking color at 3/5 and the saving color at 2/5, using integer
        // division; red values of 200 and 100 give (600 + 200) / 5 = 160. The result is fully
        // opaque, since Color.rgb sets alpha to 255.
        int r = (Color.red(trackingColor) * 3 + Color.red(savingColor) * 2) / 5;
        int g = (Color.green(trackingColor) * 3 + Color.green(savingColor) * 2) / 5;
        int b = (Color.blue(trackingColor) * 3 + Color.blue(savingColor) * 2) / 5;

        primaryPaint.setColor(Color.rgb(r, g, b));
        secondaryPaint.setColor(savingColor);

        // postInvalidate lets this be called from any thread.
        postInvalidate();
    }

    @Override
    public void setColorsFull(int bg1, int fg, int recording) {
        // The recording color is ignored; bg1 counts as the saving color and fg as the tracking
        // color.
        setColors(bg1, fg);
    }
}
