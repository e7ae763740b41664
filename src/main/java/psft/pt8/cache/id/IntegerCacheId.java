package psft.pt8.cache.id;

/**
 * A numeric id, such as the composite key of a set of roles. Its text is the decimal value.
 */
public class IntegerCacheId extends CacheId
{
	public IntegerCacheId(Integer id)
	{
		// A null Integer gives the text "null", not a null id.
		super(String.valueOf(id));
	}
}
