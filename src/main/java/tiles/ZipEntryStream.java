/*
 * Forwards every read, skip, mark, reset and availability call to a zip entry's stream. It also
 * holds the ZipFile the stream came from, so closing the stream releases the archive too.
 */
package tiles;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Wraps a ZipEntry's stream, closing the zip file along with it.
 *
 */
public class ZipEntryStream extends InputStream {

    protected final ZipFile zip;

    protected final InputStream stream;

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    public ZipEntryStream(ZipFile zip, ZipEntry entry) throws IOException {
        this.zip = zip;
        // Opening the entry stream here can throw, and the caller then still owns the ZipFile and
        // must close it.
        this.stream = zip.getInputStream(entry);
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        // The entry stream is closed before the archive that backs it.
        stream.close();
        zip.close();
    }

    @Override
    public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

}
