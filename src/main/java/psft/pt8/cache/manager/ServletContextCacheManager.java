/*
 * Scopes the root cache store by a servlet context path: getCacheStore takes the root manager's
 * store and then fetches a child keyed by the context path through CacheStoreFactory. The private
 * id hides the inherited one, so the inherited loadPath and getNameSpace still use the root
 * namespace id.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * This is a manager that will return the cache for a given servlet context
 */
public class ServletContextCacheManager extends RootCacheManager {
	
	public static final String DEFAULT_CTXPATH = "DEFAULT_CTXPATH" ;
	
	private CacheId id ;
	
	public ServletContextCacheManager( String ctxPath ) throws IllegalArgumentException {
		// An empty path becomes DEFAULT_CTXPATH. The null check runs only in the else branch,
		// because "".equals(null) is false and a null path lands there.
		if ( "".equals( ctxPath ) ) {
			ctxPath = DEFAULT_CTXPATH ;
			id = new StringCacheId( ctxPath );
		} else {
			CacheUtil.ifNullThrowException( ctxPath, "Servlet Context Path" ) ;
			id = new StringCacheId( ctxPath );
		}
 	}
	
	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore() ;
		return CacheStoreFactory.getCacheStoreForKey( parent, id );
	}
	
}
