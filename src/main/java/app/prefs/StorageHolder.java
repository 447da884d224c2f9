/*
 * Pairs a track-info object with a file set in two public volatile fields.
 */
package app.prefs;

import com.dorvero.urbanbiker.storage.TrackInfo;

import lib.sublimis.utils.FileUtils;

public class StorageHolder {
    public volatile TrackInfo storage;
    public volatile FileUtils.FileSet utility;
}
