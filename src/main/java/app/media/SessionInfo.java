package app.media;

import android.media.session.MediaSession;

/**
 * One active media session, known by its token.
 */
public class SessionInfo
{
	public final MediaSession.Token token;

	public SessionInfo(MediaSession.Token token)
	{
		this.token = token;
	}
}
