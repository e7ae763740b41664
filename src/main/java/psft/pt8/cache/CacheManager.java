package psft.pt8.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.id.CacheId;
import psft.pt8.gen.BuildConstants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.PIAURL;
import psft.pt8.util.PSHttpUtil;

/**
 * The CacheManager module handles caching and
 * freshness for pagelet/content and qualified url
 */

public class CacheManager implements BuildConstants
{

    /**
	 * Names of the properties relevant to portal caching.
	 */
    public static final String PORTALCACHEOBJECTS = "PortalCacheObjects";
    public static final String PORTALDEBUGCACHE = "PortalDebugCache";

	public static final String CACHEPURGESTALEINTERVAL = "CachePurgeStaleInterval";
	public static final String CACHEPURGEALLHITCOUNT   = "CachePurgeAllHitCount";


  // which scope is this cache available in
  public static final int SCOPE_NOTCACHED = -1;
  public static final int SCOPE_APPLICATION = 0;
  public static final int SCOPE_USER = 1;
  public static final int SCOPE_ROLE = 2;


  // the following define the bits that comprise the nKey
  // argument to the table operations
  public static final int KEY_PSHOME      = 1;
  public static final int KEY_BROWSER     = 2;
  public static final int KEY_LANGUAGE    = 4;
  public static final int KEY_PORTAL      = 8;

  private static Hashtable rolesToKeyMap = null;


  // types of cacheable information
  public static final int TYPE_CREFSBYNAME     		= 16;
  public static final int TYPE_CREFSBYURL      		= 32;
  public static final int TYPE_QUALURLS	   		  	= 64;
  public static final int TYPE_DEFAULTTABS      	= 128;
  public static final int TYPE_REMOTENODES      	= 256;
  public static final int TYPE_LOCAL_NODE       	= 512;
  public static final int TYPE_OPENEDPORTALS   	 	= 1024;
  public static final int TYPE_PORTALS		   	 	= 2048;
  public static final int TYPE_JOLTBLOB		   	 	= 4096;
  public static final int TYPE_PGLT		   	 		= 8192;
  public static final int TYPE_URLSCOPEMAP	   	 	= 16384;
  public static final int TYPE_NAMEURLMAP		   	= 32768;
  public static final int TYPE_TARGET		   	 	= 65536;
  public static final int KEY_PORTALURI		   	 	= 131072;
  public static final int KEY_APPSERVER			   	= 262144;
  public static final int KEY_PORTALREGCACHEMGR  	= 524288;
  
  private static boolean m_bUseCache = true;

	private static PersistentHashMap m_hashCache = new PersistentHashMap(100, false, "C:\\persistCache");
	private static HashMap m_hashScope = new HashMap(10);

  private static Map m_pgltNameTourl = Collections.synchronizedMap(new HashMap(10));
  private static Map m_pgltTmpltCache = Collections.synchronizedMap(new HashMap(10));

  private static int m_nCountPurged = 0;
  private static int m_nPurgeAllHitCount;
  private static int m_nHitCountSinceLastPurge = 0;
  private static long m_timeLastStalePurge;
  private static long m_nPurgeStaleInterval; // milliseconds
  private static Object m_purgeLock = new Object();
  private static boolean m_bDebug = false;


	private static Logger logger = Logger.getLogger();

  static {
	// setup the default date to the current date and time.
	m_timeLastStalePurge = new Date().getTime();
  }

  /**
   * If this id refers to a pagelet, then get the the
   * name/pointer to the url. This will allow whoever
   * uses this method to go back to the ICPanel to
   * get either the stylesheet or the node.
   */
  public static String getURLForPagelet(String strName)
  {
    if (strName == null)
      return null;

    return (String)m_pgltNameTourl.get(strName);
  }  

  /**
   * Store the url given the name/pointer to the url. The entire
   * url is stored with parameters.
   */
  public static String storeURLForPagelet(String strName, String strURL)
  {
    if (strName == null || strURL == null)
      return null;

    // The URL is stored after getURLNoNewWin, and the previous URL for the name, if any, is
    // returned.
    return (String)m_pgltNameTourl.put(strName, PIAURL.getURLNoNewWin(strURL));
    }  

