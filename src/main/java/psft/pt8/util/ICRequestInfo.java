/*
 * Holds one request's adapter, response and context: browser details, portal flag, user, session
 * and IDDA setting fixed at construction. It also reads further values from request parameters and
 * headers on demand. Parameter getters take the first value of the named parameter, and numeric
 * ones fall back to -1. Portal identity is built once in the full constructor, and cache settings
 * are parsed lazily and kept.
 */
package psft.pt8.util;

import java.util.StringTokenizer;

import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheManager;
import psft.pt8.cache.CacheSettings;
import psft.pt8.gen.BuildConstants;

public class ICRequestInfo implements BuildConstants {

	/**
	 * Null when the no-argument constructor is used; every method that reads parameters, headers
	 * or path info dereferences it.
	 */
	private IPSRequestAdapter request = null;
	private IPSResponseAdapter response = null;
	private String urlLoc = null;
	String browserType;
	String browserVersion;
	String browserPlatform;
	String browserCompression;
	private String m_strServiceName = null;
	private String m_strAuthTokenDomain = null;
	private boolean m_bRunningInPortal = false;
	private String userId = "";
	/**
	 * Built only by the full constructor; it stays null when either the registry name or the host
	 * node is absent.
	 */
	private PortalInfo m_portalInfo = null;
	private CacheInfo cacheInfo = null;
	/**
	 * Filled on the first getCacheSettings call that finds a cache-control value.
	 */
	private CacheSettings cSettings = null;
	private int nIDDA = 0; //The IDDA Setting
	private String sessionId = null;
	public boolean m_bEnableAJAX = false;
	public boolean m_bEnableAJAXConsole = false;
	public boolean m_bEnableTypeAheadSuggestion = false;
	
	public ICRequestInfo()
	{
	}
	
	public ICRequestInfo(IPSRequestAdapter request)
	{
		this.request = request;
	}

	public ICRequestInfo(IPSRequestAdapter request, IPSResponseAdapter response,
		String urlLoc,
		String browserType,
		String browserVersion,
		String browserPlatform,
		String browserCompression,
		String authTokenDomain,
		boolean runningInPortal,
		String userId, int nIDDA, String sessionId,
		boolean enableAJAX, boolean enableAJAXConsole, boolean enableTypeAheadSuggestion
	)
	{
		this.request  = request;
		this.response = response;
		this.urlLoc   = urlLoc;
		this.browserType = browserType;
		this.browserVersion = browserVersion;
		this.browserPlatform = browserPlatform;
		this.browserCompression = browserCompression;
		m_strAuthTokenDomain = authTokenDomain;
		m_bRunningInPortal = runningInPortal;
		this.userId = userId;
		m_portalInfo = extractPortalInfo(request);
		this.nIDDA = nIDDA;
		this.sessionId = sessionId;
		this.m_bEnableAJAX = enableAJAX;
		this.m_bEnableAJAXConsole = enableAJAXConsole;
		this.m_bEnableTypeAheadSuggestion = enableTypeAheadSuggestion;
	}
	
	public void setCacheInfo(CacheInfo cacheInfo)
	{
		this.cacheInfo = cacheInfo;
	}
	
	public CacheInfo getCacheInfo()
	{
		return cacheInfo;
	}

	public String getICType()
	{
		// The fourth path segment wins over the ICType parameter; only when the path has fewer
		// segments is the parameter read, and an empty string is returned if that is absent too.
		String strType = getContentType(request.getPathInfo());
		if (strType != null)
			return strType;

		strType = "";
		try
		{
			String[] strarrayTypes = request.getParameterValues("ICType");
			if (strarrayTypes != null)
				strType = strarrayTypes[0];
		}
		catch(Exception e){}
		return strType;
	}

	public String getParameter(String name)
	{
		if (name == null)
			return null;

		String[] arrParam = request.getParameterValues(name);

		if (arrParam != null && arrParam.length > 0)
			return arrParam[0];

		return null;
	}

