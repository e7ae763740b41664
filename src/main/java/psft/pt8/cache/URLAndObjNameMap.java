package psft.pt8.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.URLCacheId;

/**
 * Maps the URL of a content reference to its object name, and back, so that the entry of an
 * object name can be found by URL and its URLs dropped with it.
 */
public class URLAndObjNameMap implements Serializable
{
	private Map urlToName = new HashMap();
	private KeyToMultipleValuesHashMap nameToURLs = new KeyToMultipleValuesHashMap();

	public synchronized CacheId getObjNameForURL(URLCacheId url)
	{
		return (CacheId) urlToName.get(url);
	}

	public synchronized void storeURLForObjectName(CacheId objName, URLCacheId url)
	{
		// A URL maps to one name; storing it under another name moves it, though the old name's
		// list still holds it.
		urlToName.put(url, objName);
		nameToURLs.put(objName, url, true);
	}

	public synchronized void invalidateMapForObjName(CacheId objName)
	{
		Iterable urls = (Iterable) nameToURLs.remove(objName);
		if (urls == null)
			return;
		for (Object url : urls)
		{
			// A URL since moved to another name is left in place.
			if (objName.equals(urlToName.get(url)))
				urlToName.remove(url);
		}
	}
}
