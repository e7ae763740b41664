/*
 * Adds a level below the site store keyed by the CACHESTORE.LANG id. getCacheStore takes the site
 * store and fetches that child, and loadPath appends the same id after the site path. The key does
 * not depend on any language value; only the site name passed to the constructor varies the path.
 */
package psft.pt8.cache.manager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * Used to contain the language specific information for this site, the
 * part of the context that is site specific but specific to a particular language
 */
public class _LangCacheManager extends SiteCacheManager implements CacheManagerInterface, Externalizable {
	
    CacheId id ;
    
    public static final String NAMESPACEKEY = "CACHESTORE.LANG" ;
    
    /**
     * Leaves id null for deserialization; readExternal restores it after the parent fields.
     */
    public _LangCacheManager() {
    	super();
    }
    
	public _LangCacheManager( String psHome ) throws IllegalArgumentException {
		super( psHome );
		id = new StringCacheId( NAMESPACEKEY );
	}
	
	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore() ;
		return CacheStoreFactory.getCacheStoreForKey( parent , id ) ;
	}
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    }
    
    /**
     * Serialized state is the chain of ids: root, then site, then this level, each written after
     * its parent's. readExternal must read them in the same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
    	super.writeExternal( out );
    	out.writeObject( id );
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	super.readExternal( in );
    	id = (CacheId) in.readObject();
    }
	
}
