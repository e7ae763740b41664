package psft.pt8.cache.id;

import java.io.Serializable;

import psft.pt8.util.Path;

/**
 * Key of an entry in a hierarchical cache: the path of its folder, its id in that folder, and
 * optional constraints. The canonical id joins all three and is the entry's key in the flat store.
 */
public class HierCacheKey implements Serializable
{
	protected Path path;
	protected String id;
	protected CacheKeyConstraint[] constraints;

	public HierCacheKey(Path path, String id)
	{
		// Same as an empty constraint array; both add nothing to the canonical id.
		this(path, id, null);
	}

	public HierCacheKey(Path path, String id, CacheKeyConstraint[] constraints)
	{
		this.path = path;
		this.id = id;
		this.constraints = constraints;
	}

	public Path getPath()
	{
		return path;
	}

	public String getId()
	{
		return id;
	}

	public CacheKeyConstraint[] getConstraints()
	{
		return constraints;
	}

	public String getCanonicalId()
	{
		// The path must not be null here. The id follows the path string with no separator added.
		StringBuffer buf = new StringBuffer(path.getPathAsString()).append(id);
		// Constraints go in array order, so order is part of the key. For example, id "home" with
		// lang=ENG gives the path string followed by "home[lang=ENG]".
		for (int i = 0; constraints != null && i < constraints.length; i++)
			buf.append('[').append(constraints[i].getName()).append('=').append(constraints[i].getValue()).append(']');
		return buf.toString();
	}

	public String toString()
	{
		return getCanonicalId();
	}
}
