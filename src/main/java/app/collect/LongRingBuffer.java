/*
 * Fixed-size circular buffer of longs: add writes at writeIndex and wraps it to 0, setting full,
 * after which new values overwrite the oldest. Reads are synchronized and can copy the stored
 * values, oldest first, into a reused snapshot array for Smoothing.medianLong.
 */
package app.collect;

import java.util.Arrays;

import app.integral.Smoothing;

public class LongRingBuffer
{
	protected final long[] buffer;
	protected long[] snapshot = null;
	
	protected int writeIndex = 0;
	
	final protected int capacity;
	
	protected boolean full = false;

	public LongRingBuffer( int capacity )
	{
		this.capacity = capacity;
		
		buffer = new long[ capacity ];
	}

	public synchronized long getRecent( int offset )
	{
		// Counts from the oldest: getRecent(0) maps to getRaw(size - 1), the oldest stored value.
		offset = ( size( ) - 1 - offset );
		
		return getRaw( offset );
	}
	
	public synchronized long getRaw( int offset )
	{
		// Counts back from the newest: capacity 4 after adding 10, 20, 30, 40, 50 holds [50, 20,
		// 30, 40] with writeIndex 1, so getRaw(0) reads buffer[0] = 50 and getRaw(3) wraps -3 to
		// 1, giving 20.
		offset = ( writeIndex - 1 - offset );
		
		if ( offset < 0 )
			offset += capacity;

		return buffer[ offset ];
	}

	public int getCapacity( ) {
		return capacity;
	}

	public synchronized int size()
	{
		return ( isFull() ? capacity : writeIndex );
	}

	public synchronized long getOldest()
	{
		return getRecent( 0 );
	}

	public synchronized int getStartIndex( )
	{
		// Gives the oldest slot: writeIndex itself once full (1 in the example above), 0 before.
		int ret = writeIndex - ( size( ) - 1 ) - 1;
		
		if ( ret < 0 )
			ret += capacity;
		
		return ret;
	}
	
	public synchronized long getNewestRaw( )
	{
		return getRaw( 0 );
	}
	
	public synchronized long copyAll( )
	{
		return copyRecent( -1 );
	}
	
	public synchronized long copyRecent( int size )
	{
		int length = fillSnapshot( );
		
		// A non-positive size means all stored values
		if ( size <= 0 )
			size = length;
		else
			size = Math.min( length, size );
		
		// Passes the newest size values, which sit at the end of the oldest-first snapshot.
		return Smoothing.medianLong( snapshot, length - size, length );
	}
	
	public synchronized boolean isFull()
	{
		return full;
	}
	
	protected synchronized int fillSnapshot( )
	{
		if ( snapshot == null )
			snapshot = new long[ buffer.length ];
		
		int length = size( );
		
		if ( isFull( ) )
		{
			int startIndex = getStartIndex( );
			
			// Item [ startIndex ] is the oldest within the circular buffer
			
			System.arraycopy( buffer, startIndex, snapshot, 0, capacity - startIndex );
			
			if ( startIndex > 0 )
				System.arraycopy( buffer, 0, snapshot, capacity - startIndex, startIndex );
		}
		else
		{
			System.arraycopy( buffer, 0, snapshot, 0, length );
		}
		
		return length;
	}
	
	public synchronized LongRingBuffer add( long value )
	{
		buffer[ writeIndex ] = value;
		
		writeIndex += 1;

		if ( writeIndex >= capacity )
		{
			writeIndex = 0;
			
			full = true;
		}

		return this;
	}

	public synchronized void reset( )
	{
		writeIndex = 0;
		full = false;
		
		Arrays.fill( buffer, 0L );
		snapshot = null;
	}
}