	/**
	 * Builds a window name from the home suffix, for example suffix "2" gives "win2", and a null
	 * suffix gives "win0". Any exception leaves the empty string.
	 */
	public String getTarget()
	{
		String strTarget = "";
		try
		{	
			PSHttpUtil util = new PSHttpUtil();
            String suffix = util.getPSHomeSuffix(util.getCurrpsHome(request.getPathInfo()));
            if (suffix != null)
			    strTarget = "win" + suffix;
            else
                strTarget = "win0";
		}
		catch(Exception e){}
		return strTarget;
	}
	
	public IPSRequestAdapter getRequestObj()
	{
		return request;
	}
	
	public IPSResponseAdapter getResponseObj()
	{
		return response;
	}

	public String getUrlLoc()
	{
		return urlLoc;
	}

	/**
	 * Returns -1 when ICElementNum is missing or not an integer, for example "12" gives 12 and "x"
	 * gives -1. getStateNum follows the same rule for ICStateNum.
	 */
	public int getElementNum()
	{
		int nReturn = -1;
		try
		{
			String[] strarrayElem = request.getParameterValues("ICElementNum");
			if (strarrayElem != null)
			{
				nReturn = Integer.valueOf(strarrayElem[0]).intValue();
			}
		}
		catch(Exception e){}

		return nReturn;
	}

	public int getStateNum()
	{
		int nReturn = -1;
		try
		{
			String[] strarrayElem = request.getParameterValues("ICStateNum");
			if (strarrayElem != null)
			{
				nReturn = Integer.valueOf(strarrayElem[0]).intValue();
			}
		}
		catch(Exception e){}

		return nReturn;
	}
	
	public String getBrowserType()
	{
		return browserType;
	}

	public String getBrowserVersion()
	{
		return browserVersion;
	}

	public String getBrowserPlatform() {
		return browserPlatform;
	}

	public String getBrowserCompression()
	{
		return browserCompression;
	}
	
	public String getAuthTokenDomain()
	{
		return m_strAuthTokenDomain;
	}
	
	public boolean getRunningInPortal() 
	{
		return m_bRunningInPortal;
	}
	
	public String getServiceName()
	{
		return m_strServiceName;
	}
	
	public void setServiceName(String str)
	{
		m_strServiceName = str;
	}
	
    /**
     * StringTokenizer skips empty segments, so "/a/b/c/d/e" and "//a/b/c/d" both yield "d", while
     * "/a/b/c" yields null.
     */
    private String getContentType(String pathInfo) {
        if (pathInfo == null) {
            return null;
        }
        // the content type is the fourth segment of the path
        int count =0;
        StringTokenizer st = new StringTokenizer(pathInfo,"/");
        while (st.hasMoreTokens()) {
            if (++count == 4) {
                return st.nextToken();
            }
            st.nextToken();
        }
        return null;
    }
    
    /**
     * In the portal, this keeps the portal URI up to the end of "/psp" and appends the new home
     * and a slash. Otherwise it replaces the first occurrence of the current home in urlLoc with
     * the new home. A match at index 0, or no match, returns the empty string.
     */
    public String getNewWinUrlLoc() {
        PSHttpUtil util = new PSHttpUtil();
        String psHome = util.getCurrpsHome(request.getPathInfo());
        String psHomePrefix = util.getPSHomePrefix(psHome);
        String newPSHome = psHomePrefix +"_newwin";
        String newUrlLoc = "";
        int pos = 0;
        if (m_bRunningInPortal) {
        	String portalURL = request.getPortalURI();
        	pos = portalURL.indexOf("/psp/");
			if (pos > 0) {
				newUrlLoc = portalURL.substring( 0, pos+4) + newPSHome + "/";
			}
        } else {
	        pos = urlLoc.indexOf(psHome);
			if (pos > 0) {
				newUrlLoc = urlLoc.substring( 0, pos) + newPSHome +
					urlLoc.substring(pos+psHome.length(),urlLoc.length() );
			}
        }
        return newUrlLoc;
    }
    
    
	public String getUserId()
	{
		return userId;
	}

    /**
     * The suffix must parse as an int; a null or non-numeric suffix gives -1. Only
     * NumberFormatException is caught here, unlike getTarget, which catches everything.
     */
    public int getNewWinNum() {
        int nRet = -1;
        try{
            PSHttpUtil util = new PSHttpUtil();
            String suffix = util.getPSHomeSuffix(util.getCurrpsHome(request.getPathInfo()));
            if (suffix == null)
                return -1;
            else
                nRet = Integer.valueOf(suffix).intValue();
        } catch (NumberFormatException e) {
            nRet = -1;
        }
          
          return nRet;
    }
    
