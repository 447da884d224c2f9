/*
 * Reads an image from a plain file. Every open call creates a new FileInputStream, which the
 * caller must close.
 */
package tiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An image source using a file.
 *
 */
public class FileSource implements ImageSource {

    protected final File file;

    public FileSource(File file) {
        this.file = file;
    }

    public long getLength() {
        return file.length();
    }

    public InputStream openBuffered(int buffer) throws FileNotFoundException {
        return new BufferedInputStream(openStream(), buffer);
    }

    public InputStream open() throws FileNotFoundException {
        // Uses a two-byte buffer, while openBuffered lets callers choose a larger one; a missing
        // file raises FileNotFoundException.
        return new BufferedInputStream(openStream(), 2);
    }

    protected InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public String getName() {
        return file.getName();
    }
}
