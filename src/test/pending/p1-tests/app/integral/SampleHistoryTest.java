package app.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A metric's recorded history: values between and around the stored samples, and steps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SampleHistoryTest {

    private static final long S = 1_000_000_000L;

    @Test
    public void valuesBetweenSamplesAreInterpolatedAndNearTheEndsHeld() {
        SampleHistory history = new SampleHistory();
        history.add(10.0, 1 * S);
        history.add(20.0, 3 * S);
        assertEquals(15.0, history.valueAt(2 * S), 1e-9);
        // past the newest sample, within the 0.75 s tolerance
        assertEquals(20.0, history.valueAt(3 * S + S / 2), 1e-9);
        assertFalse(Smoothing.isValid(history.valueAt(5 * S)));
        // before the oldest sample, within the 2.75 s window
        assertEquals(10.0, history.valueAt(S / 2), 1e-9);
        // samples closer than 0.5 s to the last are not stored
        assertFalse(history.add(25.0, 3 * S + S / 4));
    }

    @Test
    public void aChangedValueIsRecordedAsAStep() {
        SampleHistory history = new SampleHistory();
        history.add(10.0, 1 * S);
        history.addValue(20.0, 3 * S);
        // the old value holds until the change, so there is no ramp between the samples
        assertEquals(10.0, history.valueAt(2 * S), 1e-9);
        assertEquals(20.0, history.valueAt(3 * S + 1), 1e-9);
        assertEquals(3 * S, history.timeAt(10.0));
    }
}
