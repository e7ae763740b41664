package psft.pt8.cache.manager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheConstants;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.KeyToMultipleValuesHashMap;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 * Root of the cache store hierarchy. Subclasses each override getCacheStore to go one level deeper
 * under this manager's store, and loadPath to add their own id, so both walk the same key sequence
 * from rootStore down.
 */
public class RootCacheManager implements CacheManagerInterface, CacheConstants, Externalizable {
	
    /**
     * Shared by every manager instance. purgeAll with no namespace swaps in a new map, which drops
     * every nested store at once.
     */
    private static PersistentHashMap rootStore = new PersistentHashMap(5, false, "C:\\persistCache");
	
	
    private static final String WARNING = "<WARNING>";
	
    private static final String INFO = "<INFO>";
    
    private static final String ERROR = "<ERROR>";
    
    public static final String NAMESPACEKEY = "CACHESTORE.ROOT" ;
    
    /**
     * Package-private and initialised to NAMESPACEKEY. Subclasses that declare their own id field
     * hide this one, so the root level of every path is always this key.
     */
    CacheId id = new StringCacheId(NAMESPACEKEY) ;
    
    //When put into this store is asked to collect meta data, and the caller is passing in a namespace the namespace object is used as the
    //key and the path it maps to is used as the value in this hashmap.
    private static KeyToMultipleValuesHashMap ID_PATH_META_TABLE = new KeyToMultipleValuesHashMap();
    
    private static final String CACHEFAILUREMSG = "Cache Failure in RootCacheManager.store for id=";
    
    private static Logger logger = Logger.getLogger() ;

    /**
     * You should only call this method once its clear from the caller's perspective whether
     * this manager should be trying to create a store if it's not available or if the caller
     * simply wants to find if it exists.
     * 
     */
    public PersistentHashMap getCacheStore() {
    	// Goes through the factory rather than using rootStore directly, so whether a missing
    	// store gets created is decided there.
    	return CacheStoreFactory.getCacheStoreForKey( rootStore, id );
    }
    
    public void loadPath( CachePath p ) {
    	// Subclasses call super first, then add their own id, so the path runs root-first in the
    	// same order getCacheStore descends.
    	p.addToPath( this.id );
    }
    
    public CacheId getNameSpace() {
    	return this.id ;
    }
    
    public static void removePathsForNameSpace( CacheId namespace ) {
    	ID_PATH_META_TABLE.remove( namespace );
    }
    
    public static CachePath[] getPathsForNameSpace( CacheId namespace ) {
    	// Returns null, not an empty array, when nothing was recorded for the namespace. Callers
    	// must check for null.
    	ArrayList list = (ArrayList)ID_PATH_META_TABLE.get( namespace );
    	if ( list == null )
    		return null;
    	return (CachePath[]) list.toArray(new CachePath[0]);
    }
    
    public static PersistentHashMap getCacheStoreForPath( CachePath p ) {
    	if ( p == null ) {
    		return null ;
    	}
    	// Walks the path one key at a time from rootStore, passing false so no store is created.
    	// The first missing level ends the walk with null.
    	int n = p.size() ;
    	PersistentHashMap store = RootCacheManager.rootStore ;
    	for ( int i = 0; i < n; i ++ ) {
    		store = store.getCacheStore( (CacheId) p.get(i) , false ) ;
    		if ( store == null )
    			return null ;
    	}
    	return store ;
    }
    
    
	/**
	 * This method will find the cacheStore associated with the passed in
	 * StorageScope. If it exists it will be returned otherwise a new cache
	 * store will be created.
	 */
	protected PersistentHashMap getAndIfNullCreateCacheStoreForScope(
			PersistentHashMap parentStore, StorageScope scope) {
		// The scope's canonical key is the child key under parentStore. get and invalidate use the
		// non-creating lookup with the same key, so they can find what this stores.
		return CacheStoreFactory.getCacheStoreForKey( parentStore, scope.getCanonicalKey());
	}

