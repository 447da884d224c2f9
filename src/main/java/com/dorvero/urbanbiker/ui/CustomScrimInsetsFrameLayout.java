/*
 * Draws optional drawables over the strips covered by the system window insets, on top of the
 * child views. Drawing is off at construction. The insets listener stores the latest left, top,
 * right and bottom insets in systemInsets, turns drawing on only when insets are present and at
 * least one scrim exists, and asks for a redraw. draw then lays each present scrim over its strip.
 * The attach and detach callbacks bind the drawables to this view only while it is in a window.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

/**
 * Frame layout that draws optional scrim drawables over the system window insets.
 */
public final class CustomScrimInsetsFrameLayout extends FrameLayout {

    private Rect systemInsets;

    /**
     * Reused for every strip so draw allocates no rectangles.
     */
    private final Rect scrimBounds = new Rect();
    private final Drawable topScrim;
    private final Drawable bottomScrim;
    private final Drawable leftScrim;
    private final Drawable rightScrim;

    public CustomScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The Material ScrimInsetsFrameLayout style is the fallback for attributes not set in XML
        // or through defStyle.
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs,
                        com.dorvero.urbanbiker.R.styleable.CustomScrimInsetsFrameLayout,
                        defStyle,
                        com.google.android.material.R.style.Widget_Design_ScrimInsetsFrameLayout);

        topScrim = a.getDrawable(com.dorvero.urbanbiker.R.styleable.CustomScrimInsetsFrameLayout_insetTop);
        bottomScrim = a.getDrawable(com.dorvero.urbanbiker.R.styleable.CustomScrimInsetsFrameLayout_insetBottom);
        leftScrim = a.getDrawable(com.dorvero.urbanbiker.R.styleable.CustomScrimInsetsFrameLayout_insetLeft);
        rightScrim = a.getDrawable(com.dorvero.urbanbiker.R.styleable.CustomScrimInsetsFrameLayout_insetRight);
        a.recycle();

        // Stays off until insets arrive, since there is nothing to draw before then.
        setWillNotDraw(true);

        setOnApplyWindowInsetsListener(
				(v, insets) -> {
				    if (systemInsets == null) {
				        systemInsets = new Rect();
				    }
				    systemInsets.set(insets.getSystemWindowInsetLeft(),
										  insets.getSystemWindowInsetTop(),
										  insets.getSystemWindowInsetRight(),
										  insets.getSystemWindowInsetBottom());
				    onInsetsChanged(insets);
				    setWillNotDraw(!insets.hasSystemWindowInsets() || isScrimEmpty());
				    ViewCompat.postInvalidateOnAnimation(CustomScrimInsetsFrameLayout.this);
				    // The insets are still handed to the view's own onApplyWindowInsets so its
				    // normal inset handling runs, and the unchanged insets are returned.
				    v.onApplyWindowInsets(insets);
				    return insets;
				});
    }

    private void onInsetsChanged(WindowInsets insets) {}

    private boolean isScrimEmpty() {
        return (topScrim == null
                && bottomScrim == null
                && leftScrim == null
                && rightScrim == null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Scrims are drawn after super.draw, so they cover the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null) {
            if (!isScrimEmpty()) {
                int sc = canvas.save();
                // Translating by the scroll offset keeps the strips fixed to the visible edges
                // when the content is scrolled.
                canvas.translate(getScrollX(), getScrollY());

                // Top
                if (topScrim != null) {
                    scrimBounds.set(0, 0, width, systemInsets.top);
                    topScrim.setBounds(scrimBounds);
                    topScrim.draw(canvas);
                }

                // Bottom
                if (bottomScrim != null) {
                    scrimBounds.set(0, height - systemInsets.bottom, width, height);
                    bottomScrim.setBounds(scrimBounds);
                    bottomScrim.draw(canvas);
                }

                // Left
                if (leftScrim != null) {
                    // Side strips run only between the top and bottom insets so the corners are
                    // not painted twice. For example, a height of 2000 with insets top 80 and
                    // bottom 120 gives a strip from y 80 to 1880.
                    scrimBounds.set(
                            0,
                            systemInsets.top,
                            systemInsets.left,
                            height - systemInsets.bottom);
                    leftScrim.setBounds(scrimBounds);
                    leftScrim.draw(canvas);
                }

                // Right
                if (rightScrim != null) {
                    scrimBounds.set(
                            width - systemInsets.right,
                            systemInsets.top,
                            width,
                            height - systemInsets.bottom);
                    rightScrim.setBounds(scrimBounds);
                    rightScrim.draw(canvas);
                }

                canvas.restoreToCount(sc);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (topScrim != null) {
            // The callback lets animated or stateful drawables invalidate this view. It is cleared
            // on detach so the drawables stop referring to a detached view.
            topScrim.setCallback(this);
        }
        if (bottomScrim != null) {
            bottomScrim.setCallback(this);
        }
        if (leftScrim != null) {
            leftScrim.setCallback(this);
        }
        if (rightScrim != null) {
            rightScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (topScrim != null) {
            topScrim.setCallback(null);
        }
        if (bottomScrim != null) {
            bottomScrim.setCallback(null);
        }
        if (leftScrim != null) {
            leftScrim.setCallback(null);
        }
        if (rightScrim != null) {
            rightScrim.setCallback(null);
        }
    }
}
