/*
 * Supplies the two numeric scores the clustering code sorts and buckets by.
 */
package app.grouping;

public interface ScoreFunction<T>
{
	double primaryScore(T obj);

	double secondaryScore(T obj);
}
