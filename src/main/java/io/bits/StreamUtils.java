/*
 * Stream helpers backed by Commons IO for reads of a set length.
 */
package io.bits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.LinkOption;

import org.apache.commons.io.IOUtils;

public final class StreamUtils {

  public static final LinkOption[] EMPTY_LINK_OPTIONS = new LinkOption[0];

  public static int readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
    // The last test catches int overflow of offset plus length.
    if (length < 0 || offset < 0 || (offset + length) > buffer.length || (offset + length) < 0) {
      throw new IndexOutOfBoundsException();
    }
    // Returns the count read, which is below length only when the stream ended first.
    return IOUtils.read(input, buffer, offset, length);
  }

  public static byte[] readBytes(InputStream input, int byteCount) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies at most byteCount bytes, fewer if the stream ends first.
    IOUtils.copyLarge(input, out, 0, byteCount);
    return out.toByteArray();
  }

}
