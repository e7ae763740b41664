/*
 * Contract for a cache storage scope: a numeric scope level, a scope key and a canonical key, plus
 * per-operator personalization.
 */
package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.OprScopeId;

public interface StorageScope
{

	public final static String SCOPE_IDENTIFIER = "CACHESCOPE.";

	public int getStorageScope();

	public CacheId getScopeKey();

	public CacheId getCanonicalKey();

	public boolean isPersonalized(OprScopeId oprId);
	
	public void personalize( OprScopeId oprId);

	public String toString();

} //end StorageScope
