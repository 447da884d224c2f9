package tiles;

import java.io.IOException;
import java.io.InputStream;

/**
 * An abstraction for images as data sources.
 */
public interface ImageSource {

    long getLength();

    /**
     * size is the buffer size of the returned stream.
     */
    InputStream openBuffered(int size) throws IOException;

    /**
     * Opens a stream on this source's data. This method may return a buffered
     * stream, depending on the underlying source.
     *
     * @see #openBuffered(int) for an alternative that permits large buffers to
     * be supported
     *
     * @return the open input stream representing this source's data, or
     * null if this source cannot be read
     * @throws IOException in case of any error opening this source
     */
    InputStream open() throws IOException;

    /**
     * A file's last path element, or the entry's full name inside a zip.
     */
    String getName();
}
