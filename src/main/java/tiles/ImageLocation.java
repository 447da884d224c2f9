package tiles;

import java.util.logging.Logger;

/**
 * Contains appropriate sources for locations that may contribute images to the
 * scene. This covers both directories and zip files.
 *
 */
public interface ImageLocation {

    public static final Logger LOG = Logger.getLogger(ImageLocation.class.getName());

    /**
     * Nested locations, such as subdirectories and zip archives.
     */
    Iterable<ImageLocation> getDirectories();

    /**
     * Image sources held directly in this location.
     */
    Iterable<ImageSource> getFiles();
}
