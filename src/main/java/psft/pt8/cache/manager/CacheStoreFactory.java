package psft.pt8.cache.manager;

import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;

/**
 * Finds, creates and removes the child stores of a store. A null parent has no children.
 */
public class CacheStoreFactory
{
	/**
	 * The child store under key, created when it is missing.
	 */
	public static PersistentHashMap getCacheStoreForKey(PersistentHashMap parent, CacheId key)
	{
		if (parent == null)
			return null;
		// true asks for the child to be created, so looking up a missing key adds an empty store.
		return parent.getCacheStore(key, true);
	}

	public static boolean existsCacheStoreForKey(PersistentHashMap parent, CacheId key)
	{
		// Checks without creating; use it where an empty store must not be added.
		return parent != null && parent.containsCacheStore(key);
	}

	public static PersistentHashMap removeCacheStoreForKey(PersistentHashMap parent, CacheId key)
	{
		// A null parent gives null, the same as for a missing child.
		if (parent == null)
			return null;
		return parent.removeCacheStore(key);
	}
}
