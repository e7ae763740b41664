/*
 * Keeps remote-node cache entries in their own store nested under the metadata cache, keyed by a
 * fixed string id, with every get and store call using one application scope shared by all
 * instances. The class can be written out and rebuilt through Externalizable, so the id travels
 * with the superclass state.
 */
package psft.pt8.cache.manager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

public class _NodeCacheManager extends _MetaDataCacheManager implements CacheManagerInterface, Externalizable {

	CacheId id;
	public final static String NAMESPACEKEY = "CACHESTORE.REMOTENODES";
	static final StorageScope scope = new ApplicationStorageScope();
	
	/**
	 * Externalizable needs a public no-argument constructor to create the object before
	 * readExternal fills it; id stays null until then.
	 */
	public _NodeCacheManager () {
	}

	public _NodeCacheManager (String psHome, String languageCode) throws IllegalArgumentException {
		super(psHome,languageCode);
		this.id = new StringCacheId("CACHESTORE.REMOTENODES");
	}
	
	public PersistentHashMap getCacheStore () {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey(parent,id);
	}

	public Cache invalidate() {
		// Removes the entry for id from the superclass's store rather than from the nested store
		// that getCacheStore returns.
		return super.getCacheStore().removeCache(id);
	}	
	
	public Cache get(StringCacheId portalURI) {
		return get(portalURI,scope);
	}

	public Cache store(StringCacheId portalURI, Cache remoteNode) {
		return store (portalURI, remoteNode,scope);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Written after the superclass state; readExternal reads in the same order, so both
		// methods must change together.
		out.writeObject(id);
	}
	
	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
			super.readExternal(in);
			id = (CacheId)in.readObject();
	}		
}
