/*
 * Finds the k-th smallest element, with k counted from 0, by quickselect with random pivots, for
 * double arrays and for lists ordered by a caller-supplied Comparator. Selection reorders the
 * array or list in place. The median methods take the middle element for odd lengths; for even
 * lengths they select the two middle ones and average them for doubles or pass them to the
 * Combiner for items.
 */
package app.collect;

import java.util.Comparator;
import java.util.List;

public class MedianSelector<T>
{
	public interface Combiner< T >
	{
		public T combine( T x, T y );
	}
	
	protected final Comparator< T > comparator;
	protected final Combiner< T > combiner;

	public MedianSelector( Comparator< T > comparator, Combiner< T > combiner )
	{
		this.comparator = comparator;
		this.combiner = combiner;
	}

	private static double selectDouble( double[] a, int leftNew, int rightNew, int k )
	{
		if ( leftNew == rightNew )
			return a[ leftNew ];

		// Each pass partitions the current range and keeps only the side holding index k, until
		// the pivot lands exactly on k.
		while ( true )
		{
			int pivotIndex = partitionDoubles( a, leftNew, rightNew, randomPivot( leftNew, rightNew ) );
			if ( k == pivotIndex )
				return a[ k ];
			else if ( k < pivotIndex )
				rightNew = pivotIndex - 1;
			else
				leftNew = pivotIndex + 1;
		}
	}

	private T selectItem( List< T > a, int leftNew, int rightNew, int k )
	{
		if ( leftNew == rightNew )
			return a.get( leftNew );

		while ( true )
		{
			int pivotIndex = partitionItems( a, leftNew, rightNew, randomPivot( leftNew, rightNew ) );
			if ( k == pivotIndex )
				return a.get( k );
			else if ( k < pivotIndex )
				rightNew = pivotIndex - 1;
			else
				leftNew = pivotIndex + 1;
		}
	}

	private int partitionItems( List< T > a, int leftNew, int rightNew, int pivotIndex )
	{
		T pivotValue = a.get( pivotIndex );
		swapItems( a, pivotIndex, rightNew ); // Move pivot to end
		int storeIndex = leftNew;
		// Lomuto scheme: elements strictly less than the pivot are swapped into [leftNew,
		// storeIndex), equal ones stay right, then the pivot moves to storeIndex, its sorted
		// position.
		for ( int i = leftNew; i < rightNew; i++ )
		{
			if ( this.comparator.compare( a.get( i ), pivotValue ) < 0 ) // a[i] < pivotValue
			{
				swapItems( a, storeIndex, i );
				storeIndex++;
			}
		}
		swapItems( a, rightNew, storeIndex ); // Move pivot to its final place
		return storeIndex;
	}

	private static int partitionDoubles( double[] a, int leftNew, int rightNew, int pivotIndex )
	{
		double pivotValue = a[ pivotIndex ];
		swapDoubles( a, pivotIndex, rightNew ); // Move pivot to end
		int storeIndex = leftNew;
		for ( int i = leftNew; i < rightNew; i++ )
		{
			if ( a[ i ] < pivotValue )
			{
				swapDoubles( a, storeIndex, i );
				storeIndex++;
			}
		}
		swapDoubles( a, rightNew, storeIndex ); // Move pivot to its final place
		return storeIndex;
	}

	private static int randomPivot( int leftNew, int rightNew )
	{
		// Random index within [ leftNew, rightNew ]
		return leftNew + ( int )Math.floor( Math.random() * ( rightNew - leftNew + 1 ) );
	}

	public static double kthSmallestDouble( double[] list, int length, int k )
	{
		return selectDouble( list, 0, length - 1, k );
	}

	public static double median( double[] list )
	{
		return medianOfPrefix( list, list.length );
	}
	
	public static double medianOfPrefix( double[] list, int length )
	{
		double ret = -8.900295434028806e-308;
		
		if ( list != null && length > 0 )
		{
			// Example: [4, 1, 3, 2] has even length 4, so the values at sorted indexes 1 and 2 (2
			// and 3) give 2.5; only the first length entries take part.
			if ( ( length & 1 ) == 1 )
				ret = kthSmallestDouble( list, length, length / 2 );
			else
			{
				int len2 = length / 2; 
				int i = len2;
				double a = kthSmallestDouble( list, length, i - 1 );
				// The first selection only permutes the prefix, so selecting index i afterwards
				// still finds the right element.
				double b = kthSmallestDouble( list, length, i );
	
				ret = ( a + b ) / 2.0;
			}
		}
		
		return ret;
	}

	private void swapItems( List< T > a, int i, int j )
	{
		T temp = a.get( i );

		a.set( i, a.get( j ) );
		a.set( j, temp );
	}

	private static void swapDoubles( double[] a, int i, int j )
	{
		double temp = a[ i ];

		a[ i ] = a[ j ];
		a[ j ] = temp;
	}

	public T kthItem( List< T > list, int k )
	{
		return selectItem( list, 0, list.size() - 1, k );
	}

	public T medianItem( List< T > list )
	{
		T ret = null;
		
		if ( list != null )
		{
			int length = list.size();
			
			if ( length > 0  )
			{
				if ( ( length & 1 ) == 1 )
					ret = kthItem( list, length / 2 );
				else
				{
					int len2 = length / 2; 
					int i = len2;
					T a = kthItem( list, i - 1 );
					T b = kthItem( list, i );
		
					// The Combiner receives the lower middle item first, then the upper one.
					ret = combiner.combine( a, b );
				}
			}
		}

		return ret;
	}

}
