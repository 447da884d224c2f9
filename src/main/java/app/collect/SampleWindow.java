package app.collect;

import java.util.Arrays;

import app.integral.Smoothing;

/**
 * A thread-safe sliding window of double values using a circular buffer.
 *
 * <p>This class maintains a fixed-size buffer of double values, automatically overwriting
 * the oldest values when the buffer becomes full. It provides various statistical
 * calculations.</p>
 *
 * <p>All public methods are synchronized to ensure thread safety.</p>
 */
public class SampleWindow {

   /**
    * Internal buffer for storing values
    */
   protected final double[] buffer;

   /**
    * Working buffer for sorted values (used for statistics)
    */
   protected double[] sorted = null;

   /**
    * Current write position in the circular buffer
    */
   protected int writeIndex = 0;

   /**
    * Whether the buffer has been filled at least once
    */
   protected boolean full = false;

   /**
    * Maximum capacity of the window
    */
   protected final int capacity;

   // ========================================
   // Constructor & Basic Access
   // ========================================

   /**
    * Creates a new SampleWindow with the specified capacity.
    *
    * @param capacity the maximum number of values to retain
    */
   public SampleWindow(final int capacity) {
      this.capacity = capacity;
      // A negative capacity throws NegativeArraySizeException here.
      this.buffer = new double[capacity];
   }

   /**
    * Gets the value at the specified relative index.
    * <p>
    * Index 0 refers to the most recent value, index 1 to the second most recent, etc.
    * </p>
    *
    * @param index relative position (0 = most recent)
    * @return the value at the specified index
    */
   public synchronized double get(final int index) {
      // writeIndex is the next slot to write, so the latest value sits one slot before it.
      // Example: with capacity 5 and writeIndex 2, index 0 reads slot 1 and index 3 reads slot 3.
      int readIndex = writeIndex - (index + 1);
      readIndex = ((readIndex < 0) ? (readIndex + capacity) : readIndex);

      // Valid for indexes 0 to capacity - 1; before the window is full, indexes at or past size
      // read zeros.
      return buffer[readIndex];
   }

   /**
    * Returns the absolute maximum capacity of this window
    *
    * @return the total amount of values that will be sustained inside this buffer.
    */
   public int capacityOf() {
      return capacity;
   }

   // ========================================
   // Index Operations
   // ========================================

   /**
    * Returns the current number of values in the window.
    *
    * @return the count of stored values
    */
   public synchronized int size() {
      // Before the first wrap, writeIndex equals the number of values written.
      return (!isFull() ? writeIndex : capacity);
   }

   /**
    * Gets the starting index of the first value in the window.
    * <p>
    * This represents the absolute buffer index where the oldest value is stored.
    * </p>
    *
    * @return the starting index
    */
   public synchronized int startIndex() {
      // Reduces to writeIndex - size: 0 before the window is full, writeIndex afterwards.
      int position = (writeIndex - (size() - 1) - 1);
      position = ((position < 0) ? (position + capacity) : position);

      return position;
   }

   // ========================================
   // Core Operations
   // ========================================

   /**
    * Gets the most recent value in the window.
    *
    * @return the latest value
    */
   public synchronized double latest() {
      return get(0);
   }

   /**
    * Calculates the median of all values in the window.
    *
    * @return the median value
    */
   public synchronized double statistic() {
      return lastStatistic(-1);
   }

   /**
    * Calculates the median of the most recent N values.
    *
    * @param subsetSize number of recent values to include (non-positive for all)
    * @return the median value of the subset
    */
   public synchronized double lastStatistic(final int subsetSize) {
      // Copies the window in chronological order into sorted, so the last localSubsetSize entries
      // are the most recent values.
      final int size = snapshot();
      int localSubsetSize = ((subsetSize > 0) ? Math.min(size, subsetSize) : size);

      final double[] sortable = this.sorted;
      final int startIndex = size - localSubsetSize;

      // Sorting in place destroys the chronological order of sorted; each statistic re-copies it
      // through snapshot.
      Arrays.sort(sortable, startIndex, size);

      return Smoothing.median(sorted, startIndex, size);
   }

