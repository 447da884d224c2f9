/*
 * Thins out items given as a list of groups by bucketing them on whole steps of primary score
 * above the first item and keeping, per bucket, only the items with the lowest and highest
 * secondary score, in primary-score order. An item two or more buckets past the last is written
 * alone; a gap of at least one step before a group's first item starts a new output cluster. First
 * and last input items are put back if dropped.
 */
package app.grouping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Clusterer<T>
{
	protected final Comparator<T> primaryComparator = new Comparator<T>()
	{
		@Override
		public int compare(T lhs, T rhs)
		{
			return Double.compare(scorer.primaryScore(lhs), scorer.primaryScore(rhs));
		}
	};

	protected final Comparator<T> secondaryComparator = new Comparator<T>()
	{
		@Override
		public int compare(T lhs, T rhs)
		{
			return Double.compare(scorer.secondaryScore(lhs), scorer.secondaryScore(rhs));
		}
	};

	protected final List<List<T>> groups;
	protected final ScoreFunction<T> scorer;

	public Clusterer(List<List<T>> groups, ScoreFunction<T> scorer)
	{
		this.groups = groups;
		this.scorer = scorer;
	}

	/**
	 * Rounded down: scores 25 and 0 at step 10 give 2; a step of zero or less gives -1, so
	 * cluster() keeps every item.
	 */
	protected double stepsBetween(T lhs, T rhs, double stepSize)
	{
		double result = -1.0;

		if (stepSize > 0.0)
		{
			result = Math.floor((scorer.primaryScore(lhs) - scorer.primaryScore(rhs)) / stepSize);
		}

		return result;
	}

	public List<List<T>> cluster(double stepSize)
	{
		List<List<T>> result = new ArrayList<List<T>>();

		if (ListUtils.isNotEmpty(groups))
		{
			T after = ListUtils.firstOfAny(groups);
			T minSecScore = null;
			T maxSecScore = null;

			List<T> currentCluster = new ArrayList<T>();
			double currentDelta = -1;
			long idx = 0;
			long minSecScoreIdx = -1;
			long maxSecScoreIdx = -1;

			T prevItem = null;

			for (List<T> group : groups)
			{
				for (int i = 0, sz = (group != null ? group.size() : 0); i < sz; ++i, ++idx)
				{
					T item = group.get(i);
					double newDelta = stepsBetween(item, after, stepSize);

					// Gaps are checked only at a group's first item, against the previous item of
					// any group.
					boolean farApart = (i <= 0 && isFarApart(item, prevItem, stepSize));
					// Step counts are integers, so above 1.25 means a jump of two or more: scores
					// 0 then 30 at step 10 give 0 then 3.
					boolean newCluster = (Math.abs(newDelta - currentDelta) > 1.25 || farApart);

					if (newCluster)
					{
						prevItem = item;

						addOrdered(currentCluster, minSecScore, maxSecScore, minSecScoreIdx, maxSecScoreIdx);

						// Only a large gap at the start of a group closes the current cluster
						if (farApart && ListUtils.isNotEmpty(currentCluster))
						{
							result.add(currentCluster);
							currentCluster = new ArrayList<T>();
						}

						// The jumping item is written at once and tracking restarts empty, so it
						// is not among the next bucket's extremes.
						addOrdered(currentCluster, prevItem, prevItem, idx, idx);

						minSecScore = null;
						maxSecScore = null;
						minSecScoreIdx = -1;
						maxSecScoreIdx = -1;
					}
					else
					{
						// A new bucket starts on the first item, a changed step count, or any
						// negative count such as the -1 of disabled steps; the previous bucket is
						// flushed first.
						if (prevItem == null || currentDelta != newDelta || newDelta < 0)
						{
							if (prevItem != null)
								addOrdered(currentCluster, minSecScore, maxSecScore, minSecScoreIdx, maxSecScoreIdx);

							minSecScore = item;
							maxSecScore = item;
							minSecScoreIdx = idx;
							maxSecScoreIdx = idx;
						}

						prevItem = item;

						// Strict < keeps the earliest of equal minima; >= below keeps the latest
						// of equal maxima.
						if (minSecScore == null || secondaryComparator.compare(prevItem, minSecScore) < 0)
						{
							minSecScore = prevItem;
							minSecScoreIdx = idx;
						}

						if (maxSecScore == null || secondaryComparator.compare(prevItem, maxSecScore) >= 0)
						{
							maxSecScore = prevItem;
							maxSecScoreIdx = idx;
						}
					}

					currentDelta = newDelta;
				}
			}

			addOrdered(currentCluster, minSecScore, maxSecScore, minSecScoreIdx, maxSecScoreIdx);

			if (ListUtils.isNotEmpty(currentCluster))
				result.add(currentCluster);

			// Keep the very first and very last input items in the output
			if (ListUtils.isNotEmpty(result))
			{
				Pair2<T, T> inputBoundaries = ListUtils.boundaryPair(groups);
				Pair2<T, T> outputBoundaries = ListUtils.boundaryPair(result);

				if (inputBoundaries != null && outputBoundaries != null)
				{
					T inputFirst = inputBoundaries.first;
					T inputLast = inputBoundaries.second;

					T outputFirst = outputBoundaries.first;
					T outputLast = outputBoundaries.second;

					// Identity check: the item is added unless that exact object already sits at
					// this end.
					if (outputFirst != inputFirst)
						ListUtils.addFirst(ListUtils.first(result), inputFirst);

					if (outputLast != inputLast)
						ListUtils.addLast(ListUtils.last(result), inputLast);
				}
			}
		}

		return result;
	}

	public List<List<T>> clusterByCount(int clusterCount, double maxStepSize)
	{
		double resultingStepSize = 0.0;
		int inputCount = ListUtils.totalSize(groups);

		// More than 1.5 items per cluster are needed for a step: 10 clusters over 20 items give
		// maxStepSize/10, over 15 items give 0, keeping everything.
		if (!(clusterCount * 1.5 >= inputCount) && clusterCount > 0)
		{
			resultingStepSize = maxStepSize / clusterCount;
		}

		return cluster(resultingStepSize);
	}

	/**
	 * Writes a bucket's two extremes in ascending primary score, ties by input index; a null adds
	 * nothing and one object for both is added once.
	 */
	protected void addOrdered(List<T> group, T first, T second, long firstIdx, long secondIdx)
	{
		if (first == null || second == null)
		{
			return;
		}

		if (first == second)
		{
			group.add(first);
			return;
		}

		int cmp = primaryComparator.compare(first, second);

		if (cmp < 0)
		{
			group.add(first);
			group.add(second);
		}
		else if (cmp > 0)
		{
			group.add(second);
			group.add(first);
		}
		else
		{
			if (firstIdx <= secondIdx)
			{
				group.add(first);
				group.add(second);
			}
			else
			{
				group.add(second);
				group.add(first);
			}
		}
	}

	protected boolean isFarApart(T first, T second, double minDiff)
	{
		return (second != null && first != null ? (scorer.primaryScore(first) - scorer.primaryScore(second) >= minDiff)
				: false);
	}
}
