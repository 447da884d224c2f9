/*
 * Null-tolerant helpers for lists and lists of groups, used by the clustering code to find first,
 * last and boundary elements.
 */
package app.grouping;

import java.util.Iterator;
import java.util.List;

public class ListUtils
{
	public static <E> void addFirst(List<E> list, E elem)
	{
		if (list != null)
			list.add(0, elem);
	}

	public static <E> void addLast(List<E> list, E elem)
	{
		if (list != null)
			list.add(elem);
	}

	public static <E> E first(List<E> list)
	{
		return (list != null && !list.isEmpty() ? list.get(0) : null);
	}

	/**
	 * Returns the first element of the first group whose first element is non-null, or null; empty
	 * and null groups are skipped.
	 */
	public static <E> E firstOfAny(List<List<E>> list)
	{
		E result = null;

		if (isNotEmpty(list))
		{
			for (List<E> elem : list)
			{
				result = first(elem);

				if (result != null)
					break;
			}
		}

		return result;
	}

	public static <E> E last(List<E> list)
	{
		return (list != null && !list.isEmpty() ? list.get(list.size() - 1) : null);
	}

	/**
	 * Sums the sizes of all groups; a null outer list gives 0.
	 */
	public static <E> int totalSize(List<List<E>> list)
	{
		int result = 0;

		if (list != null)
			for (List<E> elem : list)
				result += elem.size();

		return result;
	}

	/**
	 * Pairs the first element of the first non-empty group with the last element of the last
	 * non-empty group; null when no group has elements.
	 */
	public static <E> Pair2<E, E> boundaryPair(List<List<E>> list)
	{
		Pair2<E, E> result = null;

		if (list != null)
		{
			List<E> firstGroup = null;
			List<E> lastGroup = null;

			for (List<E> elem : list)
			{
				if (isNotEmpty(elem))
				{
					firstGroup = elem;
					break;
				}
			}

			for (int i = list.size() - 1; i >= 0; --i)
			{
				List<E> elem = list.get(i);

				if (isNotEmpty(elem))
				{
					lastGroup = elem;
					break;
				}
			}

			if (isNotEmpty(firstGroup) && isNotEmpty(lastGroup))
			{
				result = Pair2.of(ListUtils.first(firstGroup), ListUtils.last(lastGroup));
			}
		}

		return result;
	}

	public static <E> boolean isNotEmpty(List<E> e)
	{
		return (e != null ? !e.isEmpty() : false);
	}
}