  public static void storePageletTmpltCache(String strName, CacheSettings cacheScope)
  {
    if (strName == null || cacheScope == null)
      return;

    m_pgltTmpltCache.put(strName, cacheScope);
  }  


	/**
	 * Get the cache scope given the cache header as follows.  The first
	 * public or private token decides; if neither is specified then assume Role.
	 * example: Cache-Control: max-age=1,no-transform,private
	 */
	public static int getCacheScopeFromHeader(String psCacheControl)
	{
		if (psCacheControl == null)
			return SCOPE_NOTCACHED;

		int nCacheScope = SCOPE_NOTCACHED;

		// the default is role
		nCacheScope = SCOPE_ROLE;

		StringTokenizer st = new StringTokenizer(psCacheControl, ",");
		while (st.hasMoreTokens() )
		{
			String token = st.nextToken().trim();
			// Substring match, so any token containing "public" (or "private" below) counts, and
			// only the first such token decides the scope.
			if (	token.indexOf("public") != -1)
			{
				nCacheScope = SCOPE_APPLICATION;
				break;
			}
			else if (token.indexOf("private") != -1)
			{
				nCacheScope = SCOPE_USER;
				break;
			}
		}
		return nCacheScope;
	}
	/**
	 * Get the cache lifetime given the cache header as follows:
	 * Cache-Control: max-age=1,no-transform,private
	 */
	public static CacheSettings getCacheSettingsFromHeader(String psCacheControl)
	{
		int nCacheScope = SCOPE_NOTCACHED;
		if (psCacheControl == null)
			return null;

		// the default is role
		nCacheScope = SCOPE_ROLE;

		StringTokenizer st = new StringTokenizer(psCacheControl, ",");
		long lage = -1;
		while (st.hasMoreTokens() )
		{
			String token = st.nextToken().trim();
			if (	token.indexOf("public") != -1)
				nCacheScope = SCOPE_APPLICATION;
			else if (token.indexOf("private") != -1)
				nCacheScope = SCOPE_USER;
			else
			{
				int index = token.indexOf("max-age=");
				if (index != -1)
				{
					// Skips past "max-age=" by adding one to the length of "max-age"; "max-age=30"
					// yields "30".
					String age = token.substring(index + "max-age".length() + 1).trim();
					try
					{
						lage = Long.parseLong(age);
					}
					catch (NumberFormatException nfe)
					{
						logger.error(nfe.getMessage(), 16);
					}
				}
			}
		}
		// The max-age value is multiplied by 60 before it becomes the interval that
		// getCacheFromSettings treats as seconds; max-age=2 gives 120, then 120000 ms in the
		// Cache.
		long cacheInt = (lage * 60);
		// When no parseable max-age is found, the -1 sentinel is replaced by a scope-specific
		// marker: -2 for user scope, -3 for application or role scope; a max-age that fails to
		// parse also leaves lage at -1.
		if (lage == -1)
		{
		  if (nCacheScope == SCOPE_USER)
			cacheInt = -2; // in case the caller wants to recalc. time. // for effective cache
		  else if(nCacheScope == SCOPE_APPLICATION || nCacheScope == SCOPE_ROLE)
			cacheInt = -3; // for caching level (local, template, tab, application
		}
		return new CacheSettings(nCacheScope, cacheInt);
	}


	public static Cache getCacheFromSettings(Object obj, CacheSettings cSet)
	{
	  if (cSet == null)
         return null;

	  // the interval is in seconds and the cache takes milliseconds,
	  // so we have to multiply by 1000
	  return new Cache(obj, cSet.m_nInterval * 1000L);
  }

  public static boolean isExcludedParam(String str, String[] excludeParams)
  {
	// A parameter is excluded if it matches, ignoring case, either the fixed CacheSettings list or
	// the caller's list.
	return (-1 != PSHttpUtil.indexOfIgnoreCase(CacheSettings.EXCLUDEDPARAMS, str) || -1 != PSHttpUtil.indexOfIgnoreCase(excludeParams, str));
  }
  public static boolean isExcludedParam(String str)
  {
	return isExcludedParam(str, null);
  }

