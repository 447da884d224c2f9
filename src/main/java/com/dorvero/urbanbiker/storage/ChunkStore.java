/*
 * Buffers items in chunks: addElement fills the newest pending chunk, and once that chunk holds
 * CHUNK_SIZE items a fresh pending chunk is opened that repeats the last item, so neighbouring
 * chunks overlap by one element. Pending chunks reach the public chunks list in one of two ways:
 * flushPending can merge a closed chunk into the last one when their offset, count and weight
 * match, and promotePending moves them unchanged. All mutating methods lock on the store itself,
 * and the lock is re-entrant, so copy and flushPending can call the other locked methods.
 */
package com.dorvero.urbanbiker.storage;

import java.util.ArrayList;
import java.util.List;

import app.collect.CollectionUtils;
import app.collect.SimpleList;

public class ChunkStore<T>
{
	/**
	 * Item count at which addElement opens a new pending chunk, and at which flushPending stops
	 * merging into the last chunk.
	 */
	private static final int CHUNK_SIZE = 300;

	public final SimpleList<Chunk<T>> chunks;
	private final SimpleList<Chunk<T>> pending;
	/**
	 * Kept apart from the chunks; clear and trim leave it untouched.
	 */
	private final SimpleList<Extras.Item> extras;

	public volatile boolean dirty;

	public ChunkStore()
	{
		super();

		this.chunks = new SimpleList<Chunk<T>>();
		this.pending = new SimpleList<Chunk<T>>();
		this.extras = new SimpleList<Extras.Item>();

		dirty = false;
	}

	/**
	 * Returns a new list of new Chunk objects whose item lists are new lists holding the same
	 * elements, so adding to or removing from a copy's items leaves the source chunks as they are.
	 */
	private List<Chunk<T>> copyChunks(List<Chunk<T>> source)
	{
		synchronized (this)
		{
			ArrayList<Chunk<T>> items = new ArrayList<Chunk<T>>();

			for (Chunk<T> chunk : source)
			{
				items.add(new Chunk<T>(chunk));
			}

			return items;
		}
	}

	private void flushPending()
	{
		synchronized (this)
		{
			// Only the first pending chunk gets the merge check; promotePending below moves every
			// other pending chunk without one.
			Chunk<T> slice = CollectionUtils.pollFirstOfList(pending);
			if (slice != null)
			{
				if (slice.open)
				{
					chunks.add(slice);
				}
				else
				{
					Chunk<T> latest = CollectionUtils.lastOfList(chunks);
					if ((latest == null) || !slice.matches(latest))
					{
						chunks.add(slice);
					}
					else
					{
						// Example: latest holds 120 items and slice holds 50, so latest grows to
						// 170. The limit is checked before merging, so 299 plus 50 would leave
						// latest with 349.
						if (latest.items.size() < CHUNK_SIZE)
						{
							latest.items.addAll(slice.items);
						}
						else
						{
							// When latest is full the slice is kept separate, but its first item
							// is also added to latest so the two chunks share an element at the
							// join.
							T firstItem = CollectionUtils.firstOfList(slice.items);
							latest.items.add(firstItem);
							slice.open = true;

							chunks.add(slice);
						}
					}
				}
			}

			promotePending();
		}
	}

	public void addExtras(List<Extras.Item> list)
	{
		synchronized (this)
		{
			if (list != null)
			{
				extras.addAll(list);
			}
		}
	}

	public Chunk<T> openChunk()
	{
		synchronized (this)
		{
			// An empty last pending chunk is reused rather than stacking another empty one.
			// Otherwise the new chunk copies offset, count, weight and label without items, from
			// the last pending chunk or, when none is pending, from the last promoted chunk.
			Chunk<T> last = CollectionUtils.lastOfList(pending);
			if ((last == null) || !last.items.isEmpty())
			{
				last = (last != null) ? new Chunk<T>(last, false) : new Chunk<T>(CollectionUtils.lastOfList(chunks), false);
				pending.add(last);
			}
			last.open = true;

			return last;
		}
	}

	public void addElement(T element)
	{
		addElementChunked(element, true);
	}

