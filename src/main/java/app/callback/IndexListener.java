/*
 * Callback for a selected item index and for a changed item range.
 */
package app.callback;

public interface IndexListener {
    void onItemSelected(int index);

    void onItemRangeChanged(int start, int count);
}
