package psft.pt8.auth;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.ToolsTrans;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.IPSReadCookieAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.gen.ProductionLogger;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.logger.Logger;
import psft.pt8.net.GetTimeOutMinService;
import psft.pt8.net.NetSession;
import psft.pt8.net.NetUtils;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.ws.Browscap;

/**
 * Signs users on and off the application server for the psc servlet, keeps the session
 * properties and the auth cookies, and answers the psc commands about the session and the site
 * configuration.
 */
public class PSAuthenticator
{
	public static final String AUTH_TOKEN_COOKIE = "PS_TOKEN";
	public static final String AUTH_EXPIRE_COOKIE = "PS_TOKENEXPIRE";
	public static final String LOGIN_LIST_COOKIE = "PS_LOGINLIST";
	public static final String EXPIRE_PAGE_COOKIE = "ExpirePage";

	private static Logger logger = Logger.getLogger();
	/**
	 * Shared by every instance. It is null until initConfiguration, and getToolsProperties then
	 * returns null.
	 */
	private static PSCacheHashTable psCache = null;

	private boolean m_bServlet;
	private String m_sessionPropName = null;
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	public PSAuthenticator(boolean bServlet)
	{
		m_bServlet = bServlet;
	}

	public PSAuthenticator(boolean bServlet, String sessionPropName)
	{
		this(bServlet);
		m_sessionPropName = sessionPropName;
	}

	// ---------------------------------------------------------------- site configuration

	/**
	 * Creates the site configuration cache on the first call and (re)reads the sites under the
	 * configDir init parameter.
	 */
	public static synchronized void initConfiguration(ServletConfig config)
	{
		// Static and synchronized, so concurrent servlet inits create a single cache.
		if (psCache == null)
			psCache = new PSCacheHashTable();
		psCache.init(config);
	}

	public static PSCacheHashTable getPSCacheHashTable()
	{
		return psCache;
	}

	/** The site's pstools properties; siteName as WebProfile.getSiteName gives it ("/ps"). */
	public static java.util.Properties getToolsProperties(String siteName)
	{
		if (siteName == null || psCache == null)
			return null;
		if (siteName.startsWith("/"))
			siteName = siteName.substring(1);
		// "/ps" gives the key "ps_" followed by the suffix.
		return (Properties) psCache.get(siteName + "_" + WebProfileConstants.PSTOOLS_PROP_SUFFIX);
	}

	public static void setPSHome(Properties props, PSHttpServletRequest req)
	{
		String home = PSHttpUtil.getCurrpsHome(req);
		if (home != null)
			props.put("psHome", home);
	}

	public boolean isConfigured(Properties props, PSHttpServletRequest req)
	{
		String site = WebProfile.getSiteName(req.getOriginalRequest());
		// True only after setSessionConfig recorded this same site. A request for another site
		// forces reconfiguration.
		return site != null && site.equals(props.getProperty("configuredSite"));
	}

	/**
	 * Sets the per-session values taken from the site configuration. Writes an error and returns
	 * false when the site has none.
	 */
	public boolean setSessionConfig(PSHttpServletRequest req, PSHttpServletResponse res)
		throws IOException
	{
		Properties cfg = WebProfile.getConfig(req.getOriginalRequest());
		HttpSession session = req.getSession(false);
		Properties props = getSessionProps(req);
		if (cfg == null || session == null || props == null) {
			res.setContentType("text/plain");
			res.getWriter().println("Site name is not valid. Check your url syntax and try again.");
			return false;
		}
		props.put("CLIENTIP", req.getRemoteAddr());
		// the browser's type, version and platform, as the site's browscap table names them
		Browscap browscap = new Browscap();
		browscap.processBrowscap(props, req.getHeader("User-Agent"), null);
		props.put("browserType", browscap.getBrowserType());
		props.put("browserVersion", browscap.getBrowserVersion());
		props.put("browserPlatform", browscap.getBrowserPlatform());
		// intField gives 0 for a missing or bad value, so only a positive timeout is applied.
		int timeout = intField(props, "sessionTimeout");
		if (timeout > 0)
			session.setMaxInactiveInterval(timeout);
		// Recorded last, so isConfigured holds only after the steps above ran.
		props.put("configuredSite", WebProfile.getSiteName(req.getOriginalRequest()));
		return true;
	}

	// ---------------------------------------------------------------- session properties

	public void setSessionPropName(String name)
	{
		m_sessionPropName = name;
	}

