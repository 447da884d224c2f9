/*
 * Null-tolerant helpers for lists, deques and arrays. Most reads on a null or empty container
 * return null, 0 for sizes or -1 for indexOfItem instead of throwing, and writes to a null
 * container do nothing. The LinkedQueue variants delegate to the Deque versions, which accept a
 * LinkedQueue because it extends LinkedList.
 */
package app.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import lib.sublimis.utils.MyUtils;

public class CollectionUtils
{
	public static <E> E popHead( LinkedQueue<E> queue )
	{
		return pollFirst( queue );
	}

	public static <E> E removeLastOfList( List<E> list )
	{
		E ret = null;

		// Removing the last index shifts no other elements in an array-backed list.
		if ( list != null && !list.isEmpty() )
			ret = list.remove( list.size() - 1 );

		return ret;
	}

	public static int sizeOfDeque( Deque<?> deque )
	{
		int ret = 0;

		if ( deque != null )
			ret = deque.size();

		return ret;
	}

	public static int sizeOfList( List<?> list )
	{
		int ret = 0;

		if ( list != null )
			ret = list.size();

		return ret;
	}

	public static int sizeOfQueue( LinkedQueue<?> queue )
	{
		return sizeOfDeque( queue );
	}

	/** 
	 * Inserts all elements of Deque 'from' at the front of Deque 'to' preserving the order
	 * 
	 * @param to 'to' deque
	 * @param from 'from' deque
	 */
	public static <E> void prependAll( Deque<E> to, Deque<E> from )
	{
		// Walks 'from' back to front because each addFirst puts its item ahead of the one added
		// before: from [a, b] onto [c] gives [b, c], then [a, b, c].
		if ( to != null && from != null )
			for ( Iterator<E> iter = from.descendingIterator(); iter.hasNext(); )
				to.addFirst( iter.next() );
	}

	public static <E> E peekFirst( Deque<E> deque )
	{
		E ret = null;

		if ( deque != null && !deque.isEmpty() )
			ret = deque.getFirst();

		return ret;
	}

	public static <E> E peekLast( Deque<E> deque )
	{
		E ret = null;

		if ( deque != null && !deque.isEmpty() )
			ret = deque.getLast();

		return ret;
	}

	public static <T> T findEqual( List<T> list, T value, Comparator<? super T> comp )
	{
		T ret = null;

		// Matches where the comparator returns 0, not by equals, and returns the first match in
		// list order; a null comparator or an empty list gives null.
		if ( comp != null && isNotEmpty( list ) )
			for ( T t : list )
				if ( comp.compare( t, value ) == 0 )
				{
					ret = t;

					break;
				}
		
		return ret;
	}
	
	public static <E> List<E> concat( List<List<E>> listOfLists )
	{
		List<E> ret = null;
		
		// Null input gives null, while an empty outer list gives a new empty list.
		if ( listOfLists != null )
		{
			ret = new ArrayList<E>();
			
			for ( List<E> list : listOfLists )
				ret.addAll( list );
		}
		
		return ret;
	}
	
	public static <E> E getClamped( List<E> list, int index )
	{
		E ret = null;
		
		// MyUtils.clamp gets 0 and size - 1 as the bounds for the index; the empty check keeps
		// size - 1 from being -1.
		if ( list != null && !list.isEmpty() )
			ret = list.get( MyUtils.clamp( 0, index, list.size() - 1 ) );
		
		return ret;
	}
	
	public static <E> E firstOfArray( E[] array )
	{
		E ret = null;
		
		if ( hasElements( array ) )
			ret = array[ 0 ];
		
		return ret;
	}
	
	public static int clampIndex( List<?> list, int index )
	{
		// Unlike getClamped, the upper bound passed here is size, not size - 1.
		return MyUtils.clamp( 0, index, list.size() );
	}
	
	public static < T > int indexOfItem(T value, List< T > data)
	{
		int ret = -1;
		int cnt = 0;
		
		// A null value is never looked up and gives -1; matching uses value.equals(item), so null
		// items never match, and cnt ends at the position of the first match.
		if (value != null && data != null)
		{
			for (T item : data)
			{
				if (value.equals(item))
				{
					ret = cnt;

					break;
				}
				else
					++cnt;
			}
		}
		
		return ret;
	}
	
	public static <E> boolean isNotEmpty( List<E> list )
	{
		return ( list != null ? !list.isEmpty() : false );
	}

	public static <E> boolean hasElements( E[] arr )
	{
		return ( arr != null && arr.length > 0 );
	}

	public static <E> void appendAll( List<E> to, Collection<E> from )
	{
		if ( to != null && from != null )
			to.addAll( from );
	}

	public static <E> void pushFront( Deque<E> deque, E item )
	{
		if ( deque != null )
			deque.addFirst( item );
	}

	public static <E> void pushFrontQueue( LinkedQueue<E> queue, E item )
	{
		pushFront( queue, item );
	}

	public static <E> void pushBack( Deque<E> deque, E item )
	{
		if ( deque != null )
			deque.addLast( item );
	}

	public static <E> void appendItem( List<E> list, E item )
	{
		if ( list != null )
			list.add( item );
	}

	public static <E> void pushBackQueue( LinkedQueue<E> queue, E item )
	{
		pushBack( queue, item );
	}

	public static <E> E headOrNull( Deque<E> deque )
	{
		E ret = null;

		if ( deque != null && !deque.isEmpty() )
			ret = deque.getFirst();

		return ret;
	}

	public static <E> E firstOfList( List<E> list )
	{
		E ret = null;

		if ( list != null && !list.isEmpty() )
			ret = list.get( 0 );

		return ret;
	}

	public static <E> E headOfQueue( LinkedQueue<E> queue )
	{
		return headOrNull( queue );
	}

	public static <E> E tailOrNull( Deque<E> deque )
	{
		E ret = null;

		if ( deque != null && !deque.isEmpty() )
			ret = deque.getLast();

		return ret;
	}

	public static <E> E lastOfList( List<E> list )
	{
		E ret = null;

		if ( list != null && !list.isEmpty() )
			ret = list.get( list.size() - 1 );

		return ret;
	}

	public static <E> E tailOfQueue( LinkedQueue<E> queue )
	{
		return tailOrNull( queue );
	}

	public static <E> void removeAllItems( List<E> list, E value )
	{
		// List.remove(Object) removes one occurrence per call and returns false once none is left,
		// so the loop drops every occurrence, rescanning from the start each time.
		if ( list != null )
			while ( list.remove( value ) )
				;
	}

	public static <E> E pollFirst( Deque<E> deque )
	{
		E ret = null;

		if ( deque != null && !deque.isEmpty() )
			ret = deque.removeFirst();

		return ret;
	}

	public static <E> E pollFirstOfList( List<E> list )
	{
		E ret = null;

		// remove(0) shifts every remaining element of an array-backed list one place left.
		if ( list != null && !list.isEmpty() )
			ret = list.remove( 0 );

		return ret;
	}

}
