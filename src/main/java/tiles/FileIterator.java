/*
 * Walks the iterable's file array in order and wraps each file in a new FileSource; removal is
 * unsupported.
 */
package tiles;

import java.io.File;
import java.util.Iterator;

class FileIterator implements Iterator<ImageSource> {

    final FileIterable iterable;
    int index;

    FileIterator(FileIterable iterable) {
        this.iterable = iterable;
        this.index = 0;
    }

    @Override
    public ImageSource next() {
        // There is no bounds check, so call hasNext first or this array access throws.
        File file = iterable.files[index];
        ImageSource result = new FileSource(file);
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
