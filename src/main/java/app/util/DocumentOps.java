/*
 * Copies or moves documents between Storage Access Framework folders and resolves app storage
 * paths. copy and copyForced walk a source listing and recurse into sub-directories on the calling
 * thread. Each file goes to a shared, lazily created thread pool, and the call waits for every
 * task before returning one CopyResult that the workers fill concurrently. In forced mode each
 * item is first offered to DocumentsContract.moveDocument and is copied byte by byte only when
 * that move fails. The remaining static helpers look up or create child documents under a URI,
 * build paths in the cache and external file directories, format timestamp strings and delete
 * documents.
 */
package app.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import app.collect.CacheDocumentFile;
import app.collect.CollectionUtils;
import app.collect.ThreadUtils;
import app.log.DebugLog;

public class DocumentOps
{
    /**
     * Created on the first submitCopyTask and shared by every later copy; the AtomicReference plus
     * the synchronized re-check ensure only one pool is created when several threads copy at once.
     */
    protected static final AtomicReference<ThreadUtils.ThreadPool> pool = new AtomicReference<>(null);

    /**
     * Called on the thread that runs copy, once per directory as it is handled and once per file
     * as its task is awaited, with the same Progress object each time.
     */
    public interface ProgressListener
    {
        void onProgress(MyUtils.Progress progress);
    }

    /**
     * Settings for one copy level; nested directory copies get a fresh instance with their own
     * source and target and the remaining settings taken over through copyFrom.
     */
    public static class CopyOptions
    {
        public final CacheDocumentFile source;
        public final CacheDocumentFile target;

        public String[] nameFilters = null;
        /**
         * Existing target entries searched by FileUtils.findMatching for a counterpart of each
         * source file; when one is found and its bytes equal the source, the file is not
         * rewritten.
         */
        public List<CacheDocumentFile> children = null;
        public MyUtils.CancelSignal cancelSignal = null;
        public ProgressListener listener = null;
        public Runnable onSuccess = null;
        public Runnable onFailure = null;
        /**
         * Only consulted at the top level, after all tasks finish, to count and record the source
         * directory itself in the result.
         */
        public boolean overwrite = false;
        public boolean forced = false;   // When set, documents are first tried to be moved to the target


        public CopyOptions(CacheDocumentFile source, CacheDocumentFile target) {
            this.source = source;
            this.target = target;
        }

        public CacheDocumentFile getSource() {
            return source;
        }

        public CacheDocumentFile getTarget() {
            return target;
        }

        public String[] getNameFilters() {
            return nameFilters;
        }

        /**
         * Copies every setting except source and target, which are final; lists and callbacks are
         * shared by reference, and a null argument leaves this instance unchanged.
         */
        public CopyOptions copyFrom(CopyOptions other)
        {
            if (other != null) {
                nameFilters = other.nameFilters;
                children = other.children;
                cancelSignal = other.cancelSignal;
                listener = other.listener;
                onSuccess = other.onSuccess;
                onFailure = other.onFailure;
                overwrite = other.overwrite;
                forced = other.forced;
            }

            return this;
        }

        public List<CacheDocumentFile> getChildren() {
            return children;
        }

        public MyUtils.CancelSignal getCancelSignal() {
            return cancelSignal;
        }

        public ProgressListener getListener() {
            return listener;
        }

        public boolean isOverwrite() {
            return overwrite;
        }

        public boolean isForced() {
            return forced;
        }
    }

    /**
     * Written concurrently by the file tasks: the lists are synchronized wrappers and bytes is
     * changed only inside synchronized(r), the same monitor merge holds. total counts listed
     * entries, directories included, so a nested directory adds its own entry and, through merge,
     * all of its contents.
     */
    public static class CopyResult
    {
        public long total = 0;
        public long bytes = 0;
        public final List<CacheDocumentFile> copiedFiles = Collections.synchronizedList(new ArrayList<>());
        public final List<CacheDocumentFile> matchedFiles = Collections.synchronizedList(new ArrayList<>());
        public final List<CacheDocumentFile> failedFiles = Collections.synchronizedList(new ArrayList<>());


