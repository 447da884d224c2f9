/*
 * Iterable over a fixed array of image files from one directory; each iterator starts again from
 * the first file.
 */
package tiles;

import java.io.File;
import java.util.Iterator;

class FileIterable implements Iterable<ImageSource> {

    final DirectoryLocation location;
    final File[] files;

    FileIterable(DirectoryLocation location, File[] files) {
        this.location = location;
        this.files = files;
    }

    @Override
    public Iterator<ImageSource> iterator() {
        return new FileIterator(this);
    }
}
