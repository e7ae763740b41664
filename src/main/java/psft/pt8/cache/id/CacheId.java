package psft.pt8.cache.id;

import java.io.Serializable;

/**
 * Key of a cache entry or cache store. Ids of any subclass are equal when their id strings are
 * equal, so a StringCacheId finds an entry stored under a PSSiteNameCacheId with the same text.
 */
public abstract class CacheId implements Serializable
{
	protected String id;

	protected CacheId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * The subclass is ignored, so ids of different kinds with equal text are the same map key.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof CacheId))
			return false;
		String other = ((CacheId) obj).id;
		// Two null ids are equal; hashCode gives 0 for null to match.
		return (id == null) ? other == null : id.equals(other);
	}

	public int hashCode()
	{
		return (id == null) ? 0 : id.hashCode();
	}

	/**
	 * The raw id; NameSpace file paths and the scope keys are built from it.
	 */
	public String toString()
	{
		// Null when the id is null.
		return id;
	}
}
