/*
 * Walks the iterable's file array in order and turns each entry into an image location; removal is
 * unsupported.
 */
package tiles;

import java.io.File;
import java.util.Iterator;

class DirectoryIterator implements Iterator<ImageLocation> {

    final DirectoryIterable iterable;
    int index;

    DirectoryIterator(DirectoryIterable iterable) {
        this.iterable = iterable;
        this.index = 0;
    }

    @Override
    public ImageLocation next() {
        // Callers must check hasNext first, because the index is not bounds-checked here.
        File file = iterable.files[index];
        ImageLocation result = null;
        // Zip files become ZipLocation entries, and anything else, including subdirectories,
        // becomes a DirectoryLocation.
        if (FileFilters.isZipFile(file)) {
            result = new ZipLocation(file);
        }
        result = result == null ? new DirectoryLocation(file) : result;

        index++;
        return result;
    }

    @Override
    public boolean hasNext() {
        return index < iterable.files.length;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
