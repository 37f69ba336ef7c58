/**
 * A growable list of objects, like java.util.Vector. Callers read and write items and size
 * directly: items[0 .. size-1] hold the entries, and ensureCapacity may replace the array.
 */
public final class UnitQueue
{
	public Object[] items;
	public int size;

	public UnitQueue()
	{
		this(10);
	}

	public UnitQueue(int capacity)
	{
		items = new Object[capacity];
	}

	public void add(Object item)
	{
		ensureCapacity(size + 1);
		items[size++] = item;
	}

	public void clear()
	{
		// Slots are nulled so that removed entries are not kept alive by the array.
		while (size > 0)
			items[--size] = null;
	}

	public boolean contains(Object item)
	{
		for (int i = 0; i < size; i++)
		{
			if (items[i] == item)
				return true;
		}
		return false;
	}

	/** Removes the first entry that is item, if any. */
	public void remove(Object item)
	{
		for (int i = 0; i < size; i++)
		{
			if (items[i] == item)
			{
				removeAt(i);
				return;
			}
		}
	}

	/** Removes entry i; the entries after it move down one place. */
	public void removeAt(int i)
	{
		// Requires 0 <= i < size; the size - i - 1 entries after i shift down.
		System.arraycopy(items, i + 1, items, i, size - i - 1);
		items[--size] = null;
	}

	/** Replaces entry i by item. */
	public void set(Object item, int i)
	{
		items[i] = item;
	}

	public void ensureCapacity(int capacity)
	{
		if (capacity > items.length)
		{
			// The array at least doubles: capacity 10 grows to 20 when 11 are needed.
			Object[] grown = new Object[Math.max(capacity, items.length * 2)];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
	}

	/**
	 * Drops the head entry i, so that the next one leads. Both callers pass 0: a path drops its
	 * start cell, a spawn area its centre cell.
	 */
	public void dropHead(int i)
	{
		removeAt(i);
	}

	/** Makes to hold the entries of from, in the same order. */
	public static void copyQueue(UnitQueue from, UnitQueue to)
	{
		to.clear();
		// to's array may be smaller than from's entries, so it grows before the copy.
		to.ensureCapacity(from.size);
		System.arraycopy(from.items, 0, to.items, 0, from.size);
		to.size = from.size;
	}
}
