package psft.pt8;
import java.io.IOException;
import java.util.Properties;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpRequestFilter;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.CacheInfoImpl;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.logger.Logger;
import psft.pt8.util.Escaper;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

public class psc extends HttpServlet implements JBConstants {

	private static Logger logger = Logger.getLogger();
	private String[] customHeaders = null;

	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	private boolean m_bJRUN = false;

	private PIAResult onActionGen(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, String queryString, boolean bResume, String sReturn, String attachDir, FileAttach fileAttach, boolean createCacheBlobOnly) throws IOException, ServletException, Exception {

		String output = "";

		CPSHttpRequestFilter requestWrapperFilter = null;
		CPSHttpRequest requestWrapper = null;
		CPSHttpResponse responseWrapper = new CPSHttpResponse(response);
		ICService icService = null;
		ICRequestInfo reqInfo = null;
		HttpSession session = psrequest.getSession(false);
		if(session == null) {
			psAuthenticator.onLogout(psrequest, response);
			return null;
		}
		String sessionPropName = psAuthenticator.getSessionPropName();
		if(sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
		Properties icSessionProp = (Properties) session.getAttribute(sessionPropName);
		String icElementNum = psrequest.getParameter("ICElementNum");

		boolean bHtmlTemplate = false;
		if (psrequest.getHeader("PortalRegistryName") != null || psrequest.getExtraHeader("PortalRegistryName") != null) {
			bHtmlTemplate = true;
		}

		if(queryString == null) {
			queryString = psrequest.getQueryString();
			icSessionProp.put("PIADirect", "");
		} else {
			icSessionProp.put("RunningInPortal", new Boolean(true));
			icSessionProp.put("PIADirect", "true");
			responseWrapper.setPIADirect(true);
		}
		String psHomeS = PSHttpUtil.getFieldValue(icSessionProp, "psHome");
		String psCtxPath = PSHttpUtil.getFieldValue(icSessionProp, "psCtxPath");
		String psWebServerName = psrequest.getServerName();

		PSHttpUtil.getServletFullLoc(psrequest, icSessionProp);

		String helpURL = PSHttpUtil.getFieldValue(icSessionProp, "helpURL");
		String noExitHelp = PSHttpUtil.getFieldValue(icSessionProp, "noExitHelp");
		String connectionInfo = PSHttpUtil.getFieldValue(icSessionProp,"connectionInformation");
		String enableNewWindow = PSHttpUtil.getFieldValue(icSessionProp,"enableNewWindow");
		String SSLRequired = PSHttpUtil.getFieldValue(icSessionProp, "SSLRequired");
		String byPassSignOn = PSHttpUtil.getFieldValue(icSessionProp, "byPassSignOn");
		String basePhysicalPath =  this.psHttpUtil.getBasePhysicalPath(psrequest, psHomeS);
		String imagefilesys = PSHttpUtil.getFieldValue(icSessionProp, "imagefilesys");
		String baseFullPath = PSHttpUtil.getFieldValue(icSessionProp, "baseFullPath");
		String imageURL = PSHttpUtil.getFieldValue(icSessionProp, "imageURL");
		String cssfilesys = PSHttpUtil.getFieldValue(icSessionProp, "cssfilesys");
		String cssURL = PSHttpUtil.getFieldValue(icSessionProp, "cssURL");
		String jsfilesys = PSHttpUtil.getFieldValue(icSessionProp, "jsfilesys");
		String jsURL = PSHttpUtil.getFieldValue(icSessionProp, "jsURL");
		String chartfilesys = PSHttpUtil.getFieldValue(icSessionProp, "chartfilesys");
		String chartURL = PSHttpUtil.getFieldValue(icSessionProp, "chartURL");
		String maxSavedState = PSHttpUtil.getFieldValue(icSessionProp, "maxSavedState");
		String expirePage_ContentName = PSHttpUtil.getFieldValueByType(icSessionProp, "expirePage_ContentName");
		String startPageScript = PSHttpUtil.getFieldValue(icSessionProp,"startPageScript");
		String timeoutWarningScript = PSHttpUtil.getFieldValue(icSessionProp,"timeoutWarningScript");
		PSHttpUtil.getFieldValue(icSessionProp,"compressResponse");
		String disableSingleSignon = PSHttpUtil.getFieldValue(icSessionProp,"disableSingleSignon");
		PSHttpUtil.getFieldValue(icSessionProp,"enableBrowserCache");
		String makeAcopy = PSHttpUtil.getFieldValue(icSessionProp,"enableNoVersion");
		String relativeURL = PSHttpUtil.getFieldValue(icSessionProp, "relativeURL");
		String IDDA = PSHttpUtil.getFieldValue(icSessionProp, "IDDA");
		int nIDDA = 0;
		if(IDDA != null)
			nIDDA = Integer.valueOf(IDDA).intValue();

		// Portal template requests do not use relative URLs
		if (bHtmlTemplate)
			relativeURL = "false";

		String urlLoc = getURLLoc(psrequest, icSessionProp);
		JBEntry jb = null;
		synchronized (session.getId().intern()) {
			if(session.isNew() || (!loggedIn(psAuthenticator, psrequest))) {
				icSessionProp.put("lan", "");
				icSessionProp.put("lanDir", "");

				if(!onLogin(psAuthenticator, psrequest, response, queryString, icElementNum, true, false))
					return null;
			}

			//check to see if we can return a page from cache

			PIAResult piaResult = getPageInCache(psAuthenticator, psrequest, response);

			if(piaResult != null){
				psrequest.setAttribute("psft.pt8.pia.PAGE_FROM_CACHE","true");
				return piaResult;
			}

			new CacheInfoImpl(icSessionProp, psrequest);
			jb = (JBEntry) icSessionProp.get("JBridge");
			if(jb == null) {
				if(!onLogin(psAuthenticator, psrequest, response, queryString, icElementNum, true, false)) {
	                            return null;
	                        }
				jb = (JBEntry) icSessionProp.get("JBridge");
			}

		}
		if(!psAuthenticator.verifySession(psrequest, response, jb.getSession())) {
			return null;
		}

		psAuthenticator.SetAuthExpireCookie(psrequest, response, false);

		String passwordexpiredPage = PSHttpUtil.getFieldValue(icSessionProp, "passwordexpired_page");
		if(icSessionProp.getProperty("pwdExpired") != null &&
		   icSessionProp.getProperty("pwdExpired").equalsIgnoreCase("true") &&
		   !psAuthenticator.runningInPortal(psrequest)) {
			String pathInfo = PSHttpUtil.getContentID(psrequest.getPathInfo());
			if(pathInfo == null) {
				pathInfo = "";
			}
			if(pathInfo.indexOf("CHANGE_PASSWORD") == -1 && pathInfo.indexOf("EXPIRE_CHANGE_PSWD") == -1 && !pathInfo.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) {
				PSAuthenticator.setExpiration(icSessionProp, response);
				PSAuthenticator.setExpirationNoCache(icSessionProp, response);
				this.psHttpUtil.readFile(icSessionProp, psrequest, response, passwordexpiredPage);
				return null;
			}
		}

		psAuthenticator.SetLoginListCookieValue(psrequest, response, false);

		if(icElementNum == null)
			icElementNum = "0";
		String psHome = null;
		if (bResume ? fileAttach.getParameter("psHome") != null : psrequest.getParameter("psHome") != null)
			psHome = bResume ? fileAttach.getParameter("psHome") : psrequest.getParameter("psHome");
		if ((psHomeS == null || psHome == null) && psrequest.getPathInfo() != null)
			psHome = PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(psrequest));

		if(bResume){
			requestWrapperFilter = new CPSHttpRequestFilter(psrequest, fileAttach, m_bJRUN, customHeaders);
			requestWrapperFilter.setReturnCode(sReturn);
			requestWrapperFilter.setAttachDir(attachDir);
			requestWrapperFilter.setWebServerName(psWebServerName);
			requestWrapperFilter.setServerPort(String.valueOf(psrequest.getServerPort()));
		} else {
			requestWrapper = new CPSHttpRequest(psrequest, m_bJRUN, customHeaders);
			requestWrapper.setWebServerName(psWebServerName);
			requestWrapper.setServerPort(String.valueOf(psrequest.getServerPort()));
		}

		String ret = "";
		jb.setHelpUrl(helpURL);
		jb.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));
		jb.setConnectionInfo(connectionInfo.equalsIgnoreCase("true"));
		jb.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
		jb.setSSLRequired(SSLRequired.equalsIgnoreCase("true"));
		jb.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true"));

		String cacheDirPrefix = "";
		String cacheDirPrefix2 = "";
		String sPath = psrequest.getServletPath();

		// strip the servlet name from the servlet path
		if(sPath.indexOf("/psc") >= 0)
			sPath = sPath.substring(0, sPath.indexOf("/psc"));
		else if(sPath.indexOf("/psp") >= 0)
			sPath = sPath.substring(0, sPath.indexOf("/psp"));

		if(relativeURL.equalsIgnoreCase("true")) {
			cacheDirPrefix = sPath + "/cs";
			cacheDirPrefix = psCtxPath + cacheDirPrefix + psHome;
			cacheDirPrefix2 = cacheDirPrefix;
		} else {
			cacheDirPrefix = baseFullPath + sPath;
			cacheDirPrefix = cacheDirPrefix + "/cs" + psHome;
			cacheDirPrefix2 = cacheDirPrefix;
		}
		jb.setContentDir(basePhysicalPath + imagefilesys, cacheDirPrefix2 + imageURL,
				 basePhysicalPath + cssfilesys, cacheDirPrefix + cssURL,
				  	 basePhysicalPath + jsfilesys, cacheDirPrefix + jsURL,
				 basePhysicalPath + chartfilesys, cacheDirPrefix2 + chartURL, makeAcopy.equalsIgnoreCase("true"), relativeURL.equalsIgnoreCase("true"));

		jb.setMaxStateSaved(maxSavedState);
		String sessionTimeout = PSHttpUtil.getFieldValue2(icSessionProp,"sessionTimeout");
		String warningTimeout = PSHttpUtil.getFieldValue2(icSessionProp,"warningTimeout");
		String processingWaitTime = PSHttpUtil.getFieldValue2(icSessionProp,"saveConfirmDisplayTime");
		String statusBlockTimeout = PSHttpUtil.getFieldValue2(icSessionProp,"statusBlockTimeout");
		boolean enableAJAX = false;
		String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
		if (AJAX == null || AJAX != null && AJAX.equalsIgnoreCase("true"))
			enableAJAX = true;
		// Default to true to enable the type ahead suggestion when flag is not set.
		boolean enableTypeAheadSuggestion = true;
		String typeAheadSuggestion = PSHttpUtil.getFieldValue(icSessionProp, "EnableTypeAheadSuggestion");
		if (typeAheadSuggestion != null && typeAheadSuggestion.equalsIgnoreCase("false"))
			enableTypeAheadSuggestion = false;
		boolean enableAJAXConsole = false;
		String AJAXConsole  = PSHttpUtil.getFieldValue(icSessionProp, "AJAXConsole");
		if (AJAXConsole != null && AJAXConsole.equalsIgnoreCase("true"))
			enableAJAXConsole = true;
		jb.setSessionTimeout(Integer.valueOf(sessionTimeout),Integer.valueOf(warningTimeout),Integer.valueOf(processingWaitTime),Integer.valueOf(statusBlockTimeout));
		jb.setContentNames(expirePage_ContentName, startPageScript, timeoutWarningScript);
		String browserType = icSessionProp.getProperty("browserType");
		String browserVersion = icSessionProp.getProperty("browserVersion");
		String browserPlatform = icSessionProp.getProperty("browserPlatform");
		String browserCompression = this.psHttpUtil.getBrowserCompression(psrequest, icSessionProp);
		String authTokenDomain = PSAuthenticator.getAuthTokenDomain(icSessionProp);
		boolean runningInPortal = psAuthenticator.runningInPortal(psrequest);
		String userId = icSessionProp.getProperty("USERID");
		String header = psrequest.getHeader("accept-language");
		reqInfo =  jb.SetRequestInfo(bResume ? requestWrapperFilter:requestWrapper, responseWrapper, urlLoc, browserType,
							 browserVersion, browserPlatform, browserCompression, authTokenDomain, runningInPortal, userId, header, nIDDA, PSHttpUtil.getSessionId(session, icSessionProp), enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);
		CacheInfoImpl _cacheInfo = new CacheInfoImpl(icSessionProp, psrequest);
		reqInfo.setCacheInfo(_cacheInfo);
		if(psrequest.getPathInfo().indexOf("_newwin") != -1)
		{
			PIAResult piaResult = new PIAResult(psrequest, reqInfo.getResponseObj());
			int nextENum = 0;
			if(jb != null)
			{
				nextENum = jb.getNextElementNum();
				jb.setNextElementNum(nextENum);
			}
			String redirectNewWinURL = PSHttpUtil.getNewWinUrlLoc(nextENum, icSessionProp, psrequest);
			piaResult.setRedirectURL(redirectNewWinURL);
			return piaResult;
		}

		PIAResult piaResult = CheckResubmit(response, psrequest, icSessionProp, reqInfo, jb);

		if (piaResult == null) {
			piaResult = new PIAResult(psrequest,reqInfo.getResponseObj());
			JBResult result = new JBResult();
			icService = jb.processRequest(reqInfo, result, psrequest.isPerfTestPage(), PIAPerfUtil.getPSPerf(psrequest,icSessionProp), PIAPerfUtil.getPSPerfEnv(psrequest,icSessionProp), createCacheBlobOnly);

			//collect input related to portal
			Boolean bPglt = new Boolean(reqInfo.isPagelet());
			response.getPerfMonResponse().setAttribute("PiaRequest.IsPagelet", bPglt);
			response.getPerfMonResponse().setAttribute("PiaRequest.ContentCount", new Integer(icService.getContentRetrievedCount()));

			if (createCacheBlobOnly || (icService == null && !jb.isStateBlobFound())) {
				String redirectToOrigReq = psrequest.getPortalURI();
				if(createCacheBlobOnly) {
					redirectToOrigReq += "?cmd=" + "sendOriginalRequest";
				} else {
					String cRefName = psrequest.getParameter("PortalCrefName");
					redirectToOrigReq += "?cmd=" + "sendPgltReq" + "&" + "PortalCrefName"
							 + "=" + cRefName;
				}
				piaResult.setRedirectURL(redirectToOrigReq);
				return piaResult;
			}

			if(psrequest.isPerfTestPage()) {
				psrequest.set_StrC1Timer(icService.getPtp_C1TimerStr());
				psrequest.set_StrC2Timer(icService.getPtp_C2TimerStr());
			}
			if(!icService.isCachingHeaderSet()) {
				boolean isQueryDownLoadGet = false;
				if (PSHttpUtil.isQueryDownload(psrequest, icSessionProp, icService.getContentType()) && psrequest.getMethod().equalsIgnoreCase("get"))
					isQueryDownLoadGet = true;
				PSAuthenticator.setExpiration(icSessionProp, response, isQueryDownLoadGet);
			}
			if (!icService.isPortalRelativeURLSet()) {
				responseWrapper.setHeader("UsesPortalRelativeURL", "true");
			}

			// Check need to refresh portal frame or pagelet
			byte[] tmp = null;

			if(icService.isClearState() && psAuthenticator.runningInPortal(psrequest)) {
				try {
					if(icService.refreshHPPagelet()) {
						refreshHomePage(psrequest, response, icSessionProp, reqInfo, jb);
					}

					if(icService.refreshPagelet()) {
						icService.getPgltName();
						tmp = refreshPglt(psrequest, response, icSessionProp, icService, icService.getRedirectURL().length() > 0);
					}
				} catch(Exception e) {
					logger.error(e.getMessage(), 1);
				}
			}
			if (icService.getRedirectURL().length() > 0){
                piaResult.setRedirectURL(icService.getRedirectURL());
			}else{
				if(tmp == null)
					tmp = icService.getHTMLResponseBin();
				piaResult.setHTMLResponseBin(tmp);
			}
		}

		if(psrequest.getParameter("ICElementNum") != null)
		    icElementNum = psrequest.getParameter("ICElementNum");

		String contentID = PSHttpUtil.getContentID(psrequest.getPathInfo());
		//get the contentID name
		if        (contentID == null) {
		    contentID = "";
		}

		if(        (contentID != null) &&
		    (contentID.indexOf(PSHttpUtil.getFieldValue(icSessionProp, "chgPwdOnExpire")) != -1)) {    //check to see if we need to clear out our flags
		    if(jb.isPwdExpired()) {
		        icSessionProp.put("pwdExpired", "true");
		    }else{
		     icSessionProp.put("pwdExpired", "false");
		    }
		}

		icSessionProp.getProperty("USERID");
		try{
			if (!jb.getSession().UserSwitched())
				return piaResult;

			icSessionProp.put("USERID", jb.getSession().getOprId());

			if(disableSingleSignon.equalsIgnoreCase("true"))
				return piaResult;

			if(psAuthenticator.CurrentWebSiteIsPortal(psrequest)) {
				StringBuffer msg = new StringBuffer("SwitchUser:");
				msg.append(" Not generating Portal Reactive SwitchUser.");
				msg.append(" ").append(jb.getSession().getUniqueStreamId()).append(" ").append(psrequest.getRemoteAddr());

				logger.info(msg.toString(), 65);

				psAuthenticator.SetCookie(psrequest, response, jb.getSession().getLoginInfo().getAuthToken(), true);
				refreshHomePage(psrequest, response, icSessionProp, reqInfo, jb);//for Portal Reactive
				psAuthenticator.setUserTimeouts(icSessionProp, session, jb, false);
				jb.getSession().SetSwitchUser(false);
				return piaResult;
			}

			String strRedirect = "";
			String strRedirectURL = "";

			Cookie[] cookies = psrequest.getCookies();
			if(cookies != null)
			{
				for(int i = 0; i < cookies.length; i++)
				{
					if(cookies[i].getName().equalsIgnoreCase("ExpirePage"))
					{
						strRedirect = cookies[i].getValue();
						break;
					}
				}
			}
			strRedirectURL = strRedirect;
			jb.getSession().restoreOldLoginInfoAuthToken();
			strRedirect = strRedirect + "?cmd=switchuser&";
			strRedirect = strRedirect + jb.getSession().getSwitchInfo();

			refreshHomePage(psrequest, response, icSessionProp, reqInfo, jb);//for Portal Reactive
			jb.getSession().SetSwitchUser(false);

			String _redirectURL = null;
			String contentType = null;
			if(icService != null ) {
				_redirectURL = icService.getRedirectURL();
				contentType = icService.getContentType();
			}

			if((_redirectURL == null || "".equals(_redirectURL)) && contentType != null && contentType.toLowerCase().indexOf("text/html") != -1 ) {
			//inject the switch-user script into the head section of the HTML response
				byte[] tmp = icService.getHTMLResponseBin();
				String strPreLoad = "<script language=\"JavaScript\">\n";
				strPreLoad = strPreLoad + "  var PS_switch_user = new Image();\n  PS_switch_user.src=\"";
				strPreLoad = strPreLoad + escapeJsString(strRedirect);
				strPreLoad = strPreLoad + "\";\n</script>";

				StringBuffer msg = new StringBuffer("SwitchUser:");
				msg.append(" Generating Portal Reactive SwitchUser.");
				msg.append(" ").append(jb.getSession().getUniqueStreamId()).append(" ").append(psrequest.getRemoteAddr());
				msg.append(" Redirect URL=").append(strRedirectURL);
				logger.info(msg.toString(), 65);

				String _output = refreshByCustom(strPreLoad, true, "</head>", new String(tmp, "UTF-8"));
				if(_output != null) {
					tmp = _output.getBytes("UTF-8");
					piaResult.setHTMLResponseBin(tmp);
				}

				return piaResult;
			}

			strRedirect = strRedirect + "&ruri=";
			if(_redirectURL != null && !"".equals(_redirectURL)) {
				Escaper escaper = new Escaper(Escaper.URL);
				strRedirect = strRedirect + escaper.escape(_redirectURL);
			} else {
				strRedirect = strRedirect + psrequest.getURIServerPath("psc");
				strRedirect = strRedirect + psrequest.getPathInfo();
			}

			StringBuffer msg = new StringBuffer("SwitchUser:");
			msg.append(" Generating Portal Reactive SwitchUser.");
			msg.append(" ").append(jb.getSession().getUniqueStreamId()).append(" ").append(psrequest.getRemoteAddr());
			msg.append(" Redirect URL=").append(strRedirectURL);
			logger.info(msg.toString(), 65);

			response.sendRedirect(strRedirect);

			return null;

		}catch(NullPointerException e) {
			return piaResult;
		}
	}

	private static String escapeJsString(String value) {
		if (value == null)
			return "";
		StringBuffer sb = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c == 0x2028 || c == 0x2029 || c > 0x7e) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++)
					sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
