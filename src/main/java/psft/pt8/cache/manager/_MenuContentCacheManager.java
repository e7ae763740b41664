package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.BrowserCacheId;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * Used to cache the portal menu content below the content cache. The content cache
 * could be partitioned further, the partitioning goes something like this:
 * 
 * PS_HOME
 * Language Code
 * Portal Name
 * Portal URI
 * Menu Name
 * Component Name
 * Browser Type
 * Browser Version
 * Browser Platform
 * Mode
 * Action
 * Collapse ID
 * Page Name
 * Page Mode
 */
public class _MenuContentCacheManager extends ContentCacheManager {
	
    /**
     * The namespace differs from the inherited content namespace, so getNameSpace is overridden
     * below to match it.
     */
    public static final String NAMESPACEKEY = "CACHESTORE.CONTENT.MENU" ;
    
    CacheId id = new StringCacheId( NAMESPACEKEY );
    
	public _MenuContentCacheManager( String psHome, String languageCode, String portalName, String portalURI, String browserType, String browserVersion, String browserPlatform )  throws IllegalArgumentException {
		super( psHome, languageCode, portalName, portalURI, browserType, browserVersion , browserPlatform );

	}

	public _MenuContentCacheManager(String siteKey, String languageCD,
			String portalName, String portalURI, BrowserCacheId browserId) {
		// Unpacks the browser id so both constructors build the same path.
		this( siteKey , languageCD, portalName, portalURI, browserId.type, browserId.version, browserId.platform );
	}

	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore();
		// The menu level sits below the browser-partitioned content store.
		return CacheStoreFactory.getCacheStoreForKey( parent, id ) ;
	}
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    }

	/**
	 * Metadata collected by store(..., true) is filed under the menu namespace, so describe and
	 * purgeAll for it reach only menu paths.
	 */
	public CacheId getNameSpace() {
		return this.id ;
	}
}
