package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.Prefs;
import app.tracking.ProfileManager;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profiles screen as the drawer opens it: create (a copy of the current profile), rename,
 * switch and delete, each through the row menu and the screen's own dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp") // every profile row in view
public class ProfilesTest
{
    private static void settle() throws InterruptedException
    {
        // The list loads after a 10 ms post and an AsyncTask; rows load in AsyncTasks too.
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static AlertDialog latestDialog() throws InterruptedException
    {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static View row(ActivityProfiles activity, String name)
    {
        RecyclerView list = activity.findViewById(R.id.profilesList);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView text = list.getChildAt(i).findViewById(R.id.profileName);
            if (text != null && name.contentEquals(text.getText()))
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static ListView listIn(View view)
    {
        if (view instanceof ListView)
        {
            return (ListView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens a row's menu with a long press and picks the entry with the given title. */
    private static void menu(ActivityProfiles activity, String name, int titleResId) throws InterruptedException
    {
        assertTrue(row(activity, name).performLongClick());
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = listIn(popup.getContentView());
        String title = activity.getString(titleResId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (title.contentEquals(item.getTitle()))
            {
                list.performItemClick(null, i, item.getItemId());
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private static UUID idOf(String name)
    {
        for (UUID id : ProfileManager.getProfileUuids())
        {
            if (name.equals(ProfileManager.getProfileName(id)))
            {
                return id;
            }
        }
        return null;
    }

    @Test
    public void createRenameSwitchAndDeleteProfiles() throws Exception
    {
        ActivityProfiles activity = Robolectric.buildActivity(ActivityProfiles.class).setup().get();
        settle();
        Prefs.initialize(activity);
        UUID first = ProfileManager.getCurrentUuid();
        assertNotNull(first);
        Prefs.setGpsUpdateFreq(2.0);

        // Create: the new profile copies the settings of the current one.
        shadowOf(activity).clickMenuItem(R.id.actionAdd);
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.profileName)).setText("Commute");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        UUID commute = idOf("Commute");
        assertNotNull(commute);
        row(activity, "Commute");

        // Rename through the row menu's Edit entry.
        menu(activity, "Commute", R.string.menuEdit);
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.profileName)).setText("Work");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Work", ProfileManager.getProfileName(commute));

        // Switch (confirmed when GPS is allowed): the copied setting comes into force with the
        // profile.
        Prefs.setGpsUpdateFreq(0.5);
        menu(activity, "Work", R.string.menuSwitchProfile);
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing())
        {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        assertTrue(ProfileManager.isCurrent(commute));
        assertEquals(2.0, Prefs.getGpsUpdateFreq(), 1e-9);

        // Delete the profile that is no longer current.
        String firstName = ProfileManager.getProfileName(first);
        menu(activity, firstName, R.string.menuDelete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(ProfileManager.hasProfile(first));
    }
}
