package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the app from the manifest's
 * launcher, ActivityLauncher, with the real App, follows the screens it opens and saves a PNG of
 * the last one to the file named by -Dstart.screenshot (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName("com.dorvero.urbanbiker.ActivityLauncher");
        } catch (ClassNotFoundException e) {
            System.out.println("START: ActivityLauncher is not in the build yet (see pom.xml's excludes)");
            throw e;
        }
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        for (int hop = 0; hop < 3; hop++) {
            Intent next = null;
            // The screens post their next step to the app's own threads and to the main looper with
            // delays: let both run for up to five seconds of app time. The launcher always opens the
            // next screen once the app has loaded: on a loaded machine its threads may take longer, so
            // it is waited for with the clock held, for up to a minute.
            for (int step = 0; (step < 50 || (hop == 0 && step < 3000)) && next == null; step++) {
                Thread.sleep(20);
                if (step < 50) Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                else Shadows.shadowOf(Looper.getMainLooper()).idle();
                next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) break;
            System.out.println("START: " + activity.getClass().getSimpleName() + " opens " + next.getComponent().getClassName());
            cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("start.screenshot", "target/start.png"));
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("START: reached " + activity.getClass().getName() + ", screenshot " + out.getAbsolutePath());
    }
}