  public static String getCacheKey(PSHttpServletRequest request)
  {
	return getCacheKey(request, null);
  }
  /**
   * Compute the cache key from the request uri and the request parameters,
   * leaving out the excluded parameters.
   */

  public static String getCacheKey(PSHttpServletRequest request, String[] excludeParams)
  {
	return getCacheKey(request, excludeParams, request.getRequestURI());
  }

  /**
   * Compute the cache key from the given prefix and the request parameters,
   * leaving out the excluded parameters.
   */
  public static String getCacheKey(PSHttpServletRequest request, String[] excludeParams, String cachePath)
  {
	// The key is the path, "?", then name=value& for each kept parameter in the order the request
	// enumerates them, so the same parameters in another order give a different key.
	StringBuffer buf = new StringBuffer(cachePath);
	buf.append("?");

	Enumeration arrNames = request.getParameterNames();
	  // With no parameter names the key is the path followed by a bare "?".
	  if( arrNames == null )
		  return buf.toString();

	  while (arrNames.hasMoreElements() )
	  {
		  String strName = (String)arrNames.nextElement();

		  if (isExcludedParam(strName, excludeParams)) continue;

		  buf.append(strName).append("=").append(request.getParameter(strName));
		  buf.append("&");
	  }
	  return buf.toString();
  }
  /**
   * Should we cache this content?
   * Read from the request parameter, or the header if there is no parameter.
   */
  public static String shouldCache(PSHttpServletRequest request)
  {
	String strCacheContent = request.getParameter("PortalCacheContent");
	if (strCacheContent == null)
	{
	  // A request parameter takes precedence over the header of the same name.
	  return request.getHeader("PortalCacheContent");
	}
	return strCacheContent;
  }

  /**
   * Get the cache handler from the request parameter, or the header
   * if there is no parameter.
   */
  public static String getCacheHandler(PSHttpServletRequest request)
  {
	String handler = request.getParameter("PSCache-Handler");
	if (handler == null)
	  return request.getHeader("PSCache-Handler");
	return handler;
  }

  /**
   * Get the cache control freshness and scope information from the
   * request parameter, or the header if there is no parameter.
   */
  public static String getCacheControl(PSHttpServletRequest request)
  {
	String psCache = request.getParameter("PSCache-Control");
	if (psCache == null)
	  return request.getHeader("PSCache-Control");
	return psCache;
  }

  /**
   * Build a cache for the object from the cache control header;
   * returns null if that fails.
   */
  public static Cache getCacheFromHeader(Object obj, String psCacheControl)
  {
	try
	{
	  // A null header gives null settings, and the resulting NullPointerException is caught below
	  // so the method returns null.
	  CacheSettings cSet = CacheManager.getCacheSettingsFromHeader(psCacheControl);
	  // since the interval is in seconds
	  // we have to convert it to milliseconds
	  Cache cache = new Cache(obj, cSet.m_nInterval * 1000L);
	  return cache;
	}
	catch (Exception e)
	{
	  logger.error("Unable to cache document" + e.getMessage(), 16);
	}
	return null;
  }

  /**
   * Get the url for a pagelet, keyed by the portal name
   * followed by the pagelet name.
   */
  public static String getURLForPagelet(String pgltName, CacheInfo info)
  {
    if (pgltName == null || info == null || info.getPortalName() == null)
      return null;
    // Pagelet URLs are keyed by portal name directly followed by pagelet name, with no separator.
    return getURLForPagelet(new StringBuffer(info.getPortalName()).append(pgltName).toString());
  }

