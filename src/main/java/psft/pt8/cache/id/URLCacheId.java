package psft.pt8.cache.id;

/**
 * A URL that a content reference is reached by.
 */
public class URLCacheId extends CacheId
{
	public URLCacheId(String id)
	{
		// Compared as plain text, so URLs differing in case or a trailing slash are different
		// keys.
		super(id);
	}
}
