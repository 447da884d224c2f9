/*
 * Plain holder for one rendered complication: title resource, playing state, three icon slots,
 * value texts, unit, fraction, factor and color, with Slot wrapping a single index.
 */
package app.meter;

public class ComplicationSnapshot {
    public int titleRes;
    public boolean playing;

    public Slot secondIcon;
    public Slot thirdIcon;
    public Slot icon;
    public CharSequence value;
    public CharSequence secondValue;
    public CharSequence unit;
    public CharSequence thirdValue;
    public CharSequence fraction;
    public double factor;
    public int color;

    public static class Slot {
        public int index;

        public Slot(int value) {
            index = value;
        }
    }
}
