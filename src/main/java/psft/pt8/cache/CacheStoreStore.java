package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;

/**
 * A store that holds nested stores under cache ids, which makes up the store tree.
 */
public interface CacheStoreStore
{
	/**
	 * Each id names one child store; a CachePath lists such ids from the root down.
	 */
	public PersistentHashMap getCacheStore(CacheId id, boolean doInsert);

	public PersistentHashMap putCacheStore(CacheId id, PersistentHashMap store);

	public boolean containsCacheStore(CacheId id);

	public PersistentHashMap removeCacheStore(CacheId id);
}
