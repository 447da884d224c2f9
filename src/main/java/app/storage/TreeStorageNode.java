/*
 * Wraps a document inside a granted Storage Access Framework tree so it can list its children and
 * create files or folders, each returned as another TreeStorageNode with this node as parent.
 * Failures come back as an empty array or null rather than exceptions.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * A document inside a granted tree: it can list, create and delete its children.
 */
public class TreeStorageNode extends StorageNode.DocumentNode
{
	public TreeStorageNode(StorageNode parent, Context context, Uri uri)
	{
		super(parent, context, uri);
	}

	@Override
	public StorageNode[] listFiles()
	{
		// The children URI uses this document's own id, so listing works at any depth of the tree,
		// not only at its root.
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		List<StorageNode> result = new ArrayList<>();

		try (Cursor c = context.getContentResolver().query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null))
		{
			while (c != null && c.moveToNext())
			{
				// Each child URI is built under the tree URI, which the tree's grant covers.
				result.add(new TreeStorageNode(this, context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
			}
		}
		catch (Exception e)
		{
			// An unreadable folder lists nothing
		}

		return result.toArray(new StorageNode[0]);
	}

	@Override
	public StorageNode createFile(String mimeType, String displayName)
	{
		try
		{
			Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
			// Returns null when the provider gives back no URI or throws.
			return created != null ? new TreeStorageNode(this, context, created) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public StorageNode createDirectory(String displayName)
	{
		// A directory is a document created with the directory MIME type.
		return createFile(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
	}
}
