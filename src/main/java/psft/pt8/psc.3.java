package psft.pt8;
import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheInfoImpl;
import psft.pt8.cache.handler.HandlerRegistry;
import psft.pt8.cache.handler.RequestCacheHandler;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.clearlist.ClearlistMessageHandler;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.NetSession;
import psft.pt8.net.ServiceMessageHandler;
import psft.pt8.util.Content;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 * Interface class between the servlet and any Java based application server
 */
public class psc extends HttpServlet implements JBConstants 
{
	private static Logger logger = Logger.getLogger();
	private PSHttpUtil psHttpUtil = new PSHttpUtil();
	private String serverinfo = "";

	
 /**
  * Returns true only when authentication succeeded and nothing has been written to the response
  * yet. Returns false after a failed authentication, a redirect, or a forwarded page, and the
  * caller must then stop.
  */
 private boolean onLogin(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest , PSHttpServletResponse response , String queryString , String icElementNum, boolean bDirectLink, boolean bLogin)
	 throws IOException, ServletException 
 {
		HttpSession session = psrequest.getSession(false);
		
		// property container
		String sessionPropName = (String) psAuthenticator.getSessionPropName();
		// When the authenticator names no property container, a name derived from "icSessionProp"
		// is used.
		if (sessionPropName==null)
			 sessionPropName = psHttpUtil.getSessionPropName(psrequest, "icSessionProp");
		Properties icSessionProp = (Properties)	session.getAttribute(sessionPropName); 

		
		String pathInfo = psrequest.getPathInfo(); //relative to servlet prepare
		String currpsHome=psHttpUtil.getCurrpsHome(psrequest);
		// The path is trimmed to what follows the servlet home segment. For example, with home
		// "ps", "/ps/EMP/HRMS" becomes "EMP/HRMS" (start index 1+1+2=4). A path equal to the home,
		// or no path at all, becomes null. A path that does not contain the home is kept whole.
		if (pathInfo!=null&&!pathInfo.equalsIgnoreCase(currpsHome)){
			int pos=pathInfo.indexOf(currpsHome);
			if (pos!=-1)
				pathInfo = pathInfo.substring(pathInfo.indexOf(currpsHome)+1+currpsHome.length(), pathInfo.length());
		} else{
			pathInfo=null;
		}
		
		if(! psAuthenticator.authenticate(psrequest, response, this.serverinfo, bDirectLink, bLogin)) 
		{
     String cmd = psrequest.getParameter("cmd");
		 // keep the original query string so it can be restored after login
			if (queryString!=null&&session!=null&&icSessionProp!=null&& cmd==null) {
				icSessionProp.put("AfterLoginQS",queryString);
			}
		 // backup the orignal path info
			if (pathInfo!=null && pathInfo.length() > 1 && session!=null&&icSessionProp!=null&& cmd==null) {
				icSessionProp.put("AfterLoginPI", pathInfo);
			}
			
			// Clear every login marker so the session reads as logged out after a failed
			// authentication.
			if (icSessionProp.getProperty("iclientloggedin")!=null) {
				icSessionProp.remove("iclientloggedin");
			}
			if (icSessionProp.getProperty("loggedin")!=null) {
				icSessionProp.remove("loggedin");
			}
			
			if (icSessionProp.getProperty("authservletloggedin")!=null) {
				icSessionProp.remove("authservletloggedin");
			}
			return false;
		}
		
		boolean bInPortal = psAuthenticator.runningInPortal(psrequest); // PIA thru portal, iclient or not from portal?
		icSessionProp.put("RunningInPortal",new Boolean(bInPortal)); // save result into sess prop
		
		session = psrequest.getSession(false);
		String strAfterLoginQS = (String) icSessionProp.getProperty("AfterLoginQS");
		String strAfterLoginPI = (String) icSessionProp.getProperty("AfterLoginPI");
		
		// The saved target is blanked rather than removed, so a later login restores "" and is
		// then treated as having no path info.
		if (strAfterLoginPI!=null) {
			pathInfo=strAfterLoginPI;
			icSessionProp.put("AfterLoginPI","");
		}
		
		if(strAfterLoginQS != null && !"".equals(strAfterLoginQS))
		{ 
			// get back the orignal query string
			queryString = strAfterLoginQS;
			icSessionProp.put("AfterLoginQS", "");
		}
		// The session is read again after authentication, and the login cannot be recorded without
		// one.
		session = psrequest.getSession(false);
		if (session == null)
			return(false);
		icSessionProp.put("iclientloggedin", "true");
		
		 // initialize clear list 
		 String DFT_HDLR = "DefaultMessageHandler";
		 JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
		 if (jb != null && jb.getSession() != null) {
		 	 NetSession netssn = jb.getSession();
		 		Object assoc = netssn.getAssociatedObject(DFT_HDLR);
		 		ServiceMessageHandler old = null; 
		 		if (assoc instanceof ServiceMessageHandler && 
									!(assoc instanceof ClearlistMessageHandler) )
						old = (ServiceMessageHandler) assoc;
						// This runs on every login that has a bridge session. The check above only
						// decides what gets wrapped: an existing ClearlistMessageHandler is not
						// wrapped again, and an associated object that is not a
						// ServiceMessageHandler is dropped.
						netssn.addAssociatedObject(DFT_HDLR,
								new ClearlistMessageHandler(old));
		}
		

		if (!psAuthenticator.runningInPortal(psrequest)){
			// not running in portal forward to one of the handlers
			String signonresultdocPage=PSHttpUtil.getFieldValue(icSessionProp, "signonresultdoc_page");
			String passwordexpiredPage=PSHttpUtil.getFieldValue(icSessionProp, "passwordexpired_page");
			String passwordwarningPage=PSHttpUtil.getFieldValue(icSessionProp, "passwordwarning_page");
			icSessionProp.put("userprofilelink",icSessionProp.getProperty( "servletFullLoc")+"?cmd=userprofile");
			icSessionProp.put("homelink",icSessionProp.getProperty( "servletFullLoc")+"?cmd=start");
			String strResultDoc = (String) icSessionProp.getProperty( "resultDoc");
			int nPwdDaysLeft = 0;
			// Checked in order: sign-on result document, expired password, then password warning.
			// Each one writes the page and ends the login flow. An empty resultDoc means there is
			// no result document.
			if (strResultDoc.length() > 0){
				//forward to signonresultdoc_page
				psHttpUtil.readFile(icSessionProp, psrequest,response,signonresultdocPage);
				return false;
			}else if (icSessionProp.getProperty( "pwdExpired") != null && ((String) icSessionProp.getProperty( "pwdExpired")).equalsIgnoreCase("true")){
				//forward to the expired password page
				psHttpUtil.readFile(icSessionProp, psrequest,response,passwordexpiredPage);
				return false;
			}else if (icSessionProp.getProperty( "pwdDaysLeft") != null ){
				// pwdDaysLeft must parse as an integer. Zero or fewer days continues the normal
				// flow.
				nPwdDaysLeft = Integer.valueOf((String)icSessionProp.getProperty( "pwdDaysLeft")).intValue();
				if ( nPwdDaysLeft > 0){
					//forward to the password warning page
					psHttpUtil.readFile(icSessionProp, psrequest,response,passwordwarningPage);
					return false;
				}
			}
		}
		
		// check whether Oracle Application Server env 
		String strOssoUserDn = psrequest.getHeader("Osso-User-Dn");
		if (strOssoUserDn != null) {
			icSessionProp.put("Osso-User-Dn", strOssoUserDn);
		}

		String servletLoc=PSHttpUtil.getServletFullLoc(psrequest,icSessionProp);
		String defaultContentType = PSHttpUtil.getFieldValue(icSessionProp, "defaultContentType");
	
		String start_page=PSHttpUtil.getFieldValue(icSessionProp, "start_page");
		String redirect = "";
		String sQueryString=queryString;
		
		// For example, "a=1" becomes "a=1&", or stays "a=1" when a sessionId parameter is present.
		// A query containing cmd=login, or one shorter than two characters, becomes "cmd=start".
		if ((sQueryString!=null&&sQueryString.length()>1)) { 
			if (sQueryString.indexOf("cmd=login")==-1) {
				if (psrequest.getParameter("sessionId")==null) {
					if (sQueryString.length()>0)
						redirect=sQueryString+"&";
				}
				else
					redirect=sQueryString;				
			}
			else
				redirect="cmd=start";
		}
		else {
		// default redirect to start page
			redirect="cmd=start";						
		}
		
		// If the path maps to a content ID and there is nothing beyond cmd=start, the redirect
		// goes to the path alone with no query string.
		if (pathInfo!=null&&pathInfo.length()>0){
			//redirect from path info
			if (PSHttpUtil.getContentID(currpsHome+"/"+pathInfo)!=null&&redirect.equalsIgnoreCase("cmd=start")) {
				redirect=servletLoc+pathInfo;
			}
			else
				redirect=servletLoc+pathInfo+"?"+redirect;
		}
		else
			redirect=servletLoc+"?"+redirect;

		boolean bRedirect=true;
		String PIADirect = (String) icSessionProp.getProperty("PIADirect");

		// Portal or direct PIA requests are answered in place instead of being redirected.
		if ((PIADirect!=null&&PIADirect.equalsIgnoreCase("true"))||
			bInPortal){
			bRedirect=false;
		}
		
		String byPassSignOn = PSHttpUtil.getFieldValue(icSessionProp, "byPassSignOn");
	
		// disable direct redirect if it is logoff xml link
		boolean bxmllink=false;
		if (queryString!=null&&queryString.indexOf("disconnect=y")!=-1)
			bxmllink=true;
		// The && pairs bind before the ||, so userid= and pwd= must both appear. Any one of the
		// three conditions is enough to suppress the redirect.
		if ((sQueryString!=null&&sQueryString.indexOf("userid=")!=-1)&&
				(sQueryString!=null&&sQueryString.indexOf("pwd=")!=-1)||
				byPassSignOn.equalsIgnoreCase("true")||
				bxmllink
				) {
			bRedirect=false;
		}

		// Only HTML responses are redirected. The target always ends in "?" or "&" so further
		// parameters can be appended.
		if (bRedirect&&(defaultContentType==null||defaultContentType.equalsIgnoreCase("text/html"))) {
			// all done: redirect to cmd=start or furthur to the orignal query string
			// form current location + query string + & 
			if (redirect.indexOf("?")==-1)
				response.sendRedirect(redirect+"?");
			else
				response.sendRedirect(redirect+"&");
					
			//  duplicate cookie check:------------
			if (icSessionProp!= null) {
				if (logger.isLoggable(PSLevel.FINER)) {
					logger.finer("dupCookieCheck property set",1);
				}
				// Flags the request that follows the redirect for a duplicate cookie check.
				icSessionProp.put("dupCookieCheck","needed");
			}
			return false;
		}
		else if ("login".equalsIgnoreCase(psrequest.getParameter("cmd")))
		{
			String contentType = PSHttpUtil.getContentType(psrequest.getPathInfo());
			if (contentType==null) {
				psHttpUtil.readFile(icSessionProp, psrequest,response,start_page);
				return false;
			}
		}
			
		// True tells the caller to continue handling the original request.
		return true;
	}
	
private void onStart(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest , PSHttpServletResponse response , String queryString , String icElementNum )
	 throws IOException, ServletException 
 {
		HttpSession session = psrequest.getSession(false);
		
		// property container
		String sessionPropName = (String) psAuthenticator.getSessionPropName();
		if (sessionPropName==null)
			 sessionPropName = psHttpUtil.getSessionPropName(psrequest, "icSessionProp");
		Properties icSessionProp = (Properties)	session.getAttribute(sessionPropName); 
		
		// presentation behavior pages
		String expirePage = PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
		String start_page=PSHttpUtil.getFieldValue(icSessionProp, "start_page");
		
		// master CX connection
		JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
		// content of session has expired or servlet has restarted;lost context
		if (jb == null) {
			psHttpUtil.readFile(icSessionProp, psrequest,response,expirePage);
			return;
		} 
		// log in again when the session is new or not logged in
		synchronized (session.getId().intern())
		{
			if (session.isNew() || !loggedIn(psAuthenticator,psrequest))
				{
						// Language settings are reset before logging in again.
						icSessionProp.put("lan", "");
						icSessionProp.put("lanDir", ""); 	
					if (!onLogin(psAuthenticator,psrequest,response,queryString, icElementNum,true,false))
							return;
				}
		}
		
		// session expired?
		if (psAuthenticator.isSessionExpired(icSessionProp,session)) {
				psAuthenticator.onExpire(psrequest, response);
	   	return;
 		}

		psHttpUtil.readFile(icSessionProp, psrequest,response,start_page);
	}	

private void onUserProfile(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest , PSHttpServletResponse response , String queryString , String icElementNum )
	 throws IOException, ServletException 
 {
	HttpSession session = psrequest.getSession(false);

		// property container
	String sessionPropName = psAuthenticator.getSessionPropName();
	if (sessionPropName==null)
		sessionPropName = psHttpUtil.getSessionPropName(psrequest, "icSessionProp");
	Properties icSessionProp = (Properties)	session.getAttribute(sessionPropName); 
	
		// presentation behavior pages
	String expirePage = PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
	String startPage=PSHttpUtil.getFieldValue(icSessionProp, "userprofile_page");
	
		// master CX connection
	JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
		// content of session has expired or servlet has restarted;lost context
	if (jb == null) {
		psHttpUtil.readFile(icSessionProp, psrequest,response,expirePage);
		return;
	} 
	// log in again when the session is new or not logged in
	synchronized (session.getId().intern())
	{
		if (session.isNew() || !loggedIn(psAuthenticator,psrequest))
		{
							icSessionProp.put("lan", "");
							icSessionProp.put("lanDir", ""); 	
						if (!onLogin(psAuthenticator,psrequest,response,queryString, icElementNum,true,false))
								return;
					}
	}
	// The auth expiry cookie is set before the profile page is served.
	psAuthenticator.SetAuthExpireCookie(psrequest,response,false);
	psHttpUtil.readFile(icSessionProp, psrequest,response,startPage);
	
	}	
	
