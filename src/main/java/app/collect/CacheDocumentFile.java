/*
 * Wraps a StorageNode and memoizes its name, size, flags, type and permissions in a DocumentCache.
 * Each field is filled either on the first getter call through the node or up front from a
 * DocumentsContract children query. A Context, attached by fromTree and passed on to children and
 * parents, switches listFiles to one ContentResolver query whose children already carry their
 * metadata; without it, children come from node.listFiles and fetch each value lazily. Cached
 * values are never refreshed, so they keep the first read or query row even after the document
 * changes or is deleted. Equality and hashing go by document id.
 */
package app.collect;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.StorageNode;
import app.storage.TreeStorageNode;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class CacheDocumentFile
{
    /**
     * A null field means not fetched yet; mimeType is filled only by setMimeType, never from the
     * node.
     */
    protected static class DocumentCache
    {
        protected CacheDocumentFile parent;
        protected String displayName;
        protected String mimeType;
        protected Long size;
        protected Long flags;
        protected Boolean isDirectory;
        protected Boolean isFile;
        protected Boolean canRead;
        protected Boolean canWrite;        
    }

    protected final StorageNode node;
    protected final DocumentCache cache = new DocumentCache();

    protected Context context = null;
    
    public CacheDocumentFile(StorageNode node)
    {
        this.node = node;
    }
    
    public static CacheDocumentFile fromFile(File file)
    {
        return new CacheDocumentFile(StorageNode.fromFile(file));
    }

    /**
     * Like fromFile, no context is attached, so listing goes through node.listFiles; a null node
     * gives null.
     */
    public static CacheDocumentFile fromUri(Context context, Uri uri)
    {
        StorageNode node = StorageNode.fromSingleUri(context, uri);

        return (null != node) ? new CacheDocumentFile(node) : null;
    }
    
    public static CacheDocumentFile fromTree(Context context, Uri treeUri)
    {
        StorageNode node = StorageNode.fromTreeUri(context, treeUri);

        return (null != node) ? new CacheDocumentFile(node).withContext(context) : null;
    }
    
    public boolean supportsMove()
    {
        // Tests the move-support bit of the flags, which come from the cache or from one node
        // call.
        return (getFlags() & DocumentsContract.Document.FLAG_SUPPORTS_MOVE) != 0;
    }

    public boolean canWrite()
    {
        if (null == cache.canWrite)
        {
            cache.canWrite = node.canWrite();
        }
        
        return cache.canWrite;
    }

    public CacheDocumentFile getChild(String displayName)
    {
        // The child comes from asking the node to create a directory with that name; the wrapper
        // gets the name up front, so getDisplayName needs no provider call.
        StorageNode child = node.createDirectory(displayName);
        
        return (null != child) ? new CacheDocumentFile(child).setDisplayName(displayName).withContext(context) : null;
    }

    public CacheDocumentFile createChild(String mimeType, String displayName)
    {
        StorageNode newChild = node.createFile(mimeType, displayName);

        return (null != newChild) ? new CacheDocumentFile(newChild).setDisplayName(displayName).withContext(context) : null;
    }

    public boolean exists()
    {
        return node.exists();
    }

    public boolean delete()
    {
        return node.delete();
    }

    public boolean canRead()
    {
        if (null == cache.canRead)
        {
            cache.canRead = node.canRead();
        }
        
        return cache.canRead;
    }

    public CacheDocumentFile findFile(String displayName)
    {
        // Lists once, then scans twice, so an exact name match beats a case-insensitive one: with
        // "a.txt" and "A.TXT" present, asking for "A.TXT" returns the second; no match gives null.
        List<CacheDocumentFile> files = listFiles(true);
        CacheDocumentFile result = null;
        
        for (CacheDocumentFile file: files)
        {            
            if (MyUtils.equalsNullSafe(displayName, file.getDisplayName()))
            {
                result = file;
                break;
            }
        }
        
        if (null == result)
        {
            // Fall back to a case-insensitive match
            for (CacheDocumentFile file: files)
            {
                
                if (MyUtils.equalsIgnoreCaseNullSafe(displayName, file.getDisplayName()))
                {
                    result = file;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = (this == obj);

        if (!result && (null != obj) && (getClass() == obj.getClass()))
        {
            CacheDocumentFile other = (CacheDocumentFile)obj;
            // Instances are equal when their document ids match, whatever StorageNode they wrap;
            // hashCode uses the same id, so equal files hash alike.
            String otherId = other.getDocumentId();

            result = MyUtils.equalsNullSafe(getDocumentId(), otherId);
        }
        
        return result;
    }

    public boolean isDirectory()
    {
        if (null == cache.isDirectory)
        {
            String mimeType = getMimeType();
            
            if (null != mimeType)
            {
                // A known MIME type decides directly against the directory MIME type; otherwise
                // the node is asked.
                cache.isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
            }
            else
            {
                cache.isDirectory = node.isDirectory();
            }
        }
        
        return cache.isDirectory;
    }

    public boolean isFile()
    {
        if (null == cache.isFile)
        {
            String mimeType = getMimeType();
            
            if (null != mimeType)
            {
                // With a known MIME type, a file is anything with a non-empty type that is not a
                // directory; an empty type makes it neither a file nor a directory.
                cache.isFile = MyUtils.isNotEmpty(mimeType) && !isDirectory();
            }
            else
            {
                cache.isFile = node.isFile();
            }
        }

        return cache.isFile;
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        String id = getDocumentId();
        
        if (null != id)
        {
            // A null id hashes to 0.
            result = id.hashCode();
        }
        
        return result;
    }

    public long getFlags()
    {
        if (null == cache.flags)
        {
            cache.flags = node.getFlags();
        }
        
        return cache.flags;
    }
    
    public String getDocumentId()
    {
        String result = null;
        
        try
        {
            // DocumentsContract.getDocumentId throws for a URI that is not a document URI, such as
            // a plain tree URI; the tree id is tried next, and null is returned when both fail.
            result = DocumentsContract.getDocumentId(node.getUri());
        }
        catch (Exception e) { /* Ignore */ }
        
        if (null == result)
        {
            try
            {
                result = DocumentsContract.getTreeDocumentId(node.getUri());
            }
            catch (Exception e) { /* Ignore */ }
        }
        
        return result;
    }

    public String getDisplayName()
    {
        if (null == cache.displayName)
        {
            cache.displayName = node.getName();
        }
        
        return cache.displayName;
    }

    public CacheDocumentFile getParent()
    {
        // The parent wrapper is built once and inherits this context; a node with no parent leaves
        // it null, so each call asks the node again.
        if (null == cache.parent)
        {
            StorageNode parent = node.getParent();
        
            if (null != parent)
            {
                cache.parent = new CacheDocumentFile(parent).withContext(context);
            }
        }

        return cache.parent;
    }

    public String getMimeType()
    {
        return cache.mimeType;
    }

    public Uri getUri()
    {
        return node.getUri();
    }

    public long getSize()
    {
        if (null == cache.size)
        {
            cache.size = node.length();
        }

        return cache.size;
    }

    /**
     * Each call builds fresh child wrappers with fresh caches.
     */
    public List<CacheDocumentFile> listFiles(boolean fastQuery)
    {
        if (null != context)
        {
            return queryChildren(fastQuery);
        }
        else
        {
            StorageNode[] children = node.listFiles();
            List<CacheDocumentFile> result = new ArrayList<>(children.length);

            for (StorageNode child: children)
            {
                result.add(new CacheDocumentFile(child));
            }

            return result;
        }
    }
    
    protected List<CacheDocumentFile> queryChildren(boolean fastQuery)
    {
        ContentResolver resolver = context.getContentResolver();
        // The children URI needs this node's document id; it is computed before the try block, so
        // an exception here reaches the caller.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(node.getUri(), DocumentsContract.getDocumentId(node.getUri()));         
        List<CacheDocumentFile> result = new ArrayList<>();
        Cursor c = null;
        
        try 
        {
            // This column order fixes the indices 0 to 4 read below.
            String[] projection = new String[] 
            { 
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, 
                DocumentsContract.Document.COLUMN_MIME_TYPE, 
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, 
                DocumentsContract.Document.COLUMN_SIZE, 
                DocumentsContract.Document.COLUMN_FLAGS
            };
            
            c = resolver.query(childrenUri, projection, null, null, null);
            
            while (c.moveToNext()) 
            {
                final String docId = c.getString(0);
                final String displayMimeType = c.getString(1);
                final String displayName = c.getString(2);
                final long size = c.getLong(3);
                final long flags = c.getLong(4);

                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(node.getUri(), docId);                
                // Each row becomes a TreeStorageNode child with its MIME type, size, name and
                // flags pre-filled, so those getters make no provider calls; canRead, canWrite and
                // the parent still go to the node.
                CacheDocumentFile newChild = new CacheDocumentFile(
                     new TreeStorageNode(node, context, documentUri))
                     .setMimeType(displayMimeType)
                     .withContext(context);

                newChild.setSize(size);
                newChild.setDisplayName(displayName);
                newChild.setFlags(flags);
                
                result.add(newChild);
            }
        }
        catch (Exception e)
        
        {
            // Any failure while querying or reading rows is logged, and the rows collected so far
            // are returned.
            Log.w("CacheDocFile", "Failed query: " + e);
        }
        finally
        {
            FileUtils.closeQuietly(c);
        }
        
        return result;
    }
    
    ////////////////////////////////////////////////////////////////
    // Utilities
    ////////////////////////////////////////////////////////////////
    
    protected CacheDocumentFile withContext(Context context)
    {
        // These setters write straight into the cache and return this for chaining; they are how
        // query results and created children skip provider lookups.
        this.context = context;
        
        return this;
    }

    protected CacheDocumentFile setFlags(long flags)
    {
        cache.flags = flags;
        
        return this;
    }

    protected CacheDocumentFile setSize(long size)
    {
        cache.size = size;

        return this;
    }

    protected CacheDocumentFile setDisplayName(String displayName)
    {
        cache.displayName = displayName;
        
        return this;
    }

    protected CacheDocumentFile setMimeType(String mimeType)
    {
        cache.mimeType = mimeType;

        return this;
    }

}
