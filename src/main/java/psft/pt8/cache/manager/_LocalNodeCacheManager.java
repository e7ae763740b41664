package psft.pt8.cache.manager;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * The gateway for getting the local node on the server.
 */
public class _LocalNodeCacheManager extends PortalMetaDataCacheManager implements CacheManagerInterface {

	CacheId id;

	public static final String NAMESPACEKEY = "CACHESTORE.LOCALNODE";

	/**
	 * Final and set once in the constructor. Every read and write uses the same application scope.
	 */
	final StorageScope scope;

	public _LocalNodeCacheManager(String psHome, String languageCode,
			String portalName) throws IllegalArgumentException {
		super(psHome, languageCode, portalName);
		id = new StringCacheId(NAMESPACEKEY);
		scope = new ApplicationStorageScope();
	}

	/**
	 * Returns the portal meta data cache store.
	 */
	public PersistentHashMap getCacheStore() {
		// No child level. The single node entry is keyed by id inside the meta data store.
		return super.getCacheStore();
	}

	/**
	 * Stores a nodeName object in this cache manager's context.
	 */
	public Cache store(Cache obj) {
		return store(id, obj, scope);
	}
 
	/**
	 * Attempts to get a local nodeName from the cache. If nothing is returned
	 * the caller should retrieve the value and then store it in this cache
	 * manager.
	 */
	public Cache get() {
		// Returns null on a miss, a stale entry, or a failed read.
		return get(id, scope);
	}

}
