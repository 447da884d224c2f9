/*
 * Lists a directory's immediate children. Subdirectories and zip files come back as nested
 * locations, while plain image files come back as file sources. Each call rescans the directory.
 */
package tiles;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;

/**
 * Sources for files and directories in the directory's top-level only.
 *
 */
public class DirectoryLocation implements ImageLocation {

    public final File dir;

    public DirectoryLocation(File dir) {
        this.dir = dir;
    }

    @Override
    public Iterable<ImageLocation> getDirectories() {
        // Zip files pass this filter even though they are not directories, so they are walked as
        // locations rather than read as images.
        final File[] candidateZipFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return FileFilters.isZipFile(pathname)
                        || pathname.isDirectory();
            }
        });
        // listFiles gives null when the path is not a readable directory, and that case yields an
        // empty list.
        if (candidateZipFiles == null) {
            return Collections.EMPTY_LIST;
        } else {
            return new DirectoryIterable(this, candidateZipFiles);
        }
    }

    @Override
    public Iterable<ImageSource> getFiles() {
        final File[] candidateZipFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Zip files are left out because getDirectories already offers them, and isFile
                // keeps only regular files.
                return FileFilters.isImageFile(pathname)
                        && !FileFilters.isZipFile(pathname)
                        && pathname.isFile();
            }
        });
        if (candidateZipFiles == null) {
            return Collections.EMPTY_LIST;
        } else {
            return new FileIterable(this, candidateZipFiles);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DirectoryLocation)) {
            return false;
        }
        // Equality compares absolute paths, so relative and absolute File objects naming the same
        // directory match; hashCode hashes the same string.
        return dir.getAbsolutePath().equals(((DirectoryLocation) obj).dir.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return dir.getAbsolutePath().hashCode();
    }
}
