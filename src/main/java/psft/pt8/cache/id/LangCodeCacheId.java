package psft.pt8.cache.id;

/**
 * A language code, the level below the site's language store.
 */
public class LangCodeCacheId extends CacheId
{
	public LangCodeCacheId(String id)
	{
		// Equal to any other CacheId with the same code text.
		super(id);
	}
}
