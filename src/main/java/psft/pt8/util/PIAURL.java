package psft.pt8.util;

/*
 * Parses PIA urls
 * 
 * 
 * 
 * https://host:443/servlet/name/psc/psdomain/path?query#fragment
 * servlet https://host:443/servlet/name/ 
 * psdomain                            psc + "/" + psdomain
 * psproto                             psc
 * path    /path?query#fragment
 */

public class PIAURL {
	/**
	 * Leading and trailing slashes make these match whole path segments only, compared against the
	 * lowercased URL.
	 */
	private static final String PSC = "/psc/";
	private static final String PSP = "/psp/";
	private static final String ICLIENTSERVLET = "/iclientservlet/";
	private static final String PSPORTAL = "/psportal/";

	/**
	 * PSC/PSP and ICLIENTSERVLET/PSPORTAL are paired forms of the same content; toOtherURL swaps
	 * within each pair.
	 */
	private static final int TYPE_PSC = 0;
	private static final int TYPE_PSP = 1;
	private static final int TYPE_ICLIENTSERVLET = 2;
	private static final int TYPE_PSPORTAL = 4;

	// ignore paramter template param names
	private static final String[] ignoreTmplParam = {"FolderPath", "IsFolder",
			"IgnoreParamTempl", "pt_fname"};

	private String m_url = null;
	private String m_urlLower = null;
	private int m_type = -1;
	private String m_servlet = "";

	public static boolean isPIAURL(String url) {
		if (url == null || url.length() == 0)
			return false;

		url = url.toLowerCase();
		return (url.indexOf(PSC) != -1 || url.indexOf(PSP) != -1
				|| url.indexOf(ICLIENTSERVLET) != -1 || url.indexOf(PSPORTAL) != -1);
	}

	public static boolean isPSCURL(String url) {
		if (url == null || url.length() == 0)
			return false;

		url = url.toLowerCase();
		return (url.indexOf(PSC) != -1);
	}

	public PIAURL(String url) throws IllegalArgumentException {
		if (url == null)
			throw new IllegalArgumentException("The passed in url is null");

		m_url = url;
		m_urlLower = url.toLowerCase();

		// The first match in this order wins, so a URL containing both /psc/ and /psp/ is typed
		// PSC.
		if (contains(PSC)) {
			m_type = TYPE_PSC;
			m_servlet = PSC;
		} else if (contains(PSP)) {
			m_type = TYPE_PSP;
			m_servlet = PSP;
		} else if (contains(ICLIENTSERVLET)) {
			m_type = TYPE_ICLIENTSERVLET;
			m_servlet = ICLIENTSERVLET;
		} else if (contains(PSPORTAL)) {
			m_type = TYPE_PSPORTAL;
			m_servlet = PSPORTAL;
		}

		if (!(isPIA() || isPortal())) {
			throw new IllegalArgumentException(
					"URL is not PIA or Portal");
		}
	}
	
	/**
	 * Skips detection and trusts the given type and servlet; used to build converted URLs without
	 * searching again.
	 */
	protected PIAURL(String url, int type, String servlet) throws IllegalArgumentException {
		if(url == null ||
				type < 0 ||
				servlet == null)
			throw new IllegalArgumentException("invalid PIAURL construction");
		
		m_url = url;
		m_urlLower = url.toLowerCase();
		m_type = type;
		m_servlet = servlet;
	}

	/**
	 * Returns a string url with the newwin or startpage portion removed.
	 */
	public static String getURLNoNewWin(String url) {
		try {
			PIAURL piaurl = new PIAURL(url);
			
			return piaurl.toURLNoNewWin().toString();

		} catch (IllegalArgumentException e) {
			return url;
		}		
	}
	
	private boolean contains(String s) {
		return (m_urlLower.indexOf(s) != -1);
	}

	public boolean isPIA() {
		return (m_type == TYPE_PSC || 
				m_type == TYPE_ICLIENTSERVLET);
	}

	public boolean isPortal() {
		return (m_type == TYPE_PSP ||
				m_type == TYPE_PSPORTAL);
	}

	public String getLogoutURL() {
		return getPSHomeURL() + "?cmd=logout";
	}

	public String getPSHomeURL() {
		// remove the /startPage/ portion of the URL if present "/newwin/"
		int index = m_urlLower.indexOf(m_servlet);
		int divIndex = index + m_servlet.length();

		String before = m_url.substring(0, divIndex);
		String after = m_url.substring(divIndex, m_url.length());

		int indexOfSlash = after.indexOf('/');

		if (indexOfSlash == -1) {
			throw new IllegalArgumentException(m_url
					+ " is not a PIA url");
		}

		String psHome = after.substring(0, indexOfSlash);
		psHome = PSPathUtil.cleanupPsHome(psHome);

		return before + psHome + "/";
	}

