/*
 * A themed layout cell that hands almost all of its work to one Speedometer helper it creates with
 * itself as the host. The constructor loads the helper's labels and sets the accessibility
 * description. Size changes, drawing, color and theme changes, resets and JSON state are forwarded
 * to the helper after the base class has done its part. Callers send new readings with
 * updateSpeedo and animation work with postSpeedo.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.dorvero.urbanbiker.R;

import org.json.JSONObject;

import app.collect.JsonHelper;
import app.layout.Identifiable;
import app.layout.ThemedCellView;

import app.util.AppUtils;

/**
 * View, speedometer
 * 
 */
public class SpeedometerView extends ThemedCellView implements Identifiable
{
	//================================================================================
    // Variables
    //================================================================================
	private final Speedometer speedo = new Speedometer(this);


	//================================================================================
    // Constructors
    //================================================================================
	public SpeedometerView(Context i_context)
	{
		super(i_context);

		setupSpeedo();
	}

	//================================================================================
    // Static
    //================================================================================
	//--------------------------------------------------------------------------------
	public static JSONObject getMockSpeedoJson()
    {
        JSONObject mockJson = new JSONObject();

        // The mock JSON holds only the view-type name and nothing from the speedometer's own
        // state.
        JsonHelper.putString(mockJson, "type", Identifiable.ViewType.Speedo.getTypeName());

        return mockJson;
    }

	//================================================================================
    // Methods
    //================================================================================
	//--------------------------------------------------------------------------------
	private void setupSpeedo()
	{
		speedo.refreshLabels();
		// Gives accessibility services a spoken name for this view.
		setContentDescription(AppUtils.getCachedString(R.string.infoSpeedometerTitle));
	}
	
    //--------------------------------------------------------------------------------
	private void setAttrs(AttributeSet i_attrs)
	{
	}

	//--------------------------------------------------------------------------------
	public void updateSpeedo(double i_speed, double i_maxSpeed, double i_avgSpeed, long i_timeStamp, boolean i_updatePace)
	{
		if (null != speedo)
		{
	   		speedo.setMetric(this, i_updatePace);
			// Current, maximum and average speed are passed together with their timestamp as one
			// update.
			speedo.setSpeed(i_speed, i_maxSpeed, i_avgSpeed, i_timeStamp);
		}
	}

	//--------------------------------------------------------------------------------
	public void postSpeedo(Runnable i_updateSpeedText)
	{
		if (null != speedo)
		{
			// Hands the runnable to the helper's animation start.
			speedo.startAnimation(i_updateSpeedText);
		}
	}

	//================================================================================
    // Overrides / overloads
    //================================================================================
	//--------------------------------------------------------------------------------
	@Override
	public JSONObject toJson()
    {
        JSONObject json = super.toJson();

        // The helper adds its state to the base object and returns the JSON to save.
        return speedo.saveState(json);
    }

	//--------------------------------------------------------------------------------
	@Override
	public boolean fromJson(JSONObject i_json)
    {
        // The helper state is loaded only when the base class accepted the JSON; otherwise the
        // base result is returned unchanged.
        boolean success = super.fromJson(i_json);

        if ((null != i_json) && success)
        {
            return speedo.loadState(i_json);
        }

        return success;
    }

    //--------------------------------------------------------------------------------
	@Override
	public synchronized boolean refresh(boolean i_shouldReset)
	{
		if (i_shouldReset)
		{
            // The helper is reset before the base refresh runs.
            speedo.reset();
		}

		return super.refresh(i_shouldReset);
	}

	//--------------------------------------------------------------------------------
	public Speedometer getSpeedo()
	{
		return speedo;
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onSizeChanged2(int i_w, int i_h)
	{
		// This size hook passes the width and height to the helper's openMenu.
		speedo.openMenu(i_w, i_h);
	}

	//--------------------------------------------------------------------------------
	@Override
	public void setColors(int i_backgroundColor, int i_graphicsColor)
    {
		if (null != speedo)
		{
			// The two-color path sets the background and one graphics color.
			speedo.applyColors(i_backgroundColor, i_graphicsColor);
		}
    }

	//--------------------------------------------------------------------------------
	@Override
	public void setColorsFull(int i_backgroundColor, int i_primaryColor, int i_secondaryColor)
    {
		// The full scheme path sets the background, primary and secondary colors.
		speedo.applyColorScheme(i_backgroundColor, i_primaryColor, i_secondaryColor);
    }

	//--------------------------------------------------------------------------------
	@Override
	public void onThemeLoaded()
	{
		if (null != speedo)
		{
			// The labels are reloaded whenever a theme is applied.
			speedo.reloadLabels();
		}
	}

	//--------------------------------------------------------------------------------
	@Override
    protected void onDraw(Canvas i_canvas)
    {
		// The base class draws first, so the speedometer is painted on top of the cell background.
		super.onDraw(i_canvas);

		if (null != speedo)
		{
			speedo.onDraw(i_canvas);
		}
    }

	//--------------------------------------------------------------------------------
	@Override
    protected void onSizeChanged(int i_w, int i_h, int i_oldw, int i_oldh)
    {
    	super.onSizeChanged(i_w, i_h, i_oldw, i_oldh);
    	
		if (null != speedo)
		{
			// Keeps the helper's drawing size equal to the view's new size.
			speedo.setSize(i_w, i_h);
		}
    }

	//--------------------------------------------------------------------------------
	@Override
	protected void onWindowVisibilityChanged(int i_visibility)
    {
		super.onWindowVisibilityChanged(i_visibility);
    }

	//--------------------------------------------------------------------------------
	protected void setUnitsModeMetric(boolean i_mode)
    {
		if (null != speedo)
		{
			// Passes this view as the host together with the units flag.
			speedo.setMetric(this, i_mode);
		}
    }
}