   /**
    * Calculates the Median Absolute Deviation (MAD) of the most recent N values.
    * <p>
    * MAD measures the median distance of all values from the median value.
    * </p>
    *
    * @param center     the center value to calculate deviations from (typically the median)
    * @param subsetSize number of recent values to include (non-positive for all)
    * @return the MAD value
    */
   public synchronized double medianAbsDeviation(final double center, final int subsetSize) {
      final int size = snapshot();
      int localSubsetSize = ((subsetSize > 0) ? Math.min(size, subsetSize) : size);

      final int startIndex = size - localSubsetSize;

      // Overwrites the snapshot with absolute deviations; the stored window itself is untouched.
      for (int i = startIndex; i < size; i++) {
         sorted[i] = Math.abs(sorted[i] - center);
      }

      Arrays.sort(sorted, startIndex, size);

      // A NaN median, for example from a NaN value, is reported as 0.
      return Smoothing.nanToZero(Smoothing.median(sorted, startIndex, size));
   }

   /**
    * Applies {@link Smoothing#median} to all values in chronological order, without sorting.
    *
    * @return the resulting value
    */
   public synchronized double statisticAll() {
      return recentStatistic(-1);
   }

   /**
    * Applies {@link Smoothing#median} to the most recent N values in chronological order, without sorting.
    *
    * @param subsetSize number of recent values to include (non-positive for all)
    * @return the resulting value
    */
   public synchronized double recentStatistic(final int subsetSize) {

      final int size = snapshot();
      int localSubsetSize = ((subsetSize > 0) ? Math.min(size, subsetSize) : size);

      final double[] sorted = this.sorted;
      final int start = size - localSubsetSize;
      final int end = size;

      // The range is passed in chronological order, unsorted, unlike in lastStatistic.
      return Smoothing.median(sorted, start, end);
   }

   /**
    * Checks if the window has been filled to capacity at least once.
    *
    * @return true if the buffer is full, false otherwise
    */
   public synchronized boolean isFull() {
      return full;
   }

   /**
    * Takes a snapshot of the current window state for statistical calculations.
    * <p>
    * This method linearizes the circular buffer into the sorted array,
    * copying values in chronological order.
    * </p>
    *
    * @return the number of values in the snapshot
    */
   protected synchronized int snapshot() {
      if (this.sorted == null) {
         // Allocated on first use and again after clear, which drops it.
         this.sorted = new double[buffer.length];
      }

      final int size = size();

      if (isFull()) {
         // Buffer is full - need to wrap around
         final int index = startIndex();
         // Example: with capacity 5 and writeIndex 2, the oldest value is at slot 2, so slots 2 to
         // 4 are copied first and then slots 0 and 1.
         final int amt = (capacity - index);

         System.arraycopy(buffer, index, sorted, 0, amt);

         // Index 0 means the buffer is already in chronological order.
         if (index > 0) {
            // Copy wrapped portion
            System.arraycopy(buffer, 0, sorted, amt, index);
         }
      } else {
         // Buffer not full - simple copy
         System.arraycopy(buffer, 0, sorted, 0, size);
      }

      return size;
   }

   /**
    * Adds a new value to the window.
    * <p>
    * If the buffer is full, the oldest value is overwritten.
    * </p>
    *
    * @param value the value to add
    * @return this SampleWindow for method chaining
    */
   public synchronized SampleWindow add(final double value) {
      buffer[writeIndex] = value;
      writeIndex = (writeIndex + 1);

      // Wrapping marks the window full, after which every add overwrites the oldest value.
      if (writeIndex >= capacity) {
         writeIndex = 0;
         full = true;
      }

      return this;
   }

   // ========================================
   // Utility Methods
   // ========================================

   /**
    * Clears all values from the window.
    * <p>
    * Resets the window to initial state, discarding all stored values.
    * </p>
    */
   public synchronized void clear() {
      writeIndex = 0;
      full = false;

      // Zeroed so that reads past size return 0 and not old values.
      Arrays.fill(buffer, 0);

      sorted = null;
   }
}
