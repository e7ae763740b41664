package psft.pt8.cache;

import java.io.Serializable;

/**
 * Scope and lifetime read from a PSCache-Control header (see CacheManager.getCacheSettingsFromHeader).
 */
public class CacheSettings implements Serializable
{
	/**
	 * Parameters that steer the cache and so are left out of a page's cache key.
	 */
	public static String[] EXCLUDEDPARAMS = { "PSCache-Control", "PortalCacheContent", "PSCache-Handler" };

	/**
	 * Read through getCacheScope.
	 */
	public int m_nScope;
	/**
	 * Seconds; a negative value means the entry never goes stale.
	 */
	public long m_nInterval;

	public CacheSettings(int scope, long interval)
	{
		m_nScope = scope;
		m_nInterval = interval;
	}

	public int getCacheScope()
	{
		return m_nScope;
	}
}
