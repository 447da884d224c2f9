/*
 * Gathers six standard charsets into a read-only, case-insensitive map and matching static fields,
 * all set in one static initializer. Its lookup helpers fall back to a default charset only when
 * given null.
 */
package app.encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class Charsets
{
    /**
     * Keys use String.CASE_INSENSITIVE_ORDER, so a lookup of "utf-8" finds the "UTF-8" entry.
     */
    private static final SortedMap<String, Charset> charsetsByName;

    static
    {
        final SortedMap<String, Charset> writeableCharsetsByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        final var latin1Charset = StandardCharsets.ISO_8859_1;
        writeableCharsetsByName.put(latin1Charset.name(), latin1Charset);

        final var usAsciiCharset = StandardCharsets.US_ASCII;
        writeableCharsetsByName.put(usAsciiCharset.name(), usAsciiCharset);

        final var utf16Charset = StandardCharsets.UTF_16;
        writeableCharsetsByName.put(utf16Charset.name(), utf16Charset);

        final var utf16BeCharset = StandardCharsets.UTF_16BE;
        writeableCharsetsByName.put(utf16BeCharset.name(), utf16BeCharset);

        final var utf16LeCharset = StandardCharsets.UTF_16LE;
        writeableCharsetsByName.put(utf16LeCharset.name(), utf16LeCharset);

        final var utf8Charset = StandardCharsets.UTF_8;
        writeableCharsetsByName.put(utf8Charset.name(), utf8Charset);

        // Wrapped only after every put, since the unmodifiable view rejects put.
        charsetsByName = Collections.unmodifiableSortedMap(writeableCharsetsByName);

        // Each blank final static field must be assigned exactly once in the static initializer.
        // Assigning them here is legal even though their declarations come later in the file.
        latin1 = latin1Charset;
        usAscii = usAsciiCharset;
        utf16 = utf16Charset;
        utf16Be = utf16BeCharset;
        utf16Le = utf16LeCharset;
        utf8 = utf8Charset;
    }

    @Deprecated
    public static final Charset latin1;
    @Deprecated
    public static final Charset usAscii;
    @Deprecated
    public static final Charset utf16;
    @Deprecated
    public static final Charset utf16Be;
    @Deprecated
    public static final Charset utf16Le;
    @Deprecated
    public static final Charset utf8;

    public static Charset forNameOrDefault(final String charsetName)
    {
        return forNameOr(charsetName, Charset.defaultCharset());
    }

    public static Charset forNameOr(final String charsetName, final Charset defaultCharset)
    {
        // A non-null name ignores the default. Charset.forName throws for illegal or unsupported
        // names instead of falling back, so only null yields defaultCharset.
        return charsetName == null
                ? defaultCharset
                : Charset.forName(charsetName);
    }

    public static Charset orDefault(final Charset charset)
    {
        return charset == null
                ? Charset.defaultCharset()
                : charset;
    }

}
