/*
 * Draws a status light with two looks chosen by the checked flag. Unchecked, it draws a ring with
 * ticks and a heading arc, then the normal image. Checked, it fills a centered square with a
 * rounded background in the state color and draws a tinted copy of the scaled bitmap on top.
 * setAngles, setChecked, setStateColor and reset update volatile fields and call postInvalidate;
 * onDraw recomputes the centered square on each pass.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.R;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

public final class StatusLightView extends AutoSizeImageView
{
	private final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter( 0, Paint.ANTI_ALIAS_FLAG );
	private final Paint backgroundPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint ringPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint arcPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	
	private volatile Drawable iconDrawable = null;
	private volatile Bitmap sourceBitmap2 = null;
	private final Rect iconBounds = new Rect();
	private final RectF squareBounds = new RectF();
	private final RectF insetBounds = new RectF();
	private final RectF arcBounds = new RectF();
	
	private volatile int fieldPadding = 1;
	private volatile int inset = fieldPadding;
	private volatile boolean checked = false;
	private volatile int stateColor = 0;
	
	/**
	 * Integer.MIN_VALUE means no heading, and drawIndicator then draws nothing; reset restores it.
	 */
	private volatile int headingAngle = Integer.MIN_VALUE;
	private volatile int tiltAngle = Integer.MIN_VALUE;
	private volatile int spread = 0;
	
	private final float[] scratchValues = new float[8];

	public StatusLightView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
		initPaints( context );
		readAttributes2( attrs );
	}
	
    /**
     * Records which scaledBitmap the icon came from so drawRoundedBackground can rebuild it when
     * the parent scales a new one. The fixed color constant replaces any state color on both
     * indicator paints.
     */
    private void updateDrawable()
    {
        final Bitmap scaledBitmap = this.scaledBitmap;
    	if (scaledBitmap != null)
    	{
            iconDrawable = new BitmapDrawable(scaledBitmap );
            iconDrawable.setColorFilter(-0x33cccccd, PorterDuff.Mode.SRC_IN );
            sourceBitmap2 = scaledBitmap;
            
            ringPaint.setColor( withAlpha( -0x33cccccd ) );
            arcPaint.setColor( -0x33cccccd );
    	}
    }
	
    private void initPaints( Context context )
    {
    	fieldPadding = MyUtils.getDimensionPixelSize( context, R.dimen.statusbarFieldPadding, fieldPadding );
    	inset = fieldPadding;
    	
    	backgroundPaint.setColor( 0xFF00FF00 );
    	
    	ringPaint.setColor( 0x30808080 );
    	ringPaint.setStyle( Paint.Style.STROKE );
    	ringPaint.setStrokeWidth( fieldPadding * 3 );
    	ringPaint.setStrokeCap( Paint.Cap.ROUND );
    	
    	arcPaint.setColor( 0xFFCCFFFF );
    	arcPaint.setStyle( Paint.Style.STROKE );
    	arcPaint.setStrokeWidth( fieldPadding * 3 );
    	arcPaint.setStrokeCap( Paint.Cap.ROUND );
    	
        updateDrawable();
    }

    private void readAttributes2( AttributeSet attrs )
    {
    }
    
    // Keeps the RGB part and sets the alpha to 0x30
    private int withAlpha( int color )
    {
    	return (color & 0x00FFFFFF) | (0x30 << 24);
    }
    
    /**
     * The arc is centered on the heading, with a half-width of spread+40 clamped to 40..360 and
     * halved: spread 20 gives 30 degrees each side. The ring is inset by half the stroke so it
     * stays inside squareBounds, and 2-degree ticks mark heading -90, +90 and +180.
     */
    private void drawIndicator( Canvas canvas )
    {
    	if ( headingAngle != Integer.MIN_VALUE )
    	{
        	final int angle = headingAngle;
        	final int spread = MyUtils.clamp( 40, this.spread + 40, 360 ) / 2;

        	final float sw = 0.5f * arcPaint.getStrokeWidth();

    		arcBounds.set( squareBounds );
    		arcBounds.inset( sw, sw );

    		final float size = Math.min( arcBounds.width(), arcBounds.height() );
    		canvas.drawCircle( arcBounds.centerX(), arcBounds.centerY(), 0.5f * size, ringPaint );

            canvas.drawArc( arcBounds, angle - 90 - 1, 2, false, ringPaint );
            canvas.drawArc( arcBounds, angle + 90 - 1, 2, false, ringPaint );
            canvas.drawArc( arcBounds, angle + 180 - 1, 2, false, ringPaint );

            canvas.drawArc( arcBounds, angle - spread, 2 * spread, false, arcPaint );
    	}
    }
    
    /**
     * Radius is 14% of the side, rounded, so 100 px gives 14. Drawing order is background,
     * indicator, then the icon inset on each side, so the icon is on top.
     */
    private void drawRoundedBackground( Canvas canvas, float side )
    {
        final float cornerRadius = Math.round( 0.14f * side );
        canvas.drawRoundRect( squareBounds, cornerRadius, cornerRadius, backgroundPaint );
        
        if ( iconDrawable == null || scaledBitmap != sourceBitmap2 )
        {
        	updateDrawable();
        }
        
    	drawIndicator( canvas );
        
        if ( iconDrawable != null )
        {
        	final int left = Math.round( insetBounds.left + inset );
        	final int right = Math.round( insetBounds.right - inset );
        	final int top = Math.round( insetBounds.top + inset );
        	final int bottom = Math.round( insetBounds.bottom - inset );
        	
        	iconBounds.set( left, top, right, bottom );
        	iconDrawable.setBounds( iconBounds );
        	iconDrawable.draw( canvas );
        }
    }

    public boolean isChecked()
    {
        return checked;
    }
    
    /**
     * Re-applying the color with the new flag makes a switch to unchecked tint the view tree and
     * the indicator paints.
     */
    public void setChecked( boolean checked )
    {
    	if ( checked != this.checked )
    	{
    		this.checked = checked;

    		setStateColor( this.stateColor );

    		postInvalidate();
    	}
    }
    
    /**
     * Clamps both angles to ±720 and snaps them to multiples of 5 so small changes cause no
     * redraw: 47 becomes 45, 48 becomes 50. spread is stored as given.
     */
    public void setAngles( int headingAngle, int tiltAngle, int spread )
    {
    	headingAngle = MyUtils.clamp( -720, headingAngle, 720 );
    	tiltAngle = MyUtils.clamp( -720, tiltAngle, 720 );
    	
    	// Snap to multiples of 5 degrees
    	headingAngle = 5 * Math.round( (float)headingAngle / 5f );
    	tiltAngle = 5 * Math.round( (float)tiltAngle / 5f );

    	if ( this.headingAngle != headingAngle ||
    		 this.tiltAngle != tiltAngle ||
    		 this.spread != spread )
    	{
    		this.headingAngle = headingAngle;
    		this.tiltAngle = tiltAngle;
    		this.spread = spread;

    		postInvalidate();
    	}
    }

    /**
     * Uses the largest square centered in the view: a 200x100 view gives x 50..150. A zero size
     * leaves the previous bounds.
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
    	if ( canvas != null )
    	{
            final int canvasWidth = super.getWidth();
            final int canvasHeight = super.getHeight();

            if ( canvasWidth > 0 && canvasHeight > 0 )
            {
                if ( canvasHeight < canvasWidth )
                {
                    squareBounds.set( (canvasWidth - canvasHeight) / 2f, 0, (canvasWidth + canvasHeight) / 2f, canvasHeight );
                    insetBounds.set( squareBounds );
                }
                else
                {
                    squareBounds.set( 0, (canvasHeight - canvasWidth) / 2f, canvasWidth, (canvasWidth + canvasHeight) / 2f );
                    insetBounds.set( squareBounds );
                }
            }
            
            if ( checked )
            {
    	        canvas.setDrawFilter( drawFilter );
    	        
                if ( canvasWidth > 0 && canvasHeight > 0 )
                {
                    if ( canvasHeight < canvasWidth )
                    {
                    	drawRoundedBackground( canvas, canvasHeight );
                    }
                    else
                    {
                    	drawRoundedBackground( canvas, canvasWidth );
                    }
    	        }
            }
            else
            {
            	drawIndicator( canvas );
            	
            	super.onDraw( canvas );
            }
    	}
    }
    
    /**
     * The equality shortcut applies only when checked. Checked, only the background paint changes
     * and a redraw is posted; unchecked, the view tree is tinted, the ring gets the color at alpha
     * 0x30 and the arc gets it unchanged.
     */
    public void setStateColor( int color )
    {
    	if ( color != stateColor || checked == false )
    	{
    		this.stateColor = color;
    		backgroundPaint.setColor( color );
    		
    		if ( checked )
    		{
    			postInvalidate();
    		}
    		else
    		{
    			ActivitySummary.tintViewTree( this, color );

    			ringPaint.setColor( withAlpha( color ) );
    			arcPaint.setColor( color );
    		}
        }
    }

    public void reset()
    {
    	if ( headingAngle != Integer.MIN_VALUE || tiltAngle != Integer.MIN_VALUE )
    	{
    		tiltAngle = headingAngle = Integer.MIN_VALUE;
    		spread = 0;
    		postInvalidate();
    	}
    }
}
