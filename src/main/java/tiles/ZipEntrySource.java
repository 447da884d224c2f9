/*
 * Describes one zip entry by its archive file, entry name and recorded size, and opens the archive
 * afresh each time the entry is read. The returned stream owns that archive handle and closes it
 * when the stream is closed.
 */
package tiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An ImageSource for an entry in a ZipFile.
 *
 */
public class ZipEntrySource implements ImageSource {

    protected final File zipFile;
    protected final String entryName;
    /**
     * Taken from the listed entry's getSize, so it may be -1 when the archive does not record the
     * size.
     */
    protected final long entryLength;

    public ZipEntrySource(File zipFile, String entryName, long entryLength) {
        this.zipFile = zipFile;
        this.entryName = entryName;
        this.entryLength = entryLength;
    }

    public long getLength() {
        return entryLength;
    }

    public InputStream openBuffered(int buffer) throws IOException {
        InputStream result = openStream();
        if (result != null) {
            result = new BufferedInputStream(result, buffer);
        }
        return result;
    }

    public InputStream open() throws IOException {
        InputStream result = openStream();
        if (result != null) {
            result = new BufferedInputStream(result, 2);
        }
        return result;
    }

    protected InputStream openStream() throws IOException {
        final ZipFile zip = new ZipFile(zipFile);
        // Tracks whether ownership of the ZipFile has passed to the stream. If building the stream
        // throws, the finally block closes the archive so it is not left open.
        boolean opened = false;
        try {
            ZipEntry entry = zip.getEntry(entryName);
            InputStream result = new ZipEntryStream(zip, entry);
            opened = true;
            return result;
        } finally {
            if (!opened) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public String getName() {
        return entryName;
    }
}
