package psft.pt8.cache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.cache.id.AppServerCacheId;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.LangCodeCacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.RootCacheManager;
import psft.pt8.cache.manager.SiteCacheManager;
import psft.pt8.cache.manager._ContentRefCacheManager;
import psft.pt8.cache.manager._FolderRefCacheManager;
import psft.pt8.cache.manager._LangCacheManager;
import psft.pt8.cache.manager._NodeCacheManager;
import psft.pt8.cache.manager._PortalRegistryCacheManager;
import psft.pt8.cache.manager._PortalURICacheManager;
import psft.pt8.cache.manager._UserInfoCacheManager;
import psft.pt8.util.PIAContext;

/**
 * This class is used by classes & servlets in this cache component.
*/
public abstract class CacheUtil implements CacheConstants {
  public static final String CACHEKEYDELIM = ";";
	
	public static String CONFIGFILE = null; 			//config file name
  public final static String CONFIGCACHEDEBUG = "cacheDebug";
  public static Properties props;  
  private static boolean configLoaded = false;

	/**
	 * Utility to getting the caching context and resolving the real file name.  This
	 * method should ideally be called once by each entry point into the cache library
	 * such as the servlets.
	 */
	public static void loadCacheContext(PIAContext ctx) {
		// Only the first call with a non-null context sets CONFIGFILE; later calls, even with a
		// different context, leave the chosen path and loaded properties unchanged.
		if ((ctx != null) && (CONFIGFILE == null)){
			CONFIGFILE= ctx.getServletContext().getRealPath("/") + File.separator +
					"cacheConfig.properties";
			loadCacheConfig();
		}
	}
  
	private final static void loadCacheConfig() {
		// With no file name yet, nothing is loaded and configLoaded stays false, so a later call
		// after loadCacheContext can still load the file.
		if (CONFIGFILE == null) return;		
		if (!configLoaded){
			// The flag is set before the load is tried, so a missing or unreadable file is never
			// retried; props stays an empty Properties in that case.
			configLoaded=true;
			props = new Properties();
			try 
			{
					//have to do the below check because we don't want to bomb
					//the execution if the properties file cannot be found. 
					File f = new File(CONFIGFILE);
					// A missing file is not an error: props stays empty and every lookup falls
					// back to its default.
					if (f.exists()) {
						props.load(new BufferedInputStream (new FileInputStream (f)));
					}
			} catch (Exception e) {
					CacheLogger.logException(
							CacheUtil.class, 
							null, 
							"Unable to load properties file", 
							"[STATIC_INITIALIZER]", 
							e);
			}  
    }
	}
	
	/**
	 * Purges the whole cache.
	 */
	public static void purgeAll() {
		RootCacheManager rcm = new RootCacheManager();
		rcm.purgeAll();
	}

	/**
	 * gets the cachedebug flag from the loaded configuration
	 */
	public static boolean getCacheDebug(){

		// This may run before loadCacheContext; with CONFIGFILE still null it returns at once and
		// the default below is used.
		if (!configLoaded){
			loadCacheConfig();
		}
		boolean cacheDebug = false;
		if (props != null)
		{
			String _cacheDebug = props.getProperty(CONFIGCACHEDEBUG);
			if (_cacheDebug != null)
			{
				try
				{
					// parseBoolean never throws; any value other than "true" in any case, such as
					// "yes" or "1", gives false.
					cacheDebug = Boolean.parseBoolean(_cacheDebug);
				}
				catch (Exception e)
				{
					CacheLogger.logException(
						CacheUtil.class, 
						null, 
						"The specified value for " + CONFIGCACHEDEBUG + " is not a booean.",
						"[GETCACHEDEBUG]", e);
				}
			}
		}

		return cacheDebug;
	}
	