	public String getSessionPropName()
	{
		return m_sessionPropName;
	}

	private Properties getSessionProps(PSHttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		if (session == null)
			return null;
		// A name given to this instance wins over the request's.
		String name = m_sessionPropName != null ? m_sessionPropName
				: PSHttpUtil.getSessionPropName(req, "icSessionProp");
		return (Properties) session.getAttribute(name);
	}

	/** The session properties, or properties naming only the site once the session is gone. */
	private Properties getPageProps(PSHttpServletRequest req)
	{
		Properties props = getSessionProps(req);
		if (props == null) {
			props = new Properties();
			// These properties are not stored in any session.
			setPSHome(props, req);
		}
		return props;
	}

	private static int intField(Properties props, String name)
	{
		String val = PSHttpUtil.getFieldValue2(props, name);
		try {
			// " 30 " gives 30; "abc" or a missing field gives 0.
			return val == null ? 0 : Integer.parseInt(val.trim());
		} catch (NumberFormatException x) {
			return 0;
		}
	}

	/** Keeps the subject of the client's SSL certificate, when it sent one. */
	public void setClientDN(PSHttpServletRequest req, Properties props)
	{
		Object certs = req.getAttribute("javax.servlet.request.X509Certificate");
		// The servlet container puts the client's own certificate first.
		if (certs instanceof X509Certificate[] && ((X509Certificate[]) certs).length > 0)
			props.put("clientDN", ((X509Certificate[]) certs)[0].getSubjectDN().getName());
	}

	public boolean runningInPortal(PSHttpServletRequest req)
	{
		Properties props = getSessionProps(req);
		if (props != null && Boolean.TRUE.equals(props.get("RunningInPortal")))
			return true;
		return req.getHeader("PortalRegistryName") != null;
	}

	/** True when this servlet is the portal servlet (psp) rather than the content servlet. */
	public boolean CurrentWebSiteIsPortal(PSHttpServletRequest req)
	{
		String path = req.getServletPath();
		return path != null && path.endsWith("/psp");
	}

	// ---------------------------------------------------------------- sign on

