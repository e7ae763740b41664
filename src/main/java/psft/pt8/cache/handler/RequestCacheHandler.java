package psft.pt8.cache.handler;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;

/**
 * Finds the cached page for a request, or null when there is none.
 */
public interface RequestCacheHandler
{
	/**
	 * One instance serves every request, so per-request state must not be kept in fields.
	 */
	public Cache handleRequestForCache(PSHttpServletRequest request, CacheInfo info);
}
