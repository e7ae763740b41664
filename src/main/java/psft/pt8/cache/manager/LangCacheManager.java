/*
 * Adds the language-code level below a site's store. getCacheStore and loadPath first defer to the
 * parent manager, then select or create the child store under the code and append it to the path.
 */
package psft.pt8.cache.manager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.LangCodeCacheId;

/**
 * The store of one language of a site, keyed by the language code under the site's language
 * store.
 */
public class LangCacheManager extends _LangCacheManager implements CacheManagerInterface, Externalizable {

	CacheId id ;

	/**
	 * Needed for Externalizable reading; id stays null until readExternal sets it.
	 */
	public LangCacheManager() {
		super();
	}

	public LangCacheManager( String psHome, String languageCode ) throws IllegalArgumentException {
		super( psHome );
		id = new LangCodeCacheId( languageCode );
	}

	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore() ;
		return CacheStoreFactory.getCacheStoreForKey( parent , id ) ;
	}

	public void loadPath( CachePath p ) {
		super.loadPath( p );
		p.addToPath( this.id );
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal( out );
		out.writeObject( id );
	}

	/**
	 * Reads the superclass state and then the id, in the order writeExternal wrote them;
	 * reordering either method breaks reading of written objects.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal( in );
		id = (CacheId) in.readObject();
	}
}
