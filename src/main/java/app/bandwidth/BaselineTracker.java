/*
 * Tracks the peak of positive readings and a running average of non-positive ones, and clears the
 * peak when the signal goes inactive or finishes.
 */
package app.bandwidth;

public class BaselineTracker {
    public final double defaultValue = -.3d;

    private volatile double maxSeen = 0d;
    private volatile double average = defaultValue;
    private volatile double count = 0d;

    private void addSample(double tc1) {
        // Incremental mean: from an average of -2 over one sample, adding -4 gives (-2·1 - 4)/2 =
        // -3.
        this.average = (this.average * this.count + tc1) / (this.count + 1d);
        this.count += 1d;
    }

    private void reset() {
        this.average = defaultValue;
        this.count = 0d;
    }

    public double getAverage() {
        return average;
    }

    public double update(double tc1, estimation.InputSignal signal) {
        // With a null signal, non-positive readings change nothing and the current peak is
        // returned.
        if (tc1 > 0d) {
            if (tc1 > maxSeen) {
                maxSeen = tc1;
            }
        } else if (signal != null) {
            // An inactive signal ends a positive run: the average restarts only if a peak had been
            // seen, then the reading joins it.
            if (!signal.isActive()) {
                if (maxSeen > 0d) {
                    reset();
                }

                maxSeen = 0d;
                addSample(tc1);
            } else if (signal.isFinished()) {
                maxSeen = 0d;
            }
        }

        return maxSeen;
    }
}
