/*
 * Caches user information per operator-scope key in a store nested under the root cache, always in
 * one application scope. store wraps a UserInfo in a Cache, get unwraps it, and invalidate drops
 * one key. invalidateUserInfoByRole scans the whole scope map and drops entries by role key.
 */
package psft.pt8.cache.manager;

import java.util.Iterator;
import java.util.Set;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.UserInfo;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

public class _UserInfoCacheManager extends RootCacheManager {
	
	public static final String NAMESPACEKEY = "CACHESTORE.USERINFO";
	ApplicationStorageScope scope = new ApplicationStorageScope();
	CacheId id = new StringCacheId(NAMESPACEKEY);
	
	public PersistentHashMap getCacheStore () {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey(parent, id);
	}
	
	public UserInfo get(OprScopeId key) {
		// Returns null when the scope holds no entry for key; otherwise it casts the stored
		// Cache's object to UserInfo.
		Cache cache = super.get(key,scope);
		if (cache != null) {
			UserInfo u = (UserInfo)cache.getObject();
			return u;
		}
		return null;
	}
	
	public Cache store(OprScopeId key, UserInfo userInfo) {
		// Wraps userInfo in a new Cache so that get can unwrap it through getObject.
		return super.store(key,new Cache(userInfo),scope);
	}

	public Cache invalidate(OprScopeId key) {
		return super.invalidate(key,scope);
	}
	
	public void invalidateUserInfoByRole(int roleKey) {
		PersistentHashMap map = getCacheStoreForScope(getCacheStore(),scope);
		// Nothing is removed when the scope has no map yet.
		if (map == null) return;
		// Holds the map's monitor for the whole scan, and removals go through it.remove, so the
		// key set changes only through the iterator while it is walked.
		synchronized (map) {
			Set keys = map.keySet();
			if (keys == null) return;
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				CacheId key = (CacheId)it.next();
				UserInfo uinfo = (UserInfo)map.get(key);
				if (uinfo == null) {
					// key without a value: drop it
					it.remove();
				}
				else {
					// Example: with roleKey 7, an entry whose getRolesKey is 7 is removed and one
					// with 3 is kept.
					if (uinfo.getRolesKey()==roleKey) 
						it.remove();					
				}
			}
		}
	}	
}
