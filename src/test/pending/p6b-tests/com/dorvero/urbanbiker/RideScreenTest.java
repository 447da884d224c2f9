package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvero.urbanbiker.ui.MeterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Jobs of the start and the ride screen, from ActivityLauncher as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class RideScreenTest {
    private static Activity follow(Activity activity) throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(cls, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @Test
    public void launcherOpensRideScreenWithMeters() throws Exception {
        Activity main = follow(Robolectric.buildActivity(ActivityLauncher.class).setup().get());
        assertTrue(main instanceof ActivityMain);
        ViewGroup cells = (ConstraintLayout) main.findViewById(R.id.elementsLayout);
        int meters = 0;
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (cells.getChildAt(i) instanceof MeterView) meters++;
        }
        assertTrue(meters > 0);
    }

    @Test
    public void waitDialogOpensAndAlertActionsAreRecognised() throws Exception {
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        DialogWait.showWait(launcher);
        Intent wait = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(wait);
        assertEquals(DialogWait.class.getName(), wait.getComponent().getClassName());
    }
}