        /**
         * Folds a sub-directory result into its parent by adding counts and appending the three
         * lists.
         */
        public synchronized void merge(CopyResult other) {
            if (other != null) {
                total += other.total;
                bytes += other.bytes;

                CollectionUtils.appendAll(copiedFiles, other.copiedFiles);
                CollectionUtils.appendAll(matchedFiles, other.matchedFiles);
                CollectionUtils.appendAll(failedFiles, other.failedFiles);
            }
        }

        /**
         * Example: a source with two files and one sub-directory holding one file gives total 3 +
         * 1 = 4. The three files plus the directory entry, added because its own result was
         * complete, give 4 copied, so this is true. A result with total 0 is also true.
         */
        public boolean allCopied() {
            return (copiedFiles.size() >= total);
        }

        public boolean allMatched() {
            return allCopied() && (matchedFiles.size() >= total);
        }
    }

    public static CopyResult copy(CopyOptions options)
    {
        return copyInternal(options, false);
    }

    /**
     * isRecursive is true for sub-directory calls and only suppresses the final overwrite step at
     * the end.
     */
    protected static CopyResult copyInternal(CopyOptions options, boolean isRecursive)
    {
        CacheDocumentFile currentDir = null;
        CopyResult r = new CopyResult();

        if (options.getSource().isDirectory()) {
            currentDir = options.getSource();
        }
        else if (options.getSource().isFile()) {
            currentDir = options.getSource().getParent();
        }


        // Nothing is copied onto itself: when the source directory, or a source file's parent, is
        // already the target, an empty result with total 0 is returned.
        if (!FileUtils.isSameDocument(currentDir, options.getTarget())) {
            final List<ThreadUtils.SafeFuture<Void>> partialTasks = Collections.synchronizedList(new ArrayList<>());

            final MyUtils.Progress progress = new MyUtils.Progress();

            CacheDocumentFile parentDir = options.getSource();
            final List<CacheDocumentFile> filteredItems = new ArrayList<>();
            // Listed once up front, so the total and progress denominators are fixed before any
            // copy starts.
            CollectionUtils.appendAll(filteredItems, FileUtils.listFiles(parentDir, options.getNameFilters(), true));



            // Advance the total progress immediately
            r.total += filteredItems.size();

            // progress is only maintained when someone listens.
            if (options.getListener() != null) {
                progress.itemsTotal += filteredItems.size();
            }
            // End of total progress section




            for (final CacheDocumentFile original : filteredItems) {
                // Cancelled?
                if ((options.getCancelSignal() != null) &&
                     options.getCancelSignal().isCancelled()) {

                    // Stops scheduling new items; tasks already submitted are still awaited below,
                    // and the unreached items stay in total, so a cancelled copy reports allCopied
                    // false.
                    break;
                }


                // First, check if it is a directory and recurse.
                if (original.isDirectory()) {
                    String dirName = original.getDisplayName();

                    // A directory without a display name is skipped but still counted in total,
                    // which keeps allCopied false.
                    if (MyUtils.isNotEmpty(dirName)) {
                        CacheDocumentFile existingDir = options.getTarget().findFile(dirName);


                        // If forced and not yet in the target, first try to move the directory as a whole
                        // before copying its contents one-by-one.
                        boolean moved = false;

                        // A whole-directory move is only attempted when the target has no entry of
                        // that name, so an existing folder is merged file by file instead.
                        if ((existingDir == null) && options.isForced()) {
                            CopyOptions subOptions = new CopyOptions(original, options.getTarget());
                            subOptions.copyFrom(options);
                            // Cleared so the nested level does not match its files against the
                            // children list given for this level.
                            subOptions.children = null; // clear

                            moved = moveDocument(subOptions);
                        }


                        if (moved) {
                            r.copiedFiles.add(original);

                            if (options.isForced()) {
                                r.matchedFiles.add(original);
                            }
                        }
                        else {
                            if (null == existingDir) {
                                try {
                                    // getChild is the same call the lookup helpers below use to
                                    // create a missing entry; when it fails existingDir stays null
                                    // and the directory is neither copied nor recorded.
                                    existingDir = options.getTarget().getChild(dirName);
                                }
                                catch (Exception ex) {
                                    DebugLog.logThrowable(ex);
                                }
                            }

                            if (null != existingDir) {
                                CopyOptions subOptions = new CopyOptions(original, existingDir);
                                subOptions.copyFrom(options);
                                subOptions.children = null; // clear

                                // Runs synchronously on this thread; the nested level submits its
                                // own file tasks and waits for them before returning.
                                CopyResult subResult = copyInternal(subOptions, true);
                                r.merge(subResult);

                                // The directory entry counts as copied only when every item
                                // beneath it did.
                                if (subResult.allCopied()) {
                                    r.copiedFiles.add(original);
                                }

                                if (options.isForced() && subResult.allMatched() && original.exists()) {
                                    r.matchedFiles.add(original);
                                }
                            } // if (null != existingDir)
                        } // if (moved)
                    } // if (MyUtils.isNotEmpty(dirName))

                    // itemsDone is only changed on this calling thread, here and in the waiting
                    // loop below, so it needs no lock.
                    if (options.getListener() != null) {
                        progress.itemsDone++;
                        options.getListener().onProgress(progress);
                    }

                    continue;
                } // if (original.isDirectory())


                final CacheDocumentFile fileToCopy = original;

                // Runs on a pool thread, or on this thread if the pool refuses it, so every update
                // to r and progress inside must be thread-safe.
                ThreadUtils.SafeFuture<Void> partialTask = new ThreadUtils.SafeFuture<>(new Callable<Void>() {
                    @Override
                    public Void call() {
                        Uri sourceUri = fileToCopy.getUri();
                        // When a counterpart exists, both documents are opened and compared byte
                        // by byte, and an identical file is skipped.
                        CacheDocumentFile existingFile = FileUtils.findMatching(options.getChildren(), fileToCopy);
                        Uri existingUri = ((existingFile != null) ?
                                           existingFile.getUri() :
                                           null);


                        boolean skipped = false;
                        if (null != existingUri) {
                            InputStream sourceIn = AppUtils.openInputStream2(sourceUri);
                            InputStream existingIn = AppUtils.openInputStream2(existingUri);
                            skipped = FileUtils.contentEquals(sourceIn, existingIn);

                            FileUtils.closeQuietly(sourceIn);
                            FileUtils.closeQuietly(existingIn);
                        }

                        if (!skipped) {
                            boolean copied = false;

                            try {
                                String fileName = fileToCopy.getDisplayName();

                                if (MyUtils.isNotEmpty(fileName)) {
                                    boolean moved = false;

                                    // In forced mode the file is first moved into the target, and
                                    // only a failed move falls through to a stream copy.
                                    if (options.isForced()) {
                                        moved = moveDocument(new CopyOptions(fileToCopy, options.getTarget()));
                                    }

                                    if (moved) {
                                        r.copiedFiles.add(fileToCopy);
                                        copied = true;

                                        synchronized (r) {
                                            r.bytes += fileToCopy.getSize();
                                        }

                                        if (options.isForced()) {
                                            r.matchedFiles.add(fileToCopy);
                                        }
                                    }
                                    else {
                                        // A new child is created with a wildcard MIME type and the
                                        // source bytes are streamed into it; copyStream returning
                                        // false leaves the file uncopied.
                                        CacheDocumentFile targetDoc = options.getTarget().createChild("*/*", fileName);
                                        Uri targetUri = (targetDoc != null) ? targetDoc.getUri() : null;

                                        InputStream sourceInput = AppUtils.openInputStream2(sourceUri);
                                        OutputStream targetOutput = AppUtils.openWritableStream(targetUri);

                                        try {
                                            if (sourceInput != null) {
                                                if (FileUtils.copyStream(sourceInput, targetOutput)) {
                                                    r.copiedFiles.add(fileToCopy);
                                                    copied = true;

                                                    synchronized (r) {
                                                        r.bytes += fileToCopy.getSize();
                                                    }

                                                    if (options.isForced() && fileToCopy.exists()) {
                                                        r.matchedFiles.add(fileToCopy);
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception ex) {
                                            DebugLog.logThrowable(ex);
                                        }

                                        // Closed outside the try so both streams are released
                                        // whether copying succeeded, failed or threw.
                                        FileUtils.closeQuietly(sourceInput);
                                        FileUtils.closeQuietly(targetOutput);
                                    }
                                }
                            }
                            finally {
                                // onSuccess or onFailure runs once per attempted file on the
                                // worker thread; skipped identical files and directories trigger
                                // neither.
                                if (copied) {
                                    ThreadUtils.runSafe(options.onSuccess);
                                }
                                else {
                                    r.failedFiles.add(fileToCopy);
                                    ThreadUtils.runSafe(options.onFailure);
                                }
                            }
                        }
                        else {

                            // Files that are already identical are considered "copied",
                            // so that the check whether "all files have been copied" stays consistent.

                            r.copiedFiles.add(fileToCopy);

                            synchronized (r) {
                                r.bytes += fileToCopy.getSize();
                            }

                            if (options.isForced() && fileToCopy.exists()) {
                                r.matchedFiles.add(fileToCopy);
                            }
                        }

                        // bytesDone grows as each task finishes, but listeners only see it at the
                        // next itemsDone step on the calling thread.
                        if (options.getListener() != null) {
                            synchronized (progress) {
                                progress.bytesDone += fileToCopy.getSize();
                            }
                        }

                        return null;
                    } // call()
                }); // new Callable<Void>()


                // submitCopyTask also returns true after running a refused task inline, so each
                // created task is awaited below.
                if (submitCopyTask(partialTask)) {
                    partialTasks.add(partialTask);
                }

            } // for (...)




            for (ThreadUtils.SafeFuture<Void> current : partialTasks) {
                // Waits in submission order, so itemsDone advances per file only as each future
                // completes.
                current.get();

                if (options.getListener() != null) {
                    progress.itemsDone++;
                    options.getListener().onProgress(progress);
                }
            }




            // Only at the top level with overwrite set, and unless the last listed element is the
            // source itself, the source directory is added to total and recorded. The completeness
            // flags are read before total is incremented, because the uncounted directory entry
            // would otherwise make them false.
            if (options.isOverwrite() && !isRecursive && !parentDir.equals(CollectionUtils.lastOfList(filteredItems))) {
                boolean isComplete = r.allCopied();
                boolean isMatched = r.allMatched();

                r.total++;

                if (isComplete) {
                    r.copiedFiles.add(parentDir);
                }

                if (options.isForced() && isMatched) {
                    if (FileUtils.isValid(parentDir) && parentDir.exists()) {
                        r.matchedFiles.add(parentDir);
                    }
                }
            }
        }


        return r;
    }


    /**
     * Sets forced on the caller's own options object, so reusing that object later keeps forced
     * mode.
     */
    public static CopyResult copyForced(CopyOptions options)
    {
        options.forced = true;

        return copyInternal(options, false);
    }


    /**
     * Reports a move without doing anything when the source's directory is already the target.
     * Otherwise the provider must report move support, and the source must have a parent because
     * moveDocument needs the source parent's URI; any exception yields false.
     */
    protected static boolean moveDocument(CopyOptions options)
    {
        boolean moved = false;

        CacheDocumentFile currentDir = null;
        if (options.getSource().isDirectory()) {
            currentDir = options.getSource();
        }
        else if (options.getSource().isFile()) {
            currentDir = options.getSource().getParent();
        }


        // Already there?
        if (FileUtils.isSameDocument(currentDir, options.getTarget())) {
            moved = true;
        }
        // Try to move
        else {
            CacheDocumentFile original = options.getSource();
            moved = original.supportsMove();


            if (moved) {
                CacheDocumentFile parent = original.getParent();
                moved = (parent != null);


                if (moved) {
                    try {
                        ContentResolver res = App.getAppContext().getContentResolver();

                        // Returns null if the document could not be moved
                        Uri target = DocumentsContract.moveDocument(res, original.getUri(), parent.getUri(), options.getTarget().getUri());
                        moved = (target != null);

                        if (moved) {
                            try {
                                // Notifies observers of the old URI; a failure here is only logged
                                // and does not undo the move.
                                res.notifyChange(original.getUri(), null);
                            }
                            catch (Exception ex) {
                                DebugLog.logToFileIfDebug(ex.toString());
                            }
                        }
                    }
                    catch (Exception ex) {
                        moved = false;
                        DebugLog.logToFileIfDebug(ex.toString());
                    }
                }
            }
        }


        return moved;
    }

    /**
     * Returns false if any delete reports failure; an exception stops the loop, leaves later URIs
     * untouched and returns the result gathered so far.
     */
    public static boolean deleteAll(List<Uri> list)
    {
        boolean result = true;

        try {
            for (final Uri current : list) {
                final CacheDocumentFile doc = fromUri(current);
                result &= FileUtils.delete(doc);
            }
        }
        catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }

        return result;
    }


    /**
     * Resolves path inside the cache directory and returns it only when FileUtils.ensureExists
     * succeeds; otherwise, or on an exception, the result is null.
     */
    public static File getStorageFile(String path)
    {

        File r = null;

        try {
            File baseFile = AppPrefs.getCacheDirectory();
            File file = new File(baseFile, path);

            if (FileUtils.ensureExists(file)) {
                r = file;
            }
        }
        catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }


        return r;
    }
    
    /**
     * Null for an empty path or when no external file directories are reported; otherwise one
     * candidate File per usable, non-excluded directory, with no check that the file exists.
     */
    public static List<File> findStorageFiles(String path)
    {
        
        List<File> list = null;
        
        if (MyUtils.isNotEmpty(path)) {
            try {
                File[] appStorage = AppPrefs.getExternalFiles();

                if (CollectionUtils.hasElements(appStorage)) {
                    list = new ArrayList<>();

                    for (File parent : appStorage) {
                        if (FileUtils.isUsable(parent)) {
                            if (FileUtils.isExcluded(parent)) {
                                continue;
                            }

                            File file = new File(parent, path);
                            list.add(file);
                        }
                    }
                }
            }
            catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }
        
        
        return list;
    }


    /**
     * See {@link FileUtils#isSameDocument(CacheDocumentFile, CacheDocumentFile)}
     * and {@link FileUtils#hasName(CacheDocumentFile, String)}
     *
     * @see #findPathOrCreate(Uri, String, String, boolean)
     */
    public static CacheDocumentFile findPath(Uri source, String parentName, String path)
    {
        return findPathOrCreate(source, parentName, path, true);
    }
    
    /**
     * See {@link FileUtils#isSameDocument(CacheDocumentFile, CacheDocumentFile)}
     * and {@link FileUtils#hasName(CacheDocumentFile, String)}
     */
    public static CacheDocumentFile findPathOrCreate(Uri source, String parentName, String path, boolean create)
    {

        // Accepts a URI pointing at the parent folder, at the wanted entry itself, or at a folder
        // above both. Example with parentName Backup and path maps: a base named Backup yields
        // Backup/maps, a base named maps whose parent is Backup yields the base, and any other
        // base is searched for base/Backup/maps. With create false, missing entries give null
        // instead of being made through getChild.
        CacheDocumentFile base = fromUri(source);
        CacheDocumentFile result = null;

        if (base != null) {
            boolean sourceAlreadyOK = false;


            // if the base is already pointing to the parent name
            if (FileUtils.hasName(base, parentName)) {
                sourceAlreadyOK = true;
                result = base.findFile(path);

                if ((result == null) && create) {
                    result = base.getChild(path);
                }
            }
            else if (FileUtils.hasName(base, path)) {
                CacheDocumentFile parent = base.getParent();
                // A base named path whose parent is not parentName falls through to the search
                // under the base below.
                sourceAlreadyOK = FileUtils.hasName(parent, parentName);

                if (sourceAlreadyOK) {
                    result = base;
                }
            }


            if (!sourceAlreadyOK) {
                CacheDocumentFile intermediate = base.findFile(parentName);

                if ((intermediate == null) && create) {
                    intermediate = base.getChild(parentName);
                }

                if (intermediate != null) {
                    result = intermediate.findFile(path);

                    if ((result == null) && create) {
                        result = intermediate.getChild(path);
                    }
                }
            }
        }

        return result;
    }


    /**
     * See {@link FileUtils#hasName(CacheDocumentFile, String)}
     *
     * @see #getChildOrCreate(Uri, String, boolean)
     */
    public static CacheDocumentFile getChild(Uri source, String path)
    {
        return getChildOrCreate(source, path, true);
    }

    /**
     * See {@link FileUtils#hasName(CacheDocumentFile, String)}
     */
    public static CacheDocumentFile getChildOrCreate(Uri source, String path, boolean create)
    {

        // A base already named path is returned as is; otherwise its child of that name is found
        // or, with create true, obtained through getChild.
        CacheDocumentFile base = fromUri(source);
        CacheDocumentFile result = null;

        if (base != null) {
            // If the base is already pointing to the child
            if (FileUtils.hasName(base, path)) {
                result = base;
            }
            else {
                result = base.findFile(path);
                if ((result == null) && create) {
                    result = base.getChild(path);
                }
            }
        }

        return result;
    }




    /**
     * Uses the device's default time zone, so the same instant gives different stamps on devices
     * in different zones; the pattern yields no colons or spaces.
     */
    public static String formatMinuteStamp(final long time)
    {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm", Locale.US)
                .withZone(ZoneId.systemDefault());



        final String r = formatter.format(Instant.ofEpochMilli(time));


        return r;
    }

    /**
     * Same as formatMinuteStamp with the seconds appended as a further -ss field.
     */
    public static String formatSecondStamp(long epochMillis)
    {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.US)
                .withZone(ZoneId.systemDefault());



        final String r = formatter.format(Instant.ofEpochMilli(epochMillis));


        return r;
    }


