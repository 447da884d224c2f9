/*
 * Writes a one-tile .sqlitedb file with Android's SQLite API, then opens it through
 * SqliteTileStore.openStore and reads tiles back through the provider. It checks that a matching
 * x, y and zoom returns the stored bytes, that an absent tile returns the shared blank tile, and
 * that a closed store returns null. The database is closed before openStore reads the file.
 */
package app.map2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import patterns.BaseLayer;

/** An offline map file in the tile-store format (.sqlitedb) gives the map its stored tiles. */
@RunWith(RobolectricTestRunner.class)
public class SqliteTileStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storedTilesAreServedByZoom() throws Exception {
        File file = new File(folder.getRoot(), "city.sqlitedb");
        byte[] image = {1, 2, 3, 4};
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The primary key spans x, y, z and s, so each position holds at most one image per s
        // value.
        db.execSQL("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x,y,z,s))");
        ContentValues row = new ContentValues();
        row.put("x", 8803);
        row.put("y", 5757);
        // The store keeps zoom 14 as 17 - 14.
        row.put("z", 3);
        row.put("s", 0);
        row.put("image", image);
        db.insert("tiles", null, row);
        db.close();

        MapCache.MapParams params = new MapCache.MapParams();
        params.path = file.getPath();
        BitmapTileProvider store = SqliteTileStore.openStore(params);
        assertNotNull(store);

        // The same x and y as the inserted row, so only the zoom mapping decides the match.
        Tile tile = store.getTile(8803, 5757, 14);
        assertArrayEquals(image, tile.data);
        // A place the file has no tile for is blank, not "ask again".
        assertSame(BaseLayer.BLANK_TILE, store.getTile(8804, 5757, 14));
        // After close, even the tile served just before comes back null.
        store.close();
        assertNull(store.getTile(8803, 5757, 14));
    }
}
