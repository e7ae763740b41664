/*
 * Adds a site level below the root store. getCacheStore walks to the root manager's store and then
 * to a child keyed by a PSSiteNameCacheId built from the site name. loadPath appends that same id
 * after the root namespace, so subclasses chain further by calling super in both methods. The site
 * id is serialized after the parent's state and read back in the same order.
 */
package psft.pt8.cache.manager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.PSSiteNameCacheId;

/**
 * Used to cache site specific (i.e. PS_HOME) information
 */
public class SiteCacheManager extends RootCacheManager implements Externalizable {
	
	private CacheId id ;
	
	/**
	 * The no-argument constructor leaves id null, as Externalizable needs; readExternal must fill
	 * it before any store method runs.
	 */
	public SiteCacheManager() {
		super();
	}
	
	public SiteCacheManager( String psHome ) throws IllegalArgumentException {
		CacheUtil.ifNullOrEmptyThrowException( psHome, "Site Name" ) ;
		id = new PSSiteNameCacheId( psHome );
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
	 * Removes this site's child store from the root-level store, detaching everything reached
	 * through the site key.
	 */
	public void invalidateSite() {
		PersistentHashMap parent = super.getCacheStore() ;
		parent.removeCacheStore( id );
	}
	
   public void writeExternal(ObjectOutput out) throws IOException {
	   super.writeExternal( out );
	   out.writeObject( id );
   }

   /**
    * Reads fields in the order writeExternal wrote them: the parent's id first, then the site id.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	   super.readExternal( in );
       id = (CacheId)in.readObject();
   }
  
	
}
