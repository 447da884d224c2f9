package app.files;

import app.encoding.FileNames;

import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;

/**
 * A set of utility methods for working with files.
 */
@SuppressWarnings({"WeakerAccess"})
public final class FileUtils {

    // Options for overwriting: create the file if it is absent, otherwise truncate it to zero
    // length before writing.
    @SuppressWarnings("SpellCheckingInspection")
    private static final OpenOption[] overwriteOptions = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING};
    // Options for appending: create the file if it is absent, otherwise write after its existing
    // content.
    private static final OpenOption[] appendOptions = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND};
    // Shared zero-length arrays to pass as varargs where no options apply; an empty array has no
    // elements to change, so sharing one is harmless.
    public static final CopyOption[] copyOptions = new CopyOption[0];
    public static final PathOption[] emptyEntries = new PathOption[0];
    public static final FileAttribute<?>[] fileAttributes = new FileAttribute<?>[0];
    public static final FileVisitOption[] visitOptions = new FileVisitOption[0];
    public static final LinkOption[] linkOptions = new LinkOption[0];

    @Deprecated
    public static final LinkOption[] nofollowLinkOptions = new LinkOption[]{LinkOption.NOFOLLOW_LINKS};
    static final LinkOption nullLinkOption = null;

    // Empty array of open options.
    public static final OpenOption[] openOptions = new OpenOption[0];
    public static final Path[] emptyPaths = new Path[0];

    /**
     * Converts the file name of the given path with {@link FileNames}.
     *
     * @param path a file Path
     * @return the converted file name, or null if the path or its file name is null
     */
    public static String fileName(Path path) {
        if (path == null) {
            return null;
        }
        // getFileName returns null for a path with no name elements, such as a root.
        Path fileName = path.getFileName();
        return fileName != null ? FileNames.convert(fileName.toString()) : null;
    }
}