  public static CacheSettings getPageletTmpltCache(String pgltKeyName)
  {
    if (pgltKeyName == null)
      return null;
    return (CacheSettings)m_pgltTmpltCache.get(pgltKeyName);
  }
  public static boolean hasPageletTmpltCache(String pgltKeyName)
  {
    if (pgltKeyName == null)
      return false;

    return m_pgltTmpltCache.containsKey(pgltKeyName);
  }
  public static CacheSettings removePageletTmpltCache(String pgltKeyName)
  {
    if (pgltKeyName == null)
      return null;

    return (CacheSettings)m_pgltTmpltCache.remove(pgltKeyName);
  }
  /**
   * The ArrayList given contains the pagelet names to be personalized against the current cache info
   * If the cache info is currently not yet personalized, we remove the existing cache for each of these
   * pagelets and we personalize them
   */
  public static void setPersonalizedPagelets(ArrayList persPglts, CacheInfo info)
  {
    if (persPglts == null || info == null)
	  return;

    for (int i = 0; i < persPglts.size(); ++i)
    {
      String name = (String)persPglts.get(i);
      String url = getURLForPagelet(name, info);
      // A name with no stored URL passes a null id, which personalize rejects.
      CacheManager.personalizePagelet(url, info);
    }
  }

  public static void setUseCache(boolean b)
  {
	m_bUseCache = b;
  }
  public static void setDebug(boolean b)
  {
	m_bDebug = b;
  }
  /**
   * set the time (in seconds) of how frequently an async thread
   * will go and purge out stale objects.
   */
  public static void setPurgeStaleInterval(long l)
  {
	// The interval is given in seconds and kept in milliseconds; 300 becomes 300000.
	m_nPurgeStaleInterval = l * 1000;
  }
  /**
   * set the number of hits to the cache before the entire cache is purged
   */
  public static void setPurgeAllHitCount(int n)
  {
	m_nPurgeAllHitCount = n;
  }

  private static String getTableKey(int nStorageScope, CacheInfo info, int nKey)
  {
	StringBuffer key = new StringBuffer();
	String strTemp;
	// Each set bit in nKey adds its part to the table key in a fixed order; changing the order or
	// the appended values would orphan every stored table.
	if ((nKey & KEY_PORTAL) != 0 && info.getPortalName() != null)
	  key.append(info.getPortalName());
	if ((nKey & KEY_PSHOME) != 0)
	  key.append(info.getPSHome());
	if ((nKey & KEY_BROWSER) != 0)
	{
	  strTemp = info.getSessionProps().getProperty("browserType");
	  if (strTemp != null)
		key.append(strTemp);
	  strTemp = info.getSessionProps().getProperty("browserVersion");
	  if (strTemp != null)
		key.append(strTemp);
	  strTemp = info.getSessionProps().getProperty("browserPlatform");
	  if (strTemp != null)
		key.append(strTemp);
	}
	if ((nKey & KEY_LANGUAGE) != 0)
	  key.append(info.getLanguageCode());
	// Type bits append their own numeric value, so a pagelet key ends with 8192 before the scope
	// digit.
	if ((nKey & TYPE_CREFSBYNAME) != 0)
	  key.append(TYPE_CREFSBYNAME);
	if ((nKey & TYPE_CREFSBYURL) != 0)
	  key.append(TYPE_CREFSBYURL);
	if ((nKey & TYPE_QUALURLS) != 0)
	  key.append(TYPE_QUALURLS);
	if ((nKey & TYPE_DEFAULTTABS) != 0)
	  key.append(TYPE_DEFAULTTABS);
	if ((nKey & TYPE_LOCAL_NODE) != 0)
	  key.append(TYPE_LOCAL_NODE);
	if ((nKey & TYPE_REMOTENODES) != 0)
	  key.append(TYPE_REMOTENODES);
	if ((nKey & TYPE_OPENEDPORTALS) != 0)
	  key.append(TYPE_OPENEDPORTALS);
	if ((nKey & TYPE_PORTALS) != 0)
	  key.append(TYPE_PORTALS);
	if ((nKey & TYPE_JOLTBLOB) != 0)
	  key.append(TYPE_JOLTBLOB);
	if ((nKey & TYPE_PGLT) != 0)
	  key.append(TYPE_PGLT);
	if ((nKey & TYPE_URLSCOPEMAP) != 0)
	  key.append(TYPE_URLSCOPEMAP);
	if ((nKey & TYPE_TARGET) != 0)
	  key.append(TYPE_TARGET);
	if((nKey & KEY_PORTALURI) != 0) {
	  String portalURI = info.getPortalURI();
	  if( portalURI != null )
		  key.append(portalURI);
	}
	if((nKey & KEY_APPSERVER) != 0) {
	  String appServer = info.getAppServer();
	  if( appServer != null )
		  key.append(appServer);
	}
	if((nKey & KEY_PORTALREGCACHEMGR) != 0)
		key.append(KEY_PORTALREGCACHEMGR);
	
	// The storage scope is always appended last, so the same flags under different scopes map to
	// different tables.
	key.append(nStorageScope);
	return key.toString();
  }

