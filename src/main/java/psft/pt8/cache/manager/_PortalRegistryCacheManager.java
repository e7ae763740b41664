/*
 * Holds one portal registry entry, keyed by id in an application scope, on top of
 * PortalURICacheManager. Unlike its siblings it adds no nested store. get, store and invalidate
 * all address the same id and scope in the inherited store.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

public class _PortalRegistryCacheManager extends PortalURICacheManager implements CacheManagerInterface {
	CacheId id;
	public final static String NAMESPACEKEY = "CACHESTORE.PORTALREGISTRY";
	public final StorageScope scope = new ApplicationStorageScope();
	
	public _PortalRegistryCacheManager(String psHome, String languageCode,
			String portalName, String portalURI)
			throws IllegalArgumentException {
		super (psHome, languageCode, portalName, portalURI);
		this.id = new StringCacheId ("CACHESTORE.PORTALREGISTRY");
	}

	public PersistentHashMap getCacheStore() {
		// Returns the inherited store without narrowing it, so the registry entry sits beside
		// other entries of that store.
		return super.getCacheStore();
	}
	
	public Cache invalidate() {
		PersistentHashMap ph = getCacheStore();
		// Passes the store explicitly along with id and scope, so the entry removed is the one
		// that get and store read and write.
		return super.invalidate(id,ph,scope);
	}

	public Cache get() {
		Cache cs = get(id,scope);
		return cs;
	}
	
	public Cache store(Cache cs) {
		return store(id,cs,scope);
	}
	
	public void loadPath(CachePath path) {
		super.loadPath(path);
		path.addToPath(id);
	}
}
