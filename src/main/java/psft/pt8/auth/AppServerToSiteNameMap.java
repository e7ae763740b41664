package psft.pt8.auth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.KeyToMultipleValuesHashMap;
import psft.pt8.cache.id.AppServerCacheId;
import psft.pt8.cache.id.PSSiteNameCacheId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.SiteCacheManager;
import psft.pt8.util.PSHttpUtil;

/**
 * Maps each app server id to the list of site names that use it.
 */
public class AppServerToSiteNameMap extends KeyToMultipleValuesHashMap 
{
	public synchronized void putSiteNameForAppServer(AppServerCacheId appServerId, PSSiteNameCacheId siteNameId)
	{
		CacheUtil.ifNullThrowException(appServerId, "AppServer");
		CacheUtil.ifNullThrowException(siteNameId, "PS Site Name");
		
		// Appserver ID's are comma separated lists, so before actually
		// putting the keys, need to parse the one coming in:
		//
		ArrayList appServerIds = PSHttpUtil.parseCommaSepString(appServerId.getId());
		for (int i = 0; i < appServerIds.size(); i++)
			put(new AppServerCacheId((String)appServerIds.get(i)), siteNameId);
	}
	
	public void putSiteNameForAppServer(String appServerId, String siteNameId)
	{
		putSiteNameForAppServer(new AppServerCacheId(appServerId), new PSSiteNameCacheId(siteNameId));
	}
	
	public synchronized ArrayList getSiteListForAppServer(AppServerCacheId appServerId)
	{
		return (ArrayList)get(appServerId);
	}
	
	public ArrayList getSiteListForAppServer(String appServerId)
	{
		// Unlike the overload taking a cache id, this one is not synchronized.
		return (ArrayList)get(new AppServerCacheId(appServerId));
	}

	public synchronized void siteRemoved(String siteName)
	{
		Object compObj = new StringCacheId(siteName);
		List delayedRemove = new ArrayList(this.size());
		// The site's cache is invalidated once for each server list that contains it, not once
		// overall.
		for (Iterator it = this.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) it.next();
			ArrayList list = (ArrayList)entry.getValue();
			if (list.contains(compObj))
			{
				// While involved in iteration of this object, if a site is unloaded
				// then the map needs to shrink. This will cause a modification of 
				// the entry set. Modifications are not allowed during iterates. 
				
				SiteCacheManager scm = new SiteCacheManager(siteName);
				scm.invalidateSite();
				list.remove(compObj);
				// Keys are collected and removed after the loop; removing them from the map during
				// iteration would make the entry-set iterator fail.
				if (list.isEmpty())
					delayedRemove.add(entry.getKey());
			}
		}
		if (delayedRemove.size() == 0) 
			return;
		
		for(Iterator remIt = delayedRemove.iterator(); remIt.hasNext(); )
			remove(remIt.next());
	}
}