	/**
	 * Joins the non-null parts into one key separated by CACHEKEYDELIM.
	 */
	public static String concatIntoKey(String[] arrStr) {
		// A null array gives a null key, while an empty array gives "".
		if (arrStr == null)
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < arrStr.length; i++) { 			
			if (arrStr[i] != null) {                          //append non-null parts
				buf.append(arrStr[i]);
				// The delimiter follows every non-null part except the last array slot, so a null
				// last slot leaves a trailing delimiter: {"a", "b", null} gives "a;b;", and {"a",
				// null, "c"} gives "a;c".
				if (i != arrStr.length -1)
					buf.append(CacheUtil.CACHEKEYDELIM);
      }
		}
		return buf.toString();		
	}
 
	public static void invalidateWebSiteCache(String siteName) {
		
		SiteCacheManager s = new SiteCacheManager(siteName);
		s.invalidateSite();
	}
  
	/**
	 * Method invalidateAllCacheForAppServer  
	 * @param   id AppServerCacheId object that defines this app server.
	 * @return  void 
	 */
	public static void invalidateAllCacheForAppServer(AppServerCacheId id) 
	{
		ifNullThrowException(id, "Application Server id i.e. <appserver name>:<JSL port>");
		// A null list means no sites are known for this app server, so there is nothing to
		// invalidate.
		ArrayList siteKeys = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(id);

		if (siteKeys == null) {
			return;
		}

		int siteCount = siteKeys.size();
		CacheId siteCacheId = null;
		String siteName = null;
		
		for (int i = 0; i < siteCount; i++) 
		{
			siteCacheId = (CacheId)siteKeys.get(i);
      siteName = siteCacheId.getId();
			
			// Site ids without a name are skipped instead of building a SiteCacheManager for a
			// null name.
			if (siteName != null) 
			{
				invalidateWebSiteCache(siteName);
			}
		}
		
	}

	/** 
	 * Method convertToEmptyIfNull  
	 * @param   str A String object
	 * @return  String If str was null, "" is returned, else str is returned.
	 */
  public static String convertToEmptyIfNull(String str) 
    { 
    if (str == null)
      return "";
    else
      return str;
   } 
   
	/**
	 * Method getInputName  
	 * @param   inputName 
	 * @return  String inputName, or "<INPUT>" if it is null or empty
	 */
  private static String getInputName(String inputName) {
    
    String resolvedName = "<INPUT>";
    if (inputName != null && !"".equals(inputName)) {
      resolvedName = inputName;
    }
    
    return resolvedName;
  }
 
	/**
	 * Method ifNullThrowException  
	 * @param   input A Object passed in as an argument that will be checked for a null value.
	 * @param   inputName A Name that will be given to the argument.
	 */	
	public static void ifNullThrowException(Object input, String inputName) throws IllegalArgumentException{
		
		String resolvedName = getInputName(inputName);
		      
		if ( input == null) {
			throw new IllegalArgumentException("The passed in argument: " + resolvedName + " is null.");
		}
		
	}
	
	
	/**
	 * Method ifNullOrEmptyThrowException  
	 * @param   input A String object passed in as an argument which is checked for a null or an empty value.
	 * @param   inputName A Name that will be given to the argument.
	 * @return  void
	 */
	public static void ifNullOrEmptyThrowException(String input, String inputName) throws IllegalArgumentException {
		
		String resolvedName = getInputName(inputName);
		
		ifNullThrowException(input, resolvedName);
		if ("".equals(input)) {
			throw new IllegalArgumentException("The passed in argument: " + resolvedName + " is empty.");
		}
		
	}
	/**
	 * Method getCachedLanguageCodes  
	 * @param   psHome A String field representing the portal's psHome or webSiteName.
	 * @return  LangCodeCacheId[] An array of LangCodeCacheId objects.
	 */	
	private static LangCodeCacheId[] getCachedLanguageCodes(String psHome)
	{
		//Define and initialize local variables.
		_LangCacheManager langManager = null;
		PersistentHashMap pMap = null;
		ArrayList langCodes = new ArrayList();
		LangCodeCacheId[] lCodes = null;
		
		//Create the _LangCacheManager.
		langManager = new _LangCacheManager(psHome);
		
		//Retrieve the caching store.
		pMap = langManager.getCacheStore();
		
		// The key set is read while holding the store's lock so that the copy into langCodes sees
		// a consistent set of keys.
		synchronized(pMap) {
			
			//Retrieve the key Set.
			Set langKeys = pMap.keySet();
			//if null. return null
			if (langKeys == null) {
				return null;
			}
		
			
			//Retrieve the Iterator
			Iterator it = langKeys.iterator();
			Object key = null;
			
			//Iterate through keys.
			while(it.hasNext()) {
				key = it.next();
				// The store can hold keys of other types; only language code ids are collected.
				if (!( key instanceof LangCodeCacheId)) continue;
        
				langCodes.add((LangCodeCacheId)key);
			}
			
		}
		//Convert to Array
		lCodes =  (LangCodeCacheId[])langCodes.toArray(new LangCodeCacheId[0]);
		
		//Return the languages found for the site
		return lCodes;
		
	}
	/**
	 * Method invalidatePortalRegistryCache  
	 * @param   portalName A String field specifying the name of the Portal. e.g. EMPLOYEE, ...
	 * @param   id a AppServerCacheId object that defines the application server. 
	 * @return  void
	 */
	public static void invalidatePortalRegistryCache(String portalName, AppServerCacheId id)
	{
		PersistentHashMap pMap = null;
		
		//Now let's check that the two arguments are passed in.
		ifNullOrEmptyThrowException(portalName, "Portal Name");
		ifNullThrowException(id, "Application Server id i.e. <appserver name>:<JSL port>");


    // The portal registry is invalidated for every site of this app server, in every language
    // cached for that site.
    ArrayList sites = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(id);
    if (sites == null) return;

    int i = 0; int count = sites.size();
		CacheId siteCacheId = null;
		
    while (i < count) {

			siteCacheId = (CacheId)sites.get(i);
      String psHome = siteCacheId.getId();
      //Retrieve the language codes
		  LangCodeCacheId [] lCodes = getCachedLanguageCodes(psHome);
		  // A null key set for one site ends the whole method, so later sites and the menu
		  // invalidation below are skipped.
		  if (lCodes == null) return;		  
		  for (int j = 0; j < lCodes.length; j++)
		  {
			  LangCodeCacheId lCodeId = lCodes[j];
        String lang = lCodeId.getId() ;

        //Retrieve all the URI associated with this portal only.
        _PortalURICacheManager mgr = new _PortalURICacheManager(psHome, lang, portalName);
			  pMap = mgr.getCacheStore();

        // Each registry entry for a URI key is invalidated while the URI store is locked, so the
        // key set does not change during the loop.
        synchronized (pMap)
        {
          Set uriCrefSet = pMap.keySet();
          //Variables
				  Iterator it = uriCrefSet.iterator();
				  Object key = null;
				  CacheId uriCacheId = null; //_PortalURICacheId
				
				  //Now let's start finding all Content Reference cached items.
				  while (it.hasNext()) {
					  key = it.next();                         
					  if (!(key instanceof CacheId)) continue;

					  uriCacheId = (CacheId)key;
            //We have the same Portal from which we want our cached items.
            _PortalRegistryCacheManager portalRegMgr = new _PortalRegistryCacheManager(
              psHome,
              lang,
              portalName,
              uriCacheId.getId());

            portalRegMgr.invalidate();
          }
        }
      }

      i++;
    }
		//Need to invalidate all the menu
		invalidateAllMenu();
		
	}
	
	/**
	 * Method invalidateCrefCache  
	 * @param   portalName Stores portal's name e.g. EMPLOYEE, CUSTOMER, ...
	 * @param   asId is the id for application server, given in <HOSTNAME>:<JSLPORT> str
	 * @param   crefType is either f or c, representing either ("folderName") or ("classPkg*classPath*methodName"), respectively.
	 * @param   crefName represents the name of the obj. to be removed from the cache.
	 * @return  void
	 */
	public static void invalidateCrefCache(String portalName, AppServerCacheId asId, String crefType, String crefName)
	{
		
		//Now let's check that the arguments are passed in.
		ifNullOrEmptyThrowException(portalName, "Portal Name");
		ifNullThrowException(asId, "Application Server id i.e. <appserver name>:<JSL port>");
        ifNullOrEmptyThrowException(crefType, "Content Reference Type");
		ifNullOrEmptyThrowException(crefName, "Content Reference Name");

		// Only types other than "f" walk the per-site stores here. Inside this block the "f"
		// branch below cannot be reached, so only "c" does any work; folder types are handled only
		// by invalidateMenuForCref.
		if (!"f".equalsIgnoreCase(crefType)) {

      ArrayList siteKeys = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(asId);
      if (siteKeys == null) return;
      int siteCount = siteKeys.size();
      CacheId siteCacheId = null;
      String webSiteName = null;

      int i = 0;
      while (i < siteCount) {
        siteCacheId = (CacheId)siteKeys.get(i);
        webSiteName = siteCacheId.getId();
        LangCodeCacheId [] lCodes = getCachedLanguageCodes(webSiteName);
        // As in invalidatePortalRegistryCache, a null result ends the method early, and the menu
        // step at the end is skipped too.
        if (lCodes == null) return;

        int j = 0;
        while (j < lCodes.length) {
          LangCodeCacheId lCodeId = lCodes[j];
          String lCode = lCodeId.getId();

          _PortalURICacheManager pURIMgr = new _PortalURICacheManager(
            webSiteName, 
            lCode, 
            portalName);
          
          //Retrieve the cache store for _PortalURI _Type.
          PersistentHashMap pMap = pURIMgr.getCacheStore();
          synchronized (pMap)  {
            Set uriKeys = pMap.keySet();
            Iterator it = uriKeys.iterator();
            Object key = null;
            
            //Now let's start finding all Content Reference cached items.
            while (it.hasNext()) {
              key = it.next();                         
              if (!(key instanceof CacheId)) continue;
              
              CacheId uriCacheId = (CacheId)key;
              if (crefType.equalsIgnoreCase("c") ) {
                _ContentRefCacheManager cRefMgr = new _ContentRefCacheManager(
                  webSiteName,
                  lCode,
                  portalName,
                  uriCacheId.getId());
                
                //Invalidate Content Reference Cache
                cRefMgr.invalidateCrefByObjectName(new StringCacheId(crefName));
              } else if (crefType.equalsIgnoreCase("f") ) {
                _FolderRefCacheManager fRefMgr = new _FolderRefCacheManager(
                  webSiteName,
                  lCode,
                  portalName,
                  uriCacheId.getId()
                );
                
                //Invalidate Folder Reference Cache
                fRefMgr.invalidate(new StringCacheId(crefName), fRefMgr.scope);
              }
            }
          }
          j++;

        }
        i++;
      }
    }//checked that cref is not of type f

		//Now let's delete the menu cache or the mini-menu within the overall menu.
		invalidateMenuForCref(asId, portalName, crefName, crefType);
		
	}
	
	/**
	 * Method invalidateNodeCache  
	 * @param   asId is the id of the application server
	 * @param   nodeName is the node's name
	 * @return  void
	 */
	public static void invalidateNodeCache(AppServerCacheId asId, String nodeName)
	{
		//Now let's check that the argument is passed in.
		ifNullThrowException(asId, "Application Server id i.e. <appserver name>:<JSL port>");

    //Retrieve Site Information to include all PSHomes/WebSites.
    ArrayList sites = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(asId);
    if (sites == null) return;

    int i = 0;
    int count = sites.size();
		try {
      while (i < count) {
        CacheId siteCacheId = (CacheId)sites.get(i);
        String psHome = siteCacheId.getId();
        //Retrieve the language codes
        LangCodeCacheId [] lCodes = getCachedLanguageCodes(psHome);
        // A null result for any site returns inside the try, so invalidateAllMenu below is
        // skipped.
        if (lCodes == null) return;

        int j = 0;
        while ( j < lCodes.length) {
          LangCodeCacheId lCodeId = lCodes[j];
          String lang = lCodeId.getId() ;
          _NodeCacheManager nodeMgr = new _NodeCacheManager(psHome, lang);
          nodeMgr.invalidate();

          j++;
        }
        i++;
      }

      // Menus are dropped only after every node store is invalidated. An exception is logged and
      // stops the rest, with no menu fallback here.
      invalidateAllMenu();

    } catch (Exception ex) {
        CacheLogger.logException(CacheUtil.class, null, 
            "Exception occurred during invalidateNodeCache.", 
            "invalidateNodeCache", ex);
    }
		
		
	}
	
	
  
