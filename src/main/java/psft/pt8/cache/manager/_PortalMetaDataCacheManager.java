/*
 * Adds a portal-metadata level under the metadata cache. getCacheStore narrows the parent store by
 * id, and loadPath appends the same id to a cache path.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

public class _PortalMetaDataCacheManager extends _MetaDataCacheManager implements CacheManagerInterface {

	public final static String NAMESPACEKEY = "CACHESTORE.METADATA.PORTAL";
	CacheId id = new StringCacheId("CACHESTORE.METADATA.PORTAL");

	public _PortalMetaDataCacheManager(String psHome, String languageCode)
			throws IllegalArgumentException { 
		super(psHome, languageCode);
	}

	public PersistentHashMap getCacheStore () {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey(parent, id);
	}
	
	public void loadPath(CachePath path) {
		super.loadPath(path);
		// Added after the superclass entries, so this id comes last in the path.
		path.addToPath(id);
	}
}
