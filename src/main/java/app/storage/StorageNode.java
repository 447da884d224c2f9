/*
 * Gives one interface over three kinds of storage: java.io File paths, document URIs opened one at
 * a time through a ContentResolver, and documents inside a granted tree. The factory methods
 * choose the kind: a file: URI is turned back into a File node, and a tree URI is resolved to the
 * document it points at. File nodes answer from the file system and build DocumentsContract flags
 * from write access. Document nodes query one provider column per call and answer null, 0 or false
 * when a query fails. Listing or creating children passes the node in as their parent.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

/**
 * A file or folder that is a plain File, a single document or a document of a granted tree.
 */
public abstract class StorageNode
{
	private final StorageNode parent;

	protected StorageNode(StorageNode parent)
	{
		this.parent = parent;
	}

	/**
	 * No parent is set here; FileNode.getParent derives one from the path when asked.
	 */
	public static StorageNode fromFile(File file)
	{
		return new FileNode(null, file);
	}

	public static StorageNode fromSingleUri(Context context, Uri uri)
	{
		// The app hands its own files over as file: URIs too (MyUtils.fileToUri).
		return "file".equals(uri.getScheme()) ? fromFile(new File(uri.getPath())) : new DocumentNode(context, uri);
	}

	public static StorageNode fromTreeUri(Context context, Uri treeUri)
	{
		// A URI that already names a document keeps its document id; a bare tree URI resolves to
		// the tree's root document.
		String id = DocumentsContract.isDocumentUri(context, treeUri)
			? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
		// Building the document URI under the tree keeps the node addressed through the tree it
		// was granted on.
		return new TreeStorageNode(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, id));
	}

	public StorageNode getParent()
	{
		return parent;
	}

	public abstract Uri getUri();

	public abstract String getName();

	public abstract boolean isDirectory();

	public abstract boolean isFile();

	public abstract long length();

	public abstract boolean canRead();

	public abstract boolean canWrite();

	public abstract boolean exists();

	public abstract boolean delete();

	/** DocumentsContract.Document flags. */
	public abstract long getFlags();

	public abstract StorageNode[] listFiles();

	public abstract StorageNode createFile(String mimeType, String displayName);

	public abstract StorageNode createDirectory(String displayName);

	private static class FileNode extends StorageNode
	{
		private final File file;

		FileNode(StorageNode parent, File file)
		{
			super(parent);
			this.file = file;
		}

		@Override
		public StorageNode getParent()
		{
			// A parent passed in wins; otherwise one is made from the path, and a root path gives
			// null.
			StorageNode p = super.getParent();
			File parentFile = file.getParentFile();
			return p != null ? p : (parentFile != null ? new FileNode(null, parentFile) : null);
		}

		@Override
		public Uri getUri()
		{
			return Uri.fromFile(file);
		}

		@Override
		public String getName()
		{
			return file.getName();
		}

		@Override
		public boolean isDirectory()
		{
			return file.isDirectory();
		}

		@Override
		public boolean isFile()
		{
			return file.isFile();
		}

		@Override
		public long length()
		{
			return file.length();
		}

		@Override
		public boolean canRead()
		{
			return file.canRead();
		}

		@Override
		public boolean canWrite()
		{
			return file.canWrite();
		}

		@Override
		public boolean exists()
		{
			return file.exists();
		}

		@Override
		public boolean delete()
		{
			// Children are deleted first, depth first, because File.delete fails on a non-empty
			// folder. listFiles is null for a plain file, so the loop is skipped. The result
			// reports only this node's own deletion.
			File[] children = file.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					new FileNode(this, child).delete();
				}
			}
			return file.delete();
		}

		@Override
		public long getFlags()
		{
			// Flags depend only on write access. A writable folder gets delete, rename and create,
			// a writable file gets delete, rename and write, and a read-only node gets 0.
			long flags = 0;
			if (file.canWrite())
			{
				flags |= DocumentsContract.Document.FLAG_SUPPORTS_DELETE | DocumentsContract.Document.FLAG_SUPPORTS_RENAME;
				flags |= file.isDirectory() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
			}
			return flags;
		}

		@Override
		public StorageNode[] listFiles()
		{
			File[] files = file.listFiles();
			// A plain file or an unreadable folder yields an empty array rather than null.
			StorageNode[] result = new StorageNode[files != null ? files.length : 0];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = new FileNode(this, files[i]);
			}
			return result;
		}

		@Override
		public StorageNode createFile(String mimeType, String displayName)
		{
			// The extension for the MIME type is added unless the name already ends with it:
			// text/plain with "log" gives "log.txt", while "log.txt" stays as is. An unknown type
			// adds nothing.
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			File target = new File(file, ext != null && !displayName.endsWith("." + ext) ? displayName + "." + ext : displayName);
			try
			{
				// An existing file is reused rather than failing; the result is null when creation
				// fails or a folder already has the name.
				return target.createNewFile() || target.isFile() ? new FileNode(this, target) : null;
			}
			catch (IOException e)
			{
				return null;
			}
		}

		@Override
		public StorageNode createDirectory(String displayName)
		{
			File target = new File(file, displayName);
			// An existing folder is reused; mkdir creates no missing parent folders, so a nested
			// name fails with null.
			return target.isDirectory() || target.mkdir() ? new FileNode(this, target) : null;
		}
	}

	/**
	 * A document reached by its own URI: its columns are queried from its provider.
	 */
	static class DocumentNode extends StorageNode
	{
		protected final Context context;
		protected final Uri uri;

		DocumentNode(StorageNode parent, Context context, Uri uri)
		{
			super(parent);
			this.context = context;
			this.uri = uri;
		}

		DocumentNode(Context context, Uri uri)
		{
			this(null, context, uri);
		}

		protected String queryString(String column)
		{
			// Each call runs its own one-column query; a missing row, a null cell or any exception
			// gives null.
			try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null))
			{
				return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		protected long queryLong(String column)
		{
			try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null))
			{
				// Same as queryString, but 0 on failure, so the size and flags of an unreachable
				// document read as 0.
				return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
			}
			catch (Exception e)
			{
				return 0;
			}
		}

		@Override
		public Uri getUri()
		{
			return uri;
		}

		@Override
		public String getName()
		{
			return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
		}

		@Override
		public boolean isDirectory()
		{
			return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
		}

		@Override
		public boolean isFile()
		{
			String type = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
			return type != null && !DocumentsContract.Document.MIME_TYPE_DIR.equals(type);
		}

		@Override
		public long length()
		{
			return queryLong(DocumentsContract.Document.COLUMN_SIZE);
		}

		@Override
		public boolean canRead()
		{
			// Readable only when read permission is granted and the provider still returns a MIME
			// type for the URI.
			return context.checkCallingOrSelfUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) == android.content.pm.PackageManager.PERMISSION_GRANTED
				&& queryString(DocumentsContract.Document.COLUMN_MIME_TYPE) != null;
		}

		@Override
		public boolean canWrite()
		{
			if (context.checkCallingOrSelfUriPermission(uri, android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != android.content.pm.PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
			long flags = getFlags();
			// A folder counts as writable when it accepts new children, and a file when it
			// supports write or delete, so a file that can be deleted but not written still
			// counts.
			return isDirectory() ? (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0
				: (flags & (DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_SUPPORTS_DELETE)) != 0;
		}

		@Override
		public boolean exists()
		{
			// The document exists when its provider returns its id; a failed query counts as not
			// existing.
			return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
		}

		@Override
		public boolean delete()
		{
			try
			{
				// Any provider error, such as a missing document or a denied permission, gives
				// false.
				return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
			}
			catch (Exception e)
			{
				return false;
			}
		}

		@Override
		public long getFlags()
		{
			return queryLong(DocumentsContract.Document.COLUMN_FLAGS);
		}

		@Override
		public StorageNode[] listFiles()
		{
			// A document reached by its own URI lists no children, and creating a file or folder
			// under it gives null.
			return new StorageNode[0];
		}

		@Override
		public StorageNode createFile(String mimeType, String displayName)
		{
			return null;
		}

		@Override
		public StorageNode createDirectory(String displayName)
		{
			return null;
		}
	}
}
