/*
 * In-memory byte stream that starts with room for 4080 bytes.
 */
package app.collect;

import java.io.ByteArrayOutputStream;

public class PacketBuffer extends ByteArrayOutputStream
{
    public PacketBuffer()
    {
        super(4080 /* 16 * 255 */);
    }
}
