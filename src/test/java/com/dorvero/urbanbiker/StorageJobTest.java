package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.dorvero.urbanbiker.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

/** The storage screen: the user chooses the folder of the saved rides, which the app keeps. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobTest
{
	@Test
	public void chooseTheStorageFolder() throws Exception
	{
		Robolectric.buildActivity(ActivityLauncher.class).setup();
		assertTrue(TracksJobTest.await(() -> TrackingManager.isInitialized() && ProfileManager.isLoaded()));
		final ActivityStorage storage = Robolectric.buildActivity(ActivityStorage.class).setup().get();
		storage.findViewById(R.id.storageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent picker;
		do
		{
			picker = shadowOf(storage).getNextStartedActivityForResult().intent;
		}
		while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction()));

		final Uri folder = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Rides");
		shadowOf(storage).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
		assertEquals(folder, AppPrefs.getStorageUri());
	}
}