    /**
     * A null result is not cached, so later calls read the parameter and header again until a
     * value appears.
     */
    public CacheSettings getCacheSettings()   {
    	if (cSettings == null) {
    		String cacheControlParam = getCacheControlParam();
    		if (cacheControlParam == null) {
    			return null;
    		}
    		cSettings = CacheManager.getCacheSettingsFromHeader(cacheControlParam);
    	}
    	return cSettings;
    }

	/**
	 * The PSCache-Control parameter takes precedence over the header of the same name; an empty
	 * value from either is reported as null.
	 */
	public String getCacheControlParam() {
		String[] arrCacheControl = request.getParameterValues(
				"PSCache-Control");
		String strCacheControl = null;
		if (arrCacheControl == null || arrCacheControl.length == 0) {
			strCacheControl = request.getHeader("PSCache-Control");
		} else {
			strCacheControl = arrCacheControl[0];
		}
		if (strCacheControl == null || "".equals(strCacheControl)) {
			return null;
		} else {
	    	return strCacheControl;
		}
	}
	
    
	/**
	 * Reports true only when a PortalCrefName parameter is present and a cache-control value is
	 * found.
	 */
	public boolean isCachedPglt()   {
    	if  (getPgltName() ==null) {
    		return false;
	  }
	 
      String strCacheControl = getCacheControlParam();
	  if (strCacheControl==null || "".equals(strCacheControl)) {
	    	return false;
	  }  
	   
	  return true;
	}
    
    /**
     * Check whether the request is made through pagelet
     * @return
     */
    public boolean isPagelet() {
    	// Only the first value counts, and the match with "true" is case-sensitive, so "TRUE"
    	// gives false; the two other portal flags follow the same rule.
    	String[] isPagelet = request.getParameterValues("PortalIsPagelet");
    	if (isPagelet != null && 
    			isPagelet[0].equals("true")) {
    		return true;
    	}
    	return false;
    }

    /**
     * Check whether the request is made through hp pagelet
     * @return
     */
    public boolean isHPPagelet() {
    	String[] isHPPagelet = request.getParameterValues("PortalIsHPPagelet");
    	if (isHPPagelet != null && 
    			isHPPagelet[0].equals("true")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Get Pagelet Name
     * @return
     */
    public String getPgltName() {
    	String[] pgltName = request.getParameterValues("PortalCrefName");
    	if (pgltName != null) {
    		return pgltName[0];
    	}
		return null;
    }

    /**
     * Get Portal Servlet URI
     * @return
     */
	public String getPortalServletURI() {
		String[] portalServletURI  = request.getParameterValues("PortalServletURI");
		if (portalServletURI != null) {
			return portalServletURI[0];
		}
		return null;
	}
	
    /**
     * Is used to indicate if the pagelet is personalized or not
     * @return
     */
    public boolean isPersonalized() {
    	String[] isPersonalized = request.getParameterValues("PortalIsPersonalized");
    	if (isPersonalized != null && 
    			isPersonalized[0].equals("true")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * For each value, the header is checked before the parameter; both a name and a host are
     * needed to build a PortalInfo.
     */
    private PortalInfo extractPortalInfo(IPSRequestAdapter request) {
		String strName = null;
		String strHost = null;

		strName = request.getHeader("PortalRegistryName");
		if (strName == null) {
			String[] values = request.getParameterValues("PortalRegistryName");
			if (values != null) {
				strName = values[0];
			}
		}

		strHost = request.getHeader("PortalHostNode");
		if (strHost == null) {
			String[] values = request.getParameterValues("PortalHostNode");
			if (values != null) {
				strHost = values[0];
			}
		}

		if (strName != null && strHost != null) {
			return new PortalInfo(strName, strHost);
		}

		return null;
	}
    
	public PortalInfo getPortalInfo() {
		return m_portalInfo;
	}
    
	public int getIDDASetting() {
		return nIDDA;	
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
}
