package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.dorvero.urbanbiker.ui.MeterView;

import java.util.ArrayList;
import java.util.List;

import app.tracking.TrackingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

/**
 * The launcher's shortcuts (the manifest's shortcuts meta-data) open history, sensors and about through ActivityTemp; an
 * outside app's ride action sent to the launcher runs once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: the ride button's prompt fits its buttons
public class LauncherShortcutsTest
{
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The intents of the shortcuts the launcher activity declares, as a launcher reads them. */
    private static List<Intent> shortcuts() throws Exception
    {
        android.app.Application app = RuntimeEnvironment.getApplication();
        int xml = app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityLauncher.class), PackageManager.GET_META_DATA)
                .metaData.getInt("android.app.shortcuts");
        List<Intent> intents = new ArrayList<>();
        XmlResourceParser parser = app.getResources().getXml(xml);
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
        {
            if (e == XmlPullParser.START_TAG && "intent".equals(parser.getName()))
            {
                intents.add(new Intent(parser.getAttributeValue(ANDROID, "action")).setClassName(
                        parser.getAttributeValue(ANDROID, "targetPackage"), parser.getAttributeValue(ANDROID, "targetClass")));
            }
        }
        return intents;
    }

    @Test
    public void eachShortcutOpensItsScreen() throws Exception
    {
        List<Intent> intents = shortcuts();
        assertEquals(3, intents.size());
        Class<?>[] screens = {ActivityTracks.class, ActivitySensors.class, ActivityAbout.class};
        for (int i = 0; i < intents.size(); i++)
        {
            assertEquals(ActivityTemp.class.getName(), intents.get(i).getComponent().getClassName());
            // ActivityTemp waits for the app to load (through the launcher), then hands its action to
            // the launcher, which opens the ride screen, which opens the screen the action names.
            Activity screen = Robolectric.buildActivity(ActivityTemp.class, intents.get(i)).setup().get();
            List<Class<?>> path = new ArrayList<>();
            for (int hop = 0; hop < 8 && screen != null && screen.getClass() != screens[i]; hop++)
            {
                final Activity from = screen;
                FromStart.settlePatiently(() -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null);
                screen = FromStart.next(screen);
                path.add(screen == null ? null : screen.getClass());
            }
            assertNotNull(path.toString(), screen);
            assertEquals(path.toString(), ActivityMain.class, path.get(path.size() - 2));
            assertEquals(screens[i], screen.getClass());
        }
    }

    /**
     * The launcher started by an explicit Intent, from an outside app with a ride action (its name's last part) or from the
     * home screen (null); returns the Intent it sends to the ride screen.
     */
    private static Intent launcherSends(String action) throws InterruptedException
    {
        final Intent intent = new Intent(action == null ? null : "com.dorvero.intent.AppAction." + action)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityLauncher.class.getName());
        final Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, intent).setup().get();
        final Intent[] next = new Intent[1];
        FromStart.settle(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The ride screen the launcher opens, with its lifecycle (to play the screen going off and the user coming back). */
    private static ActivityController<ActivityMain> rideScreen(Intent intent) throws InterruptedException
    {
        final ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        FromStart.settle(() -> FromStart.count(main.get().getWindow().getDecorView(), MeterView.class) > 0);
        return main;
    }

    /** Whether the ride screen opened the ride button's prompt since last asked. */
    private static boolean promptOpened(ActivityMain main)
    {
        boolean opened = false;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
        {
            opened |= DialogResumePrompt.class.getName().equals(i.getComponent().getClassName());
        }
        return opened;
    }

    @Test
    @Config(instrumentedPackages = "outside.start") // its own sandbox: a new process
    public void anOutsideStartRunsOnceNotAgainAtAReturn() throws Exception
    {
        // An outside app starts the ride through the launcher: the ride screen starts it, and it records.
        FromStart.grantLocation();
        final ActivityController<ActivityMain> main = rideScreen(launcherSends("Start"));
        FromStart.startService();
        assertTrue(FromStart.settle(TrackingManager::isLogging));
        final double latitude = FromStart.ride(46.0, 10, 0.000072);

        // The screen off and on: no prompt opens and the ride records on; the saved ride holds every point.
        promptOpened(main.get());
        main.pause().stop();
        main.restart().resume();
        FromStart.settle(() -> false);
        assertFalse(promptOpened(main.get()));
        assertTrue(TrackingManager.isLogging());
        FromStart.ride(latitude, 10, 0.000072);
        FromStart.saveRide(main.get());
        assertEquals(20, ServiceMainRideTest.savedLatitudes().size());
    }

    @Test
    @Config(instrumentedPackages = "outside.stop") // its own sandbox: a new process
    public void anOutsideStopEndsTheRideAsTheStopButtonDoes() throws Exception
    {
        FromStart.grantLocation();
        final ActivityController<ActivityMain> main = rideScreen(launcherSends(null));
        FromStart.startRide(main.get());
        FromStart.ride(46.0, 10, 0.000072);

        // The outside app's Stop through the launcher, which comes in front of the ride screen and hands the Stop to it.
        main.pause().stop();
        final Intent stop = launcherSends("Stop");
        main.restart().newIntent(stop).resume();
        // The ride ends as with the Stop button: its notification goes, and New saves it with every point.
        final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(FromStart.settle(() -> shadowOf(notifications).getAllNotifications().isEmpty()));
        assertFalse(TrackingManager.isTrackingActive());
        FromStart.answerPrompt(main.get(), R.id.buttonNew);
        assertEquals(10, ServiceMainRideTest.savedLatitudes().size());
    }

    @Test
    @Config(instrumentedPackages = "outside.resume") // its own sandbox: a new process
    public void anOutsideResumeTakesTheStoppedRideUpAsTheRideButtonDoes() throws Exception
    {
        FromStart.grantLocation();
        final ActivityController<ActivityMain> main = rideScreen(launcherSends(null));
        FromStart.startRide(main.get());
        final double latitude = FromStart.ride(46.0, 10, 0.000072);
        main.pause().stop();
        main.restart().newIntent(launcherSends("Stop")).resume();
        final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(FromStart.settle(() -> shadowOf(notifications).getAllNotifications().isEmpty()));

        // The outside app's Resume: the ride screen offers the stopped ride as its ride button does, and Resume records on.
        promptOpened(main.get());
        main.pause().stop();
        main.restart().newIntent(launcherSends("Resume")).resume();
        final Activity prompt = FromStart.next(main.get());
        assertTrue(String.valueOf(prompt), prompt instanceof DialogResumePrompt);
        // A first tap highlights the button, a second applies it.
        FromStart.tap(prompt.findViewById(R.id.buttonResume));
        if (!prompt.isFinishing()) FromStart.tap(prompt.findViewById(R.id.buttonResume));
        assertTrue(FromStart.settleWithin(30, prompt::isFinishing));
        FromStart.startService();
        assertTrue(FromStart.settle(() -> TrackingManager.isLogging() && !shadowOf(notifications).getAllNotifications().isEmpty()));
        // The rider has rolled on 55 m meanwhile (8 m ten seconds after the last fix would be taken for jitter).
        FromStart.ride(latitude + 0.0005, 5, 0.000072);
        FromStart.saveRide(main.get());
        final List<Double> points = ServiceMainRideTest.savedLatitudes();
        assertEquals(points.toString(), 15, points.size());
    }
}
