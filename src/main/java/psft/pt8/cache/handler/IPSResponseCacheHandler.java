package psft.pt8.cache.handler;

import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.CacheInfo;
import psft.pt8.util.Content;

/**
 * Caches the content of a response, named by the PSCache-Handler header of the response.
 */
public interface IPSResponseCacheHandler
{
	/**
	 * Instances are created by class name and shared, so they need a public no-arg constructor.
	 */
	public void handleResponseForCache(PSHttpServletRequest request, Content content,
			IPSResponseAdapter response, CacheInfo info);
}
