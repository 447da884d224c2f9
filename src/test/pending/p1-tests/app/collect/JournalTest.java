package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The disk cache of map tiles: committed values, least recently used eviction, versions. */
public class JournalTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void put(Journal journal, String key, int length) throws Exception {
        Journal.Snapshot editor = journal.getValue(key);
        try (OutputStream out = editor.openStream(0)) {
            out.write(new byte[length]);
        }
        editor.commit();
    }

    @Test
    public void valuesAreSeenOnlyAfterCommitAndSurviveReopening() throws Exception {
        File dir = folder.newFolder("tiles");
        Journal journal = Journal.open(dir, 1, 1, 1000, 10);
        Journal.Snapshot editor = journal.getValue("5_3_7");
        try (OutputStream out = editor.openStream(0)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertNull(journal.getEntry("5_3_7"));
        editor.commit();
        try (InputStream in = journal.getEntry("5_3_7").openStream(0)) {
            assertEquals(1, in.read());
        }
        journal.close();

        Journal reopened = Journal.open(dir, 1, 1, 1000, 10);
        assertEquals(3, reopened.getEntry("5_3_7").getLength(0));
        // another app version starts empty
        assertNull(Journal.open(dir, 2, 1, 1000, 10).getEntry("5_3_7"));
    }

    @Test
    public void leastRecentlyUsedKeysGoFirstWhenSizeOrCountIsExceeded() throws Exception {
        Journal journal = Journal.open(folder.newFolder("bySize"), 1, 1, 250, 10);
        put(journal, "a", 100);
        put(journal, "b", 100);
        assertNotNull(journal.getEntry("a"));
        put(journal, "c", 100);
        // "b" was used least recently
        assertNull(journal.getEntry("b"));
        assertNotNull(journal.getEntry("a"));
        assertEquals(200, journal.size());

        Journal byCount = Journal.open(folder.newFolder("byCount"), 1, 1, 10_000, 2);
        put(byCount, "x", 1);
        put(byCount, "y", 1);
        put(byCount, "z", 1);
        assertNull(byCount.getEntry("x"));
        assertEquals(2, byCount.count());
    }
}
