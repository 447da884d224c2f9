package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The launcher's shortcuts (the manifest's shortcuts meta-data) open history, sensors and about through ActivityTemp. */
@RunWith(RobolectricTestRunner.class)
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
}
