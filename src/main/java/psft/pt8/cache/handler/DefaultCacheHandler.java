package psft.pt8.cache.handler;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheManager;

/**
 * Keeps whole pages in the flat cache under their cache key (URI and parameters), in the scope
 * their PSCache-Control header asked for.
 */
public class DefaultCacheHandler implements RequestCacheHandler
{
	/**
	 * Any scope may be passed in; SCOPE_NOTCACHED makes this a no-op, so nothing is stored.
	 */
	public static void store(String key, int scope, Cache cache, CacheInfo info)
	{
		if (scope != CacheManager.SCOPE_NOTCACHED)
			CacheManager.store(key, scope, cache, info);
	}

	public Cache handleRequestForCache(PSHttpServletRequest request, CacheInfo info)
	{
		String key = CacheManager.getCacheKey(request);
		// A key whose scope is SCOPE_NOTCACHED gets null at once, with no store lookup.
		int scope = CacheManager.getCacheScopeForId(key, info);
		if (scope == CacheManager.SCOPE_NOTCACHED)
			return null;
		return CacheManager.get(key, scope, info);
	}
}