	/**
	 * Writes cached Content straight to the client. Returns false when the cache holds no usable
	 * Content, so the caller can build the page itself.
	 */
	private boolean sendPageFromCache( PSHttpServletRequest  request, PSHttpServletResponse response, Cache cache, CacheInfo cacheInfo)
		throws IOException  

	{
		Object obj = cache.getObject();
		// Need to make sure that the object is actually of the right type.
		// Otherwise, perhaps the cache has a different content
		if (!(obj instanceof psft.pt8.util.Content))
		{
			if (Logger.isLoggable(PSLevel.FINER))
				logger.finer("psc.sendPageFromCache.  The object retrieved from the cache is *NOT* of type psft.pt8.util.Content.  Therefore NOT sending from cache and returning false.",1);
			return false;
		}

    // Since we know the context, we can now get the Content object
		psft.pt8.util.Content content = (Content) obj;
		if (content == null)
			return false;

		// Now, get the bytes and return those to the client
		byte[] arrBytes = content.bytes;
		if (arrBytes == null) 
			return false;

		String contentType = content.contentType;
		if (contentType == null)
			contentType = "text/html; CHARSET=UTF-8";
		
		response.setContentType(contentType);
		String encoding = content.encoding;
		// A stored encoding is passed on so the cached bytes are decoded correctly by the client.
		if (encoding != null)
			response.setHeader("Content-Encoding", encoding);
		
		response.setContentLength(arrBytes.length);
		ServletOutputStream out = response.getOutputStream();

		// A SocketException, here or on close, is ignored because the client has gone. Other
		// IOExceptions propagate.
		try
		{
			out.write(arrBytes);
		}
		catch(SocketException ex)
		{
		// client went away; nothing more to send
		}
		finally { 
			try {
				if (out != null) out.close();
			} catch(SocketException exe){}
		}
		return true;
	}

