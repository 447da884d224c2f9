/*
 * Immutable pair of two values, each of its own type, with a static factory.
 */
package app.grouping;

public class Pair2<F, S>
{
	public final F first;
	public final S second;

	public Pair2(F first, S second)
	{
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair2<F, S> of(F first, S second)
	{
		return new Pair2<F, S>(first, second);
	}
}