/**
 * removes all the menus that have been previously cached
*/     
  public static void invalidateAllMenu() {
      
    try {
      StringCacheId menuStore = new StringCacheId("CACHESTORE.CONTENT.MENU");
      
      // Each menu path ends in a CacheId below the store that holds the menus; cutting that last
      // element gives the parent store, which is then cleared whole.
      CachePath [] paths = RootCacheManager.getPathsForNameSpace(menuStore);
			
      if ( (paths == null) || (paths.length == 0) ) return;
      
      CachePath path = null;

      for (int count = 0; count < paths.length; count++) {
          path = paths[count];
          //work on a clone of the path
          synchronized (path = (CachePath)path.clone()) {
            
            //Now remove the last CacheId
            path.removeElementAt(path.size() -1);
            PersistentHashMap pMap = RootCacheManager.getCacheStoreForPath(path);
            if (pMap != null)
              pMap.clear();
          }
      }
      
      //and then remove the menu paths from the local path manager
      RootCacheManager.removePathsForNameSpace(menuStore);
			
    } catch (Exception e) {
        CacheLogger.logException(Class.class, null, 
            "Exception occurred while deleting all cached menu.", "[DELETE]", e);
    }
  }

  private static int indexOfSiteName(CachePath path, ArrayList sites)
  {
    if (path == null || sites == null) {
      return -1;
    }

    int count = sites.size();
    int i = 0;
    int index = -1;
    while ( i < count )
    {
      CacheId siteCacheId = (CacheId)sites.get(i);
      // This returns the position in the path of the first site in list order that is found, not
      // the earliest position; -1 means the path belongs to none of these sites.
      index = path.indexOf(siteCacheId);
      if (index != -1) {
        return index;
      }
      i++;
    }

    return index;
  }
  
  /**
   * removes the input cref name from the cached menus of the given portal
   * on the sites of the application server.
  */     
  public static void invalidateMenuForCref(AppServerCacheId asId, String portal, String crefName, String crefType) {
    
    try 
	{
      // A null crefType throws here; the catch below then logs it and drops all menus.
      if ( !crefType.equalsIgnoreCase("f") )
        return;           //this is a internal algo cache only for obj type 'f'

      StringCacheId menuStore = new StringCacheId("CACHESTORE.CONTENT.MENU");
      PersistentHashMap pMap = null;
      CachePath [] paths = RootCacheManager.getPathsForNameSpace(menuStore);
			
      if ( (paths == null) || (paths.length == 0) ) return;

      CachePath path = null;      

      ArrayList sites = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(asId);
      if (sites == null) return;

      int siteCount = sites.size();

      ArrayList validPaths = new ArrayList(paths.length);
      CacheId menuMetadata = new StringCacheId("CACHESTORE.METADATA.PORTAL");
      StringCacheId crefNameObj = new StringCacheId(crefName);
      StringCacheId portalName = new StringCacheId(portal);
      int count = 0; // iteration all paths
      int siteIx = -1;

      while (count < paths.length) {
          path = paths[count];
          synchronized (path) {
              siteIx = indexOfSiteName(path, sites);
              if (siteIx != -1) {
                  int portalIndex = path.indexOf(menuMetadata);
                  // The portal name is the element right after the portal metadata marker, so the
                  // marker must not be the last element.
                  if (portalIndex != -1 && portalIndex < path.size() -1) 
				  {
                      //Now check that this match is for the portal we want.
                      CacheId portalId = (CacheId)path.get(portalIndex + 1);

                      // Only menu paths on this app server's sites and for the given portal are
                      // kept for the second pass.
                      if (portalName.equals(portalId)) 
					  {
                          validPaths.add(path);
                      }
                  }
              } //ix
          }
          count++;
      }
      
      int vPathSize = validPaths.size();
      
      //iterate again and for each hashtable in portal(site aware) cache
      //remove the cref from all the menus

      for (int i = 0 ; i < vPathSize; i++ ) {
          path = (CachePath) validPaths.get(i);
          pMap = RootCacheManager.getCacheStoreForPath(path);
          
          if (pMap == null) continue;
          
          // Keys are read with the store locked. Only sub-stores whose key text starts with
          // "CACHESCOPE." hold menus; the cref is removed from each of them.
          synchronized (pMap) {
              //iterate each entry in the hashtable (that starts with the prefix CACHESCOPE.)
              //remove the corresponding cref name entry
              Set crefNames = pMap.keySet();
              
              if (crefNames == null) continue;
              //iterate the keys in the pMap
              Iterator it = crefNames.iterator();
              while (it.hasNext()) {
                  // The cast assumes every key in a menu store is a CacheId; any other key type
                  // ends in the catch and drops all menus.
                  CacheId tmp = (CacheId) it.next();
                  if (!(tmp.toString().startsWith("CACHESCOPE."))) continue;
                  
                  PersistentHashMap target = pMap.getCacheStore(tmp, false);
                  if (target == null) continue;
                  
                  target.removeCache(crefNameObj);                  
              }
          }                              
      }

    } catch (Exception e) {

        StringCacheId crefId = new StringCacheId(crefName);
        CacheLogger.logException(Class.class, crefId, 
            "Exception occurred while deleting cref. Deleting all menu cache to be on the safe side.",
						"[DELETE]", e);
				
				/*
				 * Need to invalidate all menu because it is not known exactly what 
				 * went wrong.  Need to avoid any stale caches 
				 * from lingering further.
				 */
				invalidateAllMenu();
    }
  }

