/*
 * Extends b_2 with null and zero constructor arguments and adds a public active flag.
 */
package app.progress;

public final class CustomProgressIndicator extends com.google.android.material.progressindicator.b_2 {
    protected CustomProgressIndicator() {
        super(null, null, 0, 0);
    }

    public boolean active;
}