	/**
	 * Signs the user on with the userid and pwd parameters (or the site's default user when
	 * sign-on is bypassed) through JBEntry.connect. Without credentials it sends the sign-on page,
	 * and after a refused sign-on the sign-on error page; both return false.
	 */
	public boolean authenticate(PSHttpServletRequest req, PSHttpServletResponse res,
		String serverInfo, boolean bDirectLink, boolean bLogin)
		throws IOException, ServletException
	{
		HttpSession session = req.getSession(false);
		// Needs an existing session and its properties.
		Properties props = getSessionProps(req);
		String userId = req.getParameter("userid");
		String pwd = req.getParameter("pwd");
		// The bypass applies only when userid is absent. An empty userid still gets the sign-on
		// page.
		if (userId == null && "true".equalsIgnoreCase(PSHttpUtil.getFieldValue(props, "byPassSignOn"))) {
			userId = PSHttpUtil.getFieldValue(props, "defaultUSERID");
			pwd = PSHttpUtil.getFieldValue(props, "defaultPWD");
		}
		if (userId == null || userId.trim().length() == 0) {
			props.remove("signonError");
			psHttpUtil.readFile(props, req, res, PSHttpUtil.getFieldValue(props, "signon_page"));
			return false;
		}
		// Any earlier connection is closed first, so a session holds one JBEntry.
		JBEntry jb = (JBEntry) props.remove("JBridge");
		if (jb != null)
			jb.disconnect(true);
		jb = new JBEntry();
		String appServer = PSHttpUtil.getFieldValue(props, "WebAppServer");
		// psserver is used when WebAppServer is missing or empty.
		if (appServer == null || appServer.length() == 0)
			appServer = PSHttpUtil.getFieldValue(props, "psserver");
		// the sign-on request carries this HTTP request (and its auth token cookie) to the server
		ICRequestInfo reqInfo = new ICRequestInfo(new CPSHttpRequest(req, false, new String[0]),
			new CPSHttpResponse(res), "", props.getProperty("browserType"), props.getProperty("browserVersion"),
			props.getProperty("browserPlatform"), "", getAuthTokenDomain(props), runningInPortal(req),
			userId.trim(), 0, session.getId(), false, false, true);
		// the sign-on reports its own refusal text, not one left by an earlier call
		NetUtils.authorizedTimeOutMsg = null;
		JBResult result = jb.connect(appServer,
			"true".equalsIgnoreCase(PSHttpUtil.getFieldValue(props, "joltPooling")),
			userId.trim(), pwd == null ? "" : pwd, req.getHeader("accept-language"),
			req.getRemoteAddr(), req.getServerName(), 0, 0, 0, 0, reqInfo,
			"true".equalsIgnoreCase(PSHttpUtil.getFieldValue(props, "enableDebugDumpFile")),
			PIAPerfUtil.getPSPerf(req, props), PIAPerfUtil.getPSPerfEnv(req, props));
		if (!result.getSucceeded()) {
			// Only the first error item is shown.
			String err = result.getErrorItems()[0].getText();
			logger.warning("Sign-on refused for " + userId + " from " + req.getRemoteAddr() + ": " + err, 1);
			// The LOGON_FAILED code becomes a readable message; any other text is shown as it
			// came.
			props.put("signonError", "LOGON_FAILED".equals(err) ? "Your User ID and/or Password are invalid." : err);
			psHttpUtil.readFile(props, req, res, PSHttpUtil.getFieldValue(props, "signonError_page"));
			return false;
		}
		// Cleared, so a later page shows no stale error.
		props.remove("signonError");
		props.put("JBridge", jb);
		props.put("USERID", jb.getSession().getOprId());
		props.put("loggedin", "true");
		props.put("resultDoc", jb.getResultDoc() == null ? "" : jb.getResultDoc());
		props.put("pwdExpired", String.valueOf(jb.isPwdExpired()));
		props.put("pwdDaysLeft", String.valueOf(jb.getPwdDaysLeft()));
		// isSessionExpired measures from this time.
		props.put("lastAccess", new Date());
		// Cleared, so endPerfSession reports the end of this new session.
		props.remove("perfSessionEnded");
		setUserTimeouts(props, session, jb, true);
		String token = jb.getAuthToken();
		// No cookie when the server returned no token.
		if (token != null && token.length() > 0)
			SetCookie(req, res, token, true);
		SetLoginListCookieValue(req, res, false);
		Cookie expirePage = new Cookie(EXPIRE_PAGE_COOKIE, PSHttpUtil.getServletFullLoc(req, props));
		// Path "/" sends the cookie to every servlet on the host.
		expirePage.setPath("/");
		res.addCookie(expirePage);
		return true;
	}

	/**
	 * The session timeout is the site's sessionTimeout, shortened to the user's timeout from the
	 * application server (StmGetTimeOut when bAskAppServer, else the one given at sign-on); the
	 * warning comes as much earlier.
	 */
	public void setUserTimeouts(Properties props, HttpSession session, JBEntry jb, boolean bAskAppServer)
	{
		int timeout = intField(props, "sessionTimeout");
		int warning = intField(props, "warningTimeout");
		// The sign-on value stays if StmGetTimeOut fails.
		int minutes = jb.getTimeOutMin();
		if (bAskAppServer) {
			try {
				GetTimeOutMinService svc = new GetTimeOutMinService(jb.getSession());
				svc.requestService();
				minutes = svc.getTimeOutMin();
			} catch (Exception x) {
				logger.warning("StmGetTimeOut failed: " + x.getMessage(), 1);
			}
		}
		// Site 1200 s with warning 1080 s, user 10 min: timeout 600, warning 1080-(1200-600)=480,
		// still 120 s early. With no site timeout the warning is capped at 600. Minutes of 0 or
		// less leave the site values.
		if (minutes > 0 && (timeout <= 0 || minutes * 60 < timeout)) {
			warning = timeout > 0 ? Math.max(0, warning - (timeout - minutes * 60))
					: Math.min(warning, minutes * 60);
			timeout = minutes * 60;
		}
		// With no timeout the session and properties are left unchanged.
		if (timeout > 0) {
			session.setMaxInactiveInterval(timeout);
			props.put("sessionTimeout", String.valueOf(timeout));
			props.put("warningTimeout", String.valueOf(warning));
		}
	}

	public boolean isSessionExpired(Properties props, HttpSession session)
	{
		Date last = (Date) props.get("lastAccess");
		int max = session.getMaxInactiveInterval();
		// A long product avoids int overflow for large intervals. A max of 0 or less never
		// expires.
		return last != null && max > 0 && System.currentTimeMillis() - last.getTime() > max * 1000L;
	}

