package app.collect;

import android.util.Pair;

/**
 * Thread-safe numeric accumulator with clamping.
 *
 * <p>This class maintains a running total that cannot decrease below its current value.
 *
 */
public class DoubleAccumulator {
   /**
    * Lock for synchronization
    */
   protected final Object lock = new Object();

   /**
    * Current accumulated value
    */
   protected volatile double value = 0;

   /**
    * Updates the accumulator with clamping behavior.
    *
    * @param startingValue the base value before adding
    * @param deltaValue    the change in value (negative values do not update the accumulator)
    * @return a Pair containing:
    *         <ul>
    *           <li>first: the updated accumulated value</li>
    *           <li>second: the smaller of the given change and the actual change applied</li>
    *         </ul>
    */
   public Pair<Double, Double> addClamped(final double startingValue, final double deltaValue) {
      double diffValue;

      synchronized (lock) {
         // Store previous value for calculating actual delta applied
         double bestValue = value;

         // Update value
         if (deltaValue >= 0 && (startingValue + deltaValue) >= value) {
            // Applied only for a non-negative delta whose result is not below the current value.
            // Example: value 10, addClamped(8, 5) sets 13; addClamped(5, 3) leaves 10.
            value = startingValue + deltaValue;
         }

         // Calculate delta
         double delta = deltaValue;
         final double actualDelta = value - bestValue;
         // Gives the change actually applied: 3 and 0 in the examples above. A negative delta is
         // returned unchanged, since min(delta, 0) is delta.
         delta = Math.min(delta, actualDelta);

         // Return result
         diffValue = delta;
         bestValue = value;

         return Pair.create(bestValue, diffValue);
      }
   }

   /**
    * Gets the current accumulated value.
    *
    * @return the current value
    */
   public double get() {
      synchronized (lock) {
         return value;
      }
   }

   /**
    * Resets the accumulated value to zero.
    */
   public void reset() {
      synchronized (lock) {
         value = 0;
      }
   }

   /**
    * Sets the accumulated value to a specific value.
    *
    * <p>This bypasses the clamping logic and directly sets the value.
    *
    * @param value the new value
    */
   public void set(final double value) {
      synchronized (lock) {
         this.value = value;
      }
   }
}
