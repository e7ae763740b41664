/*
 * Defines the application-wide storage scope, numbered 0, whose scope key and canonical key are
 * the same static StringCacheId, so all instances share one key.
 */
package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

/**
 * The scope shared by every user of the application.
 */
public class ApplicationStorageScope extends CompositeStorageScope
{

	public final static String SCOPE_IDENTIFIER = "CACHESCOPE.APPLICATION";

	private static final CacheId key = new StringCacheId(SCOPE_IDENTIFIER);

	public int getStorageScope()
	{
		return 0;
	}

	public CacheId getScopeKey()
	{
		return key;
	}

	public CacheId getCanonicalKey()
	{
		return key;
	}

	public void personalize(OprScopeId oprId)
	{
		// Scope 0 here matches getStorageScope.
		super.personalize(0, oprId);
	}

	public String toString()
	{
		return SCOPE_IDENTIFIER;
	}
}
