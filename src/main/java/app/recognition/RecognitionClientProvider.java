/*
 * Wraps ActivityRecognition.getClient so callers get the recognition client from a Context with
 * one static call; the private constructor blocks instances.
 */
package app.recognition;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Hands out Google Play services' activity recognition client.
 */
public final class RecognitionClientProvider
{
	private RecognitionClientProvider()
	{
	}

	public static ActivityRecognitionClient getClient(Context context)
	{
		return ActivityRecognition.getClient(context);
	}
}
