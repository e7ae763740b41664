/*
 * Identifies the storage scope of a single operator id. The constructor keeps the id as the scope
 * key and builds a canonical key from it, so the class holds no other state.
 */
package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

/**
 * The scope of one user.
 */
public class UserStorageScope extends CompositeStorageScope
{

	public final static String SCOPE_IDENTIFIER = "CACHESCOPE.USER";

	private OprScopeId key;
	private StringCacheId canKey;

	public UserStorageScope(String oprId) throws IllegalArgumentException
	{
		this(new OprScopeId(oprId));
	}

	public UserStorageScope(OprScopeId oprId) throws IllegalArgumentException
	{
		CacheUtil.ifNullThrowException(oprId, "User Id");
		key = oprId;
		// toString() returns the scope identifier, so for operator id PS the canonical key is
		// CACHESCOPE.USER.PS.
		canKey = new StringCacheId(new StringBuffer(toString()).append(".").append(key.toString()).toString());
	}

	public int getStorageScope()
	{
		return 1;
	}

	public CacheId getScopeKey()
	{
		return key;
	}

	public CacheId getCanonicalKey()
	{
		return canKey;
	}

	public void personalize(OprScopeId oprId)
	{
		// Passes the same scope number 1 that getStorageScope returns.
		super.personalize(1, oprId);
	}

	public String toString()
	{
		return SCOPE_IDENTIFIER;
	}
}
