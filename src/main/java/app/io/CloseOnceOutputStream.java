package app.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloseOnceOutputStream<T extends OutputStream> extends FilterOutputStream
{
	private final AtomicBoolean closed = new AtomicBoolean();

	public CloseOnceOutputStream()
	{
		// Starts with no wrapped stream; out stays null until assigned.
		super(null);
	}

	/**
	 * Closes the stream only on the first call; later calls do nothing.
	 */
	@Override
	public void close() throws IOException
	{
		// The atomic flip lets concurrent callers reach super.close() only once.
		if (closed.compareAndSet(false, true))
		{
			super.close();
		}
	}
}