	/**
	 * Same split as getPSHomeURL, but keeps the rest of the path, so only the site segment is
	 * cleaned up.
	 */
	public PIAURL toURLNoNewWin() {

		// remove the /startPage/ portion of the URL if present "/newwin/"
		int index = m_urlLower.indexOf(m_servlet);
		int divIndex = index + m_servlet.length();

		String before = m_url.substring(0, divIndex);
		String after = m_url.substring(divIndex, m_url.length());

		int indexOfSlash = after.indexOf('/');

		if (indexOfSlash == -1) {
			throw new IllegalArgumentException(m_url + " is not a PIA url");
		}

		String psHome = after.substring(0, indexOfSlash);
		after = after.substring(indexOfSlash);

		psHome = PSPathUtil.cleanupPsHome(psHome);

		return new PIAURL(before + psHome + after, m_type, m_servlet);
	}

	public PIAURL toPortalURL() {
		if (isPortal()) {
			return new PIAURL(m_url);
		} else {
			return toOtherURL();
		}
	}

	public PIAURL toPIAURL() {
		if (isPIA()) {
			return new PIAURL(m_url);
		} else {
			return toOtherURL();
		}
	}

	public PIAURL toOtherURL() {
		String servlet = null;
		int type = -1;

		switch (m_type) {
		case TYPE_PSC:
			type = TYPE_PSP;
			servlet = PSP;
			break;
		case TYPE_PSP:
			type = TYPE_PSC;
			servlet = PSC;
			break;
		case TYPE_ICLIENTSERVLET:
			type = TYPE_PSPORTAL;
			servlet = PSPORTAL;
			break;	
		case TYPE_PSPORTAL:
			type = TYPE_ICLIENTSERVLET;
			servlet = ICLIENTSERVLET;
			break;	
		}

		int index = m_urlLower.indexOf(m_servlet);
		int divIndex = index + m_servlet.length();

		String before = m_url.substring(0, index);
		String after = m_url.substring(divIndex, m_url.length());

		return new PIAURL(before + servlet + after, type, servlet);
	}

	public String toString() {
		return m_url;
	}

	
	/**
	 * remove FolderPath and other template specific params, will call the overloaded function with the default parameter list
	 */
    public static String removeFolderPathInfo(String sURL)
    {
        if(sURL==null)
        	return "";
        return removeFolderPathInfo(sURL, null);
    }
    /**
     * This is a static helper function to remove FolderPath and other template specific params from a URL.  This is 
     * important to be done before a PIA URL can be compared.  The template information should be stripped off before
     * any comparison/search for info such as GL values.
     * @param sURL String - url
     * @param ignoreParamList String - comma seperated list of param to remove from the URL. null mean use default set
     * @return String - new URL that was cleaned up
     */
    public static String removeFolderPathInfo(String sURL, java.lang.String ignoreParamList){
        if(sURL==null)
        	return "";

        String strCleanedUpURL = sURL;
        String[] names;
        
        // With no list given, the built-in template parameter names are removed.
        if(ignoreParamList == null || ignoreParamList.equals(""))
        	names = ignoreTmplParam;
        else
        	names = ignoreParamList.split(",");

        // iterate through each param name
        for(int i=0; i<names.length; i++){
        	strCleanedUpURL = removeQueryParmSubstring(strCleanedUpURL, names[i]);
        }
        // if we have a ? or & at the end we should remove it
        if(strCleanedUpURL.endsWith("?") || strCleanedUpURL.endsWith("&"))
        {
            strCleanedUpURL = strCleanedUpURL.substring(0, strCleanedUpURL.length()-1);
        }
            
        return strCleanedUpURL;
    }
    