/**
 * removes menu of all users for the input roleId
*/   
  public static void invalidateMenuForRole(AppServerCacheId asId, CacheId roleId) {
    
    ifNullThrowException(roleId,"RoleId");

    try {
        StringCacheId menuStore = new StringCacheId("CACHESTORE.CONTENT.MENU");

        CachePath [] menuCPaths = RootCacheManager.getPathsForNameSpace(menuStore);
        
        if ( (menuCPaths == null) || (menuCPaths.length == 0) ) return;

        String roleKey = roleId.getId();
        //Delete all cpk that this role manages or had earlier cached info
        ArrayList cpKList = RoleKeyList.getCompKeysByRole(roleKey);
        
        if (cpKList == null) {
            CacheLogger.logDeletion(CacheUtil.class, roleId, "invalidateMenuForRole.  No cache found for role="+roleId + ".  Deletion not performed.");
            return;
        }
        
        for (int rootIndex = 0; rootIndex < menuCPaths.length; rootIndex++) {
            CachePath pI = menuCPaths[rootIndex];
            PersistentHashMap pMap = RootCacheManager.getCacheStoreForPath(pI);
            if (pMap == null) continue;
            
            //Remove Role Related Storage from the Hash
            int count = 0; int cpKListSz = cpKList.size();
            Integer compKey = null;
            RoleStorageScope rs = null;
            while (count < cpKListSz) {
                compKey = (Integer) cpKList.get(count);
                // Null entries in the list are skipped.
                if ( compKey != null) {
                    rs = new RoleStorageScope(compKey);
                    RootCacheManager.removeCacheStoreForScope(pMap, rs);
                }
                count++;
            }
        }

    } catch (Exception e) {
        CacheLogger.logException(CacheUtil.class, roleId, 
                  "CacheUtil.invalidateMenuForRole. Deleting all cached menu to be on the safe side.", "[DELETE]", e);
        // On any failure all menus are dropped, since a partial removal could leave stale role
        // menus.
        invalidateAllMenu();
    }
  }

