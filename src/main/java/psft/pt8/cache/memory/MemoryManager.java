/*
 * Defines the contract for cache stores that keep Cache values by key and namespace. It also has a
 * shared helper that maps a namespace to a folder under the psftcache root.
 */
package psft.pt8.cache.memory;

import java.io.File;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheConstants;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.util.NameSpace;
import psft.pt8.util.PIAContext;

public abstract class MemoryManager implements CacheConstants
{
	public static final String ROOT = (PIAContext.getPIAContext()).getServletContext().getRealPath("/psftcache") + File.separator;

	public abstract void init(NameSpace ns);
	public abstract boolean store(HierCacheKey key, NameSpace ns, Cache value);
	public abstract Object get(HierCacheKey key, NameSpace ns);
	public abstract void delete(HierCacheKey key, NameSpace ns);
	public abstract StringBuffer debugXML();

	/**
	 * Joins ROOT and the namespace string with no separator added, and a null namespace gives ROOT
	 * itself. Directories are created only when create is true.
	 */
	public static final File getParentFolder(HierCacheKey key, NameSpace ns, boolean create)
	{
		String nsName = "";
		if (ns!= null)
			nsName = ns.toString();
		StringBuffer dirName = new StringBuffer(ROOT).append(nsName);
		File f = new File(dirName.toString());
		if (create)
			f.mkdirs();
		return f;
	}

}
