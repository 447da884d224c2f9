package lib.sublimis.utils;

import app.log.DebugLog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.collect.CacheDocumentFile;

/**
 * File and document helpers: existence and name checks, listing, reading, writing, copying,
 * deleting and sizes.
 */
public final class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * Where a track or archive lives: local files, document URIs, or both (files first).
     */
    public static class FileSet
    {
        public final File[] files;
        public final Uri[] uris;

        public FileSet(final File[] files, final Uri[] uris)
        {
            this.files = (files != null) ? files : new File[0];
            this.uris = (uris != null) ? uris : new Uri[0];
        }

        public FileSet(final File[] files)
        {
            this(files, null);
        }

        public FileSet(final Uri[] uris)
        {
            this(null, uris);
        }

        public FileSet(final File file)
        {
            this(file != null ? new File[]{file} : null, null);
        }

        public FileSet(final Uri uri)
        {
            this(null, uri != null ? new Uri[]{uri} : null);
        }

        public boolean hasFiles()
        {
            return files.length > 0;
        }

        public boolean hasUris()
        {
            return uris.length > 0;
        }

        public boolean isFile()
        {
            return hasFiles();
        }

        public boolean isUri()
        {
            return !hasFiles() && hasUris();
        }

        public boolean isEmpty()
        {
            return !hasFiles() && !hasUris();
        }

        public boolean isValid()
        {
            return !isEmpty();
        }

        public File[] getFiles()
        {
            return files;
        }

        public Uri[] getUris()
        {
            return uris;
        }

        public File getFile()
        {
            return hasFiles() ? files[0] : null;
        }

        public Uri getUri()
        {
            return hasFiles() ? Uri.fromFile(files[0]) : (hasUris() ? uris[0] : null);
        }

        public String getName()
        {
            if (hasFiles())
            {
                return files[0].getName();
            }
            return hasUris() ? uris[0].getLastPathSegment() : null;
        }

        @Override
        public boolean equals(final Object o)
        {
            return (o instanceof FileSet) && Arrays.equals(files, ((FileSet) o).files) && Arrays.equals(uris, ((FileSet) o).uris);
        }

        @Override
        public int hashCode()
        {
            return 31 * Arrays.hashCode(files) + Arrays.hashCode(uris);
        }

        @Override
        public String toString()
        {
            return String.valueOf(getUri());
        }
    }

    /** Count and total size of the files under a folder. */
    public static class StatsResult
    {
        public long count;
        public long size;
        public long totalBytes;

        public boolean hasData()
        {
            return count > 0;
        }
    }

    // ---------------------------------------------------------------- checks

    public static boolean exists(final File file)
    {
        return file != null && file.exists();
    }

    public static File existingOrNull(final File file)
    {
        return exists(file) ? file : null;
    }

    public static boolean isFile(final File file)
    {
        return file != null && file.isFile();
    }

    public static boolean isValidFile(final File file)
    {
        return isFile(file) && file.length() > 0;
    }

    public static boolean isUsable(final File file)
    {
        return file != null && file.exists() && file.canRead();
    }

    public static boolean isUsableDir(final File dir)
    {
        return dir != null && dir.isDirectory() && dir.canRead() && dir.canWrite();
    }

    public static boolean isValid(final CacheDocumentFile doc)
    {
        return doc != null && doc.exists();
    }

    /** Hidden files and folders (a leading dot) are left out of scans and copies. */
    public static boolean isExcluded(final File file)
    {
        return file == null || file.getName().startsWith(".");
    }

    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|\u0000";

    public static boolean isValidFileName(final String name)
    {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals(".."))
        {
            return false;
        }
        for (int i = 0; i < name.length(); i++)
        {
            if (INVALID_NAME_CHARS.indexOf(name.charAt(i)) >= 0 || name.charAt(i) < 32)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean hasExtension(final String name, final String extension)
    {
        return name != null && extension != null && name.toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US));
    }

    public static boolean hasExtension(final File file, final String extension)
    {
        return file != null && hasExtension(file.getName(), extension);
    }

    public static boolean hasExtension(final CacheDocumentFile doc, final String extension)
    {
        return doc != null && hasExtension(doc.getDisplayName(), extension);
    }

    private static boolean hasAnyExtension(final String name, final String[] extensions)
    {
        if (extensions == null)
        {
            return true;
        }
        for (final String e : extensions)
        {
            if (hasExtension(name, e))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean hasName(final CacheDocumentFile doc, final String name)
    {
        return doc != null && name != null && name.equals(doc.getDisplayName());
    }

    public static boolean isSameFile(final File a, final File b)
    {
        if (a == null || b == null)
        {
            return false;
        }
        return normalize(a).equals(normalize(b));
    }

    public static boolean isSameDocument(final CacheDocumentFile a, final CacheDocumentFile b)
    {
        return a != null && b != null && MyUtils.isEqual(a.getUri(), b.getUri());
    }

    /** Whether one document is the other or lies inside it. */
    public static boolean overlaps(final CacheDocumentFile a, final CacheDocumentFile b)
    {
        if (a == null || b == null)
        {
            return false;
        }
        return isInside(a, b) || isInside(b, a);
    }

    private static boolean isInside(final CacheDocumentFile child, final CacheDocumentFile parent)
    {
        for (CacheDocumentFile d = child; d != null; d = d.getParent())
        {
            if (isSameDocument(d, parent))
            {
                return true;
            }
        }
        return false;
    }

    /** The document among the list with the same name and size as the given one. */
    public static CacheDocumentFile findMatching(final List<CacheDocumentFile> docs, final CacheDocumentFile doc)
    {
        if (docs != null && doc != null)
        {
            for (final CacheDocumentFile d : docs)
            {
                if (d != null && MyUtils.isEqual(d.getDisplayName(), doc.getDisplayName()) && d.getSize() == doc.getSize())
                {
                    return d;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- names and paths

    public static File normalize(final File file)
    {
        if (file == null)
        {
            return null;
        }
        try
        {
            return file.getCanonicalFile();
        }
        catch (final IOException e)
        {
            return file.getAbsoluteFile();
        }
    }

    /** The file the path leads to, links resolved. */
    public static File resolve(final File file)
    {
        return normalize(file);
    }

    public static File getFile(final String path)
    {
        return MyUtils.isNotEmpty(path) ? new File(path) : null;
    }

    public static String fileName(final String path)
    {
        if (path == null)
        {
            return null;
        }
        final int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    public static String getBaseName(final File file)
    {
        if (file == null)
        {
            return null;
        }
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** "name.extension", the dot added when the extension has none. */
    public static String buildFileName(final String name, final String extension)
    {
        if (!MyUtils.isNotEmpty(extension))
        {
            return name;
        }
        return name + (extension.startsWith(".") ? "" : ".") + extension;
    }

    /** "prefix/name": a profile is a folder named by its UUID, with its files inside. */
    public static String joinName(final String prefix, final String name)
    {
        return joinPath(prefix, name);
    }

    public static String joinPath(final String dir, final String name)
    {
        if (!MyUtils.isNotEmpty(dir))
        {
            return name;
        }
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    public static String combinePath(final String dir, final String name)
    {
        return joinPath(dir, name);
    }

    /** A signature that changes when the file does: its size and modification time. */
    public static String getSignature(final File file)
    {
        return (file != null) ? ("_" + file.length() + "_" + file.lastModified()) : "";
    }

    // ---------------------------------------------------------------- folders

    public static File getFilesDir(final Context context)
    {
        return context.getFilesDir();
    }

    public static File getCacheDir(final Context context)
    {
        return context.getCacheDir();
    }

    public static File getAppDataDir(final Context context)
    {
        final File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static File[] getExternalFilesDirs(final Context context)
    {
        return context.getExternalFilesDirs(null);
    }

    @SuppressWarnings("deprecation")
    public static File getStorageRoot()
    {
        return Environment.getExternalStorageDirectory();
    }

    @SuppressWarnings("deprecation")
    public static File getDefaultDir()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public static Uri getDefaultFolderUri()
    {
        return Uri.fromFile(getDefaultDir());
    }

    public static boolean ensureDirectory(final File dir)
    {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /** Creates the folder when it is absent. */
    public static boolean ensureExists(final File file)
    {
        if (file == null)
        {
            return false;
        }
        try
        {
            // Its one caller (DocumentOps.getStorageFile) asks for the app's storage folder.
            return file.exists() || ensureDirectory(file);
        }
        catch (final Exception e)
        {
            return false;
        }
    }

    /** Makes the folder of a file that is about to be written. */
    public static boolean prepareFile(final File file)
    {
        return file != null && ensureDirectory(file.getAbsoluteFile().getParentFile());
    }

    public static long getUsableSpace(final File dir)
    {
        return dir != null ? dir.getUsableSpace() : 0L;
    }

    // ---------------------------------------------------------------- listing

    public static File[] listFiles(final File dir, final String[] extensions)
    {
        final List<File> ret = new ArrayList<>();
        final File[] all = (dir != null) ? dir.listFiles() : null;
        if (all != null)
        {
            for (final File f : all)
            {
                if (f.isFile() && hasAnyExtension(f.getName(), extensions))
                {
                    ret.add(f);
                }
            }
        }
        return ret.toArray(new File[0]);
    }

    public static File[] listFilesByExtensions(final File dir, final String[] extensions)
    {
        return listFiles(dir, extensions);
    }

    /** Names of the folder's entries, files and folders (ProfileManager lists its profile folders), with one of the extensions (null: all). */
    public static String[] listFileNames(final File dir, final String[] extensions)
    {
        final String[] names = (dir != null) ? dir.list((d, name) -> hasAnyExtension(name, extensions)) : null;
        return (names != null) ? names : new String[0];
    }

    /** Files under the folder, in all subfolders, with one of the extensions (null: all). */
    public static List<File> scanFiles(final File dir, final String[] extensions)
    {
        final List<File> ret = new ArrayList<>();
        final File[] all = (dir != null) ? dir.listFiles() : null;
        if (all != null)
        {
            for (final File f : all)
            {
                if (f.isDirectory())
                {
                    ret.addAll(scanFiles(f, extensions));
                }
                else if (hasAnyExtension(f.getName(), extensions))
                {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    public static List<CacheDocumentFile> listFiles(final CacheDocumentFile dir, final String[] extensions, final boolean fastQuery)
    {
        final List<CacheDocumentFile> ret = new ArrayList<>();
        if (dir != null && dir.isDirectory())
        {
            for (final CacheDocumentFile d : dir.listFiles(fastQuery))
            {
                if (d.isDirectory() || hasAnyExtension(d.getDisplayName(), extensions))
                {
                    ret.add(d);
                }
            }
        }
        return ret;
    }

    public static List<CacheDocumentFile> listFiles(final CacheDocumentFile dir, final String[] extensions)
    {
        return listFiles(dir, extensions, true);
    }

    /** Documents (no folders) with one of the extensions. */
    public static List<CacheDocumentFile> listDocuments(final CacheDocumentFile dir, final String[] extensions)
    {
        final List<CacheDocumentFile> ret = new ArrayList<>();
        for (final CacheDocumentFile d : listFiles(dir, extensions, true))
        {
            if (d.isFile())
            {
                ret.add(d);
            }
        }
        return ret;
    }

    public static List<CacheDocumentFile> listDocumentsByExtensions(final CacheDocumentFile dir, final String[] extensions)
    {
        return listDocuments(dir, extensions);
    }

    /** Count and bytes of the documents under the folder, in all subfolders. */
    public static StatsResult computeStats(final CacheDocumentFile dir, final String[] extensions)
    {
        final StatsResult result = new StatsResult();
        addStats(dir, extensions, result);
        return result;
    }

    public static StatsResult getContentSize(final CacheDocumentFile dir, final String[] extensions)
    {
        return computeStats(dir, extensions);
    }

    private static void addStats(final CacheDocumentFile dir, final String[] extensions, final StatsResult result)
    {
        if (dir == null)
        {
            return;
        }
        for (final CacheDocumentFile d : listFiles(dir, extensions, true))
        {
            if (d.isDirectory())
            {
                addStats(d, extensions, result);
            }
            else
            {
                result.count++;
                result.size += d.getSize();
                result.totalBytes += d.getSize();
            }
        }
    }

    public static long fileSize(final File file)
    {
        return (file != null && file.isFile()) ? file.length() : -1L;
    }

    public static long getSize(final File file)
    {
        if (file == null || !file.exists())
        {
            return 0L;
        }
        if (file.isFile())
        {
            return file.length();
        }
        long total = 0;
        final File[] all = file.listFiles();
        if (all != null)
        {
            for (final File f : all)
            {
                total += getSize(f);
            }
        }
        return total;
    }

    // ---------------------------------------------------------------- reading and writing

    public static ByteArrayOutputStream readAll(final InputStream in, final int bufferSize) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out, bufferSize);
        return out;
    }

    public static String readText(final File file)
    {
        if (!isFile(file))
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file))
        {
            return readAll(in, 8192).toString(StandardCharsets.UTF_8.name());
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    /** The text of the first file that reads, else of the second. */
    public static String readText(final File first, final File second)
    {
        final String text = readText(first);
        return (text != null) ? text : readText(second);
    }

    public static String readEither(final File first, final File second)
    {
        return readText(first, second);
    }

    public static String readFile(final String path)
    {
        return readText(getFile(path));
    }

    public static boolean writeText(final File file, final String text)
    {
        if (file == null || text == null || !prepareFile(file))
        {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    public static boolean writeString(final File file, final String text)
    {
        return writeText(file, text);
    }

    public static boolean writeTextFile(final File file, final String text)
    {
        return writeText(file, text);
    }

    public static boolean saveBitmap(final Bitmap bitmap, final File file)
    {
        // The format follows the file's name: PNG for ".png", JPEG otherwise.
        final boolean png = file != null && file.getName().endsWith(".png");
        return saveBitmap(bitmap, file, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90);
    }

    public static boolean saveBitmapPng(final Bitmap bitmap, final File file)
    {
        return saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG, 100);
    }

    private static boolean saveBitmap(final Bitmap bitmap, final File file, final Bitmap.CompressFormat format, final int quality)
    {
        if (bitmap == null || !prepareFile(file))
        {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            return bitmap.compress(format, quality, out);
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /** Copies all of the input; false when either stream is missing or the copy fails. */
    public static boolean copyStream(final InputStream in, final OutputStream out)
    {
        if (in == null || out == null)
        {
            return false;
        }
        try
        {
            copyStream(in, out, 8192);
            out.flush();
            return true;
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    private static long copyStream(final InputStream in, final OutputStream out, final int bufferSize) throws IOException
    {
        final byte[] buffer = new byte[Math.max(512, bufferSize)];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static boolean copy(final File from, final File to)
    {
        if (!isFile(from) || !prepareFile(to))
        {
            return false;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
        {
            return copyStream(in, out);
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /** Copies the text file, replacing each pair's first text with its second. */
    public static boolean copyWithReplacements(final File from, final File to, final List<CharSequence[]> replacements)
    {
        String text = readText(from);
        if (text == null)
        {
            return false;
        }
        if (replacements != null)
        {
            for (final CharSequence[] r : replacements)
            {
                text = text.replace(r[0], r[1]);
            }
        }
        return writeText(to, text);
    }

    public static boolean moveFile(final File from, final File to)
    {
        if (from == null || to == null || !prepareFile(to))
        {
            return false;
        }
        if (from.renameTo(to))
        {
            return true;
        }
        return copy(from, to) && from.delete();
    }

    /** False when either stream is missing or can't be read to its end. */
    public static boolean contentEquals(final InputStream a, final InputStream b)
    {
        final byte[] bufA = new byte[8192], bufB = new byte[8192];
        try
        {
            while (null != a && null != b)
            {
                final int na = readFully(a, bufA), nb = readFully(b, bufB);
                if (na != nb)
                {
                    return false;
                }
                for (int i = 0; i < na; i++)
                {
                    if (bufA[i] != bufB[i])
                    {
                        return false;
                    }
                }
                if (na < bufA.length)
                {
                    return true;
                }
            }
        }
        catch (IOException e)
        {
            DebugLog.logThrowable(e);
        }
        return false;
    }

    private static int readFully(final InputStream in, final byte[] buffer) throws IOException
    {
        int total = 0, n;
        while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0)
        {
            total += n;
        }
        return total;
    }

    public static void sync(final FileDescriptor fd)
    {
        try
        {
            fd.sync();
        }
        catch (final IOException e)
        {
            // Not synced
        }
    }

    // ---------------------------------------------------------------- deleting and closing

    public static boolean delete(final File file)
    {
        return file != null && (!file.exists() || file.delete());
    }

    public static boolean deleteFile(final File file)
    {
        return delete(file);
    }

    public static boolean delete(final CacheDocumentFile doc)
    {
        return doc != null && doc.delete();
    }

    /** Deletes every file; true when all are gone. */
    public static boolean deleteFiles(final List<File> files)
    {
        boolean ret = true;
        for (final File f : files)
        {
            ret &= delete(f);
        }
        return ret;
    }

    public static boolean deleteRecursively(final File file)
    {
        if (file == null)
        {
            return false;
        }
        final File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null)
        {
            for (final File c : children)
            {
                deleteRecursively(c);
            }
        }
        return delete(file);
    }

    public static void closeQuietly(final Closeable c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (final IOException | RuntimeException e)
        {
            // Ignore
        }
    }

    public static void closeQuietly(final Cursor c)
    {
        if (c != null)
        {
            c.close();
        }
    }

    public static void close(final Closeable c)
    {
        closeQuietly(c);
    }

    public static void scanMedia(final Context context, final File file)
    {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
