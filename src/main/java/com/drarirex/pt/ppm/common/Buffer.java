package com.drarirex.pt.ppm.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/** buffer with auto emptying capabilities, and other specialized capabilities */
public class Buffer
{
	/**
	 * Droppable and non-droppable entries are held in two lists, each oldest first. When
	 * squishing, entries with equal keys are merged in place through copyFrom instead of being
	 * appended.
	 */
	public Buffer(boolean bSquish)
	{
		m_bSquish = bSquish;
		if (m_bSquish)
			m_hashKeys = new HashMap();
	}

	/**
	 * A buffer built without a max keeps max at -1, and add() throws until setMaxSize is called.
	 */
	public Buffer(boolean bSquish, int max)
	{
		this(bSquish);
		m_nMaxSize = max;
	}
		/** Sets the new max size, in bytes. Will discard existing data to meet the new target.
	 */
	public void setMaxSize(int max)
	{
		m_nMaxSize = max;
		// Droppable entries are discarded before any non-droppable one is touched.
		shrink(m_drop, 0);
		shrink(m_noDrop, 0);
	}

	public int getMaxSize()
	{
		return m_nMaxSize;
	}

	/** returns how many records are being buffered, regardless of their size */
	public synchronized int count()
	{
		return m_drop.size() + m_noDrop.size();
	}

	/** returns the aproximate size of the buffer, in bytes */
	public int size()
	{
		return m_nSize;
	}

	/**
	 * 
	 * @return number of events that were dropped for UI monitor screen
	 */
	public int getDropped()
		{
			return m_nPrevDropped;
		}

	/** adds all the items in list, and returns the number of items dropped */
	public int add(List listData)
	{
		int nDropped = 0;
		for (Iterator i = listData.iterator(); i.hasNext(); )
			nDropped += add((IData)i.next());
		return nDropped;
	}

	/** pushes items to the front of the buffer, and returns the number of items dropped *
	 * as a consequence.
	 */
	public synchronized int pushBack(List listData)
	{
		if (m_bSquish)
			throw new BufferException("pushBack not possible on aggregating buffers.");

		int nDropped = 0;

		// The list is walked backwards with addFirst, so it ends up at the front in its own order.
		for (ListIterator i = listData.listIterator(listData.size()); i.hasPrevious(); )
		{
			IData d = (IData)i.previous();

			m_nSize += d.size();
			if (d.isDroppable())
				m_drop.addFirst(d);
			else
				m_noDrop.addFirst(d);
		}

		nDropped += shrink(m_drop, 0);
		nDropped += shrink(m_noDrop, 0);
		return nDropped;
	}

	/** adds an entry to the buffer, aggregating it with a stored entry of the same key
	 * when squishing; returns the number of entries dropped
	 */
	public synchronized int add(IData data)
	{
		int nDropped = 0;

		if (m_nMaxSize < 0)
			throw new BufferException("Buffer not initialized");
		if (data.key() == null)
			throw new BufferException("cannot add data: key is null");

		IData dataStored = null;
		if (m_bSquish && ((dataStored = (IData)m_hashKeys.get(data.key()))) != null)
		{
			int oldsize = dataStored.size();
			dataStored.copyFrom(data);
			m_nSize += dataStored.size()-oldsize;
		}
		else
		{
			int sizeData = data.size();

			if (m_bSquish)
				data = (IData)data.clone();
			
			// A non-droppable entry is always stored, even if dropping everything cannot make
			// room. A droppable one is counted as dropped if it still does not fit.
			nDropped += shrink(m_drop, sizeData);

			if (!data.isDroppable()) // keep
			{
				nDropped += shrink(m_noDrop, sizeData);
				m_noDrop.add(data);
				if (m_bSquish)
					m_hashKeys.put(data.key(), data);
				m_nSize += sizeData;
			}
			else if (m_nSize + sizeData <= m_nMaxSize)
			{
				m_drop.add(data);
				if (m_bSquish)
					m_hashKeys.put(data.key(), data);
				m_nSize += sizeData;
			}
			else // drop
				nDropped ++;

		}

		return nDropped;
	}

	private synchronized int shrink(LinkedList l, int size)
	{
		int nDropped = 0;

		// The oldest entries go first. Example: max 100, size 90, adding 30 removes heads until
		// size plus 30 is at most 100.
		while (m_nSize + size > m_nMaxSize && !l.isEmpty())
		{
			IData dropped = (IData)l.removeFirst();
			if (m_bSquish)
				m_hashKeys.remove(dropped.key());
			m_nSize -= dropped.size();
			nDropped++;
			m_nDropped++;
		}

		return nDropped;
	}

	/** flips the buffer, and replaces it with an empty one. */
	public synchronized List flip()
	{
		// The returned list is the old droppable list with non-droppable entries appended after
		// it. The caller owns it.
		List ret = m_drop;		// don't copy data, just linked lists
		ret.addAll(m_noDrop);
		m_drop = new LinkedList();
		m_noDrop.clear();
		if (m_bSquish)
			m_hashKeys.clear();
		m_nSize = 0;
		// Drops are counted per flip; getDropped() reports the previous period.
		m_nPrevDropped = m_nDropped;
		m_nDropped = 0;
		return ret;
	}

	public synchronized List flip(int n)
	{
		if (m_bSquish)
			throw new BufferException("Aggregating buffers cannot be chunked.");

		if (n > count())
			return flip();

		int max = Math.min(n, m_noDrop.size());
		int count = 0;

		List ret = new LinkedList();
		IData d;

		// The post-increment leaves count at max+1. Example: n=5 and 3 non-droppable entries end
		// with count 4, so the next loop takes 5-4+1=2 droppable entries.
		for (Iterator i = m_noDrop.iterator(); count++ < max; )
		{
			m_nSize -= (d = (IData) i.next()).size();
			ret.add(d);
			i.remove();
		}

		max = Math.min(n - count + 1, m_drop.size());
		count = 0;

		for (Iterator i = m_drop.iterator(); count++ < max; )
		{
			m_nSize -= (d = (IData) i.next()).size();
			ret.add(d);
			i.remove();
		}

		m_nPrevDropped = m_nDropped;
		m_nDropped = 0;
		return ret;
	}

	protected int _getDropped()
	{
		return m_nDropped;
	}

	private LinkedList m_drop = new LinkedList();
	private LinkedList m_noDrop = new LinkedList();
	private HashMap m_hashKeys;
	private int     m_nSize = 0;
	private int     m_nMaxSize = -1;
	private int     m_nDropped = 0;
	private int     m_nPrevDropped = 0;
	private boolean m_bSquish = true;
}