  private static int getScopeKey()
  {
    // Scope info is partitioned only by portal and PS home, not by browser or language, so one
    // scope record serves all content variants of an id.
    return (TYPE_URLSCOPEMAP | KEY_PORTAL | KEY_PSHOME);
  }

  private static ScopeInfo getScopeInfo(String _id, CacheInfo info)
  {
    if (_id == null || info == null)
      return null;

    int key = getScopeKey();
    String id = PIAURL.getURLNoNewWin(_id);
    Cache cache = get(id, SCOPE_APPLICATION, info, key);
    if (cache == null)
      return null;

    return (ScopeInfo)cache.getObject();
  }

  public static boolean personalizePagelet(String id, CacheInfo info)
  {
    return personalizePagelet(id, info, null);
  }

  public static boolean personalizePagelet(String id, CacheInfo info, String timePersonalized)
  {
    return personalize(id, info, getPageletCacheKey(), timePersonalized);
  }

  public static boolean isPersonalized(String id, CacheInfo info)
  {
	ScopeInfo sInfo = getScopeInfo(id, info);
    if (sInfo == null)
      return false;

    return sInfo.isPersonalized(info);
  }

  /**
   * personalize an id for a given user.
   * The strategy is as follows:
   * Get the ScopeInfo -- this is compressed UserTime personalization info
   * If not personalized, we set the scopeInfo to be personalized
   * if we invalidate this pagelet or not depends if the stored time
   * is GREATER than the time passed in.
   */
  public static boolean personalize(String _id, CacheInfo info, int nKey, String timePersonalized)
  {
    if (_id == null)
      return false;

    String id = PIAURL.getURLNoNewWin(_id);
    ScopeInfo sInfo = getScopeInfo(id, info);
    if (sInfo == null)
	{
	  sInfo = new ScopeInfo(SCOPE_NOTCACHED);
	}
    // Only an id not yet personalized for this user gets marked and written back; later calls
    // reuse the stored record.
    if (!sInfo.isPersonalized(info))
    {
      sInfo.personalize(info.getOprId(), timePersonalized);
      setCacheScopeForId(id, info, sInfo); // reset the sInfo
    }

    // now see if we invalidate the cache!
    if (!sInfo.shouldInvalidatePersonalizedCache(info, timePersonalized)
		&& timePersonalized != null)
      return true;

    // invalidate the cache, since
    // 1. not yet in db
    // 2. timePersonalized is more recent than stored data
    invalidate(_id, SCOPE_USER, info, nKey);
    // The stored time is updated after the invalidation so the next call with the same time can
    // return early.
    sInfo.updateTimePersonalized(info, timePersonalized);
    return true;
  }

  private static void setCacheScopeForId(String _id, CacheInfo info, ScopeInfo sInfo)
  {
    if (sInfo == null)
      return;

    if (_id == null)
      return;

    String id = PIAURL.getURLNoNewWin(_id);
	Cache cache = new Cache(sInfo);
    int key = getScopeKey();
    store(id, SCOPE_APPLICATION, cache, info, key);

  }

