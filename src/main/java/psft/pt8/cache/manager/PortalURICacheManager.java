/*
 * Adds the portal URI level under a portal's store. The parent chain's store and path come first,
 * then the URI selects or creates the child store and joins the path.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.id.CacheId;

/**
 * The store of one portal URI (the content URI of a portal's node).
 */
public class PortalURICacheManager extends _PortalURICacheManager implements CacheManagerInterface {

	CacheId id ;

	public PortalURICacheManager( String psHome, String languageCode, String portalName, String portalURI ) throws IllegalArgumentException {
		super( psHome, languageCode, portalName );
		id = new StringCacheId( portalURI );
	}

	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore() ;
		// A null parent store yields null here rather than an exception.
		return CacheStoreFactory.getCacheStoreForKey( parent , id ) ;
	}

	public void loadPath( CachePath p ) {
		super.loadPath( p );
		p.addToPath( this.id );
	}
}
