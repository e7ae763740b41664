/*
 * Gives reference data its own store under PortalURICacheManager. The four context values go to
 * the superclass, and getCacheStore narrows the resulting store by the REF id.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

public class _RefCacheManager extends PortalURICacheManager implements CacheManagerInterface {

	CacheId id;
	final StorageScope scope = new ApplicationStorageScope();
	public final static String NAMESPACEKEY = "CACHESTORE.REF";
	
	public _RefCacheManager(String psHome, String languageCode,
			String portalName, String portalURI)
			throws IllegalArgumentException {
		super(psHome, languageCode, portalName, portalURI);
		id = new StringCacheId ("CACHESTORE.REF");
	}
	
	public PersistentHashMap getCacheStore () {
		PersistentHashMap parent = super.getCacheStore();
		// Looks up the nested store for id inside the store of the portal URI level.
		return CacheStoreFactory.getCacheStoreForKey(parent,id);
	}

}