  // set the scope for an id, creating and storing the scope info
  // if there is none yet
  public static void setCacheScopeForId(String _id, int nCacheScope, CacheInfo info)
  {
    if (_id == null)
      return;

    String id = PIAURL.getURLNoNewWin(_id);
    ScopeInfo sInfo = getScopeInfo(id, info);
    // A new ScopeInfo is stored before setScope is applied; an existing one is changed in place
    // without being stored again.
    if (sInfo == null)
	{
	  sInfo = new ScopeInfo(nCacheScope);
	  setCacheScopeForId(id, info, sInfo);
	}
    sInfo.setScope(nCacheScope, info);
  }
  public static int getCacheScopeForId(String _id, CacheInfo info)
  {
    String id = PIAURL.getURLNoNewWin(_id);
    ScopeInfo sInfo = getScopeInfo(id, info);
    if (sInfo == null)
		return SCOPE_NOTCACHED;

	return sInfo.getScope(info);
  }
  private static PersistentHashMap getTable(int nStorageScope, CacheInfo info, int key)
  {
	// Tables are created on first lookup, so even get and invalidate leave an empty table behind
	// for a new key.
	String strKey = getTableKey(nStorageScope, info, key);
	PersistentHashMap table = (PersistentHashMap)m_hashCache.get(strKey);
	if (table == null)
	{
	  table = new PersistentHashMap(1, false, "C:\\persistCache_pshome");
	  m_hashCache.put(strKey, table);
	}
	return table;
  }
  public static Cache get(String id, int nStorageScope, CacheInfo info)
  {
    int nKey = getPageletCacheKey();
    return get(id, nStorageScope, info, nKey);
  }
  public static Cache get(CacheId id, int nStorageScope, CacheInfo info, CacheKey key)
  {
    return get(id.getId(), nStorageScope, info, key.getKey());
  }
  public static Cache get(String id, int nStorageScope, CacheInfo info, int nKey)
  {
	if(!m_bUseCache)
	  return null;

	PersistentHashMap table = getTable(nStorageScope, info, nKey);

	Cache cache = null;
	switch (nStorageScope)
	{
	  case SCOPE_APPLICATION:
		cache = (Cache)table.get(id);
		break;
	  case SCOPE_USER:
		String strUser = info.getOprId();
		// User entries sit one level down, in a map keyed by the operator id.
		PersistentHashMap userCache = (PersistentHashMap)table.get(strUser);
		if (userCache != null)
		  cache = (Cache)userCache.get(id);
		break;
	  case SCOPE_ROLE:
	  // get cache object from role cache
		Integer nRole = info.getUserRolesKey();
		// Without a role key there is no role table to look in, so the lookup misses.
		if (nRole == null)
		    break;
		PersistentHashMap roleCache = (PersistentHashMap)table.get(nRole);
		if (roleCache != null)
		  cache = (Cache)roleCache.get(id);
		break;
	  default:
		throw new RuntimeException("invalid type of cache");
	}
	// A stale hit is removed at once and reported as a miss, so callers never receive a stale
	// Cache.
	if (cache != null && cache.isStale())
	{
	  invalidate(id, nStorageScope, info, nKey);
	  return null;
	}
	return cache;
  }
  private static int getBaseCacheKeyForContent()
  {
	int nKey = KEY_PSHOME | KEY_PORTAL | KEY_BROWSER | KEY_LANGUAGE;
	return nKey;
  }
  public static int getStateBlobCacheKey()
  {
	return getBaseCacheKeyForContent() | TYPE_JOLTBLOB;
  }
  public static int getTargetCacheKey()
  {
    return getBaseCacheKeyForContent() | TYPE_TARGET;
  }
  public static int getPageletCacheKey()
  {
	return getBaseCacheKeyForContent() | TYPE_PGLT;
  }
  public static int getNKey()
  {
    return getPageletCacheKey();
  }

