/*
 * Treats a zip archive as an image location with no subdirectories and lists each non-directory
 * entry as a ZipEntrySource. The archive is open only while entries are listed and is closed
 * before the list is returned.
 */
package tiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Source for zip stream sources.
 *
 */
public class ZipLocation implements ImageLocation {

    protected final File file;

    public ZipLocation(File file) {
        this.file = file;
    }

    @Override
    public Iterable<ImageLocation> getDirectories() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Iterable<ImageSource> getFiles() {
        final List<ImageSource> sources = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file);) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry elem = entries.nextElement();
                if (elem == null) {
                    break;
                }

                if (!elem.isDirectory()) {
                    ZipEntrySource zes = new ZipEntrySource(file, elem.getName(), elem.getSize());
                    sources.add(zes);
                }
            }
        } catch (IOException ioe) {
            // On an I/O failure the warning is logged, and whatever entries were collected so far,
            // possibly none, are returned.
            LOG.log(Level.WARNING, ioe.toString());
        }
        return sources;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ZipLocation)) {
            return false;
        }
        // Unlike DirectoryLocation, equality uses File.equals, which compares the paths as given
        // rather than as absolute paths.
        return file.equals(((ZipLocation) obj).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