    /**
     * helper function to remove a substring from a URL
     * @param str - the url subject of modification
     * @param strRemove - the searct string to be removed from the url
     * @return new URL with out the search string that is removed
     */    
    public static String removeQueryParmSubstring(String str, java.lang.String strRemove){
        int     nStart = -1;
        int     nEnd   = -1;
        String  strReturn = "";
        
        if( str==null || str.equals("") ) return "";
        
        // looking for any params in the url except the first one
        nStart = str.indexOf("&"+strRemove+"=");
        // For a middle parameter, the text from its "&" up to the next "&" is dropped, so
        // "a?x=1&p=2&y=3" minus p gives "a?x=1&y=3".
        if(nStart != -1){
        	strReturn = str.substring(0,nStart);
        	
            nEnd = str.indexOf("&",nStart+1);
            if(nEnd != -1){
            	strReturn = strReturn + str.substring(nEnd);
            }
        } else if(nStart == -1 && (nStart = str.indexOf("?"+strRemove+"=") )>-1){
        	// if this is the 1st one
        	strReturn = str.substring(0,nStart+1);
        	
            nEnd = str.indexOf("&",nStart+1);
            if(nEnd != -1){
            	strReturn = strReturn + str.substring(nEnd+1);
            }
        }  else if(nStart == -1 && str.startsWith(strRemove+"=") ){
            nEnd = str.indexOf("&",nStart);
            if(nEnd != -1){
            	strReturn = strReturn + str.substring(nEnd+1);
            }
        }else{
        	strReturn = str;
        }
        
        return strReturn;
    }

	// test method
	public static void main(String[] argv) {

		String sPortalURL = "http://server/psp/ps/portal/node/c/mnu.component.mkt";
		String sPIAURL = "http://server/psc/ps/portal/node/c/mnu.component.mkt";

		String sPortalURLNewWin = "http://server/psp/ps_42/portal/node/c/mnu.component.mkt";
		String sPIAURLNewWin = "http://server/psc/ps_42/portal/node/c/mnu.component.mkt";
		String sPortalServletLoc = "http://server/psp/ps/";

		String sPortalHome = "http://server/psp/ps/";
		String sPIAHome = "http://server/psc/ps/";

		String s81PortalURL = "http://server/psp/ps/portal/node/c/mnu.component.mkt";
		String s81PIAURL = "http://server/psc/ps/portal/node/c/mnu.component.mkt";

		String s81PortalHome = "http://server/psp/ps/";
		String s81PIAHome = "http://server/psc/ps/";

		PIAURL portalURL = new PIAURL(sPortalURL);
		PIAURL piaURL = new PIAURL(sPIAURL);
		PIAURL portalURLNewWin = new PIAURL(sPortalURLNewWin);

		PIAURL piaURLNewWin = new PIAURL(sPIAURLNewWin);
		PIAURL portalServletLoc = new PIAURL(sPortalServletLoc);

		PIAURL portal81URL = new PIAURL(s81PortalURL);
		PIAURL pia81URL = new PIAURL(s81PIAURL);

		boolean bRet = true;

		bRet &= (portalURL.isPortal());
		bRet &= !(portalURL.isPIA());
		bRet &= (piaURL.isPIA());
		bRet &= !(piaURL.isPortal());

		bRet &= (portal81URL.isPortal());
		bRet &= (pia81URL.isPIA());

		bRet &= (sPortalHome.equals(portalURL.getPSHomeURL()));
		bRet &= (sPIAHome.equals(piaURL.getPSHomeURL()));
		bRet &= (sPIAHome.equals(piaURLNewWin.getPSHomeURL()));

		bRet &= (s81PortalHome.equals(portal81URL.getPSHomeURL()));
		bRet &= (s81PIAHome.equals(pia81URL.getPSHomeURL()));
		bRet &= (sPortalHome.equals(portalServletLoc.getPSHomeURL()));

		bRet &= (sPortalURL.equals(piaURL.toPortalURL().toString()));
		bRet &= (sPIAURL.equals(portalURL.toPIAURL().toString()));

		bRet &= (sPortalURLNewWin.equals(piaURLNewWin.toPortalURL().toString()));
		bRet &= (sPIAURLNewWin.equals(portalURLNewWin.toPIAURL().toString()));

		bRet &= (s81PortalURL.equals(pia81URL.toPortalURL().toString()));
		bRet &= (s81PIAURL.equals(portal81URL.toPIAURL().toString()));

		bRet &= (sPortalURL.equals(portalURL.toURLNoNewWin().toString()));
		bRet &= (sPIAURL.equals(piaURL.toURLNoNewWin().toString()));

		bRet &= (sPortalURL.equals(portalURLNewWin.toURLNoNewWin().toString()));
		bRet &= (sPIAURL.equals(piaURLNewWin.toURLNoNewWin().toString()));

		bRet &= (getURLNoNewWin(sPortalURL).equals(sPortalURL));
		bRet &= (getURLNoNewWin(sPortalURLNewWin).equals(sPortalURL));

		System.out.println("Test returning " + bRet);

	}
}