  public static void store(String id, int nStorageScope, Cache cache, CacheInfo info)
  {
	int nKey = getPageletCacheKey();
	store(id, nStorageScope, cache, info, nKey);
  }
  public static void store(CacheId id, int nStorageScope, Cache _cache, CacheInfo info, CacheKey key)
  {
	store(id.getId(), nStorageScope, _cache, info, key.getKey());
  }
  public static void store(String id, int nStorageScope, Cache _cache, CacheInfo info, int nKey)
  {
	if(!m_bUseCache || id == null)
	  return;

	PersistentHashMap table = getTable(nStorageScope, info, nKey);

	Cache cache = _cache;
	switch (nStorageScope)
	{
	  case SCOPE_APPLICATION:
		table.put(id, cache);
		// Storing also records the scope for the id in the scope map, which is itself stored in
		// application scope under a different table key.
		setCacheScopeForId(id, nStorageScope, info);
		break;
	  case SCOPE_USER:
		String strUser = info.getOprId();
		PersistentHashMap userCache = (PersistentHashMap)table.get(strUser);
		if (userCache == null) {
		  userCache = new PersistentHashMap(1, true, "C:\\persistCache_user");
		  table.put(strUser, userCache);
		}
		// Nested user and role maps are given the entry's TTL along with the value.
		userCache.put(id, cache, cache.getTTL());
		setCacheScopeForId(id, nStorageScope, info);
		break;
	  case SCOPE_ROLE:
	  // get cache object from role cache
		Integer nRole = info.getUserRolesKey();
		if (nRole == null) {
			logStats("cachemanager.store.  nRole == null for id=" + id);
		}
		else {
			logStats("CacheManager.store.  nRole="+nRole);
		}
		// The role map is looked up and created even when nRole is null, in which case null is
		// used as the key.
		PersistentHashMap roleCache = (PersistentHashMap)table.get(nRole);
		if (roleCache == null) {
		  roleCache = new PersistentHashMap(1, true, "C:\\persistCache_role");
		  table.put(nRole, roleCache);
		}
		roleCache.put(id, cache, cache.getTTL());
		setCacheScopeForId(id, nStorageScope, info);
		break;
	  default:
		throw new RuntimeException("invalid type of cache");
	}
  }
  public static Object invalidateUserCache(CacheInfo info, int nKey)
  {
	// Drops the whole per-user map for the current operator in the table selected by nKey.
	if (info == null)
	  return null;
	PersistentHashMap table = getTable(SCOPE_USER, info, nKey);
	if (table == null)
	  return null;
	String strUser = info.getOprId();
	if (strUser == null)
	  return null;
	return table.remove(strUser);
  }
  private static Object remove(PersistentHashMap table, String id, CacheInfo info)
  {
	if (table == null || id == null)
	    return null;

	if (!table.containsKey(id))
	{
		logStats("CacheManager.remove.  doesn't contain id="+id);
		return null;
	}

	final Object obj = table.remove(id);
	logStats("CacheManager.remove.  Removed id="+id);

	// Removing an entry resets its recorded scope to SCOPE_NOTCACHED.
	setCacheScopeForId(id, SCOPE_NOTCACHED, info);
	return obj;
  }
  public static void invalidate(String id, int nStorageScope, CacheInfo info, int nKey)
  {
	PersistentHashMap table = getTable(nStorageScope, info, nKey);

	switch (nStorageScope)
	{
	  case SCOPE_APPLICATION:
		remove(table, id, info);
		logStats(" Application Cache.  Invalidated item: \"" + id + "\".");
		break;
	  case SCOPE_USER:
		String strUser = info.getOprId();
		PersistentHashMap userCache = (PersistentHashMap)table.get(strUser);
		if (userCache != null)
		{
		  remove(userCache, id, info);
		  logStats("CacheManager.invalidate.  User Cache.  Invalidated item: \"" + id + "\".");
		}
		break;
	  case SCOPE_ROLE:
	  // get cache object from role cache
		Integer nRole = info.getUserRolesKey();
		logStats("CacheManager.invalidate.  nRole="+nRole+"  id="+id);
		PersistentHashMap roleCache = (PersistentHashMap)table.get(nRole);
		if (roleCache != null)
		  remove(roleCache, id, info);
		else {
			logStats("CacheManager.invalidate.  RoleCache is null");
		}
		break;
	  default:
		throw new RuntimeException("invalid type of cache");
	}
  }
  // purge the whole cache after enough hits, otherwise purge stale cache
  // once the purge interval has passed
  public static void cleanUp(CacheInfo info)
  {
	if( ! m_bUseCache )
		return;
	m_nHitCountSinceLastPurge++;
	// A hit count of zero or below disables the full purge; the counter is reset only after a full
	// purge.
	if( m_nHitCountSinceLastPurge >= m_nPurgeAllHitCount && m_nPurgeAllHitCount > 0)
	  {
		  purgeAll(info);
		  m_nHitCountSinceLastPurge = 0;
	  }
	  else if( m_nPurgeStaleInterval >= 0)
	    purgeStale(info);
  }
  public static void purgeAll(CacheInfo info) {
    // Clears every table at once, including scope and personalization records.
    m_hashCache.clear();
    logStats("CacheManager.purgeAll.  All cache purged");
  }
  public static int getCacheCount(PersistentHashMap table) {
    int nReturn = 0;
    Set keySet = table.keySet();
    Iterator keys = keySet.iterator();
    while(keys.hasNext()) {
      // role caches are keyed by Integer, so keys are not always strings
      Object objKey = keys.next();
      Object obj = table.get(objKey);
      try {
        Cache cache = (Cache)obj;
        ++nReturn;
      }
      catch (ClassCastException e) {
          try {
            nReturn += getCacheCount((PersistentHashMap)obj);
          }
          catch(ClassCastException ex) {
        	logger.error("Unknown object found in portal cache" + ex.getMessage(), 16);
          }
      }
    }
    return nReturn;
  }
  private static void purgeStale(CacheInfo info)
  {
	long nCachePurgeStaleInterval = m_nPurgeStaleInterval;

	long nNow = new Date().getTime();
	// Double-checked under m_purgeLock so that concurrent requests start at most one purge thread
	// per interval.
	if (nNow > m_timeLastStalePurge + nCachePurgeStaleInterval) {
	  synchronized(m_purgeLock) {
		// check again in case two threads got by with the first evaluation
		nNow = new Date().getTime();
		if (nNow > m_timeLastStalePurge + nCachePurgeStaleInterval) {
		  // The timestamp is set before the thread starts, so the next interval is measured from
		  // the start of this purge, not its end.
		  m_timeLastStalePurge = nNow;
		  Thread thread = new Thread(new Runnable() {
			public void run() {
			  doPurgeStale();
			}
		  });
		  thread.start();
		}
	  } // synchronized
	}
  }

