package psft.pt8.cache.id;

/**
 * The id of an operator (user), used as the key of user scopes and user info.
 */
public class OprScopeId extends CacheId
{
	public OprScopeId(String id)
	{
		// Equal to any other CacheId with the same operator id text.
		super(id);
	}
}
