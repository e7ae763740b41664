/*
 * Narrows the store of ServletContextCacheManager, built from a servlet context path, to a portlet
 * store keyed by the NAMESPACEKEY id.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * _PortletCacheManager : PortletCacheManager class
 *
 */
public class _PortletCacheManager extends ServletContextCacheManager  {

	public final static String NAMESPACEKEY = "CACHESTORE.PORTLET";
	/**
	 * Reuses NAMESPACEKEY, so the key and the public constant cannot drift apart. It is set after
	 * super(ctxPath) returns.
	 */
	private CacheId id = new StringCacheId(NAMESPACEKEY);
	
	/**
	 * Constructor
	 * @param ctxPath
	 * @throws IllegalArgumentException
	 */
	public _PortletCacheManager(String ctxPath) throws IllegalArgumentException {
		super(ctxPath);
	}

	/**
	 * @return PersistentHashMap
	 */
	public PersistentHashMap getCacheStore () {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey(parent, id);
	}	
}