	/** The user's application server session must still be there; else the expire page. */
	public boolean verifySession(PSHttpServletRequest req, PSHttpServletResponse res, NetSession ns)
		throws IOException, ServletException
	{
		if (ns != null && ns.getLoginInfo() != null)
			return true;
		onExpire(req, res);
		return false;
	}

	// ---------------------------------------------------------------- cookies

	public static String getAuthTokenDomain(Properties props)
	{
		String domain = PSHttpUtil.getFieldValue(props, "AuthTokenDomain");
		// "" leaves the cookie host-only, because addCookie sets no domain.
		return domain == null ? "" : domain;
	}

	/** The page is already expired, so the browser asks for it again; not for a GET download. */
	public static void setExpiration(Properties props, PSHttpServletResponse res)
	{
		setExpiration(props, res, false);
	}

	public static void setExpiration(Properties props, PSHttpServletResponse res, boolean bDownloadGet)
	{
		// Date 0 is the epoch, already past.
		if (!bDownloadGet)
			res.setDateHeader("Expires", 0);
	}

	/** The page is not kept in any cache. */
	public static void setExpirationNoCache(Properties props, PSHttpServletResponse res)
	{
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Pragma", "no-cache");
	}

	public static boolean isAuthTokenCookieSecure(Properties props, String scheme)
	{
		// Secure on https unless the setting is exactly "false" in any case. A missing setting
		// keeps it secure.
		return "https".equalsIgnoreCase(scheme)
			&& !"false".equalsIgnoreCase(PSHttpUtil.getFieldValue(props, "UseSecureCookieWithSSL"));
	}

	/** The PS_TOKEN cookie of the request, or "". */
	public static String getAuthTokenFromRequest(ICRequestInfo requestInfo)
	{
		// "" rather than null, so callers need no null check.
		if (requestInfo == null || requestInfo.getRequestObj() == null)
			return "";
		Enumeration e = requestInfo.getRequestObj().getCookies();
		while (e != null && e.hasMoreElements()) {
			IPSReadCookieAdapter c = (IPSReadCookieAdapter) e.nextElement();
			if (AUTH_TOKEN_COOKIE.equals(c.getName()))
				return c.getValue();
		}
		return "";
	}

	public boolean AuthCookieInRequest(PSHttpServletRequest req, PSHttpServletResponse res)
	{
		Cookie c = PSHttpUtil.getCookie(req, AUTH_TOKEN_COOKIE);
		return c != null && c.getValue() != null && c.getValue().length() > 0;
	}

	private void addCookie(PSHttpServletRequest req, PSHttpServletResponse res, String name,
		String value, boolean bDelete)
	{
		Properties props = getPageProps(req);
		// A delete must use the same path and domain as the set, or the browser keeps the cookie.
		Cookie c = new Cookie(name, bDelete ? "" : value);
		c.setPath("/");
		String domain = getAuthTokenDomain(props);
		if (domain.length() > 0)
			c.setDomain(domain);
		c.setSecure(isAuthTokenCookieSecure(props, req.getScheme()));
		if (bDelete)
			c.setMaxAge(0);
		res.addCookie(c);
	}

	/** Sets the auth token cookie, and with bSetExpire the token's expiry cookie too. */
	public void SetCookie(PSHttpServletRequest req, PSHttpServletResponse res, String token, boolean bSetExpire)
	{
		addCookie(req, res, AUTH_TOKEN_COOKIE, token, false);
		if (bSetExpire)
			SetAuthExpireCookie(req, res, false);
	}

	/** The expiry cookie carries the time of the last request (GMT); bDelete removes it. */
	public void SetAuthExpireCookie(PSHttpServletRequest req, PSHttpServletResponse res, boolean bDelete)
	{
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		addCookie(req, res, AUTH_EXPIRE_COOKIE, fmt.format(new Date()), bDelete);
	}

