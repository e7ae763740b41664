package psft.pt8.cache;

import psft.pt8.util.Path;

/**
 * The ids from the root store down to one store of the tree, in the order a manager descends.
 */
public class CachePath extends Path
{
	public CachePath()
	{
		super();
	}

	/**
	 * A copy holding the same ids, as a CachePath.
	 */
	public synchronized Object clone()
	{
		// Copies the separator and the ids into a new CachePath.
		CachePath p = new CachePath();
		p.sep = sep;
		p.addAll(this);
		return p;
	}
}
