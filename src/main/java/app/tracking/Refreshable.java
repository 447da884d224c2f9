/*
 * Declares a single refresh operation that every implementer must provide.
 */
package app.tracking;

public interface Refreshable {
	
	public void refresh();
}
