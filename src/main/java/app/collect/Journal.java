/*
 * open compares a version file with appVersion and valueCount, wipes the folder on a mismatch,
 * then load rebuilds an in-memory index from the file names. The index maps each key to its byte
 * total in access order, so getEntry's lookup marks a key recent and trim evicts from the head.
 * Snapshot writes .tmp files that commit renames over the values under the Journal's monitor,
 * while Record opens the committed files directly. The running size must move with the index,
 * which load, remove and commit keep in step.
 */
package app.collect;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A least recently used cache of values on disk. Each key holds valueCount streams, stored as the
 * files "key.0", "key.1", ... in the cache folder. Values are written through a Snapshot and are
 * seen by readers only after commit; a Record reads them back. Once the total size exceeds maxSize
 * or the number of keys exceeds maxFileCount, the least recently used keys are deleted. A change of
 * appVersion or valueCount empties the cache.
 */
public final class Journal implements Closeable
{
    /**
     * Holds "appVersion valueCount". It has no dot, so load's name check skips it.
     */
    private static final String VERSION_FILE = "journal";
    /**
     * Marks values that were never committed. load deletes any such file left by an unfinished
     * write.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private final long maxFileCount;
    /** Key to total size of its values, in access order. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the totals in entries, adjusted wherever a key is added, replaced or removed.
     */
    private long size = 0;
    /**
     * Set by close. checkOpen then makes getValue, getEntry and commit throw, while remove, size
     * and count keep working.
     */
    private boolean closed = false;

    private Journal(final File directory, final int valueCount, final long maxSize, final long maxFileCount)
    {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.maxFileCount = maxFileCount;
    }

    public static Journal open(final File directory, final int appVersion, final int valueCount, final long maxSize, final long maxFileCount)
            throws IOException
    {
        if (valueCount <= 0 || maxSize <= 0 || maxFileCount <= 0)
        {
            throw new IllegalArgumentException("valueCount, maxSize and maxFileCount must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Cannot create " + directory);
        }

        final Journal journal = new Journal(directory, valueCount, maxSize, maxFileCount);
        final File versionFile = new File(directory, VERSION_FILE);
        // For app version 3 and two values per key this is "3 2". A change in either number wipes
        // the folder.
        final String version = appVersion + " " + valueCount;

        // readText returns null for a missing or unreadable file, so a new folder also counts as a
        // mismatch.
        if (!version.equals(readText(versionFile)))
        {
            // This also deletes the old version file, which writeText creates again on the next
            // line.
            journal.deleteAllFiles();
            writeText(versionFile, version);
        }

        journal.load();
        return journal;
    }

    private void deleteAllFiles()
    {
        final File[] files = directory.listFiles();
        if (files != null)
        {
            for (final File f : files)
            {
                f.delete();
            }
        }
    }

    /** Reads the committed keys, oldest first, and drops temporary and incomplete ones. */
    private void load()
    {
        final File[] files = directory.listFiles();
        if (files == null)
        {
            return;
        }
        // Inserting the oldest files first puts their keys at the eldest end of the access order,
        // so trim evicts them first.
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(final File a, final File b)
            {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });

