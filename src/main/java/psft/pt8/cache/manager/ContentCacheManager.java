/*
 * Adds the browser level to the chain of portal stores. getCacheStore and loadPath take the parent
 * manager's store and path first, then use the browser id to select, or create, the child store
 * and extend the path.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.BrowserCacheId;
import psft.pt8.cache.id.CacheId;

/**
 * The content of one portal URI for one browser (type, version and platform).
 */
public class ContentCacheManager extends _ContentCacheManager implements CacheManagerInterface {

	CacheId id ;

	public ContentCacheManager( String psHome, String languageCode, String portalName, String portalURI, String browserType, String browserVersion, String browserPlatform ) throws IllegalArgumentException {
		super( psHome, languageCode, portalName, portalURI );
		// The id text joins type, version and platform with dots, as type.version.platform.
		id = new BrowserCacheId( browserType, browserVersion, browserPlatform );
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