	public void addElementChunked(T element, boolean chunked)
	{
		if (element != null)
		{
			synchronized (this)
			{
				Chunk<T> last = CollectionUtils.lastOfList(pending);
				if (last == null)
				{
					// With nothing pending, the new chunk takes its metadata from the last
					// promoted chunk, or the defaults when there is none, and is marked closed so
					// flushPending may merge it.
					last = new Chunk<T>(CollectionUtils.lastOfList(chunks), false);
					last.open = false;
					addChunk(last);
				}
				last.items.add(element);

				if (chunked && (last.items.size() >= CHUNK_SIZE))
				{
					// Example: the 300th element lands in the full chunk and again in the newly
					// opened one, which becomes the last pending chunk for the next call.
					Chunk<T> current = openChunk();
					current.items.add(element);
				}

				dirty = true;
			}
		}
	}

	public void addChunk(Chunk<T> slice)
	{
		synchronized (this)
		{
			if (slice != null)
			{
				pending.add(slice);
			}
		}
	}

	public void clear()
	{
		synchronized (this)
		{
			chunks.clear();
			pending.clear();

			dirty = true;
		}
	}

	/**
	 * Keeps only the newest promoted chunk and drops all pending chunks.
	 */
	public void trim()
	{
		synchronized (this)
		{
			while (chunks.size() > 1)
			{
				CollectionUtils.pollFirstOfList(chunks);
			}
			pending.clear();

			dirty = true;
		}
	}

	public ChunkStore<T> copy()
	{
		ChunkStore<T> copy = new ChunkStore<T>();

		synchronized (this)
		{
			copy.dirty = this.dirty;

			// Flushing first lets the copy see the pending chunks too, and this store keeps them
			// promoted as a side effect.
			flushPending();

			copy.chunks.addAll(copyChunks(this.chunks));
		}

		return copy;
	}

	public ChunkStore<T> copyWithPending()
	{
		ChunkStore<T> copy = new ChunkStore<T>();

		synchronized (this)
		{
			copy.dirty = this.dirty;

			// The copy gets only the pending chunks as its chunks, taken before the flush moves
			// them into this store's chunks.
			copy.chunks.addAll(copyChunks(this.pending));

			flushPending();
		}

		return copy;
	}

	public List<Extras.Item> getExtras()
	{
		synchronized (this)
		{
			return new ArrayList<Extras.Item>(extras);
		}
	}

	/**
	 * A store whose chunks exist but are all empty still counts as empty.
	 */
	public boolean isEmpty()
	{
		synchronized (this)
		{
			// Chunks
			boolean empty = true;

			for (Chunk<T> item : this.chunks)
			{
				if (item != null)
				{
					if (!item.items.isEmpty())
					{
						empty = false;
						break;
					}
				}
			}

			// Pending
			if (empty)
			{
				for (Chunk<T> item : this.pending)
				{
					if (item != null)
					{
						if (!item.items.isEmpty())
						{
							empty = false;
							break;
						}
					}
				}
			}

			return empty;
		}
	}

	public void promotePending()
	{
		synchronized (this)
		{
			chunks.addAll(pending);
			pending.clear();
		}
	}

	public static class Chunk<T>
	{
		public volatile float offset;
		public volatile int count;
		public volatile float weight;
		public volatile boolean open;
		public final List<T> items;
		public volatile CharSequence label;

		public Chunk()
		{
			super();

			this.offset = -1;
			this.count = 0;
			this.weight = 0;
			this.open = true;
			this.items = new ArrayList<T>();
			this.label = null;
		}

		/**
		 * items decides whether the element list and open flag are copied too; without them the
		 * new chunk starts empty and open, carrying only offset, count, weight and label.
		 */
		public Chunk(Chunk<T> chunk, boolean items)
		{
			this();

			if (chunk != null)
			{
				this.offset = chunk.offset;
				this.count = chunk.count;
				this.weight = chunk.weight;
				this.label = chunk.label;
			}

			if (items)
			{
				if (chunk != null)
				{
					this.items.addAll(chunk.items);
					this.open = chunk.open;
				}
			}
		}

		public Chunk(Chunk<T> chunk)
		{
			this(chunk, true);
		}

		/**
		 * Compares only offset, count and weight, ignoring label and items; a null argument counts
		 * as a match.
		 */
		public boolean matches(Chunk<T> chunk)
		{
			if (chunk != null)
			{
				if (offset != chunk.offset)
				{
					return false;
				}
				if (count != chunk.count)
				{
					return false;
				}
				if (weight != chunk.weight)
				{
					return false;
				}
			}

			return true;
		}
	}
}