	/**
	 * Logic to find a hashmap in the caller that corresponds to the passed in
	 * scope. In the case an entry does not exist null is returned.
	 */
	protected PersistentHashMap getCacheStoreForScope(
			PersistentHashMap parentStore, StorageScope scope) {
		// Checks for existence first so a lookup never creates an empty scope store as a side
		// effect.
		if ( CacheStoreFactory.existsCacheStoreForKey( parentStore, scope.getCanonicalKey()) ) {
			return CacheStoreFactory.getCacheStoreForKey( parentStore, scope.getCanonicalKey());
		}
		return null;
	}
	
	public static PersistentHashMap removeCacheStoreForScope( 
			PersistentHashMap parentStore, StorageScope scope) {
			PersistentHashMap store = CacheStoreFactory.removeCacheStoreForKey( parentStore , scope.getCanonicalKey());
		return store;
	}
	
	private void log( Exception e, CacheId id, String level ){
		if ( Logger.isLoggable( PSLevel.FINER ) ) {
			// The message is built only when FINER is enabled. A null id string is logged as
			// empty.
			logger.finer( new StringBuffer( level ).append( CACHEFAILUREMSG ).append( CacheUtil.convertToEmptyIfNull( id.getId() ) ).append( e.getMessage() )
					.toString(), 16 );
		}
	}

	private void log( String msg, String level ){
		if ( Logger.isLoggable( PSLevel.FINER ) ) {
			logger.finer( new StringBuffer( level ).append( CacheUtil.convertToEmptyIfNull( msg ) )
					.toString(), 16 );
		}
	}
    /**
     * Gets an object given the id and scope out of the cache store
     * @throws IllegalArgumentException
     */
    public Cache get( CacheId id, StorageScope scope ) {
    	CacheUtil.ifNullThrowException( id, "Cache id" ) ;
    	CacheUtil.ifNullThrowException( scope, "Passed in cache scope" ) ;
    	Cache cache = null;
        try {
        	// A null store from the chain is treated as a miss, not as an error.
        	PersistentHashMap parentStore = getCacheStore( );
        	//bad will happen when this manager is given a null store, the null must be passed down to the descendant caches to
        	//determine if they should attempt to actualize the storage.
        	if ( parentStore == null ) {
        		return null ;
        	}
        	PersistentHashMap scopeStore = getCacheStoreForScope( parentStore, scope );
            if(scopeStore == null){
                return null;
            }
            cache = scopeStore.getCache( id );
            // A stale entry is removed from the store and reported as a miss, so the caller
            // reloads it.
            if(cache != null && cache.isStale()){  
                invalidate(id, scopeStore, scope);
                cache = null;
            }
        } catch ( Exception e ) {
            log( e, id, WARNING );
    	}
        return cache;
    }
    
    /**
     * Stores an object in the cache store given the id, object and scope
     * It also allows the ability to collect meta data for a path portion, the
     * path portion and the namespace
     * @throws IllegalArgumentException
     */
    public Cache store( CacheId id, Cache cache, StorageScope scope, boolean collectMetaData ) {
    	CacheUtil.ifNullThrowException( id, "Cache id" ) ;
    	CacheUtil.ifNullThrowException( scope, "Passed in cache scope" ) ;
    	CacheUtil.ifNullThrowException( cache, "Passed in cache object" ) ;
    	Cache result = null;
    	try {
        	PersistentHashMap cacheStore = getCacheStore( ) ; 
        	//bad will happen when this manager is given a null store, the null must be passed down to the descendant caches to
        	//determine if they should attempt to actualize the storage.
        	if ( cacheStore == null ) {
        		return null ;
        	}
    		// Unlike get, this creates the scope store if it is missing.
    		PersistentHashMap scopeStore = getAndIfNullCreateCacheStoreForScope( cacheStore, scope );
    		// The result is whatever putCache returns, which is null when any exception is caught
    		// below.
    		result = (Cache)scopeStore.putCache( id, cache );
    		if ( collectMetaData ) {
     			// The path is rebuilt from this manager's loadPath chain, and it is filed under
     			// getNameSpace(), which some subclasses override.
     			CachePath p = new CachePath();
     			loadPath( p );
     			ID_PATH_META_TABLE.put( this.getNameSpace(), p, true );
     		}
    	} catch ( Exception e ) {
    		log( e, id, WARNING );
    	}
    	return result;
    }
    
