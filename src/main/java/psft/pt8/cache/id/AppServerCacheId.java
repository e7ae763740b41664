package psft.pt8.cache.id;

/**
 * An application server, as host:JSLport (a comma-separated list for several).
 */
public class AppServerCacheId extends CacheId
{
	public AppServerCacheId(String id)
	{
		// Equality compares the text, so a list in another order is another id.
		super(id);
	}
}
