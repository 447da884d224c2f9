package com.dorvero.urbanbiker;

/**
 * The app's content provider for the files it shares (rides, screenshots, maps), authority
 * "com.dorvero.urbanbiker.fileprovider", paths in res/xml/file_paths.xml.
 */
public class FileProvider extends androidx.core.content.FileProvider
{
}
