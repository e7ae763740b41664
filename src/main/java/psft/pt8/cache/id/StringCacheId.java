package psft.pt8.cache.id;

/**
 * A plain string id.
 */
public class StringCacheId extends CacheId
{
	public StringCacheId(String id)
	{
		// Equal by text, so it finds entries stored under any other id kind.
		super(id);
	}
}
