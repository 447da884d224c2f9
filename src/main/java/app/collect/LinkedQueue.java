package app.collect;

import java.util.Collection;
import java.util.LinkedList;

/**
 * LinkedList makes this a Deque and a List, so the Deque and List helpers in CollectionUtils take
 * it directly.
 */
public class LinkedQueue< E > extends LinkedList< E >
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