    public Cache store( CacheId id, Cache cache, StorageScope scope ) {
    	return store( id, cache, scope, false );
    }
    
	protected Cache invalidate(CacheId id, PersistentHashMap parentStore, StorageScope scope) {
    	CacheUtil.ifNullThrowException( id, "Cache id" ) ;
    	// parentStore has already been null-checked here, so the null branch below does not return
    	// early on its own.
    	CacheUtil.ifNullThrowException( parentStore, "Parent Cache Store" ) ;
    	Cache result = null;
        try {
        	//bad will happen when this manager is given a null store, the null must be passed down to the descendant caches to
        	//determine if they should attempt to actualize the storage.
        	if ( parentStore == null ) {
        		return null ;
        	}
        	// Scope is not null-checked up front, unlike id. A null scope is logged and treated as
        	// nothing removed.
        	if( scope == null){
                log("CacheManager.invalidate: Passed in scope for id=" + CacheUtil.convertToEmptyIfNull( id.getId() ) + " is null.", WARNING );
                return null;
            }
        	PersistentHashMap scopeStore = getCacheStoreForScope( parentStore, scope);
            if(scopeStore == null){
                return null;
            }
            result = scopeStore.removeCache( id );
        } catch(Exception e) {
        	log( e, id, WARNING );
        } 
        return result;
    }
    
    public Cache invalidate(CacheId id, StorageScope scope) {
    	return invalidate(id, getCacheStore(), scope);
    }
    
    public StringBuffer describe() {
    	return describe( null );
    }
    
    public StringBuffer describe( String namespace ) {
    	// A null or empty namespace describes the whole tree as an XML document. Any other value
    	// describes only the paths recorded for that namespace.
    	if ( namespace == null || "".equals( namespace ) )  {
			return  new StringBuffer()
							.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" )
							.append( "<ROOT>\n" )
							.append( rootStore.describe( 0 ) )
							.append( "\n</ROOT>\n" );
		} else {
			StringBuffer buf = new StringBuffer( "<CACHESTORE id=\"" )
										.append( namespace ).append( "\" >\n" );
			CachePath[] paths = getPathsForNameSpace( new StringCacheId( namespace ) );
			if ( paths == null ) {
				buf.append( "</CACHESTORE>\n" );
				return buf ;
			}
			PersistentHashMap m;
			for ( int i = 0; i < paths.length; i++ ) {
				buf.append( "<path id=\"" ).append( paths[i].getPathAsString() ).append( "\" >\n" );
				m = this.getCacheStoreForPath( paths[i] );
				// The loop index is passed as the describe argument, so the first path gets 0, the
				// second 1, and so on.
				if ( m != null )
					buf.append( m.describe( i ) );
				buf.append( "</path>\n" );
			}
			return buf.append( "</CACHESTORE>\n" );
		}
    } 
    
    /**
     * This will clear all the objects residing under the passed in namespace.
     * If a namespace is not passed in this will clear the entire cache contents
     * completely */
    public void purgeAll() {
    	purgeAll( null );
    }
    
    public void purgeAll( String namespace ) {
    	if ( namespace == null || "".equals( namespace ) )  {
			  // The path here must stay in step with the field initialiser above.
			  rootStore = new PersistentHashMap(5, false, "C:\\persistCache");
		  } else {
			  // Only stores recorded through store(..., true) are cleared. Their meta-table
			  // entries stay in place.
			  CachePath[] paths = getPathsForNameSpace( new StringCacheId( namespace ) );
			  //remove them all from their stores
			  if ( paths == null ) {
				  return ;
			  }
			  PersistentHashMap m;
			  for ( int i = 0; i < paths.length; i++ ) {
				m = this.getCacheStoreForPath( paths[i] );
				if ( m != null ) {
					m.clear();
				}
				
			  }
		  }
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
    	// Only the id is serialised. The static stores and the meta table are not part of the
    	// stream.
    	out.writeObject( id );
    }
    
    /**
     * Reads must match writeExternal field for field. Subclasses read super first, then their own
     * id.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	id = (CacheId) in.readObject();
    }
    public static final String XMLDECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

}
