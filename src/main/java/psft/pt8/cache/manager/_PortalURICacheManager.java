/*
 * Adds a portal-URI level under PortalMetaDataCacheManager. The constructor passes home, language
 * and portal name up and creates id. getCacheStore narrows the parent's store to the entry for id,
 * and loadPath ends the path with that same id.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

public class _PortalURICacheManager extends PortalMetaDataCacheManager implements CacheManagerInterface {

	CacheId id;
	final StorageScope scope = new ApplicationStorageScope();
	public final static String NAMESPACEKEY = "CACHESTORE.PORTALURI";

	public _PortalURICacheManager(String psHome, String languageCode,
			String portalName) throws IllegalArgumentException  {
		super(psHome, languageCode, portalName);
		id = new StringCacheId ("CACHESTORE.PORTALURI");
	}

	public PersistentHashMap getCacheStore () {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey(parent,id);
	}
	
	public void loadPath(CachePath path) {
		super.loadPath(path);
		// Appended after the ancestors' entries so that the path keeps the order in which the
		// stores are nested.
		path.addToPath(id);
	}
}
