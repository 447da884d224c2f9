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

import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profiles screen as the ride screen's drawer opens it: create (a copy of the current profile),
 * rename, switch and delete, each through the row menu and the screen's own dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp") // every profile row in view
public class ProfilesTest
{
    /** The dialog the screen opened last, once it shows. */
    private static AlertDialog latestDialog() throws InterruptedException
    {
        FromStart.settlePatiently(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    /** The row that shows the name (the list and its rows load in AsyncTasks), or null. */
    private static View findRow(ActivityProfiles activity, String name)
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
        return null;
    }

    private static View row(ActivityProfiles activity, String name) throws InterruptedException
    {
        FromStart.settlePatiently(() -> findRow(activity, name) != null);
        View row = findRow(activity, name);
        assertNotNull("no row for " + name, row);
        return row;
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
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = listIn(popup.getContentView());
        String title = activity.getString(titleResId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (title.contentEquals(item.getTitle()))
            {
                list.performItemClick(null, i, item.getItemId());
                shadowOf(Looper.getMainLooper()).idle();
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

    /** Drawer profile row from the ride screen: the profiles screen. */
    private static ActivityController<ActivityProfiles> openProfiles(ActivityMain main) throws Exception
    {
        SettingsScreensTest.drawer(main, -10);
        return SettingsScreensTest.open(main);
    }

    /** Row menu "Switch profile", confirmed when the app asks; until the profile is the current one. */
    private static void switchTo(ActivityProfiles activity, String name) throws InterruptedException
    {
        UUID id = idOf(name);
        menu(activity, name, R.string.menuSwitchProfile);
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing())
        {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        FromStart.settlePatiently(() -> ProfileManager.isCurrent(id));
    }

    /**
     * From the drawer's profile row: create (the Add dialog offers a name), rename (the Edit dialog
     * shows the profile's name), switch, and delete (the message names the profile); switching back
     * brings the first profile's settings (auto-pause off) into force for the ride.
     */
    @Test
    public void createRenameSwitchAndDeleteProfiles() throws Exception
    {
        ActivityMain main = FromStart.start();
        ActivityController<ActivityProfiles> profiles = openProfiles(main);
        ActivityProfiles activity = profiles.get();
        UUID first = ProfileManager.getCurrentUuid();
        String firstName = ProfileManager.getProfileName(first);
        assertFalse(TrackingManager.settings.autoPauseEnabled);

        // Create: the Add dialog offers a name made from the current profile's.
        shadowOf(activity).clickMenuItem(R.id.actionAdd);
        AlertDialog add = latestDialog();
        EditText name = add.findViewById(R.id.profileName);
        assertEquals(ProfileManager.makeUniqueName(firstName), name.getText().toString());
        name.setText("Commute");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.settlePatiently(() -> idOf("Commute") != null);
        UUID commute = idOf("Commute");
        assertNotNull(commute);

        // Rename through the row menu's Edit entry, which shows the profile's name.
        menu(activity, "Commute", R.string.menuEdit);
        AlertDialog edit = latestDialog();
        assertEquals("Commute", ((EditText) edit.findViewById(R.id.profileName)).getText().toString());
        ((EditText) edit.findViewById(R.id.profileName)).setText("Work");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.settlePatiently(() -> "Work".equals(ProfileManager.getProfileName(commute)));
        assertEquals("Work", ProfileManager.getProfileName(commute));

        switchTo(activity, "Work");
        assertTrue(ProfileManager.isCurrent(commute));
        SettingsScreensTest.leave(profiles);

        // Work's auto-pause on, in Settings > Tracking > General.
        ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_key);
        SettingsScreensTest.pick(SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_general_key), R.string.pref_autopause_mode_key, "1");
        SettingsScreensTest.leave(settings);
        FromStart.settlePatiently(() -> TrackingManager.settings.autoPauseEnabled);
        assertTrue(TrackingManager.settings.autoPauseEnabled);

        // Back to the first profile: its auto-pause (off) is the ride's again.
        profiles = openProfiles(main);
        activity = profiles.get();
        switchTo(activity, firstName);
        assertTrue(ProfileManager.isCurrent(first));
        FromStart.settlePatiently(() -> !TrackingManager.settings.autoPauseEnabled);
        assertFalse(TrackingManager.settings.autoPauseEnabled);

        // Delete the profile that is no longer current; the message names it.
        menu(activity, "Work", R.string.menuDelete);
        AlertDialog delete = latestDialog();
        String message = ((TextView) delete.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Work"));
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.settlePatiently(() -> !ProfileManager.hasProfile(commute));
        assertFalse(ProfileManager.hasProfile(commute));
        SettingsScreensTest.leave(profiles);
    }
}
