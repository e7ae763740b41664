/*
 * Places folder references in a child store keyed by the CACHESTORE.FOLDERREF id below the ref
 * manager's store, fetched through CacheStoreFactory on each getCacheStore call. loadPath appends
 * the same id after the parent's entries, so a recorded path follows the chain of keys that
 * getCacheStore walks.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

public class _FolderRefCacheManager extends _RefCacheManager implements CacheManagerInterface {

    CacheId id ;
    
    /**
     * A single public application scope for callers of this manager. Unlike the content ref
     * manager, this class keeps no URL index.
     */
    public final StorageScope scope = new ApplicationStorageScope();
    
    public static final String CREFTYPE = "f";
    
    public static final String NAMESPACEKEY = "CACHESTORE.FOLDERREF" ;
    
	public _FolderRefCacheManager( String psHome, String languageCode, String portalName, String portalURI ) throws IllegalArgumentException {
		super( psHome, languageCode, portalName, portalURI );
		id = new StringCacheId( NAMESPACEKEY );
	}
	
	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey( parent , id ) ;
	}
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    }
	
}