  private static void doPurgeStale()
  {
	// The purge count is shared static state, so the logged total covers only this run when purges
	// do not overlap.
	m_nCountPurged = 0;
	try
	{
	  doPurgeStale(m_hashCache);
    }
	catch(Exception exp)
	{
       if (Logger.isLoggable(PSLevel.FINE)) {
         logger.fine(exp.getMessage(), 16);
       }
	}
	logStats("Purged: " + m_nCountPurged);
	m_nCountPurged = 0;
  }

  private static void doPurgeStale(PersistentHashMap table) {
    // Keys are copied to an array under the table lock so entries can be removed while walking
    // them.
    synchronized(table)
	{
	  Object[] keys = table.keySet().toArray();
	  if (keys == null)
		return;

	  Object objKey;
	  Object obj;
	  for (int i = 0; i<keys.length; i++)
	  {
		objKey = keys[i];
		if (objKey == null) continue;
		obj = table.get(objKey);
		try
		{
		  Cache cache = (Cache)obj;
		  if (cache.isStale())
		  {
			logStats("\tCacheManager.doPurgeStale.  Removed item: \"" + objKey.toString() + "\"");
			++m_nCountPurged;
			table.remove(objKey);
		  }
		}
		catch (ClassCastException cce)
		{
		  // read what's in the next level
		  try {
			doPurgeStale((PersistentHashMap)obj);
		  }
		  catch(ClassCastException ex) {
            logger.error("Unknown object found in portal cache: " + ex.getMessage(), 16);
		  }
		}
	  }
	}
  }
  private static void logStats(String strMsg) {
    // Debug mode logs statistics even when FINER logging is off.
    if (Logger.isLoggable(PSLevel.FINER) || m_bDebug) {
      logger.finer(strMsg, 16);
    }
  }
  public static void logCount() {
    if (Logger.isLoggable(PSLevel.FINER) || m_bDebug) {
      int nCount = getCacheCount(m_hashCache);
      logStats("Cache count: " + nCount);
    }
  }
}
