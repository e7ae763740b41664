/*
 * Keeps the home page tab names as one entry per user scope in the portal meta data store, whose
 * getCacheStore it returns as is. store and get fix the key to the CACHESTORE.HPTABNAMES id, so
 * callers pass only the value and a user scope.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.UserStorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * Used to cache the home page tab names in the portal meta data store, per user scope.
 */
public class _HPTabNamesCacheManager extends PortalMetaDataCacheManager implements CacheManagerInterface {
	
    CacheId id = new StringCacheId(NAMESPACEKEY) ;
    
    public static final String NAMESPACEKEY = "CACHESTORE.HPTABNAMES" ;
    
	public _HPTabNamesCacheManager( String psHome, String languageCode, String portalName ) throws IllegalArgumentException {
		super( psHome, languageCode, portalName );
	}
	
	public PersistentHashMap getCacheStore() {
		return super.getCacheStore();
	}
	
	/**
	 * Goes through the three-argument store, which passes false for meta data collection, so no
	 * path is recorded for this namespace.
	 */
	public Cache store( Cache obj, UserStorageScope scope ) {
		return store( id, obj, scope );
	}
	
	public Cache get( UserStorageScope scope ) {
        return get( id, scope );
	}
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    	
    }
	
}
