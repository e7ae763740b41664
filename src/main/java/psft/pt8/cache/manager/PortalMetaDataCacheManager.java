/*
 * Adds the portal-name level under a language store. The parent chain's store and path come first,
 * then the portal name selects or creates the child store and is appended to the path.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.id.CacheId;

/**
 * The meta data store of one portal, keyed by the portal name.
 */
public class PortalMetaDataCacheManager extends _PortalMetaDataCacheManager implements CacheManagerInterface {

	CacheId id ;

	public PortalMetaDataCacheManager( String psHome, String languageCode, String portalName ) throws IllegalArgumentException {
		super( psHome, languageCode );
		id = new StringCacheId( portalName );
	}

	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore() ;
		return CacheStoreFactory.getCacheStoreForKey( parent , id ) ;
	}

	public void loadPath( CachePath p ) {
		super.loadPath( p );
		p.addToPath( this.id );
	}
}
