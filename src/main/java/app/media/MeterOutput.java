package app.media;

import android.graphics.Color;

/**
 * What the media meter shows: the title and artist of the media session that is playing, and a
 * color that tells playing, paused and disabled apart.
 */
public class MeterOutput
{
	private volatile boolean enabled = false;
	private volatile boolean playing = false;
	private volatile String artist = null;
	private volatile String title = null;

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setPlaying(boolean playing)
	{
		this.playing = playing;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void setArtist(String artist)
	{
		this.artist = artist;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void clear()
	{
		playing = false;
		artist = null;
		title = null;
	}

	/** "Title - Artist", either part alone when the other is missing, or empty. */
	public String getLabel()
	{
		final String t = title, a = artist;

		if (t != null && a != null)
		{
			return t + " - " + a;
		}

		return (t != null) ? t : ((a != null) ? a : "");
	}

	public double getColorValue()
	{
		if (!enabled)
		{
			return Color.DKGRAY;
		}

		return playing ? Color.GREEN : Color.LTGRAY;
	}
}
