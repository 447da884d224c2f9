package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;


import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;


/** An offline map file on the ride screen's map, from the start (a JVM of its own: the map cache is shared). */
@RunWith(RobolectricTestRunner.class)
public class MapOfflineFileTest {
    /**
     * Going offline asks for the maps folder; the folder chosen in the settings' folder choice is
     * copied into the app's maps folder and its tile store (.sqlitedb) gives the map its tiles.
     */
    @Test
    public void offlineMapFileFromTheChosenFolderGivesTheMapItsTiles() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download");
        folder.mkdirs();
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "city.sqlitedb"), null);
        db.execSQL("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x,y,z,s))");
        // The four tiles of zoom 15 under the zoom-14 tile (8803, 5757); the store keeps zoom 15 as 17 - 15.
        for (int x = 17606; x <= 17607; x++) {
            for (int y = 11514; y <= 11515; y++) {
                db.execSQL("INSERT INTO tiles VALUES (?, ?, 2, 0, ?)", new Object[]{x, y, image.toByteArray()});
            }
        }
        db.close();
        ActivityMain main = MapControllerTest.start();
        MapController map = MapControllerTest.showMap(main);
        FromStart.tap(main.findViewById(R.id.offlineModeButton));
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog offline = ShadowDialog.getLatestDialog();
        FromStart.tap(((androidx.appcompat.app.AlertDialog) offline).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != offline && ShadowDialog.getLatestDialog().isShowing());
        // The folder choice (the settings' own): "Choose folder", then the system's folder picker answers.
        android.widget.ListView choices = MapControllerTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        String folderChoice = main.getString(R.string.menuChooseFolder);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (folderChoice.contentEquals(((TextView) FromStart.row(choices, i).findViewById(R.id.text1)).getText())) {
                FromStart.tapRow(choices, i);
                break;
            }
        }
        FromStart.settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        android.app.Dialog folders = ShadowDialog.getLatestDialog();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != folders && ShadowDialog.getLatestDialog().isShowing());
        // The copy is confirmed.
        FromStart.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        FromStart.settleWithin(30, () -> map.getMap().getTileOverlays().size() > 0 && !app.map2.MapCache.listMapFiles().isEmpty());
        FromStart.settle(() -> false);
        // The file loaded: the choose-a-folder dialog does not come back.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // A high-resolution map (the device's default) stitches the four tiles of the next zoom level into one.
        com.google.android.gms.maps.model.Tile tile = MapControllerTest.topTile(map, 8803, 5757, 14);
        assertEquals(512, tile.width);
        assertTrue(tile.data.length > 0);
    }
}
