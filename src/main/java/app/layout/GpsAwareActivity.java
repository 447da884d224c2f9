package app.layout;

import org.json.JSONObject;

import java.util.UUID;

/**
 * A screen that hosts a meter layout: its cells ask it to insert, move and remove cells, to apply
 * or save the layout, and about its screen mode.
 */
public interface GpsAwareActivity
{
	ScreenMode getScreenMode();

	/**
	 * Inserts a new cell of the given type beside the cell id; action picks the side.
	 */
	void insertElement(UUID id, Identifiable.ViewType type, int action);

	void onElementMoved(UUID id, int action);

	/**
	 * Removes the cell, unless it is the last one.
	 */
	void onElementSelected(UUID id);

	int getGaugeCount();

	int getElementSides(UUID id);

	void importLayout(JSONObject layout);

	void lockMeters();

	void saveLayout();

	void refresh();

	/**
	 * True when the layout holds a record button.
	 */
	boolean hasGpsButton();

	/**
	 * Removes the record buttons from the layout.
	 */
	void resetLayout();
}
