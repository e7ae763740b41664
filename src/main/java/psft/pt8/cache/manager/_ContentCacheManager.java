/*
 * Adds a content level below the portal URI store. getCacheStore takes the PortalURICacheManager
 * store and fetches a child keyed by the CACHESTORE.CONTENT id. loadPath appends that id after the
 * parent's entries, so recorded paths follow the same keys.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * Used to contain the content cache store below the portal URI store.
 */
public class _ContentCacheManager extends PortalURICacheManager implements CacheManagerInterface {
	
    /**
     * The id reads the compile-time constant declared below, so it holds CACHESTORE.CONTENT; it
     * hides the inherited id field.
     */
    CacheId id = new StringCacheId(NAMESPACEKEY) ;
    
    public static final String NAMESPACEKEY = "CACHESTORE.CONTENT" ;

	public _ContentCacheManager( String psHome, String languageCD, String portalName, String portalURI )  throws IllegalArgumentException {
		super( psHome, languageCD, portalName, portalURI );
	}
	
	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey( parent, id ) ;
	}
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    }
	
}
