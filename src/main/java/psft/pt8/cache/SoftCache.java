package psft.pt8.cache;

/**
 * This is a cache implementation for entries stored with soft references.
 * 
 * The class also inherits all the functionality of the Cache class.
 * {@link Cache}
 * 
 */

public class SoftCache extends Cache
{

	/**
	 * Convenience constructor to create a soft cache
	 */
	public SoftCache(Object obj, long ttl, boolean resetAgeOnAccess, boolean writeToDisk, int hitCount)
	{
		super(obj, ttl, resetAgeOnAccess, writeToDisk, hitCount);
	}

	/**
	 * soft cache constructor, hit count for cache entries is defaulted to 0
	 */
	public SoftCache(Object obj, long ttl, boolean resetAgeOnAccess, boolean writeToDisk)
	{
		this(obj, ttl, resetAgeOnAccess, writeToDisk, 0);
	}

	/**
	 * soft cache constructor; no reset on access, no write to disk, hit count 0
	 */
	public SoftCache(Object obj, long ttl)
	{
		this(obj, ttl, false, false, 0);
	}

	/**
	 * soft cache constructor; time to live is -1
	 */
	public SoftCache(Object obj)
	{
		// The -1 TTL is handed to Cache unchanged; this class gives it no meaning of its own.
		this(obj, -1);
	}

	/**
	 * Returns the object as Cache does.
	 */

	public Object getObject(boolean incrementHitCount, boolean updateLastHitTime,
			boolean resetAccessTime)
	{

		// Delegates without change, so reads through a SoftCache count hits and update times
		// exactly as Cache does.
		return super.getObject(incrementHitCount, updateLastHitTime,
				resetAccessTime);

	} //end getObject

} //end SoftCache class
