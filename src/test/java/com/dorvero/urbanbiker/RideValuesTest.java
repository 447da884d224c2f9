package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.meter.RideTotals;
import app.prefs.Prefs;
import app.util.AppUtils;
import lib.sublimis.utils.FileUtils;

/**
 * The values a ride shows and keeps, from the start: two rides in a row, each out 333 m climbing
 * 20 m and back down, finished with the app's Finish. The notification shows the ride's distance,
 * the voice tallies count the ride's distance and its radius (out, then back), and the saved ride
 * keeps its distance and its uphill and downhill slope averages.
 */
@RunWith(RobolectricTestRunner.class)
public class RideValuesTest
{
    private static String spoken()
    {
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? "" : String.join("|", shadowOf(tts).getSpokenTextList());
    }

    private static String texts(View v)
    {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        final StringBuilder b = new StringBuilder();
        for (int i = 0; (v instanceof ViewGroup) && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The texts of the ride service's foreground notification. */
    private static String notification(int id)
    {
        final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return texts(shadowOf(manager).getNotification(id).contentView.apply(RuntimeEnvironment.getApplication(), null));
    }

    /** One fix a second, 5.55 m apart: 60 north climbing 20 m, then 60 back south down to where it began. */
    private static void outAndBack() throws InterruptedException
    {
        for (int i = 1; i <= 120; i++)
        {
            final int away = i <= 60 ? i : 120 - i;
            FromStart.play(FromStart.fix(46.0 + away * 0.00005, 14.5, 300 + away / 3.0, 5.55f));
        }
    }

    /** Holds the ride button to pause, then the Finish button saves the ride; returns its saved summary. */
    private static RideTotals finish(ActivityMain main) throws InterruptedException
    {
        final int saved = ChartStorage.getTrackFiles().size();
        FromStart.holdRideButton(main);
        assertTrue(FromStart.settle(app.tracking.TrackingManager::isPaused));
        FromStart.settle(() -> false);
        main.findViewById(R.id.finishButton).performClick();
        FromStart.next(main);
        for (int i = 0; i < 5 && ChartStorage.getTrackFiles().size() == saved; i++) FromStart.settle(() -> ChartStorage.getTrackFiles().size() > saved);
        final List<File> files = new ArrayList<>(ChartStorage.getTrackFiles());
        assertEquals(saved + 1, files.size());
        files.sort(ChartStorage.getTrackComparator());
        // The archive shows before the app has finished writing it.
        final TrackInfo[] info = new TrackInfo[1];
        FromStart.settle(() -> (info[0] = ChartStorage.loadInfo(new FileUtils.FileSet(new File[] {files.get(0)}))) != null);
        assertNotNull(info[0]);
        return info[0].bounds;
    }

    @Test
    public void twoRidesShowSpeakAndKeepTheirOwnValues() throws Exception
    {
        FromStart.grantLocation();
        // A returning user's sound settings: speech on, a distance tally and a radius tally every 0.1 km.
        Prefs.setSpeechMasterSwitch(true);
        Prefs.setSoundEffectsTallyDistance(0.1);
        Prefs.setSoundEffectsTallyRadius(0.1);
        final ActivityMain main = FromStart.start();

        int id = 0;
        for (int ride = 1; ride <= 2; ride++)
        {
            final ServiceController<ServiceMain> service = FromStart.startRide(main);
            if (id == 0) id = shadowOf(service.get()).getLastForegroundNotificationId();
            if (app.tracking.TrackingManager.isPaused())
            {
                // After a Finish the ride button stays paused: holding it starts the resume countdown, a tap resumes at once.
                FromStart.holdRideButton(main);
                FromStart.settle(() -> false);
                main.findViewById(R.id.gpsButtonLayout).performClick();
                assertTrue(FromStart.settle(() -> !app.tracking.TrackingManager.isPaused()));
            }
            final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            final int said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size();

            outAndBack();
            final String meters = AppUtils.getCachedString(R.string.speechUnitManyMeters);
            final java.util.function.Supplier<String> tallies = () -> {
                final List<String> all = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
                return String.join("|", all.subList(said, all.size()));
            };
            for (int i = 0; i < 3; i++) FromStart.settle(() -> tallies.get().contains("600 " + meters) && tallies.get().contains(AppUtils.getCachedString(R.string.speechDecreasing)));

            // The notification's default slot shows this ride's distance (0.66 km), not the total of both rides; the
            // service refreshes it every 3 s.
            final int slot = id;
            final String km = "(?s).*\\b0\\.6\\d*[\\s\\u00a0]km\\b.*";
            FromStart.settle(() -> notification(slot).matches(km));
            assertTrue(notification(id), notification(id).matches(km));
            // The tallies: this ride's 100 m ... 600 m, and its radius first increasing, then decreasing.
            assertTrue(tallies.get(), tallies.get().contains("600 " + meters) && !tallies.get().contains(AppUtils.getCachedString(R.string.speechUnitOneKilometer)));
            assertTrue(tallies.get(), tallies.get().contains(AppUtils.getCachedString(R.string.speechIncreasing))
                    && tallies.get().contains(AppUtils.getCachedString(R.string.speechDecreasing)));

            // The saved ride: its own 666 m, about 6 % average uphill and 6 % average downhill.
            final RideTotals saved = finish(main);
            assertEquals(666.0, saved.getDistance(), 40.0);
            assertEquals(6.0, saved.getSlopeAverage(), 2.0);
            assertEquals(-6.0, saved.getSlopeAverage2(), 2.0);
            assertFalse(spoken().isEmpty());
        }
    }
}
