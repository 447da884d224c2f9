package app.collect;

import java.util.Collection;

import collection.BaseDeque;

/**
 * BaseDeque makes this a Deque, so the Deque helpers in CollectionUtils take it directly.
 */
public class LinkedQueue< E > extends BaseDeque< E >
{
	public LinkedQueue()
	{
		super();
	}

	public LinkedQueue( Collection<? extends E> c )
	{
		super( c );
	}
}
