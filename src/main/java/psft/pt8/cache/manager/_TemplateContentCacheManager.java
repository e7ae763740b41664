/*
 * Gives template content its own cache store. The seven context values go unchanged to
 * ContentCacheManager, and getCacheStore narrows the parent's store to the one CacheStoreFactory
 * returns for the id key.
 */
package psft.pt8.cache.manager;

import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

public class _TemplateContentCacheManager extends ContentCacheManager implements CacheManagerInterface {

	/**
	 * Built from the same literal as NAMESPACEKEY, so the two should be kept equal.
	 */
	CacheId id = new StringCacheId("CACHESTORE.TEMPLATECONTENT");
	public final static String NAMESPACEKEY = "CACHESTORE.TEMPLATECONTENT";
	
	public _TemplateContentCacheManager(String psHome, String languageCode,
			String portalName, String portalURI, String browserType,
			String browserVersion, String browserPlatform)
			throws IllegalArgumentException {
		super(psHome, languageCode, portalName, portalURI, browserType,
				browserVersion, browserPlatform); 
	}

	public PersistentHashMap getCacheStore () {
		PersistentHashMap parent = super.getCacheStore();
		return CacheStoreFactory.getCacheStoreForKey(parent, id);
	}
}
