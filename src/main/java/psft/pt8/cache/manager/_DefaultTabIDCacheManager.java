/*
 * Keeps one default tab id entry per user scope in the portal meta data store. getCacheStore
 * returns that store unchanged. The entry sits under the fixed CACHESTORE.DEFAULTTABID key, and
 * the user scope selects the child store. loadPath still appends that key after the parent's path.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.UserStorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * Used to cache the default tab id in the portal meta data store, per user scope.
 */
public class _DefaultTabIDCacheManager extends PortalMetaDataCacheManager implements CacheManagerInterface {
	
    CacheId id = new StringCacheId(NAMESPACEKEY) ;
    
    public static final String NAMESPACEKEY = "CACHESTORE.DEFAULTTABID" ;
    
	public _DefaultTabIDCacheManager( String psHome, String languageCode, String portalName ) throws IllegalArgumentException {
		super( psHome, languageCode, portalName );
	}
	
	public PersistentHashMap getCacheStore() {
		return super.getCacheStore();
	}
	
	public Cache store( Cache obj, UserStorageScope scope ) {
		return store( id, obj, scope );
	}
	
	public Cache get( UserStorageScope scope ) {
        return get( id, scope );
	}
	
	/**
	 * Uses the protected overload so the meta data store is passed in directly, with the same
	 * fixed key that store and get use.
	 */
	public Cache invalidate( UserStorageScope scope ) {
		return invalidate( id, getCacheStore(), scope );
	}
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    	
    }
	
}