	/** The list of servlet locations signed on to from this browser, '|' separated. */
	public void SetLoginListCookieValue(PSHttpServletRequest req, PSHttpServletResponse res, boolean bRemove)
	{
		String loc = PSHttpUtil.getServletFullLoc(req, getPageProps(req));
		Cookie old = PSHttpUtil.getCookie(req, LOGIN_LIST_COOKIE);
		StringBuffer list = new StringBuffer();
		// Empty items are dropped, and this location moves to the end: "a|b" with location a gives
		// "b|a".
		String[] items = old == null || old.getValue() == null ? new String[0] : old.getValue().split("\\|");
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > 0 && !items[i].equals(loc))
				list.append(list.length() > 0 ? "|" : "").append(items[i]);
		}
		if (!bRemove)
			list.append(list.length() > 0 ? "|" : "").append(loc);
		// An empty list deletes the cookie.
		addCookie(req, res, LOGIN_LIST_COOKIE, list.toString(), list.length() == 0);
	}

	// ---------------------------------------------------------------- sign off

	/**
	 * Signs the user off the application server, drops the auth cookies and ends the HTTP
	 * session.
	 */
	public void CleanUp(PSHttpServletRequest req, PSHttpServletResponse res, String sReason)
	{
		HttpSession session = req.getSession(false);
		Properties props = getSessionProps(req);
		if (props != null) {
			if (sReason != null && sReason.length() > 0)
				logger.info("Signing off " + props.getProperty("USERID") + ": " + sReason, 1);
			// Before invalidate, since endPerfSession reads the session id.
			endPerfSession(req, props, ToolsTrans.SessionEnd.REASON_SESSION_LOGGEDOUT);
			JBEntry jb = (JBEntry) props.remove("JBridge");
			if (jb != null)
				jb.disconnect(true);
			props.remove("iclientloggedin");
			props.remove("loggedin");
			props.remove("authservletloggedin");
		}
		// The cookies are dropped even when there is no session.
		addCookie(req, res, AUTH_TOKEN_COOKIE, null, true);
		SetAuthExpireCookie(req, res, true);
		SetLoginListCookieValue(req, res, true);
		if (session != null) {
			try {
				// A second invalidate throws IllegalStateException.
				session.invalidate();
			} catch (IllegalStateException x) {
				// already invalidated
			}
		}
	}

	public void onLogout(PSHttpServletRequest req, PSHttpServletResponse res)
		throws IOException, ServletException
	{
		// Read before CleanUp ends the session, so the logout page still has the site settings.
		Properties props = getPageProps(req);
		CleanUp(req, res, req.getParameter("LogoutReason"));
		psHttpUtil.readFile(props, req, res, PSHttpUtil.getFieldValue(props, "logout_page"));
	}

	public void onExpire(PSHttpServletRequest req, PSHttpServletResponse res)
		throws IOException, ServletException
	{
		Properties props = getPageProps(req);
		// Reports expiry first. The flag then skips CleanUp's logged-out report.
		endPerfSession(req, props, ToolsTrans.SessionEnd.REASON_SESSION_EXPIRED);
		CleanUp(req, res, "expired");
		psHttpUtil.readFile(props, req, res, PSHttpUtil.getFieldValue(props, "expire_page"));
	}

	private void endPerfSession(PSHttpServletRequest req, Properties props, int nReason)
	{
		if (getPerfSessionEnded(props))
			return;
		// Set even when no event can be sent, so each sign-on reports at most once.
		setPerfSessionEnded(props);
		IPSPerf perf = PIAPerfUtil.getPSPerf(req, props);
		HttpSession session = req.getSession(false);
		if (perf != null && session != null)
			perfSessionEnd(perf, props.getProperty("USERID"), session.getId(), req.getRemoteAddr(), nReason);
	}

	public static boolean getPerfSessionEnded(Properties props)
	{
		return props.get("perfSessionEnded") != null;
	}

	public static void setPerfSessionEnded(Properties props)
	{
		props.put("perfSessionEnded", "true");
	}

	/** Sends the session end event to the performance monitor. */
	public static void perfSessionEnd(IPSPerf perf, String operID, String sessionID, String clientIP, int nReason)
	{
		IPSPerfEvent ev = perf.newEvent(ToolsTrans.SessionEnd.SETID, ToolsTrans.SessionEnd.TRANSID,
			ToolsTrans.SessionEnd.FILTERLEVEL);
		if (ev == null)
			return;
		IPSPerfParams params = ev.newParams();
		params.setNumeric(ToolsTrans.SessionEnd.M_REASON, nReason);
		params.setString(ToolsTrans.SessionEnd.M_USER_ID, operID == null ? "" : operID);
		// The context is "sessionId;clientIP".
		ev.send(params, sessionID + ";" + clientIP);
	}

	/** Switches the session to the user of the su, sp, st, si, sl and usi parameters. */
	public void onSwitchUser(PSHttpServletRequest req, PSHttpServletResponse res) throws IOException
	{
		Properties props = getSessionProps(req);
		JBEntry jb = props == null ? null : (JBEntry) props.get("JBridge");
		// Without a session, bridge or su parameter, nothing is written to the response.
		if (jb == null || jb.getSession() == null || req.getParameter("su") == null)
			return;
		jb.getSession().onSwitchUser(req.getParameter("su"), req.getParameter("sp"), req.getParameter("st"),
			req.getParameter("si"), req.getParameter("sl"), req.getParameter("usi"), null);
		props.put("USERID", jb.getSession().getOprId());
		// The cookie now carries the switched user's token.
		SetCookie(req, res, jb.getAuthToken(), true);
	}

	// ---------------------------------------------------------------- errors

	public void handleException(PSHttpServletRequest req, PSHttpServletResponse res)
		throws IOException, ServletException
	{
		Properties props = exceptionProps(req);
		psHttpUtil.readFile(props, req, res, PSHttpUtil.getFieldValue(props, "exception_page"));
	}

	public byte[] handleExceptionBin(PSHttpServletRequest req, PSHttpServletResponse res)
		throws IOException, ServletException
	{
		Properties props = exceptionProps(req);
		return psHttpUtil.readFileRetBin(props, req, PSHttpUtil.getFieldValue(props, "exception_page"));
	}

	private Properties exceptionProps(PSHttpServletRequest req)
	{
		Properties props = getPageProps(req);
		String info = req.getParameter("crashServerInfo");
		if (info != null)
			props.put("crashServerInfo", info);
		return props;
	}

	/**
	 * Two PS_TOKEN cookies after a sign-on redirect (one for another domain) leave the browser
	 * sending either; the user gets the error page.
	 */
	public boolean checkForDuplicateCookies(PSHttpServletRequest req, PSHttpServletResponse res, Properties props)
		throws IOException, ServletException
	{
		// The flag is removed, so the check runs only once per setting.
		if (props.remove("dupCookieCheck") == null)
			return true;
		Cookie[] cookies = req.getCookies();
		int n = 0;
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (AUTH_TOKEN_COOKIE.equals(cookies[i].getName()))
				n++;
		}
		if (n < 2)
			return true;
		props.put("crashServerInfo", "Duplicate " + AUTH_TOKEN_COOKIE + " cookies: check the AuthTokenDomain setting.");
		handleException(req, res);
		return false;
	}

	// ---------------------------------------------------------------- views

	public void onResetTimeout(PSHttpServletRequest req, PSHttpServletResponse res) throws IOException
	{
		// Only refreshes the expiry cookie; the page is empty.
		SetAuthExpireCookie(req, res, false);
		res.setContentType("text/html; charset=UTF-8");
		res.getWriter().write("<html><body></body></html>");
	}

	public void onViewSessionProp(PSHttpServletRequest req, PSHttpServletResponse res) throws IOException
	{
		Properties view = new Properties();
		Properties props = getSessionProps(req);
		if (props != null)
			view.putAll(props);
		// Masked on the copy, so the session values stay intact.
		PSCacheHashTable.applyMasking(view);
		res.setContentType("text/plain");
		WebProfile.printConfiguration(view, new PrintWriter(res.getWriter()),
			"true".equalsIgnoreCase(req.getParameter("allOfValue")));
	}

	public void onViewConfig(PSHttpServletRequest req, PSHttpServletResponse res, ServletConfig config)
	{
		WebProfile.displayProfile(req.getOriginalRequest(), res, config);
	}

	/** Marks the site for reloading on its next request and shows its configuration. */
	public void onReloadConfig(PSHttpServletRequest req, PSHttpServletResponse res, ServletConfig config)
	{
		WebProfile.forceReloadProfile(config, req.getOriginalRequest());
		WebProfile.displayProfile(req.getOriginalRequest(), res, config);
	}

	/** Sets the trace back to the site's IDDA setting. */
	public void onResetlog(PSHttpServletRequest req, PSHttpServletResponse res, ProductionLogger log)
		throws IOException
	{
		// A missing or bad IDDA resets the trace to 0.
		int idda = intField(getPageProps(req), "IDDA");
		logger.setTrace(idda);
		if (log != null && log.isEnabled())
			log.log("psc.resetLog, remote=" + req.getRemoteAddr() + ", IDDA=" + idda);
		res.setContentType("text/plain");
		res.getWriter().println("Log reset: level " + Logger.getLevel() + ", IDDA " + idda);
	}
}