	/**
	 * Same checks as sendPageFromCache, but returns null instead of false. The headers saved with
	 * the Content are copied rather than only the content type.
	 */
	private PIAResult	getPageFromCache( PSHttpServletRequest  request, PSHttpServletResponse response, Cache cache, CacheInfo cacheInfo)
		throws IOException  

	{
		Object obj = cache.getObject();
		// Need to make sure that the object is actually of the right type.
		// Otherwise, perhaps the cache has a different content
		if (!(obj instanceof psft.pt8.util.Content))
		{
			if (Logger.isLoggable(PSLevel.FINER))
				logger.finer("psc.getPageFromCache.  The object retrieved from the cache is *NOT* of type psft.pt8.util.Content.  Therefore NOT sending from cache and returning false.",1);
			return null;
		}

    // Since we know the context, we can now get the Content object
		psft.pt8.util.Content content = (Content) obj;
		if (content == null)
			return null;

		// Now, get the bytes and return those to the client
		byte[] arrBytes = content.bytes;
		if (arrBytes == null) 
			return null;

		PIAResult piaResult = new PIAResult(request, new CPSHttpResponse(response));
		piaResult.setHTMLResponseBin(arrBytes);
		piaResult.getResponse().setHeaderHashtable(content.getHeaderHashtable());
		return (piaResult);
	}


/* ****************************************************************************
**	Finds a registered cache handler for the path info and, if it returns a cached
**	psft.pt8.util.Content object, builds a PIAResult from it; otherwise returns null.
**	***************************************************************************/
private PIAResult isPageInCacheDirect( PSAuthenticator psAuthenticator, PSHttpServletRequest  psrequest, PSHttpServletResponse response )
	 
