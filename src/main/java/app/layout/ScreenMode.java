/*
 * The two screen modes, each carrying a label that toString returns, so they print as "Main" and
 * "Overview".
 */
package app.layout;

public enum ScreenMode {
    Main("Main"),
    Overview("Overview");


    final String label;


    ScreenMode(String label) {
        this.label = label;
    }



    String getLabel() {
        return label;
    }



    @Override
    public String toString() {
        return getLabel();
    }
}
