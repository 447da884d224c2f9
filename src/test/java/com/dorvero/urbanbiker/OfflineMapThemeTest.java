package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The offline map's theme, picked on the control panel's map card (own JVM: the map mode stays in the app's settings). */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapThemeTest {
    /** Picks the map mode (0 online, 1 offline) in Settings > Map > General and leaves the settings. */
    private static void mapMode(ActivityMain main, int entry) throws Exception {
        FromStart.drawerRow(main, 1);
        ActivitySettings settings = (ActivitySettings) FromStart.next(main);
        RideScreenTest.open(settings, R.string.pref_group_display_map_key);
        RideScreenTest.open(settings, R.string.pref_group_general_key);
        RideScreenTest.open(settings, R.string.pref_map_online_mode_key);
        FromStart.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry);
        RideScreenTest.leave(settings);
        // With no offline map file the ride screen offers to choose one: Cancel.
        if (FromStart.frontWindow() != main.getWindow().getDecorView()) {
            FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        }
    }

    /** The theme shown on the card of the chooser on top that is raised as the chosen one (among the cards it shows). */
    private static String raised(ActivityMain main) throws InterruptedException {
        RideScreenTest.idle(main, 300);
        RecyclerView cards = FromStart.frontWindow().findViewById(R.id.recycler_view);
        View raised = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (raised == null || card.getElevation() + ((com.google.android.material.card.MaterialCardView) card).getCardElevation()
                    > raised.getElevation() + ((com.google.android.material.card.MaterialCardView) raised).getCardElevation()) raised = card;
        }
        return FromStart.drawnText(raised);
    }

    @Test
    public void pickingACardSetsTheOfflineMapTheme() throws Exception {
        ActivityMain main = FromStart.start();
        mapMode(main, 1);

        // The map switched on in the control panel, its card there opens the offline themes, the
        // chosen one raised; the theme picked (which closes the panel) is the one raised when they open again.
        FromStart.tap(FromStart.panelRow(main, R.id.mapToggleButton));
        RideScreenTest.idle(main, 1000);
        View card = main.findViewById(R.id.providerLayout);
        RideScreenJobTest.reveal(main, card);
        FromStart.tap(card);
        String chosen = raised(main);
        RecyclerView cards = FromStart.frontWindow().findViewById(R.id.recycler_view);
        View other = cards.getChildAt(FromStart.drawnText(cards.getChildAt(0)).equals(chosen) ? 1 : 0);
        String pick = FromStart.drawnText(other);
        FromStart.tap(other);
        RideScreenTest.idle(main, 500);
        if (FromStart.frontWindow() != main.getWindow().getDecorView()) {
            FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        }
        // Picking closed the panel: it is opened again.
        FromStart.tap(FromStart.panelRow(main, R.id.providerLayout));
        assertNotEquals(chosen, pick);
        assertEquals(pick, raised(main));
    }
}
