package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** The storage screen, from the tracks screen's menu: the folder of the saved rides, chosen by the user, gets them (own JVM: the ride stays in statics). */
@RunWith(RobolectricTestRunner.class)
public class StorageJobTest
{
	/** Presses the storage screen's folder button and answers the folder picker with the folder. */
	static void chooseFolder(ActivityStorage storage, Uri folder) throws Exception
	{
		ShadowDialog.reset();
		FromStart.tap(storage.findViewById(R.id.storageButton));
		// With a folder set already, the app offers to select another one first.
		final ListView choices = ShadowDialog.getLatestDialog() != null ? ShadowDialog.getLatestDialog().findViewById(R.id.listChoices) : null;
		if (choices != null)
		{
			FromStart.tapRow(choices, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent picker;
		do
		{
			picker = shadowOf(storage).getNextStartedActivityForResult().intent;
		}
		while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction()));
		shadowOf(storage).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
	}

	/**
	 * The device's side of the folder picker: a documents provider over this machine's folders, a
	 * document id being a path (a plain provider: Robolectric's resolver queries in a form that
	 * DocumentsProvider refuses).
	 */
	public static class FolderProvider extends ContentProvider
	{
		static final String AUTHORITY = "com.dorvero.urbanbiker.test.folders";

		/** The folder as the picker hands it out. */
		static Uri tree(File dir)
		{
			return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
		}

		private static File file(Uri uri)
		{
			return new File(DocumentsContract.getDocumentId(uri));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			final File[] files = uri.getPath().endsWith("/children") ? file(uri).listFiles() : new File[]{file(uri)};
			final MatrixCursor cursor = new MatrixCursor(projection);
			for (File f : files != null ? files : new File[0])
			{
				if (f.exists())
				{
					cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
						.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
						.add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
						.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
				}
			}
			return cursor;
		}

		/** DocumentsContract's create and delete calls. */
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			final Uri uri = extras.getParcelable("uri");
			final Bundle out = new Bundle();
			if (method.equals("android:deleteDocument"))
			{
				file(uri).delete();
				return out;
			}
			final File f = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
			try
			{
				if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdirs() : f.createNewFile())
				{
					out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, f.getAbsolutePath()));
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The bytes of the files under dir. */
	private static long bytes(File dir)
	{
		long n = 0;
		for (File f : dir.listFiles() != null ? dir.listFiles() : new File[0]) n += f.isDirectory() ? bytes(f) : f.length();
		return n;
	}

	/**
	 * A ride saved as a user does; the tracks screen's menu opens the storage screen. The first folder chosen (none
	 * before it) gets the saved ride and the screen shows its size and count; the next folder gets what the first
	 * held, and the screen tells how many files moved.
	 */
	@Test
	public void theSavedRideReachesTheFirstFolderChosenAndMovesOnToTheNext() throws Exception
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		FromStart.startRide(main);
		FromStart.ride(46.0, 20, 0.00005);
		FromStart.saveRide(main);
		assertTrue(FromStart.drawerRow(main, 3));
		final ActivityTracks tracks = (ActivityTracks) FromStart.next(main);

		final File first = Files.createTempDirectory("first").toFile(), next = Files.createTempDirectory("next").toFile();
		// The device: a documents provider over this machine's folders, and WorkManager running its
		// jobs in the app's default process.
		Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
		final ResolveInfo documents = new ResolveInfo();
		documents.providerInfo = new ProviderInfo();
		documents.providerInfo.authority = FolderProvider.AUTHORITY;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
		ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
		WorkManagerImpl.setDelegate(null);
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);

		FromStart.menuItem(tracks, 31);
		final ActivityStorage storage = (ActivityStorage) FromStart.next(tracks);
		chooseFolder(storage, FolderProvider.tree(first));
		final File rides = new File(first, "UrbanBiker/tracks");
		assertTrue(FromStart.settleWithin(30, () -> rides.list() != null && rides.list().length == 1));
		final TextView stats = storage.findViewById(R.id.storageInfo);
		assertTrue(stats.getText().toString(), FromStart.settleWithin(30, () -> stats.getText().toString().endsWith(" 1")));
		// The ride's size in kB (1024 bytes), as the screen shows it.
		final String size = Math.round(bytes(first) / 1024.0) + " kB";
		assertEquals(storage.getString(R.string.dataStorageStatsMessage, size, "1"), stats.getText().toString());
		assertTrue(storage.findViewById(R.id.storageButton).isEnabled());

		chooseFolder(storage, FolderProvider.tree(next));
		final File moved = new File(next, "UrbanBiker/tracks/" + rides.list()[0]);
		assertTrue(FromStart.settleWithin(30, moved::isFile));
		final TextView count = storage.findViewById(R.id.storageInfoCount);
		// One file moved of one.
		assertTrue(count.getText().toString(), FromStart.settleWithin(30, () -> count.getText().toString().endsWith(" 1, 1")));
	}
}