        for (final File f : files)
        {
            final String name = f.getName();
            if (name.endsWith(TEMP_SUFFIX))
            {
                f.delete();
                continue;
            }
            // lastIndexOf turns "a.b.1" into key "a.b". Names with no dot, or with one only at the
            // start, are skipped.
            final int dot = name.lastIndexOf('.');
            if (dot <= 0 || VERSION_FILE.equals(name))
            {
                continue;
            }
            final String key = name.substring(0, dot);
            // A key has valueCount files, so only the first of them met here checks the whole set.
            if (!entries.containsKey(key))
            {
                long total = 0;
                boolean complete = true;
                for (int i = 0; i < valueCount; i++)
                {
                    final File value = valueFile(key, i);
                    // A key is indexed only if every value file exists. Otherwise its value files
                    // are deleted.
                    complete &= value.isFile();
                    total += value.length();
                }
                if (complete)
                {
                    entries.put(key, total);
                    size += total;
                }
                else
                {
                    deleteValues(key);
                }
            }
        }
        // The limits may be lower than when the files were written, so the loaded set is trimmed
        // at once.
        trim();
    }

    private File valueFile(final String key, final int index)
    {
        return new File(directory, key + "." + index);
    }

    private File tempFile(final String key, final int index)
    {
        return new File(directory, key + "." + index + TEMP_SUFFIX);
    }

    private void deleteValues(final String key)
    {
        for (int i = 0; i < valueCount; i++)
        {
            valueFile(key, i).delete();
        }
    }

    private void checkOpen()
    {
        if (closed)
        {
            throw new IllegalStateException("Journal is closed");
        }
    }

    /** A writer of new values for the key, replacing the old ones on commit. */
    public synchronized Snapshot getValue(final String key)
    {
        checkOpen();
        return new Snapshot(key);
    }

    /** The committed values of the key, or null when there are none. */
    public synchronized Record getEntry(final String key)
    {
        checkOpen();
        // This get also moves the key to the most recent end, which keeps keys that are read from
        // being evicted.
        if (entries.get(key) == null)
        {
            return null;
        }
        // If a value file has gone from the folder, the key and its size are dropped, instead of
        // returning a Record whose streams would fail.
        for (int i = 0; i < valueCount; i++)
        {
            if (!valueFile(key, i).isFile())
            {
                remove(key);
                return null;
            }
        }
        return new Record(key);
    }

    public synchronized boolean remove(final String key)
    {
        // Value files are deleted even for a key that is not indexed. size changes only when the
        // key was indexed.
        final Long old = entries.remove(key);
        deleteValues(key);
        if (old != null)
        {
            size -= old;
        }
        return old != null;
    }

    public synchronized long size()
    {
        return size;
    }

    public synchronized int count()
    {
        return entries.size();
    }

    private void trim()
    {
        final Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        // Keys are collected first and removed afterwards, because remove changes the map this
        // iterator walks.
        final List<String> evicted = new ArrayList<>();
        long newSize = size;
        long count = entries.size();
        // With maxSize 100 and keys a=60 then b=50 (size 110), a is evicted, newSize falls to 50
        // and the loop stops.
        while (it.hasNext() && (newSize > maxSize || count > maxFileCount))
        {
            final Map.Entry<String, Long> eldest = it.next();
            evicted.add(eldest.getKey());
            newSize -= eldest.getValue();
            count--;
        }
        for (final String key : evicted)
        {
            remove(key);
        }
    }

    private synchronized void commit(final String key)
    {
        checkOpen();
        long total = 0;
        for (int i = 0; i < valueCount; i++)
        {
            final File temp = tempFile(key, i);
            final File value = valueFile(key, i);
            // The old value is deleted before the rename so the temp file can take its name. An
            // index with no temp file keeps its committed copy.
            if (temp.isFile())
            {
                value.delete();
                temp.renameTo(value);
            }
            if (!value.isFile())
            {
                // A value was never written: the key is left out of the cache
                remove(key);
                return;
            }
            total += value.length();
        }
        // Replacing a key of 30 bytes with one of 50 raises size by 20. A new key adds its whole
        // total.
        final Long old = entries.put(key, total);
        size += total - (old != null ? old : 0L);
        // If the key just committed alone exceeds maxSize, trim evicts it as well.
        trim();
    }

    @Override
    public synchronized void close()
    {
        closed = true;
    }

    /** Writes the values of one key; nothing is visible until commit. */
    public final class Snapshot
    {
        private final String key;

        Snapshot(final String key)
        {
            this.key = key;
        }

        public OutputStream openStream(final int index) throws IOException
        {
            // Writes the .tmp file, so readers keep the committed value until commit renames it. A
            // second call for the same index overwrites the file.
            return new FileOutputStream(tempFile(key, index));
        }

        public void commit()
        {
            Journal.this.commit(key);
        }

        /**
         * Deletes the temp files only. The committed values and the index are left as they are.
         */
        public void abort()
        {
            for (int i = 0; i < valueCount; i++)
            {
                tempFile(key, i).delete();
            }
        }
    }

    /** Reads the committed values of one key. */
    public final class Record
    {
        private final String key;

        Record(final String key)
        {
            this.key = key;
        }

        public InputStream openStream(final int index) throws IOException
        {
            // The file is opened at call time. If the key was evicted after getEntry,
            // FileInputStream throws FileNotFoundException.
            return new FileInputStream(valueFile(key, index));
        }

        public long getLength(final int index)
        {
            // File.length gives 0 for a missing file, so an evicted value reports length 0.
            return valueFile(key, index).length();
        }
    }

    private static String readText(final File file)
    {
        try (InputStream in = new FileInputStream(file))
        {
            // At most 256 bytes are read, and a single read may return fewer than the file holds.
            final byte[] bytes = new byte[(int) Math.min(file.length(), 256)];
            final int n = in.read(bytes);
            // An empty file gives "", which cannot equal a version string.
            return n > 0 ? new String(bytes, 0, n, StandardCharsets.UTF_8) : "";
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    private static void writeText(final File file, final String text) throws IOException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
