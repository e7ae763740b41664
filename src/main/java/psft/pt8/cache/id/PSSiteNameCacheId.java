package psft.pt8.cache.id;

/**
 * A site name (PS_HOME), the first level below the cache root.
 */
public class PSSiteNameCacheId extends CacheId
{
	public PSSiteNameCacheId(String id)
	{
		// Equal to any other CacheId with the same site name text.
		super(id);
	}
}
