package psft.pt8.cache;

import java.io.Serializable;

/**
 * Wrapper of a cached object: its time to live, hit count and whether it may be written to disk.
 * A negative time to live means the entry never goes stale.
 */
public class Cache implements Serializable, Cloneable, CacheConstants
{
	private Object obj;
	/**
	 * A negative value means the entry never goes stale.
	 */
	private long ttl; //milliseconds
	private boolean resetAgeOnAccess;
	private boolean writeToDisk;
	//false once the payload has been written to disk and dropped from memory
	private boolean cached = true;
	private long timeStored;
	private long lastHitTime;
	/**
	 * Read without a lock by getHitCount.
	 */
	int hitCount;

	public Cache(Object obj, long ttl, boolean resetAgeOnAccess, boolean writeToDisk, int hitCount)
	{
		this.obj = obj;
		this.ttl = ttl;
		this.resetAgeOnAccess = resetAgeOnAccess;
		this.writeToDisk = writeToDisk;
		this.hitCount = hitCount;
		timeStored = lastHitTime = System.currentTimeMillis();
	}

	public Cache(Object obj, long ttl, boolean resetAgeOnAccess, boolean writeToDisk)
	{
		this(obj, ttl, resetAgeOnAccess, writeToDisk, 0);
	}

	public Cache(Object obj, long ttl)
	{
		this(obj, ttl, false, false);
	}

	/**
	 * An entry that never goes stale.
	 */
	public Cache(Object obj)
	{
		this(obj, -1);
	}

	/**
	 * The payload, with no effect on hit count or age.
	 */
	public Object getObject()
	{
		return obj;
	}

	public synchronized Object getObject(boolean incrementHitCount, boolean updateLastHitTime,
			boolean resetAccessTime)
	{
		long now = System.currentTimeMillis();
		if (incrementHitCount)
			hitCount++;
		if (updateLastHitTime)
			lastHitTime = now;
		// The age restarts when asked to, or when the entry was made with resetAgeOnAccess and
		// this access counts as a hit.
		if (resetAccessTime || (resetAgeOnAccess && incrementHitCount))
			timeStored = now;
		return obj;
	}

	public synchronized void putObject(Object obj)
	{
		this.obj = obj;
		cached = true;
	}

	/**
	 * Drops the payload from memory once it has been written to disk.
	 */
	public synchronized void removeCache()
	{
		obj = null;
		cached = false;
	}

	public boolean isPersistent()
	{
		return writeToDisk;
	}

	public boolean isCached()
	{
		return cached;
	}

	public boolean isStale()
	{
		// ttl 60000 stored at t is stale only after t+60000; at exactly t+60000 it is still fresh.
		return ttl >= 0 && System.currentTimeMillis() - timeStored > ttl;
	}

	public long getTTL()
	{
		return ttl;
	}

	public long getTTLInMinutes()
	{
		// Integer division: 90000 ms gives 1, and -1 gives 0.
		return ttl / 60000;
	}

	public int getHitCount()
	{
		return hitCount;
	}

	public synchronized void incrementHitCount(int n)
	{
		hitCount += n;
	}

	/**
	 * Shallow copy: the clone shares the payload with this entry.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
}
