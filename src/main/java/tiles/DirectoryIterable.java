/*
 * Iterable view over a fixed array of directory entries, giving a new iterator that starts from
 * the first entry each time.
 */
package tiles;

import java.io.File;
import java.util.Iterator;

class DirectoryIterable implements Iterable<ImageLocation> {

    final DirectoryLocation location;
    final File[] files;

    DirectoryIterable(DirectoryLocation location, File[] files) {
        this.location = location;
        this.files = files;
    }

    @Override
    public Iterator<ImageLocation> iterator() {
        return new DirectoryIterator(this);
    }
}
