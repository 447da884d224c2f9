/*
 * Adds refreshNow, which by default just performs an ordinary refresh.
 */
package app.tracking;

public interface RefreshNowable extends Refreshable {
	
	default public void refreshNow() {
		refresh();
	}
}
