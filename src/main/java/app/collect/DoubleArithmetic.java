package app.collect;

/**
 * {@link ChangeFilter} arithmetic over double values.
 *
 */
public class DoubleArithmetic extends ChangeFilter {

   // ========================================
   // Filter Implementation Methods
   // ========================================

   @Override
   public Number diff(final Number current, final Number previous) {
      // Subtracts previous from current; both are read as doubles.
      return (current.doubleValue() - previous.doubleValue());
   }

   @Override
   public boolean isBelow(final Number value1, final Number value2) {
      // Double.compare orders NaN above all values and -0.0 below 0.0.
      return (Double.compare(value1.doubleValue(), value2.doubleValue()) < 0);
   }

   @Override
   public boolean isAbove(final Number value1, final Number value2) {
      return (Double.compare(value1.doubleValue(), value2.doubleValue()) > 0);
   }

   @Override
   public Number combine(final Number value1, final Number value2) {
      return (value1.doubleValue() + value2.doubleValue());
   }

   // ========================================
   // Public API
   // ========================================

   /**
    * Gets the current delta as a double.
    *
    * @return the current delta, or null if there is none
    */
   public Double toDouble() {
      synchronized (lock) {
         // Read under the lock inherited from ChangeFilter; null means there is no delta yet.
         return ((delta != null) ? delta.doubleValue() : null);
      }
   }
}
