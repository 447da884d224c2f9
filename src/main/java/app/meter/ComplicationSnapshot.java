package app.meter;

/**
 * Mutable holder with no constructor logic; slots start null and numbers start at zero until
 * assigned.
 */
public class ComplicationSnapshot {
    public int index;
    public boolean enabled;

    public Slot topSlot;
    public Slot bottomSlot;
    public Slot centerSlot;
    public CharSequence title;
    public CharSequence summary;
    public String label;
    public String tooltip;
    public String iconName;
    public double progress;

    public static class Slot {
        public int index;

        public Slot(int value) {
            index = value;
        }
    }
}
