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
 * Used to contain any site specific meta data about the portal, things 
 * like text mappings, simple lookups, etc....
 * 
 *	CACHESTORE--
 *	   |
 *	   |__sitename1
 *	        |
 *	        |_____language1____Portal Cache
 *	        |           ____Menus Cache
 *	        |           ____Folder references
 *	        |           ____Portal Meta Data
 *	        |	 		   |________records.xml cache
 *	        |                      |________usertree.xml cache
 *	        |
 *	        |_____language2____Portal Cache
 *	                    ____Menus Cache
 *	                    ____Folder references
 *	                    ____Portal Meta Data
 *	                    		|________records.xml cache
 *	                    		|________usertree.xml cache
 *	CACHESTORE--
 *	   |
 *	   |__sitename2
 *	        |
 *	        |_____language1____Portal Cache
 *	        |           ____Menus Cache
 *	        |           ____Folder references
 *	        |           ____Portal Meta Data
 *	        |	 		   |________records.xml cache
 *	        |                      |________usertree.xml cache
 *	        |
 *	        |_____language2____Portal Cache
 *	                    ____Menus Cache
 *	                    ____Folder references
 *	                    ____Portal Meta Data
 *	                    		|________records.xml cache
 *	                    		|________usertree.xml cache 
 *                    		
 *
 */
public class _MetaDataCacheManager extends LangCacheManager implements CacheManagerInterface, Externalizable {
	
    /**
     * Hides the parent's id. Each level writes and reads its own id in the serialised stream.
     */
    CacheId id ;
    
    public static final String NAMESPACEKEY = "CACHESTORE.METADATA" ;
    
    /**
     * Required for Externalizable. The id is null until readExternal runs.
     */
    public _MetaDataCacheManager() {
    	super();
    }
    
	/**
	 * The path is site, then language, then meta data.
	 */
	public _MetaDataCacheManager( String psHome, String languageCode ) throws IllegalArgumentException {
		super( psHome, languageCode  );
		id = new StringCacheId( NAMESPACEKEY );
	}
	
	public PersistentHashMap getCacheStore() {
		PersistentHashMap parent = super.getCacheStore() ;
		// The meta data store is a child of the language store, keyed by this fixed NAMESPACEKEY.
		return CacheStoreFactory.getCacheStoreForKey( parent , id ) ;
	}
	
    public void loadPath( CachePath p ) {
    	super.loadPath( p );
    	p.addToPath( this.id );
    }

    /**
     * The order matches readExternal. Changing it breaks previously written streams.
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
