/*
 * Keeps content references in a child store keyed by the CACHESTORE.CONTENTREF id below the ref
 * manager's store. The same store also holds a URL-to-object-name index. Storing a reference
 * writes the entry through the inherited store and then records its URL in the index. A lookup by
 * URL goes through the index to the object name and then to get. Invalidation clears the index
 * entry before removing the cached object.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.URLAndObjNameMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.id.URLCacheId;

public class _ContentRefCacheManager extends _RefCacheManager implements CacheManagerInterface {
	
    CacheId id ;
    
    public static final String CREFTYPE = "c";
    
    /**
     * The convenience methods all use this one application scope; only the four-argument storeCref
     * accepts another.
     */
    public final StorageScope scope = new ApplicationStorageScope();
    
    public static final String NAMESPACEKEY = "CACHESTORE.CONTENTREF" ;
    
	public _ContentRefCacheManager( String psHome, String languageCode, String portalName, String portalURI ) throws IllegalArgumentException {
		super( psHome, languageCode, portalName, portalURI  );
		id = new StringCacheId( NAMESPACEKEY );
	}
	
	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore() ;
		return CacheStoreFactory.getCacheStoreForKey( parent , id ) ;
	}
	
	protected URLAndObjNameMap getURLAndObjNameMap() {
    	PersistentHashMap store = getCacheStore();
    	// Read and written under the same StringCacheId key.
    	URLAndObjNameMap unMap =  (URLAndObjNameMap) store.get( new StringCacheId( "CACHESTORE.URLANDOBJNAMEMAP" ) );
    	// The map is created on first use and put into the store, so later calls get the same
    	// object. Every caller here is synchronized, so two threads on one manager do not both
    	// create it.
    	if (unMap == null) {
    		unMap = new URLAndObjNameMap();
    		store.put( new StringCacheId( "CACHESTORE.URLANDOBJNAMEMAP" ), unMap );
    	}
    	return unMap;
    }
	
	/**
	 * Find the reference that the given URL refers to
	 */
	public synchronized Cache findCrefByURL( URLCacheId url ) {
    	URLAndObjNameMap urlMap = getURLAndObjNameMap();
    	// A URL with no recorded object name returns null without reading the reference store.
    	CacheId objName = urlMap.getObjNameForURL( url );
    	if ( objName == null )
    		return null;
    	return findCrefByObjectName( objName );
    }
	
	public Cache findCrefByObjectName(CacheId id) {
    	return get( id, scope );
    }

    /**
     * Overload resolution picks this private form when the third argument is a StorageScope, and
     * the public URL variant when it is a URLCacheId.
     */
    private Cache storeCref( CacheId objName, Cache cacheObj, StorageScope scope ) {
    	return store( objName, cacheObj, scope );
    }

    public Cache storeCref( CacheId objName, Cache masterPathRef, URLCacheId url ) {
    	return storeCref( objName, masterPathRef, url, scope );
    }

    public synchronized Cache storeCref( CacheId objName, Cache masterPathRef, URLCacheId url, StorageScope scope ) {
    	// Writes the reference first and then records the URL-to-name mapping, both under this
    	// instance's lock.
    	Cache result = storeCref( objName, masterPathRef, scope );
    	URLAndObjNameMap urlMap = getURLAndObjNameMap();
    	urlMap.storeURLForObjectName( objName, url );
    	return result ;
    }
    
    public synchronized Cache invalidateCrefByObjectName(CacheId objName ) {
    	URLAndObjNameMap urlMap = getURLAndObjNameMap();
    	// Clears the URL index for this name, then removes the reference from the application
    	// scope and returns what invalidate returned.
    	urlMap.invalidateMapForObjName( objName );
        return invalidate( objName, scope );
	} 
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    }
	
}