    /**
     * True only when the URI opens as a tree document that reports it is writable; a read-only
     * folder, a null URI or any exception gives false.
     */
    public static boolean isDirectoryUri(Uri uri) {
        boolean r = false;

        if (uri != null) {


            try {
                CacheDocumentFile file = CacheDocumentFile.fromTree(App.getAppContext(), uri);

                r = (file != null) && file.canWrite();
            }
            catch (Exception ex) {
            }
        }

        return r;
    }


    /**
     * Tries the URI as a tree first and falls back to a single-document URI; exceptions from
     * either attempt are swallowed, and null means neither worked.
     */
    public static CacheDocumentFile fromUri(Uri source)
    {
        CacheDocumentFile result = null;

        if (source != null) {

            try {
                result = CacheDocumentFile.fromTree(App.getAppContext(), source);
            }
            catch (Exception ex) {
            }

            if (result == null) {
                try {
                    result = CacheDocumentFile.fromUri(App.getAppContext(), source);
                }
                catch (Exception ex) {
                }
            }
        }

        return result;
    }

    /**
     * Creates the shared pool on first use with double-checked locking. Returns true once the task
     * has been handed to the pool or run on this thread, and false only for a null task the pool
     * did not accept.
     */
    protected static boolean submitCopyTask(Runnable task) {
        ThreadUtils.ThreadPool instance = null;

        if (pool.get() == null) {
            synchronized (pool) {
                if (pool.get() == null) {
                    pool.set(new ThreadUtils.ThreadPool(5, 4, 4, Integer.MAX_VALUE, "ContentCopyPool"));
                }
            }
        }

        instance = pool.get();


        boolean submitted = (instance != null) && instance.submitOrRun(task);

        // Run on the calling thread if the pool did not accept the task
        if (!submitted && (task != null)) {
            task.run();

            submitted = true;
        }

        return submitted;
    }
}