	{
			HttpSession session = psrequest.getSession(false);

			// property container
			String sessionPropName = (String) psAuthenticator.getSessionPropName();
			if (sessionPropName==null)
				 sessionPropName = psHttpUtil.getSessionPropName(psrequest, "icSessionProp");
			Properties icSessionProp = (Properties)	session.getAttribute(sessionPropName); 
			CacheInfoImpl cacheInfo = new CacheInfoImpl(icSessionProp, psrequest);
			try
			{
				Cache cache = null;
				String pathInfo = psrequest.getPathInfo();
				RequestCacheHandler handler = HandlerRegistry.getRequestCacheHandlerForResource(new StringCacheId( pathInfo ), true);
				if (handler == null)
				{
					if (Logger.isLoggable(PSLevel.FINER))
						logger.finer("psc.isPageInCacheDirect.  Couldn't find a registered handler and returning false for: " + psrequest.getRequestURI(),1);
					return null;
				}
				cache = handler.handleRequestForCache( psrequest, cacheInfo);
				if (cache == null) return null;

				PIAResult piaResult = getPageFromCache(psrequest, response, cache, cacheInfo) ;
				if (piaResult == null) return null; //could not get from cache for internal reason
				if (Logger.isLoggable(PSLevel.FINER))
					logger.finer("psc.getPageFromCache.  Sending " + psrequest.getRequestURI() + " through cache",1);
				return piaResult;
			} catch(Exception exp){logger.error(exp.getMessage(),1);}

			return null;
	}

	private PIAResult onAction(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest , PSHttpServletResponse response, boolean bResume, String sReturn, String attachDir, FileAttach fileAttach, boolean createCacheBlobOnly)
	 throws IOException, ServletException , Exception
 	{
		PIAResult piaResult = onActionGen(psAuthenticator,psrequest,response,null,bResume,sReturn, attachDir, fileAttach, createCacheBlobOnly);
			
			// Cachability is only checked when a page was actually produced.
			if (piaResult != null ) {
		 CheckIfCachable(psAuthenticator, psrequest,response,piaResult);
	 } // cachable
	return (piaResult);
}

}