/**
 * removes menu for the user id exclusively
 * (including compkeys that user has been part of)
*/   
  public static void invalidateMenuForUser(AppServerCacheId asId, OprScopeId oprId) {
    
    ifNullThrowException(oprId,"OprId");
  
    try {

      _UserInfoCacheManager uim = new _UserInfoCacheManager();
      UserInfo ui = uim.get(oprId);

      if (ui == null) {
        CacheLogger.logDeletion(CacheUtil.class, oprId, 
                  "CacheUtil.invalidateMenuForUser.  The UserInfo object is null for " + oprId.getId());
        return;
      }

      StringCacheId menuStore = new StringCacheId("CACHESTORE.CONTENT.MENU");
      CachePath [] menuCPaths = RootCacheManager.getPathsForNameSpace(menuStore);

        if ( (menuCPaths == null) || (menuCPaths.length == 0) ) return;

        // If the user has no roles, neither role nor user menus are removed, and the UserInfo
        // entry stays cached.
        Hashtable uRHT = ui.getUserRoles();
        if (uRHT == null) { CacheLogger.logError(CacheUtil.class, oprId, 
                      "CacheUtil.invalidateMenuForUser.  The UserInfo object is null for " + oprId.getId(),
						"[DELETE]");
            return;
          }
        
        for (int rootIndex = 0; rootIndex < menuCPaths.length; rootIndex++) {
            CachePath pI = menuCPaths[rootIndex];
            PersistentHashMap m = RootCacheManager.getCacheStoreForPath(pI);
            if (m == null)
              continue;       //this attribute may not have ever existed
            //remove all role related and user related crefs   
            //passing the whole user roles table
            RootCacheManager.removeCacheStoreForScope(m, new RoleStorageScope(uRHT));
            RootCacheManager.removeCacheStoreForScope(m, new UserStorageScope(oprId));
        } 
        // The UserInfo entry is dropped last, since its roles were needed above.
        uim.invalidate(oprId);
    } catch (Exception e) {
                CacheLogger.logException(CacheUtil.class, oprId, 
                            "CacheUtil.invalidateMenuForUser. Deleting all cached menu to be on the safe side.", "[DELETE]", e);
                invalidateAllMenu();
        }
  }

  
  /**
   * gets the storage scope for this tag (user, role or everyone)
  */     
  public static StorageScope getCacheScopeFromHeader(String cacheScope, CacheInfo cacheInfo) {
    
    if (cacheScope == null) return null;
    
    StringTokenizer st = new StringTokenizer(cacheScope, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();      
      // Tokens are matched by substring, so "nonpublic" also counts as public. The first token
      // holding "public" or "private" decides the scope.
      if (token.indexOf("public") !=-1) { //everyone storage scope
        return new ApplicationStorageScope();
      } else if (token.indexOf("private") !=-1) {
        // cacheInfo is used only when no public or private token comes first; it must not be null
        // when a private token or the role default is reached.
        return new UserStorageScope(cacheInfo.getOprId()); //user storage scope
      }
    }
    //default is role storage
    return new RoleStorageScope(cacheInfo.getUserRolesKey());
  }
}
