/*
 * Base view for one cell of a meter layout. It holds the cell's identity (a lazily created UUID),
 * a config string, horizontal and vertical weights that also update the view's bias through
 * ViewUtils, and outline settings. Subclasses supply the coloring through setColors and
 * setColorsFull, and may override the empty hooks onSizeChanged2, interpolate and onThemeLoaded.
 * The static menu builders create the layout context menu for the cell under the cursor.
 * addLayoutMenu decides which submenus appear from the cell count, edit mode, the cell's position
 * and its weight, and fills each direction submenu through addInsertMenu.
 */
package app.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.MeterView;

import org.json.JSONObject;

import java.util.UUID;

import app.tracking.TrackingManager;
import app.ui.ViewUtils;

public abstract class BaseCellView extends View implements Identifiable {
    protected volatile UUID uuid = null;
    protected volatile String config = "";

    /**
     * Both weights start at 1, and their setters never store less than 0.1.
     */
    protected volatile float weightHoriz = 1.0f;
    protected volatile float weightVert = 1.0f;

    private volatile boolean drawOutlines = false;
    private volatile int outlineColorVal = 0;


    public BaseCellView(Context context) {
        super(context);
    }



    public BaseCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * Fills a direction submenu; mode is the id of the submenu it lives in and becomes each item's
     * group id, so a handler can tell which submenu an item came from. Mode 86 (row move) gets
     * Top, Up, Down and Bottom, and mode 81 (cell move) gets only Left and Right, filtered by
     * index. Any other mode gets Insert above, left, right and below. Example: mode 81 with index
     * 2 shows only Right, index 1 only Left, and index 3 both.
     */
    public static void addInsertMenu(SubMenu meterMenu, int mode, Context context, int index) {
        if (mode == 86) {
            meterMenu.add(mode, 84, 0, R.string.menuTop).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_top));
            meterMenu.add(mode, 73, 0, R.string.menuUp).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_up));
        } else if (mode != 81) {
            meterMenu.add(mode, 73, 0, R.string.menuInsertAbove).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_up));
        }

        // The left and right filters also apply to mode 86, but addLayoutMenu always passes index
        // 0 there, so that submenu never shows Left or Right.
        if (((mode == 81) || (mode == 86)) && (index % 2 == 0)) {
            // No left entry when moving at an even index.
        } else {
            meterMenu.add(mode, 71, 0, R.string.menuInsertLeft).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_left));
        }

        if (((mode == 81) || (mode == 86)) && (index <= 1)) {
            // No right entry when moving at index 0 or 1.
        } else {
            meterMenu.add(mode, 72, 0, R.string.menuInsertRight).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_right));
        }

        if (mode == 86) {
            meterMenu.add(mode, 74, 0, R.string.menuDown).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_down));
            meterMenu.add(mode, 85, 0, R.string.menuBottom).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_bottom));
        } else if (mode != 81) {
            meterMenu.add(mode, 74, 0, R.string.menuInsertBelow).setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_arrow_down));
        }
    }


    /**
     * viewBelowCursor must not be null, since its UUID and weight are read.
     */
    public static void addLayoutMenu(Menu menu, Context context, BaseCellView viewBelowCursor) {
        SubMenu layoutMenu = menu.addSubMenu(0, 56, 0, R.string.menuLayout)
            .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));

        final int indexBelowCursor = MeterView.getCellPosition(context, viewBelowCursor.getUuid());
        final boolean fullscreen = MeterView.isEditMode(context);

        // The whole Insert submenu is left out once the layout holds 100 or more cells.
        if (MeterView.getCellCount(context) < 100) {

            final SubMenu hostMeterInsertMenu = layoutMenu.addSubMenu(0, 70, 0, R.string.menuInsert)
                .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_add));
            {
                final SubMenu meterMenu = hostMeterInsertMenu.addSubMenu(0, 78, 0, R.string.menuInsertMeter)
                    .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_settings_meters));
                // Insert submenus pass index 0; the index only affects modes 81 and 86.
                addInsertMenu(meterMenu, 78, context, 0);
            }
            {
                final SubMenu meterMenu = hostMeterInsertMenu.addSubMenu(0, 79, 0, R.string.menuInsertSpeedo)
                    .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_settings_speedometer));
                addInsertMenu(meterMenu, 79, context, 0);
            }

            // fullscreen here is the edit-mode flag read above.
            if (!fullscreen && AppPrefs.isTrackingButtonFreePlacement()) {
                final SubMenu meterMenu = hostMeterInsertMenu.addSubMenu(0, 76, 0, R.string.menuInsertRecButton)
                    .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));
                addInsertMenu(meterMenu, 76, context, 0);
            }
        }

        {
            final SubMenu rowMoveMenu = layoutMenu.addSubMenu(0, 86, 0, R.string.menuMoveRow)
                .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_move_row));

            addInsertMenu(rowMoveMenu, 86, context, 0);
        }

        // Moving, widening and narrowing are offered only for a cell at a position above 0.
        if (indexBelowCursor > 0) {
            final SubMenu meterMoveMenu = layoutMenu.addSubMenu(0, 81, 0, R.string.menuMove)
                .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_toggle));

            addInsertMenu(meterMoveMenu, 81, context, indexBelowCursor);

            final float weightInRow = viewBelowCursor.getWeightHoriz();
            // Widen is offered below weight 5 and Narrow above weight 1: weight 1 offers only
            // Widen, weight 5 only Narrow, and weight 3 both.
            if (weightInRow < 5.0f) {
                layoutMenu.add(0, 82, 0, R.string.menuWiden)
                    .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_widen));
            }

            if (weightInRow > 1.0f) {
                layoutMenu.add(0, 83, 0, R.string.menuNarrow)
                    .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_narrow));
            }
        }


        // Remove is always present, whatever the branches above chose.
        layoutMenu.add(0, 57, 0, R.string.menuRemove)
            .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_clear));

        if (fullscreen) {
            layoutMenu.add(0, 77, 0, R.string.menuRemoveRecButton)
                .setIcon(TrackingManager.getTintedDrawable(context, R.drawable.ic_menu_blank));
        }
    }



    public void onSizeChanged2(int width, int height) {
    }

    public void interpolate(float t) {
    }

    public abstract void setColors(int savingColor, int recordingColor);
    /**
     * Uses the same color for the background and the recording slot.
     */
    public void setColorsUniform(int bg1, int fg) { setColorsFull(bg1, fg, bg1); }
    public abstract void setColorsFull(int bg1, int fg, int recording);

    public void onThemeLoaded() {
    }




    public BaseCellView setOutlineColorVal(int val) {
        this.outlineColorVal = val;
        return this;
    }



    public int getOutlineColorVal() {
        return outlineColorVal;
    }




    public boolean isDrawOutlines() {
        return drawOutlines;
    }



    public void setDrawOutlines(boolean draw) {
        this.drawOutlines = draw;
    }



    @Override
    public Identifiable setConfig(String val) {
        // A null value is ignored and the previous config is kept.
        if (val != null) config = val;
        return this;
    }

    /**
     * Delegates to the interface default; ThemedCellView builds on this through super.toJson and
     * super.fromJson.
     */
    @Override
    public JSONObject toJson() {
        return Identifiable.super.toJson();
    }

    @Override
    public boolean fromJson(JSONObject data) {
        return Identifiable.super.fromJson(data);
    }

    @Override
    public String getConfig() {
        return config;
    }

    @Override
    public UUID getUuid() {
        // Created on first request, so a cell without a stored UUID still gets one that stays
        // fixed until setUuid replaces it.
        if (uuid == null) {
            uuid = Identifiable.createUuid();
        }

        return uuid;
    }


    @Override
    public void setUuid(UUID newUuid) {
        // Null is ignored, so an existing UUID is never cleared.
        if (newUuid != null) {
            uuid = newUuid;
        }
    }


    @Override
    public float getWeightHoriz() {
        return weightHoriz;
    }


    @Override
    public void setWeightHoriz(float weight) {
        // Clamped to at least 0.1; for example, 0 or a negative weight stores 0.1, which is also
        // the value passed on to the bias.
        weightHoriz = Math.max(0.1f, weight);

        ViewUtils.setHorizontalBias(this, weightHoriz);
    }


    @Override
    public float getWeightVert() {
        return weightVert;
    }


    @Override
    public void setWeightVert(float weight) {
        weightVert = Math.max(0.1f, weight);

        ViewUtils.setVerticalBias(this, weightVert);
    }
}
