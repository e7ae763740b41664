/*
 * Handles each HTTP request that reaches the web front end. service wraps the request and
 * response, finds or creates the per-user Properties object kept in the HttpSession, checks posted
 * ICSID values, starts a performance-monitor transaction when one is available, and routes on the
 * cmd parameter to login, logout, start, profile or attachment handlers, or by default to
 * onAction. onAction runs onActionGen, which returns a cached Content when a registered cache
 * handler supplies one and otherwise passes the request to the JBEntry stored under the session
 * key "JBridge"; CheckIfCachable may then store the result, and doOutput turns the PIAResult into
 * a redirect or written bytes. Work on one session is serialized by synchronizing on the interned
 * session id string, and the session Properties object carries login flags, saved query strings
 * and configuration values between these methods.
 */
package psft.pt8;
import bea.jolt.JoltException;
import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.activation.FileDataSource;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpRequestFilter;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PIAPerfMonResponseWrapper;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.WebProfile;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheInfoImpl;
import psft.pt8.cache.CacheManager;
import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.handler.DefaultCacheHandler;
import psft.pt8.cache.handler.HandlerRegistry;
import psft.pt8.cache.handler.IPSResponseCacheHandler;
import psft.pt8.cache.handler.RequestCacheHandler;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.clearlist.ClearlistMessageHandler;
import psft.pt8.gen.ProductionLogger;
import psft.pt8.gen.PsftSwitchUserException;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.NetSession;
import psft.pt8.net.NetUtils;
import psft.pt8.net.ServiceMessageHandler;
import psft.pt8.util.Content;
import psft.pt8.util.DirRemover;
import psft.pt8.util.Escaper;
import psft.pt8.util.FileRemover;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSProperties;
import psft.pt8.util.PSSessionProp;
import psft.pt8.util.PortalInfo;
import psft.pt8.util.RPSSettings;
import psft.pt8.util.Randomizer;
import psft.pt8.util.Refresher;
import psft.pt8.virusscan.VirusScanResult;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 * Top level servlet through which PIA requests are dispatched.
 *
 * Interface class between the servlet and any Java based application server
 *
 * Servlet that handles file-attachment uploads and builds pagelet-refresh and JavaScript-redirect
 * markup. The flag m_bJRUN and customHeaders are passed to each upload's request wrapper.
 *
 * Controller servlet that passes client requests on to JBridge.
 */
public class psc extends HttpServlet implements JBConstants {

	static final boolean DEBUG = false; // true to write debug messages

	/**
	 * Command names accepted in the cmd parameter. service and the handlers compare cmd against
	 * string literals with the same text rather than against these constants, so changing a value
	 * here does not change the dispatch.
	 */
	public final static String LOGIN = "login";

	public final static String LOGOUT = "logout";

	public final static String START = "start";

	public final static String EXPIRE = "expire";

	public final static String CHANGEPWD = "changepwd";

	public final static String ATTACH = "attach";

	public final static String ADDATTACH = "addattach";

	public final static String VIEWCONFIG = "viewconfig";

	public final static String VIEWSPROP = "viewsprop";

	public final static String VIEWATTACH = "viewattach";

	public final static String DETACHATTACH = "detachattach";

	public final static String ERROR = "error";

	public final static String USERPROFILE = "userprofile";

	public static final String RELOADCONFIG = "reloadconfig";

	public static final String RESETTIMEOUT = "resettimeout";

	public final static String CREATEBLOB = "createblob";

	public static final String SWITCHUSER = "switchuser";

	public static final String RESETLOG = "resetLog";

	public static final String APACHE = "apache";

	public static final String JRUN = "jrun";

	// Single GIF pixel for image response
	private static final byte[] g_SinglePixel = { 71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -77, 0, 0, -1, 102, 51, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 4, 2, 16, 68, 0,
			59 };

	/**
	 * Name of the ping image. service looks for the same literal text inside the request URI and
	 * answers a matching request with g_SinglePixel instead of dispatching on cmd.
	 */
	public static final String g_PSPingResult = "psping_result.gif";

	/**
	 * onActionGen reads the cookie by the same literal name and uses its value as the base URL of
	 * the switch-user redirect it builds.
	 */
	public static final String m_ExpirePageCookieName = "ExpirePage"; // cookie
																		// for
																		// storing
																		// expire
																		// page.

	private static Logger logger = Logger.getLogger();
	
	/**
	 * service writes this field on every request and logs it straight away. Because it lives on
	 * the servlet instance, every thread running service on this instance writes the same field.
	 */
	@SuppressWarnings("unused")
	private String loggerMsg = null;

	// Header variable to get user authentication information
	public static final String OSSO_USERDN = "Osso-User-Dn";

	private String appServer = null; // jolt relay used for loopback request

	// name of error page
	private String exceptionPage = null;

	// name of signon header & footer page
	private String headerPage = null;

	private String signonPage = null;

	private String signonErrorPage = null;

	// "Logout page" for non-portal authentication, "Signon page" for portal
	// authentication
	private String logoutPage = null;

	// "processing page" (waiting page)
	private String startPage = null;

	// "loopback page"
	private String restartPage = null;

	private String imagefilesys = null;

	private String imageURL = null;

	private String cssfilesys = null;

	private String cssURL = null;

	private String jsfilesys = null;

	private String jsURL = null;

	private String chartfilesys = null;

	private String chartURL = null;

	/**
	 * Written by onDetachAttach and onViewAttach through getURLLoc and then read back by their
	 * SetRequestInfo calls. Concurrent requests handled by this instance share this one field.
	 */
	private String urlLoc;

	private String servletLoc = "";

	// an array of strings containing name-value pairs to be added in the
	// response header
	private String[] customHeaders = null;

	/**
	 * Replaced in onViewAttach by the text properties loaded for the current session; only key
	 * "140" is read, to get the loading message shown while an image attachment opens.
	 */
	Properties textProp = new Properties();

	/* Global object that does validation for HTTP methods etc
	 * */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	// port suffix used when the server does not listen on port 80
	private String port = ""; // port number

	/**
	 * Set in init when the container's server info string starts with "jrun" in any letter case.
	 * The flag is passed unchanged to every CPSHttpRequest and CPSHttpRequestFilter the servlet
	 * builds.
	 */
	private boolean m_bJRUN = false; // if is JRUN server?

	/**
	 * Full server info string from the servlet context, passed to PSAuthenticator.authenticate in
	 * onLogin.
	 */
	private String serverinfo = "";

	/**
	 * Read from the "configDir" init parameter in init. onViewAttach reads the same init parameter
	 * again directly from config instead of using this field.
	 */
	private String configDir;

	/**
	 * Reference back to the servlet configuration
	 */
	private ServletConfig config;

	/**
	 * Servlet context captured in init; its server info string decides m_bJRUN and serverinfo.
	 */
	ServletContext context = null; // webapp's servlet context

	/**
	 * Singleton production logger. service writes one ">>>>" line on entry and one "<<<<" line
	 * with the elapsed milliseconds on exit, but only while it reports itself enabled.
	 */
	ProductionLogger Log = null; // production logging class

	/**
	 * Base name passed to PSHttpUtil.getSessionPropName to derive the session attribute that holds
	 * the user's Properties object. The code passes the same text as a literal instead of this
	 * constant.
	 */
	public final static String SESSIONPROPS = "icSessionProp";

	/**
	 * Base name of the session attribute that holds properties created when the user signed on
	 * through the portal. service falls back to it when no "icSessionProp" object exists.
	 */
	public final static String SESSIONPROPPORTALNAME = "portalSessionProps";

	/**
	 * Request attribute set to "true" when a page came from the cache. CheckIfCachable returns
	 * early when it sees this value, so a cached page is not stored a second time.
	 */
	public static final String PAGE_FROM_CACHE = "psft.pt8.pia.PAGE_FROM_CACHE";

	private static Randomizer random = new Randomizer();

	/**
	 * Runs once before any request is served. super.init runs first so the inherited
	 * getServletConfig works. The shared PIA context and cache context are then set up, and only
	 * after that are the server flags, config directory, authenticator configuration and
	 * production logger captured.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// initialize pia context
		PIAContext piaContext = PIAContext.getPIAContext();
		// The PIA context is a shared singleton. init0 must receive the config before
		// CacheUtil.loadCacheContext reads from that context.
		piaContext.init0(config);
		CacheUtil.loadCacheContext(piaContext);

		context = config.getServletContext();

		if (config != null) {
			// Lowercasing lets any capitalisation of the server name match the "jrun" prefix; the
			// raw string is kept separately in serverinfo.
			m_bJRUN = (context.getServerInfo()).toLowerCase().startsWith(JRUN);
			serverinfo = context.getServerInfo();
		}

		configDir = config.getInitParameter("configDir");
		// Loads the authenticator's static configuration from the servlet config. onReloadConfig
		// and onViewConfig in service later receive the same config object, which is stored on the
		// next line.
		PSAuthenticator.initConfiguration(config);
		this.config = config;

		// The production logger is a singleton, so every servlet instance writes to the same log.
		Log = ProductionLogger.getSingleton();

		if (Logger.isLoggable(PSLevel.FINER))
			logger.finer("psc: The servlet context is: " + config.getServletContext(), 1);
	}


	
	 /**
	  * Request entry point; HttpServlet.service is overridden so GET, POST and every other method
	  * share one path. The steps run in a fixed order: method check, profile load, session and
	  * session properties, ICSID check, request init, configuration check, perf setup, ping image,
	  * command dispatch, session bookkeeping. Two finally blocks write the exit log line, stop the
	  * perf transaction and finish perf for every path that passes the method check.
	  */
	 @Override
	 public void service ( HttpServletRequest reqInner, 
							HttpServletResponse respInner) 
						throws IOException, ServletException {

		if (Logger.isLoggable(PSLevel.FINER)) {
              logger.finer("PS Ping: " +Thread.currentThread().toString() +" Begin", 129);
		}

		// The response is wrapped twice. The inner PIAPerfMonResponseWrapper holds the content
		// length, status and request attributes that the outer finally reads for perf counters.
		// The outer PSHttpServletResponse is the object handed to every handler.
		PIAPerfMonResponseWrapper adstResponse = 
				new PIAPerfMonResponseWrapper(respInner);
		
		PSHttpServletResponse response =	
				new PSHttpServletResponse(adstResponse);
				
		PSHttpServletRequest req =  new PSHttpServletRequest(reqInner); 
		
        // Declared before the try blocks so the outer finally can stop the transaction and report
        // sExtraData no matter where processing ends.
        IPSPerf ps_Perf = null;
        IPSPerfTrans ps_PerfTrans = null;
        IPSPerfTransInst ps_PerfTransInst = null;
		IPSPerfContexts  ps_Ctx = null;
		String sExtraData = null;
		
		boolean bValidPostRequest;
        // Taken before any other work, so the perf transaction started later still counts the time
        // spent on session and authentication setup.
        long startTime = System.currentTimeMillis();
        Properties super_properties = null;
        // This return happens before the try, so neither finally block runs and no entry or exit
        // log line is written for a rejected method.
        if (!PSHttpUtil.isRequestMethodPermitted(reqInner, respInner))
            return;

        // Despite its name this holds System.currentTimeMillis(); the exit log subtracts it to
        // report the duration in milliseconds.
        long logNanoSec = 0;
        boolean bEnabled = this.Log.isEnabled();
        String query_string = reqInner.getQueryString();
        if (bEnabled) {
            logNanoSec = System.currentTimeMillis();
            if (query_string != null && query_string.length() > 0)
                this.Log.log(">>>> psc.service, remote=" + reqInner.getRemoteAddr() +
                             ", " + reqInner.getMethod() + " " + reqInner.getRequestURI() + "?" + query_string);
            else
                this.Log.log(">>>> psc.service, remote=" + reqInner.getRemoteAddr() +
                             ", " + reqInner.getMethod() + " " + reqInner.getRequestURI());
        }

        String cmd = "";
        
        PSAuthenticator phandle;

        try
        {
			// A non-null result ends the request. A Cookie is added to the response and nothing
			// else is written; any other object is printed through toString. Both returns are
			// inside the outer try, so perf finishing in the outer finally still runs.
			Object o = WebProfile.checkAndLoadProfile(this.config, reqInner);
            if (o != null) {
                if (o instanceof Cookie) {
                    response.addCookie( (Cookie)o );
                    return;
                }
                else {
                    response.getOutputStream().println(o.toString());
                    return;
                }
            }   

            phandle = new PSAuthenticator(true);
            String cookieName = null;
            
            // getSession(false) tells apart a first request from a continuing one; the attribute
            // is set only in the first case and before getSession(true), so it applies to the
            // session being created. From here on session is never null.
            HttpSession session = reqInner.getSession(false);

            if (session == null) {
                if (!(phandle.AuthCookieInRequest(req, response))) {
                    // keep the session id out of the URLs
            	    reqInner.setAttribute("oc4j.sessionCookieMode", "strict");
                }
                session = reqInner.getSession(true);
            }
            
            // Every request starts its B1 timer now. The else branch further down clears it again
            // unless the URI is a performance test page, so only such pages keep it for doOutput's
            // timestamp substitution.
            req.set_B1Timer(new java.util.Date());
            
            // this is the key to get the session properties stored in the HTTP session
            cookieName = PSHttpUtil.getSessionPropName(req, "icSessionProp");
            // The attribute name comes from the request, not a fixed key, so different sites or
            // users in one HTTP session can keep separate Properties objects.
            super_properties = (Properties) session.getAttribute(cookieName);
                         
            if (super_properties == null)
            {
                String sCookieName = PSHttpUtil.getSessionPropName(req, "portalSessionProps");
                //it could be we are running in a portal scenario and the user has authenticated
                //into the portal directly.
                Properties super_properties_pt = (Properties) session.getAttribute(sCookieName);
                // Adopting the portal object also switches cookieName, so setSessionPropName and
                // the clustering write at the end of service use the portal attribute. Copying
                // "loggedin" to "iclientloggedin" makes loggedIn() treat a portal sign-on as
                // logged in here.
                if (super_properties_pt != null) 
                {
                	super_properties_pt.put("RunningInPortal",new Boolean(true));
                    if (super_properties_pt.getProperty("loggedin") != null)
                    {
                        super_properties_pt.put("iclientloggedin","true");
                    }
                    
                    super_properties = super_properties_pt;
                    cookieName = sCookieName;
                    
                }
            }
            
            // force the creation of a properties object
            // before anything else can happen!
            if (super_properties == null) 
              super_properties = getDefaultSessionProp(req);
            // Site-level tools properties, when present for the site named in the request, are
            // loaded into the global PSProperties on every request.
            Properties smc_tools_prop =
              PSAuthenticator.getToolsProperties(WebProfile.getSiteName(reqInner));
            if (smc_tools_prop != null)
              PSProperties.loadProperties(smc_tools_prop);

            try
            {
			int nIDDA= 0;
			
			String strICSid = null;
			
            // The session id is recorded only when the container has just created the session.
            if (session.isNew())
            {
                //Adding the session id here. This will tell us if
                //the session is newly created
				super_properties.put("sessionId",session.getId());
            }
            
            //use different prop for different user uniquely
            phandle.setSessionPropName(cookieName);

            if (super_properties.getProperty("psHome") == null)
                PSAuthenticator.setPSHome(super_properties,req);

			phandle.setClientDN(req,super_properties);

            // Integer.valueOf throws NumberFormatException for a non-numeric IDDA. The surrounding
            // try has only a finally, so such an exception leaves service after the log and perf
            // finally blocks run.
            if (PSHttpUtil.getFieldValue(super_properties, "IDDA") != null) 
                nIDDA = Integer.valueOf(PSHttpUtil.getFieldValue(super_properties, "IDDA")).intValue();
            // Trace level for this request's logging; 0 when IDDA is not configured.
            logger.setTrace(nIDDA);
        
            loggerMsg = PSHttpUtil.doIDDALogging("psc.service", "", null, req, super_properties);
            logger.info(loggerMsg, 1);
                
            // ICSID validation of posted requests on existing sessions, unless ICSID is set to false
    		boolean bCheckICSid = true;
			// The check runs unless ICSID is configured as "false" in any case. It also requires
			// PSHttpUtil.checkGetPost to accept the request and the session not to be new, so the
			// first request of a session is never checked.
			strICSid = PSHttpUtil.getFieldValue(super_properties, "ICSID");
	        if (strICSid != null && strICSid.equalsIgnoreCase("false")) {
	            bCheckICSid = false;
	        }
            // A request carrying ICStateNum counts as coming from a generated page and must send
            // an ICSID equal, ignoring case, to EncryptICSid of the session id. A request without
            // ICStateNum passes. For example, ICStateNum=4 with no ICSID sends the browser to
            // "?cmd=logout"; the same post with a matching ICSID continues.
            if (bCheckICSid && PSHttpUtil.checkGetPost(req) && !session.isNew()) {
				 bValidPostRequest = false;
	    		 String strICStateNum=req.getParameter("ICStateNum");
				 String strICId=req.getParameter("ICSID");
				 String encryptedSid = PSHttpUtil.EncryptICSid(session.getId());
				 boolean bPIAGeneratedPage = (strICStateNum == null) ? false: true;
				 boolean bValidICSid = (strICId != null && encryptedSid.equalsIgnoreCase(strICId)) ? true : false;
				 if(bPIAGeneratedPage && bValidICSid){
				    bValidPostRequest = true;
				 }
				 else if(!bPIAGeneratedPage) {
				    //requests not generated by a PIA page are let through
				    bValidPostRequest = true;
				 }
				
				 if (!bValidPostRequest) {
					logger.warning("Detected invalid ICSID, redirect to logout.", 1);
	                String servlet_full_loc =  PSHttpUtil.getServletFullLoc(req, super_properties);
	    			response.sendRedirect(servlet_full_loc+"?cmd=logout");
	    			return;
				 }
            }
            
	        boolean bAJAX = false;
			// Three session flags with different defaults: AJAX and AJAXConsole are on only when
			// set to "true", while type-ahead is on unless set to "false". onActionGen reads AJAX
			// differently and treats a missing value as enabled.
			String AJAX = PSHttpUtil.getFieldValue(super_properties, "AJAX");
	        if (AJAX != null && AJAX.equalsIgnoreCase("true")) {
	            bAJAX = true;
	        }
            
	        boolean bTypeAhead = true;
			String bTypeAheadValue = PSHttpUtil.getFieldValue(super_properties, "EnableTypeAheadSuggestion");
	        if (bTypeAheadValue != null && bTypeAheadValue.equalsIgnoreCase("false")) {
	        	bTypeAhead = false;
	        }
	        
	        boolean bAJAXConsole = false;
	        String AJAXConsole = PSHttpUtil.getFieldValue(super_properties, "AJAXConsole");
	        if (AJAXConsole != null && AJAXConsole.equalsIgnoreCase("true")) {
	        	bAJAXConsole = true;
	        }
	        
			// Optional RPS settings object stored in the session properties; req.init receives it
			// with the properties.
			RPSSettings rpsSettings = (RPSSettings)PSHttpUtil.get(super_properties, "RPSSettings");
    		
            try {
                // req.init throws RuntimeException for a site name it cannot use. The handler
                // below then writes the fixed site-name message through readFileAndCleanUp and
                // logs the exception text instead of continuing.
                req.init(super_properties, rpsSettings);
			}
            catch (RuntimeException ex) {
			        
                String x1 = "<b>This is not a valid site. The site name is case sensitive.";
                this.psHttpUtil.readFileAndCleanUp(req, response, super_properties, null, null, x1, PSAuthenticator.getAuthTokenDomain(super_properties));
                logger.error(ex.getMessage(), 1);
                return;
            }
            // verify that the authentication details are configured
            if (!phandle.isConfigured(super_properties, req) && !phandle.setSessionConfig(req, response))
                   return;
            // Read only after req.init, so cmd comes from the initialized wrapper. It may be null,
            // and every comparison below uses "literal".equalsIgnoreCase(cmd) so null matches
            // nothing.
            cmd = req.getParameter("cmd");
            // Returns the perf object for this request or null. The transaction, its contexts and
            // sExtraData exist only when it is non-null, and both finally blocks check for that.
            ps_Perf= PIAPerfUtil.reinitializePSPerf(req, super_properties);
           
  			PIAPerfUtil.setupPerfForPIA(req, response, super_properties);
			
            if (null != ps_Perf) { 
            	if (Logger.isLoggable(PSLevel.FINER)) {
                	logger.finer("PIA: IPSPerf Initialized", 129);
            	}
            	   // The numeric ids passed to newTransaction and to the context set calls are
            	   // used as they stand and must match what the perf monitor expects.
            	   ps_PerfTrans= ps_Perf.newTransaction(1, 101, 20);
            	   ps_Ctx  = ps_PerfTrans.newContexts();
            	   PIAPerfEnv pe = PIAPerfUtil.getPSPerfEnv(req, super_properties);
            	   sExtraData = reqInner.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
            	   sExtraData += req.getRequestURI();
            	   sExtraData += (req.getQueryString() != null)? "?" + req.getQueryString() : "";
				   ps_Ctx.set(2, 1, 
                          (cmd != null) ? cmd: "");
				   ps_Ctx.set(0, 3, 
					      req.getSession(false).getId());
				   ps_Ctx.set(1, 2, 
					      pe.getClientIP());
		    	   // The start time recorded when service was entered is passed here, so the
		    	   // transaction covers the whole request rather than starting at this line.
		    	   ps_PerfTransInst = ps_PerfTrans.start(startTime, 0, null, ps_Ctx,sExtraData);
            } 
     		else if (Logger.isLoggable(PSLevel.FINER)) {
          	   logger.finer("PIA: IPSPerf not Initialized", 129);
            }
     		
			// A PortalRegistryName request parameter or header forces RunningInPortal on, even if
			// the session properties said otherwise.
			if ( req.getParameter("PortalRegistryName")!=null ||
				 req.getHeader("PortalRegistryName")!=null ) {
				super_properties.put("RunningInPortal", new Boolean(true));
			}
            
            String defaultContentType = PSHttpUtil.getFieldValue(super_properties, "defaultContentType");
            
            PSHttpUtil.getServletFullLoc(req, super_properties);

            //check for the duplicate cookies problem.
            if (!phandle.checkForDuplicateCookies(req, response, super_properties))
                return;


            //handle Performance Test Pages
			String ptpUniqueURL = PSHttpUtil.getFieldValue(super_properties, "ptperf_test_page_url");
            // Kept for the ping-image test and the performance-test-page test that follow.
            String thisURI      = req.getRequestURI();

            if (Logger.isLoggable(PSLevel.FINER)) {
		        logger.finer("PS Ping: Request URI =" +thisURI, 129);
            }

			// B2 is set again only in doOutput for performance test pages, so clearing it here
			// keeps an old value from leaking into this request.
			req.set_B2Timer(null);  //Reset the B2Timer to null, this 
									//new request is not a B2/B3 test page

            //check if the psping_result is the uri , if so, 
            //only handle the request as statistics and return.
			int ix  = thisURI.indexOf("psping_result.gif");
			// Ping-image requests are answered here and never reach the cmd dispatch. A perf event
			// is sent only when the browser's PpmStateNum is below the saved page state number.
			if (ix > 0) {
                if (Logger.isLoggable(PSLevel.FINER)) {
		            logger.finer("PS Ping result: Found URI: psping_result.gif", 129);
                }

		    	boolean bIsValidRedirect = false;

				try
				{
					// Builds a throwaway request info on the session's JBEntry only to read the
					// saved page state number. A missing JBEntry or any other failure falls into
					// the catch and disables the event.
					JBEntry tmpJB = (JBEntry)(super_properties.get("JBridge"));

					CPSHttpRequest tmpReq = new CPSHttpRequest(req, m_bJRUN, this.customHeaders);
					CPSHttpResponse tmpRes = new CPSHttpResponse(response);

                    String urlLoc = getURLLoc(req, super_properties);

					String sBrowserType  = super_properties.getProperty("browserType");
					String sBrowserVersion = super_properties.getProperty("browserVersion");
		    		String sBrowserPlatform = super_properties.getProperty("browserPlatform");
		            String sBrwsrComp = this.psHttpUtil.getBrowserCompression(req, super_properties);
					String authTokenDomain = PSAuthenticator.getAuthTokenDomain(super_properties);

					ICRequestInfo tmpReqInfo = tmpJB.SetRequestInfo(tmpReq, tmpRes, urlLoc, 
										        sBrowserType, sBrowserVersion, 
										        sBrowserPlatform, sBrwsrComp, 
										        authTokenDomain, phandle.runningInPortal(req),
										        super_properties.getProperty("USERID"), 
										        req.getHeader("accept-language"), nIDDA, 
										        PSHttpUtil.getSessionId(session, super_properties), bAJAX, 
										        bAJAXConsole, bTypeAhead);										        	


					JBStatusBlock tmpBlock=tmpJB.getRequestedStatusBlock(tmpReqInfo);

					// Example: saved state 7 and PpmStateNum=5 give a valid redirect and the event
					// is sent; PpmStateNum=7, a missing parameter or a non-numeric one (which
					// throws into the catch) send nothing.
					int nSavedStateNum=tmpBlock.getSavedPageStateNum(tmpReqInfo.getICType());
					String sBrwsrStateNum = req.getParameter("PpmStateNum");
					if (sBrwsrStateNum!=null) {
						int nBrwsrStateNum=Integer.parseInt(sBrwsrStateNum);			
						if (nBrwsrStateNum<nSavedStateNum)		
							bIsValidRedirect = true;
					} 
				}
				catch (Exception e)
				{
					//unable to determine if it is a valid redirect,
					//so we simply disable the perf mon redirect!
					logger.error("error analyzing PSPing redirect for PerfMon: " + e.getMessage(), 129);
					bIsValidRedirect = false;
				}
	    	
				if (Logger.isLoggable(PSLevel.FINER)) {
			        logger.finer("psping_result.gif request will send event = " + bIsValidRedirect, 129);
			    }

				if (bIsValidRedirect)
				{

					// Each timing parameter defaults to 0 when absent. The values go to
					// sendPsPingPerfMonEvent, which multiplies the four component times by 1000;
					// tot is passed but not reported there.
					String val = req.getParameter("tot");
					double tot = (val != null)? Double.parseDouble(val):0;
                    val = req.getParameter("brt");
					double brt = (val != null)? Double.parseDouble(val):0;

                    val =req.getParameter("wbt");
					double wbt = (val != null)? Double.parseDouble(val):0;

					val =req.getParameter("apt");
					double apt = (val != null)? Double.parseDouble(val):0;

					val =req.getParameter("dbt");
					double dbt = (val != null)? Double.parseDouble(val):0;
                    
					sendPsPingPerfMonEvent(req, super_properties, tot, brt, wbt, apt, dbt);
				}

            
				// The single pixel is always returned, whether or not an event was sent, with
				// no-cache so the browser requests it again each time. The return still runs both
				// finally blocks.
				response.addHeader("Content-Type", "image/gif");
				response.addHeader("Cache-Control","no-cache");
				response.setContentLength(g_SinglePixel.length); 
				response.getOutputStream().write(g_SinglePixel, 0, g_SinglePixel.length);
				
				return;
			}
			
            // A performance test page is recognised when the configured unique URL appears in the
            // URI after its first character. The flag on the request drives timer collection in
            // onActionGen and timestamp substitution in doOutput.
            if ((ptpUniqueURL != null) && (thisURI !=null) && (thisURI.indexOf(ptpUniqueURL) > 0)) { 
                  if (Logger.isLoggable(PSLevel.FINER)) {
                      logger.finer("PS Ping: Found Performance Test Page, URI:" +ptpUniqueURL, 129);
                  }
                  req.set_PerfTestPage(true);
				  
           }
           else {
              //Reset this object. It is used to keep track of this request is
                        //part of the B1/B2/B3 or not.
                req.set_PerfTestPage(false);

                //Also reset B1. This timer is used only when requests are part of B1.
				req.set_B1Timer(null);
            }

			try
			{
				String icElementNum = req.getParameter("ICElementNum");
			
                	if (ps_Ctx != null) {
		    	    ps_Ctx.set(2, 1, 
					 	(cmd != null) ? cmd: "");
                	}     
				// Port suffix such as ":8000" for port 8000; it is stored on the servlet instance
				// and is not reset to "" when a later request arrives on port 80.
				if(req.getServerPort() != 80)
					port = ":"+Integer.toString(req.getServerPort());
                           		
				String content_type = req.getContentType();
				// Any multipart/form-data body is treated as a file upload regardless of cmd and
				// returns right after. Returning here also skips the lastAccess bookkeeping after
				// the dispatch. onAttach simply calls onAddAttach, so both branches run the same
				// code.
				if (content_type !=null && content_type.toLowerCase().startsWith("multipart/form-data")) {
	    	    	if ("attach".equalsIgnoreCase(cmd)) 
						this.onAttach(phandle,req,response, query_string, icElementNum);
					else
						this.onAddAttach(phandle,req,response, query_string, icElementNum);
	                return;
	            }
                else if(defaultContentType!=null&&!"login".equalsIgnoreCase(cmd)&&!"viewconfig".equalsIgnoreCase(cmd)&&"viewsprop".equalsIgnoreCase(cmd)) {
					response.setContentType(defaultContentType + ";charset=UTF-8");
                }
					
        	    	// Stored on the request for every non-multipart request, including a null
        	    	// value when no default is configured.
        	    	req.setDefaultContentType(defaultContentType);
				
					// The frame-break script text is kept in the session properties whenever the
					// request runs inside the portal.
					if (phandle.runningInPortal(req)) {
						super_properties.put("framebreak",
		    					                   "if (top != self) top.location = location");
						}

					// Expiration headers are set up front for the commands that answer with fixed
					// pages, so those pages are not reused from a browser cache.
					if("login".equalsIgnoreCase(cmd) || "error".equalsIgnoreCase(cmd) ||
						"start".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd) ||
						"viewconfig".equalsIgnoreCase(cmd) || "viewsprop".equalsIgnoreCase(cmd) || 
						"userprofile".equalsIgnoreCase(cmd) || "logout".equalsIgnoreCase(cmd) || 
						"resetLog".equalsIgnoreCase(cmd))
                    	PSAuthenticator.setExpiration(super_properties, response);
					
					// Direct login: bDirectLink is false and bLogin is true. The boolean result is
					// ignored because onLogin has already written the response or redirect it
					// needs.
					if("login".equalsIgnoreCase(cmd)) 
						this.onLogin(phandle,req,response,query_string, icElementNum, false, true);
					else if("logout".equalsIgnoreCase(cmd))
					{
						// logout is synchronised on the session
						synchronized(session.getId().intern())
						{
							phandle.onLogout(req,response);
						}
					}
					else if("error".equalsIgnoreCase(cmd))
						phandle.handleException(req,response);
					else if("reloadconfig".equalsIgnoreCase(cmd))
						phandle.onReloadConfig(req,response,this.config);
					else if("resettimeout".equalsIgnoreCase(cmd))
						phandle.onResetTimeout(req,response);
					else if("viewconfig".equalsIgnoreCase(cmd))
						phandle.onViewConfig(req,response,this.config);
					else if("viewsprop".equalsIgnoreCase(cmd))
						phandle.onViewSessionProp(req,response);
					else if("start".equalsIgnoreCase(cmd))
						this.onStart(phandle,req,response,query_string,icElementNum);
					else if("userprofile".equalsIgnoreCase(cmd))
                        this.onUserProfile(phandle,req,response,query_string,icElementNum);
					else if("expire".equalsIgnoreCase(cmd))
						phandle.onExpire(req,response);
					else if("attach".equalsIgnoreCase(cmd))
	                    this.onAttach(phandle,req,response, query_string, icElementNum);
				    else if("addattach".equalsIgnoreCase(cmd))
					    this.onAddAttach(phandle,req,response, query_string, icElementNum);
                    else if("viewattach".equalsIgnoreCase(cmd))
					    this.onViewAttach(phandle,req,response, query_string, icElementNum);
				    else if("detachattach".equalsIgnoreCase(cmd))
					    this.onDetachAttach(phandle,req,response, query_string, icElementNum);
					else if("switchuser".equalsIgnoreCase(cmd)) {
						// After switching user, the browser is redirected to the ruri parameter
						// only when isSameSiteRedirect accepts it. Otherwise a small placeholder
						// HTML page is written. For example, ruri "/psc/ps/E/X" is followed, while
						// an absolute URL whose host differs from the request's server name gets
						// the placeholder.
						phandle.onSwitchUser(req, response);

						String strRedirectBack = req.getParameter("ruri");
						if (strRedirectBack != null &&
						    strRedirectBack.length() > 0 &&
						    isSameSiteRedirect(strRedirectBack, req.getServerName()))
						   response.sendRedirect(strRedirectBack);
						else {
						   response.setContentType("text/html; CHARSET=UTF-8");
						   java.io.Writer resp = response.getWriter();
						   resp.write("<html><body>");
						   resp.write("This space left blank intentionally");
						   resp.write("</body></html>");
						}
					}
					//reset the log with the configured log level
					else if("resetLog".equalsIgnoreCase(cmd))
						phandle.onResetlog(req, response, this.Log);
					else
					{
						// Any other command, including null, is treated as a page request and
						// labelled "View Page" in the perf context.
						if (ps_Ctx != null)
						     ps_Ctx.set(2, 1,"View Page");

						PSHttpUtil.getFieldValue(super_properties,"threadDelay");
						PSHttpUtil.getFieldValue(super_properties,"singleThreadNS");
						boolean bCreateCacheBlobOnly = false;
						// "createblob" makes onActionGen stop after processing and return a
						// redirect to the portal URI with cmd=sendOriginalRequest instead of page
						// content.
						if ("createblob".equalsIgnoreCase(cmd)) 
		  				{	
							bCreateCacheBlobOnly = true;
		   				}
						PIAResult piares = null;
						//if multiple browser requests of one session arrive at the same time,
						//this synchronized block makes them execute one at a time.
						synchronized (session.getId().intern())
						{
							piares = this.onAction(phandle, req, response, false ,null, null, null,bCreateCacheBlobOnly);
						}
		            	this.doOutput(piares, phandle, req, response);
				    }
            }
			catch (PsftSwitchUserException pssue)
			{

				// A switch-user attempt that is not allowed ends in a logout with
				// LogoutReason=IllegalSwitchUser, through the portal URI when running in the
				// portal or through a relative URL that the browser resolves against the current
				// servlet path.
				if (phandle.runningInPortal(req)) {
					response.sendRedirect(PSHttpUtil.getPortalURI(req)+"?cmd=logout&LogoutReason=IllegalSwitchUser");
					return;
				}

				response.sendRedirect("?cmd=logout&LogoutReason=IllegalSwitchUser");
				return;
			}

			catch(JoltException jolte) {
                //if we are here it means that the app server
                //connections are not responding.
               loggerMsg = PSHttpUtil.doIDDALogging("psc.service.JoltException", "", jolte, req, super_properties);
               // NetUtils.authorizedTimeOutMsg is static and is cleared right after being read, so
               // only the first failing request after it is set shows that text. The combined
               // message is kept as "crashServerInfo" for the error page that handleException
               // produces.
               logger.info(loggerMsg, 513);
			   logger.error(jolte.getMessage(), 513);
               logger.error("Web Server last connected " + reqInner.getServerName() + ":" + reqInner.getServerPort(), 513);
               String sSc = "Please make sure Webserver and Appserver are up." +
                            "<br>" +  //we set this as a new line in our error page
                            NetUtils.authorizedTimeOutMsg;
               
               NetUtils.authorizedTimeOutMsg = null;
               super_properties.put("crashServerInfo", sSc);
			   logger.error(sSc, 513);


				if (phandle.runningInPortal(req)) 
                {
					new Escaper (Escaper.URL);
				    
					// In the portal the browser is sent to this servlet's cmd=error with a fixed
					// message in the query string instead of rendering the error page in place.
					response.sendRedirect( PSHttpUtil.getServletFullLoc(req, super_properties) + 
						 "?cmd=error&crashServerInfo=" + 
						 "Please make sure Webserver and Appserver are up.");
					return;
                }
                else
                {	
						phandle.handleException(req, response);
				}
				return;

			}
		    catch (SocketException sockex) {
                //the client connection is gone; nothing to report
                return;
            }
		    catch (ProtocolException protocolex) {
                //the client connection is gone; nothing to report
                return;
            }
		    catch (InterruptedIOException interruptedex) {
                //the client connection is gone; nothing to report
                return;
            }
            catch(IOException ioe) {
                //Client may have closed a partially loaded page
                //ie, if the user stopped the load of a link...
				String sErr = ioe.toString().toLowerCase();
                
				if ((sErr.indexOf("connection reset by peer") == -1) &&
                    (sErr.indexOf("broken pipe") == -1) &&
                    (sErr.indexOf("there is no process to read data written to a pipe.") == -1) &&
                    (sErr.indexOf("A connection with a remote socket was reset by that socket") == -1)) {


                    loggerMsg = PSHttpUtil.doIDDALogging("psc.service.IOException", "", ioe, req, super_properties);
                    logger.info(loggerMsg, 1);
                    if (session!=null) {
						synchronized(session.getId().intern())
						{
							phandle.handleException(req,response);
						}
                    }
		    		else
					{
						phandle.handleException(req,response);
					}

                }
                return;
            }
	    	catch(IllegalStateException ise){
	    		// An IllegalStateException, such as one raised by a session that is no longer
	    		// valid, sends the browser to a relative "?cmd=logout".
	    		response.sendRedirect("?cmd=logout");
				return;
	    	}
            catch(Exception e) {
               // Every other exception is logged with request details and answered with
               // handleException, which runs under the session lock like the request itself.
               loggerMsg = PSHttpUtil.doIDDALogging("psc.service.Exception", "", e, req, super_properties);
			   logger.warning(loggerMsg, 1);
			   logger.error(e.getMessage(), 1);
               logger.error("Web Server last connected " + reqInner.getServerName() + ":" + reqInner.getServerPort(), 1);

               String crashServerInfo = "Please make sure Webserver and Appserver are up." +
							 "<br>" + e.toString();
                NetUtils.authorizedTimeOutMsg = null;
                
				if (session!=null) {
					synchronized(session.getId().intern())
				 	{
						phandle.handleException(req,response);
					}
				}
				else
				 {
					phandle.handleException(req,response);
				 }
				return;

            }

				try {

					// Reached only when the dispatch finished without returning; uploads and every
					// catch above return first and skip this bookkeeping.
					String uri       = req.getRequestURI();
					String test_page = PSHttpUtil.getFieldValue(super_properties, "timeoutWarningScript");

                    //save the last access time unless this is the timeout warning script
                    //or cmd is "logout" or "expire"
                    if ((uri == null || uri.indexOf(test_page) == -1) && (cmd == null || (!"logout".equalsIgnoreCase(cmd) && !"expire".equalsIgnoreCase(cmd)))) {
						Date lastAccess = new Date();
						super_properties.put("lastAccess",lastAccess);
					}

					if (super_properties.getProperty("psHome") == null)
						PSAuthenticator.setPSHome(super_properties,req);
					
					// With clustering configured the same object is stored again under cookieName,
					// which is the portal attribute when service adopted that one. Any exception
					// here, including a missing setting, is swallowed so the page already sent is
					// not disturbed.
					if(PSHttpUtil.getFieldValue(super_properties, "isClusteringConfigured").equalsIgnoreCase("true")){
						session.setAttribute(cookieName,super_properties);
					}
				}
				catch(Exception e) {
					// failures while updating the session bookkeeping are ignored
				}		
            }
		    finally {
				// Exit log line, written on every path inside the outer try, including early
				// returns.
				if (bEnabled) {
								if (query_string != null && query_string.length() > 0)
									this.Log.log("<<<< psc.service, remote=" + reqInner.getRemoteAddr() + 
												 ", duration=" + (System.currentTimeMillis() - logNanoSec) + "" +
												 ", " + reqInner.getMethod() + " " + reqInner.getRequestURI() + "?" + query_string);
								else
									this.Log.log("<<<< psc.service, remote=" + reqInner.getRemoteAddr() + 
												 ", duration=" + (System.currentTimeMillis() - logNanoSec) + 
												 ", " + reqInner.getMethod() + " " + reqInner.getRequestURI());
				}
			}

        		} 
		finally {
		// Performance Monitoring enabled. Closing the Transaction instance when the call is over.
		if (null != ps_PerfTransInst) {
  		   // Counters reported when the transaction stops: content length and HTTP status from the
  		   // perf wrapper, the retrieved-content count and pagelet flag that onActionGen stored as
  		   // response attributes, each defaulting to 0 when missing.
  		   IPSPerfParams chargeParams = ps_PerfTrans.newParams();
		   try {
				
				chargeParams.setCounter(0, adstResponse.getContentLength());
				chargeParams.setCounter(1, adstResponse.getStatus());
				Integer count = (Integer)
					(adstResponse.getAttribute("PiaRequest.ContentCount"));
				chargeParams.setCounter(2, (count != null) ? count.intValue():0L);
				Boolean ispglt = (Boolean)
				(adstResponse.getAttribute("PiaRequest.IsPagelet"));
				chargeParams.setNumeric(3, (ispglt != null && ispglt.booleanValue()) ? 1L:0L);
				
		   }
           catch (Exception got) {
               logger.error("error in performance reporting" + got.getMessage(), 129);
           }
           finally {
           		// stop is in a finally so the transaction is closed even when reading the counters
           		// fails.
           		ps_PerfTransInst.stop(1, chargeParams, ps_Ctx, sExtraData);
           }
		}
		 
		// Runs on every path that entered the outer try, even when super_properties is still null
		// because the profile check returned early.
		PIAPerfUtil.finishPerf(req, super_properties);
	 }
		 
    }	
    

	
 /**
  * Authenticates the request and decides where the user goes next. It returns true only when the
  * caller should go on to process the page itself; false means authentication failed or this
  * method already answered with a redirect or a page. bDirectLink and bLogin are passed unchanged
  * to PSAuthenticator.authenticate.
  */
 private boolean onLogin(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest , PSHttpServletResponse response , String queryString , String icElementNum, boolean bDirectLink, boolean bLogin)
	 throws IOException, ServletException 
 {
		HttpSession session = psrequest.getSession(false);
		
		// property container
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName==null)
			 sessionPropName = psHttpUtil.getSessionPropName(psrequest, "icSessionProp");
		Properties icSessionProp = (Properties)	session.getAttribute(sessionPropName); 

		
		// pathInfo is reduced to the part after the current site home. Example: home "/ps" and
		// pathInfo "/ps/E/H/c/X.GBL" give index 0 + 1 + 3 = 4, so "E/H/c/X.GBL". A pathInfo equal
		// to the home, or null, becomes null; one not containing the home is kept unchanged.
		String pathInfo = psrequest.getPathInfo(); //relative to servlet prepare
		String currpsHome=psHttpUtil.getCurrpsHome(psrequest);
		if (pathInfo!=null&&!pathInfo.equalsIgnoreCase(currpsHome)){
			int pos=pathInfo.indexOf(currpsHome);
			if (pos!=-1)
				pathInfo = pathInfo.substring(pathInfo.indexOf(currpsHome)+1+currpsHome.length(), pathInfo.length());
		} else{
			pathInfo=null;
		}
		
		// On failed authentication the query string and path info are saved only when the request
		// has no cmd parameter, so a request like cmd=login is never replayed. The login flags are
		// then removed so loggedIn() reports false until a later sign-on succeeds.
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
		
		// Recorded for later requests; the bInPortal value also suppresses the redirect further
		// down.
		boolean bInPortal = psAuthenticator.runningInPortal(psrequest); // PIA thru portal, iclient or not from portal?
		icSessionProp.put("RunningInPortal",new Boolean(bInPortal)); // save result into sess prop
		
		session = psrequest.getSession(false);
		String strAfterLoginQS = icSessionProp.getProperty("AfterLoginQS");
		String strAfterLoginPI = icSessionProp.getProperty("AfterLoginPI");
		
		// The saved path info and query string are used once and then replaced with "". A saved ""
		// still replaces pathInfo because only null is tested, and the redirect builder below
		// treats an empty path like no path.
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
		session = psrequest.getSession(false);
		if (session == null)
			return(false);
		// loggedIn() looks for this flag, so from here on onStart, onActionGen and the attachment
		// handlers skip another login.
		icSessionProp.put("iclientloggedin", "true");
		
		 // initialize clear list 
		 String DFT_HDLR = "DefaultMessageHandler";
		 JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
		 // The if decides only what old is. addAssociatedObject runs whenever a net session exists
		 // and installs a new ClearlistMessageHandler that wraps the previous plain handler, or
		 // null when the previous one was already a ClearlistMessageHandler or not a
		 // ServiceMessageHandler.
		 if (jb != null && jb.getSession() != null) {
		 	 NetSession netssn = jb.getSession();
		 		Object assoc = netssn.getAssociatedObject(DFT_HDLR);
		 		ServiceMessageHandler old = null; 
		 		if (assoc instanceof ServiceMessageHandler && 
									!(assoc instanceof ClearlistMessageHandler) )
						old = (ServiceMessageHandler) assoc;
						netssn.addAssociatedObject(DFT_HDLR,
								new ClearlistMessageHandler(old));
		}
		

		// Outside the portal the sign-on outcome is checked in a fixed order: a non-empty result
		// document first, then an expired password, then a positive number of days left. The first
		// match serves its page and returns false.
		if (!psAuthenticator.runningInPortal(psrequest)){
			// not running in portal forward to one of the handlers
			String signonresultdocPage=PSHttpUtil.getFieldValue(icSessionProp, "signonresultdoc_page");
			String passwordexpiredPage=PSHttpUtil.getFieldValue(icSessionProp, "passwordexpired_page");
			String passwordwarningPage=PSHttpUtil.getFieldValue(icSessionProp, "passwordwarning_page");
			icSessionProp.put("userprofilelink",icSessionProp.getProperty( "servletFullLoc")+"?cmd=userprofile");
			icSessionProp.put("homelink",icSessionProp.getProperty( "servletFullLoc")+"?cmd=start");
			String strResultDoc = icSessionProp.getProperty( "resultDoc");
			int nPwdDaysLeft = 0;
			if (strResultDoc.length() > 0){
				//forward to signonresultdoc_page
				psHttpUtil.readFile(icSessionProp, psrequest,response,signonresultdocPage);
				return false;
			}else if (icSessionProp.getProperty( "pwdExpired") != null && icSessionProp.getProperty( "pwdExpired").equalsIgnoreCase("true")){
				//forward to the expired password page
				psHttpUtil.readFile(icSessionProp, psrequest,response,passwordexpiredPage);
				return false;
			}else if (icSessionProp.getProperty( "pwdDaysLeft") != null ){
				nPwdDaysLeft = Integer.valueOf(icSessionProp.getProperty( "pwdDaysLeft")).intValue();
				if ( nPwdDaysLeft > 0){
					//forward to the password warning page
					psHttpUtil.readFile(icSessionProp, psrequest,response,passwordwarningPage);
					return false;
				}
			}
		}
		
		// check whether Oracle Application Server env 
		String strOssoUserDn = psrequest.getHeader("Osso-User-Dn");
		// Stored so loggedIn() can require later requests to carry the same header value.
		if (strOssoUserDn != null) {
			icSessionProp.put("Osso-User-Dn", strOssoUserDn);
		}

		String servletLoc=PSHttpUtil.getServletFullLoc(psrequest,icSessionProp);
		String defaultContentType = PSHttpUtil.getFieldValue(icSessionProp, "defaultContentType");
	
		String start_page=PSHttpUtil.getFieldValue(icSessionProp, "start_page");
		String redirect = "";
		String sQueryString=queryString;
		
		// Builds the query part of the redirect. Examples: "a=1" without a sessionId parameter
		// becomes "a=1&", with one it stays "a=1", any query containing "cmd=login" becomes
		// "cmd=start", and a null or one-character query becomes "cmd=start".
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
		
		// The path is added back: servletLoc + pathInfo alone when the path has a content ID and
		// the query is exactly "cmd=start", else servletLoc + pathInfo + "?" + query, or
		// servletLoc + "?" + query without a path. Example: servletLoc "LOC/", pathInfo "E/X",
		// query "a=1&" give "LOC/E/X?a=1&".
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
		String PIADirect = icSessionProp.getProperty("PIADirect");

		// No browser redirect is sent for direct portal calls or in the portal, or when the query
		// carries both userid= and pwd=, byPassSignOn is "true", or the query has disconnect=y.
		if ((PIADirect!=null&&PIADirect.equalsIgnoreCase("true"))||
			bInPortal){
			bRedirect=false;
		}
		
		String byPassSignOn = PSHttpUtil.getFieldValue(icSessionProp, "byPassSignOn");
	
		// disable direct redirect if it is logoff xml link
		boolean bxmllink=false;
		if (queryString!=null&&queryString.indexOf("disconnect=y")!=-1)
			bxmllink=true;
		if ((sQueryString!=null&&sQueryString.indexOf("userid=")!=-1)&&
				(sQueryString!=null&&sQueryString.indexOf("pwd=")!=-1)||
				byPassSignOn.equalsIgnoreCase("true")||
				bxmllink
				) {
			bRedirect=false;
		}

		// A separator is always appended: "LOC/?cmd=start" becomes "LOC/?cmd=start&", and
		// "LOC/E/X?a=1&" becomes "LOC/E/X?a=1&&". The dupCookieCheck flag is set in the session
		// properties once this redirect is sent.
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
				icSessionProp.put("dupCookieCheck","needed");
			}
			return false;
		}
		else if ("login".equalsIgnoreCase(psrequest.getParameter("cmd")))
		{
			// An explicit cmd=login whose path info yields no content type gets the start page and
			// false; every other case returns true so the caller goes on to generate the requested
			// page.
			String contentType = PSHttpUtil.getContentType(psrequest.getPathInfo());
			if (contentType==null) {
				psHttpUtil.readFile(icSessionProp, psrequest,response,start_page);
				return false;
			}
		}
			
		return true;
	}
	
/**
 * Serves the start page. Without a JBEntry in the session the expire page is served instead; a new
 * or not-logged-in session is first sent through onLogin, which may answer the request itself.
 */
private void onStart(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest , PSHttpServletResponse response , String queryString , String icElementNum )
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
			// The login check and onLogin run under the session lock so two requests of a new
			// session do not both sign on. lan and lanDir are emptied before signing on again.
			if (session.isNew() || !loggedIn(psAuthenticator,psrequest))
				{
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

/**
 * Same login sequence as onStart, but without the session-expiry check; it refreshes the
 * auth-expiry cookie and then serves the configured user profile page.
 */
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
	psAuthenticator.SetAuthExpireCookie(psrequest,response,false);
	psHttpUtil.readFile(icSessionProp, psrequest,response,startPage);
	
	}	
	
	/**
	 * Writes a cached Content object straight to the client and returns true once written. It
	 * returns false without writing when the cached object is not a Content or has no bytes, so
	 * the caller can produce the page normally.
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
		// Cached entries without a content type are sent as UTF-8 HTML; a stored encoding, such as
		// a compression format, is passed through as the Content-Encoding header.
		if (contentType == null)
			contentType = "text/html; CHARSET=UTF-8";
		
		response.setContentType(contentType);
		String encoding = content.encoding;
		if (encoding != null)
			response.setHeader("Content-Encoding", encoding);
		
		response.setContentLength(arrBytes.length);
		ServletOutputStream out = response.getOutputStream();

		// A client that disconnects mid-write is ignored, and closing is attempted either way;
		// true is returned even when the write was cut short.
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
	 * Builds a PIAResult from a cached Content object without writing anything; the bytes, stored
	 * headers and content type are copied so doOutput can send them like a freshly generated page.
	 * Returns null for a non-Content object or one without bytes.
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
		piaResult.getResponse().setContentType(content.contentType);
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
			String sessionPropName = psAuthenticator.getSessionPropName();
			if (sessionPropName==null)
				 sessionPropName = psHttpUtil.getSessionPropName(psrequest, "icSessionProp");
			Properties icSessionProp = (Properties)	session.getAttribute(sessionPropName); 
			CacheInfoImpl cacheInfo = new CacheInfoImpl(icSessionProp, psrequest);
			try
			{
				Cache cache = null;
				String pathInfo = psrequest.getPathInfo();
				// The handler is looked up by the request's path info; a resource gets a handler
				// only after CheckIfCachable registered one for that path.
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

	/**
	 * Normal page request: onActionGen receives a null queryString, which means the current
	 * request's query is used and PIADirect is cleared. A non-null result is then offered to
	 * CheckIfCachable.
	 */
	private PIAResult onAction(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest , PSHttpServletResponse response, boolean bResume, String sReturn, String attachDir, FileAttach fileAttach, boolean createCacheBlobOnly)
	 throws IOException, ServletException , Exception
 	{
		PIAResult piaResult = onActionGen(psAuthenticator,psrequest,response,null,bResume,sReturn, attachDir, fileAttach, createCacheBlobOnly);
			
			if (piaResult != null ) {
		 CheckIfCachable(psAuthenticator, psrequest,response,piaResult);
	 } // cachable
	return (piaResult);
}


	/**
	 * Produces a page for an arbitrary servlet URL sURL inside the current session, for a caller
	 * that wants content rather than an HTTP answer. A copy of the request gets sURL's query, path
	 * info and URI; the page comes from the cache or from onActionGen in direct mode, and a
	 * separate perf transaction records it. Returns null when there is no session or configuration
	 * fails.
	 */
	public PIAResult onActionDirect(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest,
			PSHttpServletResponse response, String sURL, boolean bTargetContent, boolean bRedirect)
			throws IOException, ServletException, Exception {
		long perfStartTime = System.currentTimeMillis();
		PSHttpServletRequest psrequestcopy = new PSHttpServletRequest(psrequest);
		PSHttpServletResponse responsecopy = response;
		PIAResult piaResult = null;
		HttpSession session = psrequestcopy.getSession(false);
		if (session == null)
			return null;
		IPSPerf perf = null;
		IPSPerfTrans perfTrans = null;
		IPSPerfTransInst perfTransInst = null;
		String sPerfExtraData = null;
		IPSPerfContexts ctx = null;
		Properties icSessionProp = null;
		int nStatus = 200;
		int nContentLength = 0;
		try {
			// Serialize requests that share the same session id
			synchronized (session.getId().intern()) {
				int nPosQS = sURL.indexOf("?");
				String queryString = "";

				if (nPosQS == -1) {
					nPosQS = sURL.length();
				} else {
					queryString = sURL.substring(nPosQS + 1, sURL.length());
				}
				psrequestcopy.setQueryString(queryString);

				// Unless the target's content is wanted, posted parameters are dropped so the
				// copied request does not resubmit the caller's form data.
				if (!bTargetContent) {
					psrequestcopy.clearPostParams();
				}

				// Check to determine if we actually have a PathInfo string
				// within the URL.
				int pos = sURL.indexOf("iclientservlet");
				String temp = "";
				if (pos != -1 && pos < nPosQS) {
					temp = sURL.substring(pos + 14, nPosQS);
				} else {
					pos = sURL.indexOf("/psc/");
					if (pos != -1 && pos < nPosQS) {
						temp = sURL.substring(pos + 4, nPosQS);
					}
				}

				if (temp.length() != 0) {
					pos = temp.indexOf("/");
					String pathInfo = temp.substring(pos, temp.length());
					psrequestcopy.setPathInfo(pathInfo);
				}

				// find the third '/', where the request URI starts
				int nPosURI = 0;

				for (int i = 0; i++ < 3 && nPosURI >= 0;) {
					nPosURI = sURL.indexOf("/", nPosURI + 1);
				}

				String strURI = sURL.substring(nPosURI, nPosQS);
				psrequestcopy.setRequestURI(strURI);

				// We will need the psAuthenticator object for all scenarios
				// within this method
				if (psAuthenticator == null) {
					String sessionPropName = PSHttpUtil.getSessionPropName(psrequestcopy, "icSessionProp");
					icSessionProp = (Properties) session.getAttribute(sessionPropName);
					if (icSessionProp == null) {
						if (PSHttpUtil.getFieldValue(icSessionProp, "serverInfo") != null
								&& !PSHttpUtil.getFieldValue(icSessionProp, "serverInfo").toLowerCase()
										.startsWith("apachejserv")) {
							icSessionProp = new PSSessionProp();
						} else {
							icSessionProp = new Properties();
						}
						session.setAttribute(sessionPropName, icSessionProp);
					}

					// Create the psAuthenticator instance.
					psAuthenticator = new PSAuthenticator(true, sessionPropName);
					psAuthenticator.setClientDN(psrequestcopy, icSessionProp);

					// Set the PS home if it is not set yet
					if (icSessionProp.getProperty("psHome") == null) {
						PSAuthenticator.setPSHome(icSessionProp, psrequestcopy);
					}

					// If we have still not setup the session configuration
					if (!(psAuthenticator.isConfigured(icSessionProp, psrequestcopy)
							|| psAuthenticator.setSessionConfig(psrequestcopy, responsecopy))) {
						return null;
					}
					icSessionProp.put("RunningInPortal", new Boolean(true));
				} else {
					String sessionPropName = psAuthenticator.getSessionPropName();
					icSessionProp = (Properties) session.getAttribute(sessionPropName);
					icSessionProp.put("iclientloggedin", "true");
				}
				// getPSPerf is used rather than reinitializePSPerf, so the perf object prepared
				// for the surrounding request is reused; a null means no perf data is recorded for
				// this call.
				perf = PIAPerfUtil.getPSPerf(psrequest, icSessionProp);

				if (perf != null) {
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("PIADirect: IPSPerf Initialized", 129);
					}
					perfTrans = perf.newTransaction(1, 106, 20);
					ctx = perfTrans.newContexts();
					PIAPerfEnv env = PIAPerfUtil.getPSPerfEnv(psrequest, icSessionProp);
					sPerfExtraData = psrequestcopy.getScheme() + "://" + psrequestcopy.getServerName() + ":"
							+ psrequestcopy.getServerPort() + psrequestcopy.getRequestURI()
							+ (psrequestcopy.getQueryString() != null ? "?" + psrequestcopy.getQueryString() : "");
					ctx.set(0, 3, psrequest.getSession(false).getId());
					ctx.set(1, 2, env.getClientIP());
					perfTransInst = perfTrans.start(perfStartTime, 0, null, ctx, sPerfExtraData);
				} else {
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("PIADirect: IPSPerf not Initialized", 129);
					}
				}

				// Check to start if we are clicking the logout link
				// -------------------------------------------------
				String cmd = psrequestcopy.getParameter("cmd");
				// A logout URL cleans up the session and returns the logout page as bytes inside
				// the PIAResult; nothing is written to the client here.
				if (cmd != null && "logout".equalsIgnoreCase(cmd)) {
					psAuthenticator.CleanUp(psrequestcopy, response, "");
					// Return the logout page
					String logoutPage = PSHttpUtil.getFieldValue(icSessionProp, "logout_page");
					byte[] retBin = this.psHttpUtil.readFileRetBin(icSessionProp, psrequestcopy, logoutPage);

					// Create a response
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					piaResult.setHTMLResponseBin(retBin);
					return piaResult;
				}

				// A redirect target is fetched as a GET with the same query string, so a POST body
				// is not replayed.
				if (bRedirect) {
					psrequestcopy.setMethod("GET");
					psrequestcopy.setQueryString(queryString);
				}
				try {
					// Java monitors are reentrant, so taking the same interned session lock again
					// inside the outer block does not deadlock.
					synchronized (session.getId().intern()) {
						piaResult = isPageInCacheDirect(psAuthenticator, psrequestcopy, responsecopy);

						if (piaResult != null) {
							// mark the page as served from the cache
							psrequest.setAttribute("psft.pt8.pia.PAGE_FROM_CACHE", "true");
							return piaResult;
						}
					}
					piaResult = onActionGen(psAuthenticator, psrequestcopy, responsecopy, queryString, false, null, null,
							null, false);
					// nStatus and nContentLength feed the perf counters in the finally: 302 with a
					// Location header for redirects, 200 with the byte length otherwise. Only
					// non-redirect results are offered to CheckIfCachable.
					if (piaResult != null) {
						if (piaResult.getRedirectURL() != null) {
							piaResult.getResponse().setHeader("Location", piaResult.getRedirectURL());
							nStatus = 302;
						} else {
							icSessionProp.put("bRedirected", "false");
							piaResult.getResponse().setHeader("Location", "");
							nStatus = 200;
							nContentLength = piaResult.getHTMLResponseBin().length;
							CheckIfCachable(psAuthenticator, psrequestcopy, responsecopy, piaResult);
						}
					}
					psrequestcopy.setPathInfo(null);
					return piaResult;

				} catch (JoltException e) {
					logger.error(e.getMessage(), 513);
					logger.error("Web Server last connected " + psrequestcopy.getServerName() + ":"
							+ psrequestcopy.getServerPort(), 513);
					// Appserver or webserver connection down.
					String crashServerInfo = "Please make sure Webserver and Appserver are up.";
					crashServerInfo += "<br>" + NetUtils.authorizedTimeOutMsg;
					NetUtils.authorizedTimeOutMsg = null; // reset
					icSessionProp.put("crashServerInfo", crashServerInfo);
					// Create a response and return the content
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					byte[] retBin = psAuthenticator.handleExceptionBin(psrequestcopy, response);
					piaResult.setHTMLResponseBin(retBin);

					return piaResult;

				} catch (SocketException e) {
					// On a socket error return a result without content
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					return piaResult;
				} catch (PsftSwitchUserException e) {
					// user switching must reach the caller
					throw e;
				} catch (Exception e) {
					logger.error(e.getMessage(), 1);
					logger.error("Web Server last connected " + psrequestcopy.getServerName() + ":"
							+ psrequestcopy.getServerPort(), 1);
					// Appserver or webserver connection down.
					String crashServerInfo = "Please make sure Webserver and Appserver are up.";
					crashServerInfo += "<br>" + e.toString();
					// Create a response and return the content
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					byte[] retBin = psAuthenticator.handleExceptionBin(psrequestcopy, response);
					piaResult.setHTMLResponseBin(retBin);

					return piaResult;
				}
			}
		} finally {
			// Perf counters are taken from the caller's perf wrapper, so the content count and
			// pagelet flag are the attributes onActionGen stored there.
			if (perfTransInst != null) {

				// Record results of the Request
				IPSPerfParams params = perfTrans.newParams();
				try {
					params.setCounter(0, nContentLength);
					params.setCounter(1, nStatus);
					Integer nContent = (Integer) response.getPerfMonResponse()
							.getAttribute("PiaRequest.ContentCount");
					params.setCounter(2, nContent != null ? nContent.intValue() : 0L);
					Boolean bPglt = (Boolean) response.getPerfMonResponse().getAttribute("PiaRequest.IsPagelet");
					params.setNumeric(3, bPglt != null && bPglt.booleanValue() ? 1L : 0L);

				} catch (Exception e) {
					logger.error("error in performance reporting" + e.getMessage(), 1);
				} finally {
					perfTransInst.stop(1, params, ctx, sPerfExtraData);
				}
			}
		}
	}


	/**
	 * Core page generation shared by onAction, onActionDirect and the upload resume path. It makes
	 * sure the user is logged in, returns a cached page when possible, configures the session's
	 * JBEntry from the session properties, replays a resubmitted page or calls processRequest, and
	 * then handles portal refreshes and a switch of user. It returns null when it has already
	 * answered the request itself, such as login, expired password or switch-user redirect;
	 * otherwise it returns a PIAResult holding a redirect URL or HTML bytes.
	 */
	private PIAResult onActionGen(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, String queryString, boolean bResume, String sReturn, String attachDir, FileAttach fileAttach, boolean createCacheBlobOnly) throws IOException, ServletException, Exception {

		String output = "";

		CPSHttpRequestFilter requestWrapperFilter = null;
		CPSHttpRequest requestWrapper = null;
		CPSHttpResponse responseWrapper = new CPSHttpResponse(response);
		ICService icService = null;
		ICRequestInfo reqInfo = null;
		HttpSession session = psrequest.getSession(false);
		// Without a session there is nothing to act on, so the user is logged out and the caller
		// gets null.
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
		// A PortalRegistryName header, real or extra, marks a portal template request, which
		// forces relative URLs off below.
		if (psrequest.getHeader("PortalRegistryName") != null || psrequest.getExtraHeader("PortalRegistryName") != null) {
			bHtmlTemplate = true;
		}

		// A null queryString is a normal browser request and clears PIADirect. A non-null one
		// comes from onActionDirect, so the session is marked as running in the portal and the
		// response wrapper is put into direct mode.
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
		// Login, the cache lookup and JBEntry retrieval run under the session lock. When the
		// JBEntry is missing after the cache miss, onLogin runs again and the entry is read a
		// second time.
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
		// The JBEntry's net session must be accepted for this request; otherwise verifySession
		// answers the request and null is returned.
		if(!psAuthenticator.verifySession(psrequest, response, jb.getSession())) {
			return null;
		}

		psAuthenticator.SetAuthExpireCookie(psrequest, response, false);

		String passwordexpiredPage = PSHttpUtil.getFieldValue(icSessionProp, "passwordexpired_page");
		// With an expired password outside the portal, only change-password content and the menu
		// header script may run; any other page gets the password-expired page with no-cache
		// headers, and null is returned.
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
		// When resuming after an upload, psHome comes from the parsed multipart form in
		// fileAttach, otherwise from the request. It is computed from the current site home when
		// the session or the request lacks it and path info is present.
		if (bResume ? fileAttach.getParameter("psHome") != null : psrequest.getParameter("psHome") != null)
			psHome = bResume ? fileAttach.getParameter("psHome") : psrequest.getParameter("psHome");
		if ((psHomeS == null || psHome == null) && psrequest.getPathInfo() != null)
			psHome = PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(psrequest));

		// A resumed upload uses CPSHttpRequestFilter, which carries the upload's return code and
		// attachment directory to the JBEntry; ordinary requests use CPSHttpRequest.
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
		// equalsIgnoreCase is called on these configuration values directly, so each of these
		// session settings must be present for processing to continue.
		jb.setHelpUrl(helpURL);
		jb.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));
		jb.setConnectionInfo(connectionInfo.equalsIgnoreCase("true"));
		jb.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
		jb.setSSLRequired(SSLRequired.equalsIgnoreCase("true"));
		jb.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true"));

		String cacheDirPrefix = "";
		String cacheDirPrefix2 = "";
		// The servlet name is cut off. For example "/x/psc" becomes "/x" and "/psc" becomes "",
		// which is then combined into the cache directory URL.
		String sPath = psrequest.getServletPath();

		// strip the servlet name from the servlet path
		if(sPath.indexOf("/psc") >= 0)
			sPath = sPath.substring(0, sPath.indexOf("/psc"));
		else if(sPath.indexOf("/psp") >= 0)
			sPath = sPath.substring(0, sPath.indexOf("/psp"));

		// Example: with relative URLs, psCtxPath "", path "" and psHome "/ps" give "/cs/ps";
		// otherwise the prefix starts with baseFullPath instead of psCtxPath. Both prefixes always
		// hold the same value.
		if(relativeURL.equalsIgnoreCase("true")) {
			cacheDirPrefix = sPath + "/cs";
			cacheDirPrefix = psCtxPath + cacheDirPrefix + psHome;
			cacheDirPrefix2 = cacheDirPrefix;
		} else {
			cacheDirPrefix = baseFullPath + sPath;
			cacheDirPrefix = cacheDirPrefix + "/cs" + psHome;
			cacheDirPrefix2 = cacheDirPrefix;
		}
		// Physical directories are basePhysicalPath plus each *filesys setting; the matching
		// public URLs are the cache prefix plus each *URL setting.
		jb.setContentDir(basePhysicalPath + imagefilesys, cacheDirPrefix2 + imageURL,
				 basePhysicalPath + cssfilesys, cacheDirPrefix + cssURL,
				  	 basePhysicalPath + jsfilesys, cacheDirPrefix + jsURL,
				 basePhysicalPath + chartfilesys, cacheDirPrefix2 + chartURL, makeAcopy.equalsIgnoreCase("true"), relativeURL.equalsIgnoreCase("true"));

		jb.setMaxStateSaved(maxSavedState);
		// These four timeout settings are passed through Integer.valueOf, so each must be a
		// decimal number or a NumberFormatException leaves this method.
		String sessionTimeout = PSHttpUtil.getFieldValue2(icSessionProp,"sessionTimeout");
		String warningTimeout = PSHttpUtil.getFieldValue2(icSessionProp,"warningTimeout");
		String processingWaitTime = PSHttpUtil.getFieldValue2(icSessionProp,"saveConfirmDisplayTime");
		String statusBlockTimeout = PSHttpUtil.getFieldValue2(icSessionProp,"statusBlockTimeout");
		boolean enableAJAX = false;
		String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
		// AJAX is enabled when the setting is missing or "true", unlike service, where a missing
		// value means disabled.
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
		// The cache info travels with the request info, so cache metadata is available while the
		// page is processed.
		reqInfo.setCacheInfo(_cacheInfo);
		// Requests whose path info contains "_newwin" are not processed; they get a redirect to a
		// new-window URL built from the JBEntry's next element number.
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

		// CheckResubmit returns a stored copy of the last page for resubmits and similar cases;
		// only when it returns null is the request processed.
		PIAResult piaResult = CheckResubmit(response, psrequest, icSessionProp, reqInfo, jb);

		if (piaResult == null) {
			piaResult = new PIAResult(psrequest,reqInfo.getResponseObj());
			JBResult result = new JBResult();
			icService = jb.processRequest(reqInfo, result, psrequest.isPerfTestPage(), PIAPerfUtil.getPSPerf(psrequest,icSessionProp), PIAPerfUtil.getPSPerfEnv(psrequest,icSessionProp), createCacheBlobOnly);

			//collect input related to portal
			Boolean bPglt = new Boolean(reqInfo.isPagelet());
			response.getPerfMonResponse().setAttribute("PiaRequest.IsPagelet", bPglt);
			if (icService != null)
				response.getPerfMonResponse().setAttribute("PiaRequest.ContentCount", new Integer(icService.getContentRetrievedCount()));

			// With createCacheBlobOnly, or when processing yielded no service and no state blob
			// was found, the browser is sent back to the portal URI, with cmd=sendOriginalRequest
			// or with cmd=sendPgltReq and the portal content reference name.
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

			// For performance test pages the C1 and C2 timer strings are copied to the request so
			// doOutput can write them into the page.
			if(psrequest.isPerfTestPage()) {
				psrequest.set_StrC1Timer(icService.getPtp_C1TimerStr());
				psrequest.set_StrC2Timer(icService.getPtp_C2TimerStr());
			}
			// Expiration headers are set only when the service did not set caching headers itself;
			// a GET query download is passed as a flag.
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

			// Only when the state was cleared inside the portal are the home page and pagelets
			// refreshed. Failures are logged so the page itself is still returned.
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
			// A redirect URL takes precedence over content. Otherwise HTML changed by refreshPglt
			// is sent when available, and the service's own bytes when it is not.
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

		// When the content ID contains the configured change-password ID, the pwdExpired flag is
		// copied from the JBEntry, so finishing the change lifts the restriction above on later
		// requests.
		if(        (contentID != null) &&
		    (contentID.indexOf(PSHttpUtil.getFieldValue(icSessionProp, "chgPwdOnExpire")) != -1)) {    //check to see if we need to clear out our flags
		    if(jb.isPwdExpired()) {
		        icSessionProp.put("pwdExpired", "true");
		    }else{
		     icSessionProp.put("pwdExpired", "false");
		    }
		}

		icSessionProp.getProperty("USERID");
		// The rest handles a switch of user during processing. Without a switch, or with single
		// sign-on disabled, the page is returned as is after USERID is updated.
		try{
			if (!jb.getSession().UserSwitched())
				return piaResult;

			icSessionProp.put("USERID", jb.getSession().getOprId());

			if(disableSingleSignon.equalsIgnoreCase("true"))
				return piaResult;

			// On the portal web site the new auth token is set as a cookie and the home page
			// refreshed instead of sending a switch-user URL.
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

			// The ExpirePage cookie value is the base URL; the switch info from the net session is
			// appended after "?cmd=switchuser&".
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

			// For an HTML page without a redirect, a script is put before </head> that loads the
			// switch URL as an image, so the browser calls it without leaving the page. When no
			// </head> is found the page is returned unchanged.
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

			// Otherwise the return URI is appended: the URL-escaped redirect URL, or this
			// servlet's path plus path info. The switch URL is sent as a real redirect and null
			// tells the caller the response is done.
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

    /**
     * Accepts a URL without a scheme only when it has no authority part, so "/psc/x" or "page?a=1"
     * pass but "//H/x" does not. With a scheme it must be http or https and its host must equal
     * the server name ignoring case. Unparsable URLs return false.
     */
    private static boolean isSameSiteRedirect(String url, String serverName) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null)
                return uri.getRawAuthority() == null;
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(serverName);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Builds a zero-size img tag for src; a null src produces an empty src attribute.
     */
    private StringBuffer getHiddenImage(String src) {
        if (src == null) {
            src = "";
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<img ");
        buf.append("src=\"").append(src).append("\" ");
        buf.append("height=\"0\" ");
        buf.append("width=\"0\" ");
        buf.append("/>");
        return buf;
    }

    private String getBodyTag(String HTML) {
        // The exact "<body" text is searched first and the lowercased HTML only when that fails,
        // so mixed-case tags are found too.
        int index = HTML.indexOf("<body");
        if (index == -1) {
            index = HTML.toLowerCase().indexOf("<body");
        }
        if (index == -1) {
            return null;
        }
        int ind2 = HTML.indexOf(">", index);
        if (ind2 == -1) {
            return null;
        }
        String bodyStr = HTML.substring(index, ind2);
        return null;
    }

    /**
     * Builds a page that shows includeHTML and replaces the current location with redirectURL
     * through location.replace, so the page does not stay in the browser history. redirectURL is
     * placed between single quotes as given.
     */
    private String getJavaScriptRedirectHTML(String redirectURL, String includeHTML) {
        StringBuffer buf = new StringBuffer();
        buf.append("<HTML><BODY>\n").append(includeHTML).append("\n");
        buf.append("<script language=\"Javascript\">\n");
        buf.append("document.location.replace('").append(redirectURL).append("');\n");
        buf.append("</script>\n");
        buf.append("</BODY></HTML>");
        return buf.toString();
    }

    /**
     * Writes a JavaScript redirect page using the platform default charset for the bytes. Nothing
     * happens for a null URL or response or once the response is committed; write errors are only
     * logged at FINE.
     */
    private void sendJavaScriptRedirect(String redirectURL, PSHttpServletResponse response, String includeHTML) throws ServletException {
        if (includeHTML == null) {
            includeHTML = "";
        }
        if (redirectURL == null || response == null) {
            return;
        }
        String html = getJavaScriptRedirectHTML(redirectURL, includeHTML);
        byte[] arrBytes = html.getBytes();
        if (!response.isCommitted()) {
            try {
                response.setContentLength(arrBytes.length);
                response.getOutputStream().write(arrBytes);
            } catch (IOException e) {
                if (Logger.isLoggable(PSLevel.FINE)) {
                    logger.fine(e.getMessage(), 1);
                }
            }
        }
    }

    /**
     * Asks the portal to refresh a pagelet. Non-HTML content or a pending redirect gets the
     * refreshPglt cookie and null. HTML gets a hidden image before </body> whose src is, for
     * example, "P/" + "EMP" + "/?cmd=refreshPglt&pageletname=PG&redirect=false". Null is returned
     * when portal data or the marker is missing, and the caller then uses the unmodified page.
     */
    private byte[] refreshPglt(PSHttpServletRequest psrequest, PSHttpServletResponse response, Properties icSessionProp, ICService icservice, boolean redirect) throws UnsupportedEncodingException {
        String contentType = icservice.getContentType();
        if (contentType == null || contentType.toLowerCase().indexOf("text/html") == -1 || redirect) {
            refreshBySettingCookie(psrequest, response, icSessionProp, icservice);
            return null;
        }
        byte[] tmp = icservice.getHTMLResponseBin();
        String portalServletURI = icservice.getPortalServletURI();
        String pgltName = icservice.getPgltName();
        String portalName = icservice.getPortalName();
        String src = null;
        if ((pgltName != null) && (portalServletURI != null) && (portalName != null)) {
            src = new StringBuffer(portalServletURI).append(portalName).append("/").append("?").append("cmd").append("=").append("refreshPglt").append("&").
                    append("pageletname").append("=").append(pgltName).append("&").append("redirect").append("=").append("false").toString();
        }
        String output = refreshByHiddenImage(src, true, "</body>", new String(tmp, "UTF-8"));
        if (output == null) {
            return null;
        }
        return output.getBytes("UTF-8");
    }

    /**
     * Inserts src before or after the first searchString, trying an exact match first and a
     * case-insensitive one second. The marker is written back as passed, so with a "</head>"
     * search an "</HEAD>" in the page becomes "</head>". Returns null when any input is null or
     * the marker is absent.
     */
    private String refreshByCustom(String src, boolean insertBefore, String searchString, String HTML) {
        if ((src == null) || (searchString == null) || (HTML == null)) {
            return null;
        }
        int index = HTML.indexOf(searchString);
        if (index == -1) {
            index = HTML.toLowerCase().indexOf(searchString.toLowerCase());
        }
        if (index == -1) {
            return null;
        }
        String before = HTML.substring(0, index);
        String after = HTML.substring(index + searchString.length());
        if (insertBefore) {
            return new StringBuffer(before).append(src).append(searchString).append(after).toString();
        }
        return new StringBuffer(before).append(searchString).append(src).append(after).toString();
    }

    /**
     * Same insertion as refreshByCustom, but the inserted text is a zero-size img tag pointing at
     * src, which makes the browser request that URL.
     */
    private String refreshByHiddenImage(String src, boolean insertBefore, String searchString, String HTML) {
        if ((src == null) || (searchString == null) || (HTML == null)) {
            return null;
        }
        int index = HTML.indexOf(searchString);
        if (index == -1) {
            index = HTML.toLowerCase().indexOf(searchString.toLowerCase());
        }
        if (index == -1) {
            return null;
        }
        String before = HTML.substring(0, index);
        String after = HTML.substring(index + searchString.length());
        StringBuffer img = new StringBuffer();
        img.append("<img ");
        img.append("src=\"").append(src).append("\" ");
        img.append("height=\"0\" ");
        img.append("width=\"0\" ");
        img.append("/>");
        if (insertBefore) {
            return new StringBuffer(before).append(img).append(searchString).append(after).toString();
        }
        return new StringBuffer(before).append(searchString).append(img).append(after).toString();
    }

    /**
     * Tells the portal which pagelet to refresh through a cookie named refreshPglt. An existing
     * cookie object is reused with the new value; maxAge -1 keeps it only for the browser session,
     * path "/" covers the whole site, and the auth token domain is applied when configured.
     */
    private void refreshBySettingCookie(PSHttpServletRequest psrequest, PSHttpServletResponse response, Properties icSessionProp, ICService icservice) {
        String pgltName = icservice.getPgltName();
        Cookie refreshPgltCookie = PSHttpUtil.getCookie(psrequest, "refreshPglt");
        if (refreshPgltCookie == null) {
            refreshPgltCookie = new Cookie("refreshPglt", pgltName);
        } else {
            refreshPgltCookie.setValue(pgltName);
        }
        refreshPgltCookie.setMaxAge(-1);
        refreshPgltCookie.setPath("/");
        String strAuthTokenDomain = PSAuthenticator.getAuthTokenDomain(icSessionProp);
        if ((strAuthTokenDomain != null) && (!strAuthTokenDomain.equals(""))) {
            refreshPgltCookie.setDomain(strAuthTokenDomain);
        }
        response.addCookie(refreshPgltCookie);
    }

    /**
     * Handles a multipart upload of one or more files. Each file prompt is checked and uploaded
     * through the JBEntry, and a detail return code is set per prompt. The request is then resumed
     * through onAction with return code "0" when every file succeeded or "1" otherwise, and the
     * result is written with doOutput.
     */
    private void onAddAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, String queryString, String icElementNum) throws java.io.IOException, javax.servlet.ServletException, Exception {
        HttpSession session = psrequest.getSession(false);
        String sessionPropName = psAuthenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties icSessionProp = (Properties) session.getAttribute(sessionPropName);
        JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
        if (jb == null) {
            psHttpUtil.readFile(icSessionProp, psrequest, response, PSHttpUtil.getFieldValue(icSessionProp, "expire_page"));
            return;
        }
        // Same login sequence as the other handlers, under the session lock, so the upload is only
        // accepted in a logged-in session.
        synchronized (session.getId().intern()) {
            if (session.isNew() || !loggedIn(psAuthenticator, psrequest)) {
                icSessionProp.put("lan", "");
                icSessionProp.put("lanDir", "");
                if (!onLogin(psAuthenticator, psrequest, response, queryString, icElementNum, true, false)) {
                    return;
                }
            }
        }
        psAuthenticator.SetAuthExpireCookie(psrequest, response, false);
        FileAttach fileAttach = null;
        if (psrequest == null) {
            return;
        }
        // A trailing separator is removed from the translated path before the site prefix is
        // derived; repository is that prefix plus "psft".
        String tempPath = psrequest.getPathTranslated();
        if (tempPath.endsWith(File.separator)) {
            int pos = tempPath.lastIndexOf(File.separator);
            tempPath = tempPath.substring(0, pos);
        }
        String repository = PSHttpUtil.getPSHomePrefix(tempPath);
        repository = repository + File.separator + "psft";
        DirRemover dirRemover = new DirRemover(repository);
        String psWebServerName = psrequest.getServerName();
        String strExpirePage = PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
        String IDDA = PSHttpUtil.getFieldValue(icSessionProp, "IDDA");
        int nIDDA = 0;
        if (IDDA != null) {
            nIDDA = Integer.valueOf(IDDA).intValue();
        }
        // FileAttach parses the multipart body; the form fields below are read from it rather than
        // from the request parameters.
        fileAttach = new FileAttach(psrequest, session, icSessionProp);
        String sPromptsNum = fileAttach.getParameter("prompts");
        // The "prompts" form field gives the number of file prompts on the page; a missing or
        // non-numeric value makes Integer.valueOf throw.
        int promptsDisplayed = Integer.valueOf(sPromptsNum).intValue();
        boolean allFilesSucceeded = true;
        for (int fileCounter = 0; fileCounter < promptsDisplayed; fileCounter++) {
            String fileKey;
            // Keys follow the prompt index: 3 prompts give "#ICOrigFileName", "#ICOrigFileName1"
            // and "#ICOrigFileName2".
            if (fileCounter == 0) {
                fileKey = "#ICOrigFileName";
            } else {
                fileKey = "#ICOrigFileName" + String.valueOf(fileCounter);
            }
            if (Logger.isLoggable(PSLevel.FINER)) {
                logger.finer(new StringBuffer().append("fileKey = ").append(fileKey).toString(), 1);
            }
            String useraction = fileAttach.getParameter("ICAction");
            String panelaction = fileAttach.getParameter("cmd");
            // A prompt is handled only when the user did not cancel and the form's cmd is attach
            // or addattach; otherwise it gets code "2".
            if (useraction.compareTo("#ICCancel") != 0 && (panelaction.compareTo("attach") == 0 || panelaction.compareTo("addattach") == 0)) {
                // An oversized upload fails every prompt with code "6".
                if (fileAttach.isUploadTooBig()) {
                    allFilesSucceeded = false;
                    fileAttach.setDetailReturnCode(fileKey, "6");
                } else {
                    File fAttachment = fileAttach.getFile(fileKey);
                    // No stored file: a virus scan verdict decides the code first, INFECTED "13",
                    // CONFIGERROR "15", CONNECTERROR "16", SCANERROR or any other non-clean,
                    // non-disabled result "14". Without such a verdict, a too-small file gets "9",
                    // no file "11", and anything else "6".
                    if (fAttachment == null) {
                        VirusScanResult scanResult = fileAttach.getVirusScanResult(fileKey);
                        if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.INFECTED)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "13");
                        } else if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.CONFIGERROR)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "15");
                        } else if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.CONNECTERROR)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "16");
                        } else if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.SCANERROR)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "14");
                        } else if ((scanResult != null) && !scanResult.getResult().equals(VirusScanResult.Result.CLEAN) && !scanResult.getResult().equals(VirusScanResult.Result.DISABLED)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "14");
                        } else {
                            useraction = fileAttach.getParameter("ICAction");
                            if (useraction.compareTo("#ICCancel") == 0) {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "2");
                            } else if (fileAttach.isFileTooSmall(fileKey)) {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "9");
                            } else if (fileAttach.isNoFile(fileKey)) {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "11");
                            } else {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "6");
                            }
                        }
                    } else {
                        String saveDir = fileAttach.getSaveDirectory();
                        String origFileName = fileAttach.getOrigFileName(fileKey);
                        // Check that the encoded original file name can be created as a local file
                        try {
                            // The encoded name is created and deleted once as a local file; when
                            // that fails the prompt gets code "12" and the loop moves to the next
                            // prompt.
                            File f = new File(URLEncoder.encode(origFileName, "UTF8"));
                            FileOutputStream fos = new FileOutputStream(f);
                            fos.close();
                            f.delete();
                        } catch (Exception e) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "12");
                            continue;
                        }
                        String sysFileName = fileAttach.getSysFileName(fileKey);
                        int formSize = fileAttach.getFormSize();
                        // A fresh request wrapper and request info are set on the JBEntry before
                        // each file, so fileUpload works with this request's context.
                        CPSHttpRequestFilter requestWrapper = new CPSHttpRequestFilter(psrequest, fileAttach, m_bJRUN, customHeaders);
                        if (icSessionProp != null) {
                            requestWrapper.setWebServerName(psWebServerName);
                            requestWrapper.setServerPort(String.valueOf(psrequest.getServerPort()));
                        }
                        CPSHttpResponse responseWrapper = new CPSHttpResponse(response);
                        String urlLoc = getURLLoc(psrequest, icSessionProp);
                        String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
                        boolean enableAJAX = false;
                        if ((AJAX != null) && (AJAX.equalsIgnoreCase("true"))) {
                            enableAJAX = true;
                        }
                        String typeAheadSuggestion = PSHttpUtil.getFieldValue(icSessionProp, "EnableTypeAheadSuggestion");
                        boolean enableTypeAheadSuggestion = true;
                        if ((typeAheadSuggestion != null) && (typeAheadSuggestion.equalsIgnoreCase("false"))) {
                            enableTypeAheadSuggestion = false;
                        }
                        String AJAXConsole = PSHttpUtil.getFieldValue(icSessionProp, "AJAXConsole");
                        boolean enableAJAXConsole = false;
                        if ((AJAXConsole != null) && (AJAXConsole.equalsIgnoreCase("true"))) {
                            enableAJAXConsole = true;
                        }
                        String browserType = icSessionProp.getProperty("browserType");
                        String browserVersion = icSessionProp.getProperty("browserVersion");
                        String browserPlatform = icSessionProp.getProperty("browserPlatform");
                        String browserCompression = psHttpUtil.getBrowserCompression(psrequest, icSessionProp);
                        String authTokenDomain = PSAuthenticator.getAuthTokenDomain(icSessionProp);
                        boolean runningInPortal = psAuthenticator.runningInPortal(psrequest);
                        String strUserID = icSessionProp.getProperty("USERID");
                        String supportedLocales = psrequest.getHeader("accept-language");
                        jb.SetRequestInfo(requestWrapper, responseWrapper, urlLoc, browserType, browserVersion, browserPlatform, browserCompression, authTokenDomain, runningInPortal, strUserID, supportedLocales, nIDDA, PSHttpUtil.getSessionId(session, icSessionProp), enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);
                        String checknum = fileAttach.getCheckNum(fileKey);
                        // The check number from the form goes with the file, its sizes and names
                        // to the JBEntry upload.
                        JBResult jbresult = jb.fileUpload(fAttachment, formSize, origFileName, sysFileName, saveDir, checknum);
                        if (jbresult.getSucceeded()) {
                            fileAttach.setDetailReturnCode(fileKey, "0");
                        } else {
                            allFilesSucceeded = false;
                            // Only the text of the last error item is kept. Codes "1", "3" and "4"
                            // are replaced by message entries "123", "124" and "119", and the text
                            // is written as a simple error page.
                            ErrorItem[] errorItems = jbresult.getErrorItems();
                            int count = errorItems.length;
                            String error = "";
                            for (int i = 0; i < count; i++) {
                                error = errorItems[i].getText();
                            }
                            if (error.equals("1")) {
                                error = new String(PSHttpUtil.getError(icSessionProp, session, "123"));
                            }
                            if (error.equals("3")) {
                                error = new String(PSHttpUtil.getError(icSessionProp, session, "124"));
                            }
                            if (error.equals("4")) {
                                error = new String(PSHttpUtil.getError(icSessionProp, session, "119"));
                            }
                            response.setContentType("text/html; charset=UTF-8");
                            PrintWriter out = response.getWriter();
                            out.println("<html>");
                            out.println("<head><title>Error Page</title></head>");
                            out.println("<body>");
                            out.println(error);
                            out.println("<br />");
                            out.println("</body></html>");
                        }
                    }
                }
            } else {
                allFilesSucceeded = false;
                fileAttach.setDetailReturnCode(fileKey, "2");
            }
        }
        // The attachment directory from the JBEntry is passed on so the resumed request can report
        // where the files went.
        String dirstring = new String(jb.getAttachDir());
        if (allFilesSucceeded) {
            PIAResult piaResult = onAction(psAuthenticator, psrequest, response, true, "0", dirstring, fileAttach, false);
            doOutput(piaResult, psAuthenticator, psrequest, response);
        } else {
            PIAResult piaResult = onAction(psAuthenticator, psrequest, response, true, "1", dirstring, fileAttach, false);
            doOutput(piaResult, psAuthenticator, psrequest, response);
        }
    }

    private void onAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, String queryString, String icElementNum) throws java.io.IOException, javax.servlet.ServletException, Exception {
        // Identical to addattach; both commands share one upload routine.
        onAddAttach(psAuthenticator, psrequest, response, queryString, icElementNum);
    }

    /**
     * Sends an attachment to the browser as a download. The JBEntry's fileDetach stores it under
     * the site's file home; the file is then streamed with download headers and deleted together
     * with its directory.
     */
    private void onDetachAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest request, PSHttpServletResponse response, String queryString, String icElementNum)
        throws IOException, ServletException, Exception
    {
        HttpSession session = request.getSession(false);
        String sessionPropName = psAuthenticator.getSessionPropName();
        if (sessionPropName == null)
        	sessionPropName = PSHttpUtil.getSessionPropName(request, "icSessionProp");
        Properties icSessionProp = (Properties)session.getAttribute(sessionPropName);
        JBEntry jb = (JBEntry)icSessionProp.get("JBridge");
        if (jb == null) {psHttpUtil.readFile(icSessionProp, request, response, PSHttpUtil.getFieldValue(icSessionProp, "expire_page")); return;}
        synchronized(session.getId().intern())
        {
	        if (session.isNew() || (loggedIn(psAuthenticator, request) == false))
	        {
	            icSessionProp.put("lan", "");
	            icSessionProp.put("lanDir", "");
	            if (onLogin(psAuthenticator, request, response, queryString, icElementNum, true, false) == false) {return;}
	        }
        }
            
        psAuthenticator.SetAuthExpireCookie(request, response, false);
        String psWebServerName	= request.getServerName();
        ServletOutputStream out = null;
        PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
        PSHttpUtil.getFieldValue(icSessionProp, "baseFullPath");
        String IDDA = PSHttpUtil.getFieldValue(icSessionProp, "IDDA");
        int nIDDA = 0;
		if(IDDA != null) 
			nIDDA = java.lang.Integer.valueOf(IDDA).intValue();
        // sdirname is required; without it message "117" is written as an error page.
        String directory = request.getParameter("sdirname");
        if (directory == null)
        {
            String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<html>");
            Pout.println("<head><title>Error Page</title></head>");
            Pout.println("<body>");
            Pout.println(errormsg);
            Pout.println("<br />");
            Pout.println("</body></html>");
            return;
        }
        String userfile = request.getParameter("userfile");
        CPSHttpRequest requestWrapper = new CPSHttpRequest( request, m_bJRUN, customHeaders );
        if( icSessionProp != null )
        {
            requestWrapper.setWebServerName(psWebServerName);
            requestWrapper.setServerPort(String.valueOf(request.getServerPort()));
        }
        CPSHttpResponse responseWrapper = new CPSHttpResponse( response );
        // The result goes into the urlLoc field, which the SetRequestInfo call below reads.
        this.urlLoc = getURLLoc(request, icSessionProp);
        String psTmp = null;
        boolean enableAJAX = false;
        String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
        if (AJAX != null && AJAX.equalsIgnoreCase("true")) {enableAJAX = true;}
        
        boolean enableTypeAheadSuggestion = true;
        String typeAheadSuggestion = PSHttpUtil.getFieldValue(icSessionProp, "EnableTypeAheadSuggestion");
        if (typeAheadSuggestion != null && typeAheadSuggestion.equalsIgnoreCase("false")) {enableTypeAheadSuggestion = false;}
        
        boolean enableAJAXConsole = false;
        String AJAXConsole = PSHttpUtil.getFieldValue(icSessionProp, "AJAXConsole");
        if (AJAXConsole != null && AJAXConsole.equalsIgnoreCase("true")) {enableAJAXConsole = true;}
        
        ICRequestInfo icinfo = jb.SetRequestInfo(requestWrapper, responseWrapper, urlLoc, icSessionProp.getProperty("browserType"), icSessionProp.getProperty("browserVersion"), icSessionProp.getProperty("browserPlatform"), psHttpUtil.getBrowserCompression(request, icSessionProp), PSAuthenticator.getAuthTokenDomain(icSessionProp), psAuthenticator.runningInPortal(request),icSessionProp.getProperty("USERID"), request.getHeader("accept-language"), nIDDA, PSHttpUtil.getSessionId(session, icSessionProp), enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);
        psTmp = request.getPathTranslated();
        if (psTmp.endsWith(File.separator))
        {
            int pos = psTmp.lastIndexOf(File.separator);
            psTmp = psTmp.substring(0, pos);
        }
         
        String psFileHome = PSHttpUtil.getPSHomePrefix(psTmp);
        // A failed result is answered with an error page; codes "1", "3", "4" and "9" map to
        // messages "123", "124", "119" and "117", and only the last error item is used.
        JBResult jbresult = jb.fileDetach(icinfo, directory, userfile, psFileHome);

        if (jbresult != null && jbresult.getSucceeded() == false)
        {
            ErrorItem[] errorItems = jbresult.getErrorItems();
            int count = errorItems.length;
            String error = "";
            for(int i = 0; i < count; i++)
                error = errorItems[i].getText();

            if(error.equals("1"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "123"));
            if(error.equals("3"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "124"));
            if(error.equals("4"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "119"));
            if(error.equals("9"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<html>");
            Pout.println("<head><title>Error Page</title></head>");
            Pout.println("<body>");
            Pout.println(error);
            Pout.println("<br />");
            Pout.println("</body></html>");
            return;
        }
        
        // Both the attachment directory and file name from the JBEntry must be non-empty;
        // otherwise an IOException leaves this method.
        if((jb.getAttachDir().length() != 0) && (jb.getAttachFile().length() != 0))
        {
            psFileHome = psFileHome + jb.getAttachDir();
            userfile = jb.getAttachFile();
            File f = new File(psFileHome, userfile);
            if(!f.exists())
            {
                String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "116"));
                throw new IOException(errormsg);
            }
            new FileDataSource(f);
            String tempContentType = new String( "application/download; filename=" );
            tempContentType += userfile;
            response.setContentType(tempContentType);
            String fullContentDispValue = new String("attachment; filename" );
            // The Content-Disposition form depends on the recorded browser type: "filename*=" for
            // the one type tested, "filename=" for all others, so "a.pdf" gives "attachment;
            // filename=a.pdf".
            if ((icinfo.getBrowserType() != null) && ((icinfo.getBrowserType()).equalsIgnoreCase("Netscape")))
            	fullContentDispValue += "*=";
            else
            	fullContentDispValue += "=";
            fullContentDispValue += userfile;
            response.addHeader("Content-Description", userfile);
            response.addHeader("Content-Disposition", fullContentDispValue);
            response.addHeader("Connection","close");
            byte[] buf = new byte[1024];
            int len = 0;
            FileInputStream istream = new FileInputStream(f);
            out = response.getOutputStream();
            // The file is copied in 1024-byte blocks until read returns -1; the output is flushed
            // and closed before the input.
            while((len = istream.read(buf)) >= 0)
                out.write(buf, 0, len);
            out.flush();
            out.close();

            istream.close();
            // The file is removed after sending, then its directory, which File.delete removes
            // only when it is empty.
            f.delete();
            File dir = new File( psFileHome );
            dir.delete();
        } else
        {
            System.out.println("attachDir or attachFile appear to be invalid!!!!!  \nAttachdir: " + jb.getAttachDir() + "\nAttachFile: " + jb.getAttachFile());
            throw new IOException("attachDir or attachFile appear to be invalid!!!!!");
        }
    }


    /**
     * True only when the file name ends with one of the listed lowercase extensions and the
     * session's browserType matches the tested value; the comparison is case-sensitive, so
     * "photo.JPG" does not match.
     */
    private boolean isIESupportedImageType(String userfile, Properties icSessionProp)
    {
        boolean bIESupportedImageType = false;
        if((userfile.endsWith("avi") ||
        	userfile.endsWith("bmp") ||
        	userfile.endsWith("emf") ||
        	userfile.endsWith("gif") ||
        	userfile.endsWith("jpg") ||
        	userfile.endsWith("jpeg") ||
        	userfile.endsWith("mov") ||
        	userfile.endsWith("mpg") ||
        	userfile.endsWith("mpeg") ||
        	userfile.endsWith("wmf") ||
        	userfile.endsWith("xbm")) &&
        	icSessionProp.getProperty("browserType") != null && 
        	icSessionProp.getProperty("browserType").equalsIgnoreCase("IE"))
        {
            bIESupportedImageType = true;
        }
        return bIESupportedImageType;
    }

    /**
     * Opens an attachment in the browser. The JBEntry's fileView stores it under the site's file
     * home and the browser is sent to its public URL, through a META refresh page for the listed
     * image types or a plain redirect otherwise. A .vazip_ file is unpacked first.
     */
    private void onViewAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest request, PSHttpServletResponse response, String queryString, String icElementNum)
        throws IOException, ServletException, Exception
    {
        HttpSession session = request.getSession(false);
        String sessionPropName = psAuthenticator.getSessionPropName();
        if (sessionPropName == null)
        	sessionPropName = PSHttpUtil.getSessionPropName(request, "icSessionProp");
        Properties icSessionProp = (Properties)session.getAttribute(sessionPropName);
        JBEntry jb = (JBEntry)icSessionProp.get("JBridge");
        if (jb == null) {psHttpUtil.readFile(icSessionProp, request, response, PSHttpUtil.getFieldValue(icSessionProp, "expire_page")); return;}
        synchronized(session.getId().intern())
        {
	        if (session.isNew() || (loggedIn(psAuthenticator, request) == false))
	        {
	            icSessionProp.put("lan", "");
	            icSessionProp.put("lanDir", "");
	            if (onLogin(psAuthenticator, request, response, queryString, icElementNum, true, false) == false) {return;}
	        }
        }
	            
        psAuthenticator.SetAuthExpireCookie(request, response, false);
        String psWebServerName	= request.getServerName();
   
        PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
        String baseFullPath = PSHttpUtil.getFieldValue(icSessionProp, "baseFullPath");
        String IDDA = PSHttpUtil.getFieldValue(icSessionProp, "IDDA");
        int nIDDA = 0;
		if(IDDA != null) 
			nIDDA = java.lang.Integer.valueOf(IDDA).intValue();
        // sdirname is required; without it message "117" is written as an error page.
        String directory = request.getParameter("sdirname");
        if (directory == null)
        {
            String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<html>");
            Pout.println("<head><title>Error Page</title></head>");
            Pout.println("<body>");
            Pout.println(errormsg);
            Pout.println("<br />");
            Pout.println("</body></html>");
            return;
        }
        String userfile = request.getParameter("userfile");
        CPSHttpRequest requestWrapper = new CPSHttpRequest( request, m_bJRUN, customHeaders );
        if( icSessionProp != null )
        {
            requestWrapper.setWebServerName(psWebServerName);
            requestWrapper.setServerPort(String.valueOf(request.getServerPort()));
        }
        CPSHttpResponse responseWrapper = new CPSHttpResponse( response );
        this.urlLoc = getURLLoc(request, icSessionProp);
        String psTmp = null;
        boolean enableAJAX = false;
        String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
        if (AJAX != null && AJAX.equalsIgnoreCase("true")) {enableAJAX = true;}
        
        boolean enableTypeAheadSuggestion = true;
        String typeAheadSuggestion = PSHttpUtil.getFieldValue(icSessionProp, "EnableTypeAheadSuggestion");
        if (typeAheadSuggestion != null && typeAheadSuggestion.equalsIgnoreCase("false")) {enableTypeAheadSuggestion = false;}
        
        boolean enableAJAXConsole = false;
        String AJAXConsole = PSHttpUtil.getFieldValue(icSessionProp, "AJAXConsole");
        if (AJAXConsole != null && AJAXConsole.equalsIgnoreCase("true")) {enableAJAXConsole = true;}
        
        ICRequestInfo icinfo = jb.SetRequestInfo(requestWrapper, responseWrapper, urlLoc, icSessionProp.getProperty("browserType"), icSessionProp.getProperty("browserVersion"), icSessionProp.getProperty("browserPlatform"), psHttpUtil.getBrowserCompression(request, icSessionProp),  PSAuthenticator.getAuthTokenDomain(icSessionProp), psAuthenticator.runningInPortal(request),icSessionProp.getProperty("USERID"), request.getHeader("accept-language"), nIDDA, PSHttpUtil.getSessionId(session, icSessionProp), enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);
        psTmp = request.getPathTranslated();
        if (psTmp.endsWith(File.separator))
        {
            int pos = psTmp.lastIndexOf(File.separator);
            psTmp = psTmp.substring(0, pos);
        }
         
        String psFileHome = PSHttpUtil.getPSHomePrefix(psTmp);
        JBResult jbresult = null;
      
        // Errors are reported like in onDetachAttach, with the last error item's code mapped to a
        // message.
        jbresult = jb.fileView(icinfo, directory, userfile, psFileHome);
        if (jbresult != null && jbresult.getSucceeded() == false)
        {
            ErrorItem[] errorItems = jbresult.getErrorItems();
            int count = errorItems.length;
            String error = "";
            for(int i = 0; i < count; i++)
                error = errorItems[i].getText();

            if(error.equals("1"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "123"));
            if(error.equals("3"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "124"));
            if(error.equals("4"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "119"));
            if(error.equals("9"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<HTML>");
            Pout.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            Pout.println("<BODY>");
            Pout.println(error);
            Pout.println("<BR>");
            Pout.println("</BODY></HTML>");
            return;
        }
        if((jb.getAttachDir().length() != 0) && (jb.getAttachFile().length() != 0))
        {
            psFileHome = psFileHome + jb.getAttachDir();
            userfile = jb.getAttachFile();
            // check whether the returned filename is a vazip type filename
            // if so then unzip it
            int zipIdx = userfile.lastIndexOf(".vazip_");
            if ((zipIdx > 0) && (zipIdx == userfile.lastIndexOf(".")))
            {
                String viewFile = userfile.substring(0, zipIdx + 1) + userfile.substring(zipIdx + 7);
                File fZip = new File(psFileHome + File.separator + userfile);
                File fDir = new File(psFileHome);
                extractZip(fZip, fDir);
                userfile = viewFile;
            }
            File f = new File(psFileHome, userfile);
            if(!f.exists())
            {
                String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "116"));
                throw new IOException(errormsg);
            }
            String redirectString;
            // The URL is baseFullPath, the current site prefix, the attachment directory and the
            // file name, with backslashes turned into forward slashes.
            redirectString = baseFullPath + PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(request));
            redirectString = redirectString + jb.getAttachDir() + "/" + userfile;
            redirectString.trim();
            redirectString = redirectString.replace('\\', '/');
            // encode spaces in the redirect URL
            int index;
            // Spaces are replaced by %20 one at a time. Example: "a b c" becomes "a%20b%20c"; a
            // trailing space also becomes "%20".
            if((index = redirectString.indexOf(' ')) != -1)
            {
                String newString = new String();
                int begin = 0;
                while(index != -1)
                {
                    newString = newString + redirectString.substring(begin, index);
                    newString = newString + "%20";
                    begin = index + 1;
                    if(begin < redirectString.length())
                        index = redirectString.indexOf(' ', begin);
                    else
                        index = -1;
                }

                newString = newString + redirectString.substring(begin, redirectString.length());
                redirectString = newString;
            }
            // Text entry "140" is the loading message shown on the META refresh page; when the
            // entry or the properties are missing the message is empty.
            textProp = psHttpUtil.loadTextProp(icSessionProp, session);
            String szLoading;
            String textindex = new String("140");
            if ( textProp != null )
            {
	            if(textProp.getProperty(textindex) != null)
	                szLoading = new String(textProp.getProperty(textindex));
	            else
	                szLoading = new String("");
            }
            else szLoading = new String("");	
    
            response.setContentType("text/html; charset=UTF-8");

            if(isIESupportedImageType(userfile, icSessionProp) )
      	      {
                //put html around to play
                PrintWriter Pout = response.getWriter();

                Pout.println("<HTML>");
                Pout.println("<META HTTP-EQUIV='REFRESH' ");
                Pout.println("CONTENT='0;url=");
                Pout.println( redirectString );
                Pout.println("'");
                Pout.println(">");
                Pout.println("<HEAD>");
                Pout.println("</HEAD>");
                Pout.println("<BODY>");
                Pout.println("<H1>");
                Pout.println(szLoading);
                Pout.println("</H1>");
                Pout.println("<BR></BODY></HTML>");
            }
            else
            {
               response.sendRedirect(redirectString);
            }
            
            // The FileRemover receives the file, the viewFileTTL setting, the configuration
            // directory and a psHome filter.
            String time = PSHttpUtil.getFieldValue(icSessionProp, "viewFileTTL");
            String fileBase = config.getInitParameter("configDir");
            StringBuilder fileFilters = new StringBuilder();
            fileFilters.append(PSHttpUtil.getFieldValue(icSessionProp, "psHome")).append(File.separator);
            new FileRemover(psFileHome, userfile,time, fileBase, fileFilters.toString());
        } else
        {
            System.out.println("attachDir or attachFile appear to be invalid!!!!!  \nAttachdir: " + jb.getAttachDir() + "\nAttachFile: " + jb.getAttachFile());
            throw new IOException("attachDir or attachFile appear to be invalid!!!!!");
        }
    }
   

    
    /**
     * Returns the request URI cut just before the portal name taken from the path info. For
     * example, "/psc/ps/EMP/H/c/X" with portal "EMP" gives "/psc/ps/". The full URI is returned
     * when there is no portal name or it is not found.
     */
    private String getURLLoc(PSHttpServletRequest request, Properties sessionProp)
    {
        String urlLoc = request.getRequestURI();
        String pathInfo = request.getPathInfo();
        String portal = PSHttpUtil.getPortalName(pathInfo);
		if (portal != null) {
			int pos = urlLoc.indexOf(portal);
			if (pos != -1)
				urlLoc = urlLoc.substring(0, pos);
		}
        return urlLoc;
    }
       
    
    /**
     * Returns the current state blob's page when the requested state number has no blob of its own
     * and equals the saved page state number. State number 9000000 stands for the latest cloned
     * state. In every other case null is returned, and the saved number is reset to -1 when the
     * target is "empty", ICStateNum is missing or a blob exists.
     */
    private PIAResult CheckSaveResubmit(PSHttpServletRequest request, Properties icSessionProp,
            ICRequestInfo jbRequest, JBEntry jb)
    {
        PIAResult piaResult = new PIAResult(request, jbRequest.getResponseObj());
        if (icSessionProp == null) { return null; }
        JBStatusBlock statusBlock = jb.getRequestedStatusBlock(jbRequest);
        if (statusBlock.getTarget().equalsIgnoreCase("empty") == true)
        {
            statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
            return (null);
        }
        int savedPageStateNum = statusBlock.getSavedPageStateNum(jbRequest.getICType());

        request.getParameter("ICElementNum");
        request.getQueryString();
        String strStateNum = request.getParameter("ICStateNum");
        if (strStateNum == null) { statusBlock.setSavedPageStateNum(-1, jbRequest.getICType()); return (null); }
        int stateNum = java.lang.Integer.valueOf(strStateNum).intValue();
        if (stateNum == 9000000) { 
        	stateNum = statusBlock.getLatestClonedStateNum(); 
        }

        JBStateBlob stateBlob = statusBlock.getStateBlob(stateNum, jbRequest.getICType());
        if (stateBlob != null) { statusBlock.setSavedPageStateNum(-1, jbRequest.getICType()); return (null); }

        stateBlob = statusBlock.getCurrStateBlob(jbRequest.getICType());
        if (savedPageStateNum != -1 && savedPageStateNum == stateNum)
        {
            piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
            piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());
            return (piaResult);
        }
        return (null);
    }



	/**
	 * Decides whether to replay the last page instead of processing the request. It returns a
	 * PIAResult with the current state blob's content, redirect and content type, or null to
	 * process normally. The saved page state number is reset to -1 when the target is "empty" or
	 * the request carries neither state and element numbers nor a special case.
	 */
	private PIAResult CheckResubmit(PSHttpServletResponse response, PSHttpServletRequest psrequest, 
										Properties icSessionProp, ICRequestInfo jbRequest, JBEntry jb)
	{
		PIAResult piaResult;

		piaResult= new PIAResult (psrequest, jbRequest.getResponseObj());

		if(icSessionProp==null) return null;

		JBStatusBlock statusBlock=jb.getRequestedStatusBlock(jbRequest);

		if((statusBlock.getTarget()).equalsIgnoreCase("empty"))
		{
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
			return null;
		}
		int savedPageStateNum=statusBlock.getSavedPageStateNum(jbRequest.getICType());

		String icElementNum=psrequest.getParameter("ICElementNum");
		psrequest.getQueryString();
		String stateNum=psrequest.getParameter("ICStateNum");	
		String icResubmit=psrequest.getParameter("ICResubmit");
		psrequest.getContentType();
		boolean bMaxMinMenu=false;

		// A GET for component type "c" with h=Y or h=N counts as a menu maximize or minimize and
		// always replays the current page.
		if(jbRequest.getICType().equalsIgnoreCase("c") && psrequest.getMethod().equalsIgnoreCase("get") && 
				psrequest.getParameter("h") != null && 
				(psrequest.getParameter("h").equalsIgnoreCase("Y") || psrequest.getParameter("h").equalsIgnoreCase("N")) )
			bMaxMinMenu=true;
			
		boolean bLostPostedData=false;
		// A POST that declares a body length but whose body bytes are missing counts as lost
		// posted data.
		if((psrequest.getMethod()).equalsIgnoreCase("post") && psrequest.getPostDataLen() > 0 && psrequest.getPostDataBin() == null)
			bLostPostedData =true; 
		

		if((stateNum != null) && (icElementNum != null) || bMaxMinMenu || bLostPostedData) 
		{
			// Replay happens for lost data or ICResubmit above 0, both only while a saved state
			// exists, or for the menu case. Example: ICStateNum=3, ICElementNum=0, ICResubmit=1
			// and saved state 3 replay; the same with ICResubmit=0 returns null and leaves the
			// saved number as it is.
			if((bLostPostedData && savedPageStateNum != -1)|| 
				((icResubmit != null) && ((Integer.valueOf(icResubmit)).intValue() > 0) && savedPageStateNum != -1) ||
				bMaxMinMenu) 
			{
				JBStateBlob stateBlob=statusBlock.getCurrStateBlob(jbRequest.getICType());
		
				piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
				piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());
				piaResult.setRedirectURL(stateBlob.getRedirectURL());
				piaResult.getResponse().setContentType(stateBlob.getContentType());
				response.setContentType(stateBlob.getContentType());
			} else {
				return null;
			}
			return piaResult;
		} else {
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
		}

		return null;
	}
	
	/**
	 * Asks the portal to refresh all home page tabs through a refresh cookie named after the
	 * portal servlet, portal and host node; nothing happens when the status block has no portal
	 * information.
	 */
	private void refreshHomePage(PSHttpServletRequest psrequest, PSHttpServletResponse response, Properties icSessionProp, 
										ICRequestInfo reqInfo, JBEntry jb)
	{	
		JBStatusBlock statusBlock;
		PortalInfo portalInfo;
		
		statusBlock = jb.getRequestedStatusBlock(reqInfo);
		portalInfo = statusBlock.getPortalInfo();

		if (portalInfo == null)
			return;
			
		StringBuffer sSimpleURLStart = new StringBuffer();
				
		getRefreshCookieName(sSimpleURLStart, portalInfo);

		Refresher refresher = new Refresher(psrequest, response, icSessionProp, sSimpleURLStart.toString());
		refresher.setRefreshCookie("?tab=refresh_all_tabs", true);
		refresher.resetRefreshCookie();
	}
	
	/**
	 * Appends servlet URI, portal name, "/", host node and "/" to buf. For example "P/", "EMP" and
	 * "H" give "P/EMP/H/".
	 */
	private void getRefreshCookieName(StringBuffer buf, PortalInfo portalInfo)
	{
		
		buf.append(portalInfo.getPortalServletURI());
		buf.append(portalInfo.getPortalName());
		buf.append("/");
		buf.append(portalInfo.getPortalHostNode());
		buf.append("/");
		
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("OS: RefreshCookieName = " + buf.toString(), 1);
		}
		
	}


	
	/**
	 * True only when the session has properties carrying "iclientloggedin" and the single sign-on
	 * header agrees with the stored value: both absent, or both present and equal. A header
	 * present on the request but not stored, or the reverse, counts as not logged in, and the
	 * callers then run onLogin again.
	 */
	private boolean loggedIn(PSAuthenticator psAuthenticator,  PSHttpServletRequest psrequest)
	{
		boolean bReturn = false; 
		
		HttpSession session=psrequest.getSession(false);
		
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );
		
		Properties icSessionProp = (session == null) ? null : (Properties)session.getAttribute(sessionPropName); 
				
		if (session != null && icSessionProp != null && icSessionProp.getProperty("iclientloggedin") != null)
		{
			//check if this is OSSO enabled
			String strOssoUserDn = psrequest.getHeader("Osso-User-Dn");
			String propOssoUserDn = icSessionProp.getProperty("Osso-User-Dn");
			if (strOssoUserDn == null && propOssoUserDn == null)
				bReturn = true;
			if (strOssoUserDn != null && propOssoUserDn != null && strOssoUserDn.compareTo(propOssoUserDn) == 0)
				bReturn = true;
		}
					
		return bReturn;
	}
	
	/* PS Ping - Substitute Timestamp from B1 to Target Output.
	 * Executed in doOutput() when the request is a perf test page.
	 */
	private void subsituteTimestamp (byte[] aHTMLByteStr, int tmLength, String aTargetStr, String aTimestampStr) {
		// The timestamp must have exactly the format's length; 23 for "yyyy-MM-dd-HH.mm.ss.SSS".
		// Anything else is logged and the page is left as it was.
		if((aTimestampStr == null) || (tmLength != aTimestampStr.length())) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("PS Ping: Timestamp subsitution error: ["	+ aTargetStr 
						+ "] does not match the correct length of "	+ tmLength 
						+ ", current value is :" + aTimestampStr, 129);
			}
			return;
		}
		try {
			byte[] aTargetByteStr = aTargetStr.getBytes("UTF-8");
			String aValueStr = new String("value=\"");
			byte[] aValueByteStr = aValueStr.getBytes("UTF-8");
			// The bytes are changed in place: after the target text, the first value=" is found
			// and the timestamp overwrites the bytes that follow it. A field whose value is empty,
			// so that a quote follows at once, is left unchanged. Matches at offset 0 are ignored
			// because only positions above 0 count.
			int beginPos = byteIndexOf(aHTMLByteStr, aTargetByteStr,0);
			if (beginPos > 0) {
				int subPos = byteIndexOf(aHTMLByteStr, aValueByteStr, beginPos);
				if (subPos > 0) {
	
					String aDoubleQuoteStr = "\"";
					byte[] aDoubleQuoteByte = aDoubleQuoteStr.getBytes("UTF-8");
					if (aHTMLByteStr[subPos + aValueByteStr.length] != aDoubleQuoteByte[0]) {
						byte[] aByteTimestamp = aTimestampStr.getBytes("UTF-8");
						for (int j = 0; j < aByteTimestamp.length; j++) {
							aHTMLByteStr[subPos + j + aValueByteStr.length] = aByteTimestamp[j];
						}
					} else {
						if (Logger.isLoggable(PSLevel.FINER)) {
							logger.finer("PS Ping: Found Double Quote, no timestamp subsitution needed.", 129);
						}
					}
				}
			}
		} catch(java.io.UnsupportedEncodingException e) {
			logger.warning("PS Ping: Error inside psc.subsituteTimestamp()", 129);
		}
	}
	
	private void sendPsPingPerfMonEvent(PSHttpServletRequest psRequest,	Properties icSessionProp, double tot, 
											double brt, double wbt, double apt, double dbt ) {
		IPSPerf perf = PIAPerfUtil.getPSPerf(psRequest, icSessionProp);
		if (perf == null) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("PS Ping: IPSPerf not Initialized", 129);
			}
			return;
		}
		// The event ids are used as they stand. Each component time is multiplied by 1000, so brt
		// 0.25 is sent as 250.0; the data string is the operator id and session id joined by ";".
		IPSPerfEvent ppmEvent = perf.newEvent(1, 600, 4);
		if (ppmEvent == null) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("PS Ping: IPSPerfEvent not constructed", 129);
			}
			return;
		}

		try {
			// Create a set of parameters
			IPSPerfParams ppmParams = ppmEvent.newParams();
			// Save values in the parameters.
			ppmParams.setGauge(0, brt*1000.0);
			ppmParams.setGauge(1, wbt*1000.0);
			ppmParams.setGauge(2, apt*1000.0);
			ppmParams.setGauge(3, dbt*1000.0);
			PIAPerfEnv env = PIAPerfUtil.getPSPerfEnv(psRequest, icSessionProp);	
			ppmParams.setString(6, env.getClientIP());
			String pingData = env.getOPERID() + ";" + env.getSessionID();
			// Submit this event.
			ppmEvent.send(ppmParams, pingData);
		} catch (Exception e) {
			if (Logger.isLoggable(PSLevel.FINE)) {
				logger.fine("PS Ping: PerfMon event problem: " + e.getMessage(), 129);
			}
		}
	}
	
	/* PS Ping - returns the index into the byte[] source at which the byte[] target is first located.
	 */
	private int byteIndexOf(byte[] source, byte[] target, int startPos){
		// Naive search from startPos: each position whose byte equals target[0] is checked with
		// matchRest. For example "abcabd" searched for "abd" returns 3; no match returns -1.
		for(int i=startPos; i<source.length; i++) {
			if((source[i]==target[0]) && matchRest(i, source, target)) {
				return i;
			}
		}
		return -1;
	}
	private boolean matchRest(int index, byte[] source, byte[] target){
		for(int i=1; i<target.length; i++) {
			if(source[index+i]!=target[i]) { return false; }
		}
		return true;
	}
	

	/**
	 * Same lookup as isPageInCacheDirect, used by onActionGen: a handler registered for the path
	 * info supplies the cache entry, which getPageFromCache turns into a PIAResult. Every miss or
	 * exception returns null so the page is generated instead.
	 */
	private PIAResult getPageInCache(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response)
	{
		HttpSession session=psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );
		
		Properties icSessionProp=(Properties)session.getAttribute(sessionPropName); 
		CacheInfoImpl _cacheInfo = new CacheInfoImpl(icSessionProp, psrequest);

		try{
			Cache cache=null;
			String pathInfo=psrequest.getPathInfo();
			
			RequestCacheHandler handler = HandlerRegistry.getRequestCacheHandlerForResource(new StringCacheId(pathInfo), true);

			if (handler == null)
			{
				if (Logger.isLoggable(PSLevel.FINER))
					logger.finer("psc.isPageInCache.  Couldn't find a registered handler and returning false for: " + psrequest.getRequestURI(), 17);
				return null;

			}
			cache = handler.handleRequestForCache(psrequest, _cacheInfo);

			if (cache == null)
				return null;

			PIAResult piaResult = getPageFromCache(psrequest, response, cache, _cacheInfo);
			if (piaResult == null)
				return null;

			if (Logger.isLoggable(PSLevel.FINER))
				logger.finer("psc.SendPageFromCache.  Sending " + psrequest.getRequestURI() + " through cache", 17);

			return piaResult;
		}
		catch(Exception exp) {
			logger.error(exp.getMessage(), 17);
			return null;
		}
	}
	/**
	 * Sends a PIAResult to the client. A redirect is stored as "redirectURL" in the session
	 * properties and sent either as an HTTP redirect or through the configured redirect page.
	 * Content is written as bytes, with performance-test timestamps filled in first, or as an HTML
	 * string when there are no bytes. A disconnect=y parameter then cleans up the session.
	 */
	private void doOutput(PIAResult piaResult, PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response) throws IOException, ServletException, Exception
	{
		if(piaResult == null) return;
		
		HttpSession session=psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );

		Properties icSessionProp=(Properties)session.getAttribute(sessionPropName);

		if(piaResult.getRedirectURL() != null) {
			icSessionProp.put("redirectURL", piaResult.getRedirectURL());
			String redirectPage=psHttpUtil.getFieldValue(icSessionProp, "redirect_page");
			String browserPlatform=icSessionProp.getProperty("browserPlatform");
			String browserType=icSessionProp.getProperty("browserType");
			
			// The redirect page is used only when it is configured and exists, the recorded
			// platform is "WINXP", the browser type matches the tested value and the path info has
			// no "_newwin"; in every other case a plain HTTP redirect is sent.
			if(redirectPage == null || redirectPage.length() <=0 || !browserPlatform.equalsIgnoreCase("WINXP") ||
					!browserType.equalsIgnoreCase("IE") || 
					(psrequest.getPathInfo()).indexOf("_newwin") != -1 ||
					!psHttpUtil.isFileExist(icSessionProp, psrequest, response, redirectPage)) {

				response.sendRedirect(piaResult.getRedirectURL());
			} else {
				psHttpUtil.readFile(icSessionProp, psrequest, response, redirectPage);
			}
			return;
		} else {
			byte[] tmp=piaResult.getHTMLResponseBin();
			if(tmp != null) {
				/* PS Ping - Timestamp Substitution */
				if (psrequest.isPerfTestPage()) {
					// The pattern has 23 characters, and subsituteTimestamp requires every
					// timestamp, including the C1 and C2 strings from the service, to have exactly
					// that length.
					String timeStampFormat = "yyyy-MM-dd-HH.mm.ss.SSS";
					int timeStampLength = timeStampFormat.length();
					SimpleDateFormat psDateTimeFormatter = new SimpleDateFormat (timeStampFormat);
					
					String strB1Timer = new String (psDateTimeFormatter.format(psrequest.get_B1Timer()));
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_B1'", strB1Timer);
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_C1'", psrequest.get_StrC1Timer());
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_C2'", psrequest.get_StrC2Timer());
					
					// B2 is taken just before writing, after B1, C1 and C2 have been filled in, so
					// it marks when the page left the server.
					psrequest.set_B2Timer(new Date());
					String strB2Timer = new String (psDateTimeFormatter.format(psrequest.get_B2Timer()));
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_B2'", strB2Timer);
						
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("PS Ping: B1 "+ Thread.currentThread().toString() + ": " + strB1Timer, 129);
						logger.finer("PS Ping: C1 : " + psrequest.get_StrC1Timer(), 129);
						logger.finer("PS Ping: C2 : " + psrequest.get_StrC2Timer(), 129);
						logger.finer("PS Ping: B2 : " + strB2Timer, 129);
						logger.finer("PS Ping: " + Thread.currentThread().toString() + " End", 129);
					}
				}
				/* PS Ping - END */
				psHttpUtil.writeResponseBin(psrequest, response, icSessionProp, tmp, piaResult.getResponse().getContentType());
			} else {
				response.getOutputStream().print(piaResult.getHTMLResponse());
			}
		}

		// Cleanup runs after the page is written, so the requested content is still delivered when
		// the session is disconnected.
		if ((psrequest.getParameter("disconnect") != null) && ((psrequest.getParameter("disconnect")).equalsIgnoreCase("y"))) {
			icSessionProp.put("disconnect", "true");
			psAuthenticator.CleanUp(psrequest, response,"");
		}		
	}
	
	
	/**
	 * Stores a freshly generated page in the cache when told to. Control values come from
	 * CacheManager for the request; when it yields no cache control, all three are taken from the
	 * response headers PSCache-Handler, PSCache-Control and PortalCacheContent. Content is stored
	 * only when the cache flag is "true" and a cache control is present, through a named handler
	 * registered for the path info or else with the default handler. Errors are logged at FINE
	 * only.
	 */
	public void CheckIfCachable(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, PIAResult piaResult)
	{	
		//Check if the page was taken from the cache. If the answer is 'true' there is no need
		//to cache it.
		String cacheCheck = (String) psrequest.getAttribute("psft.pt8.pia.PAGE_FROM_CACHE");

		if ("true".equals(cacheCheck))
		{
			return;
		}

		String cacheKey = null;
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );

		Properties icSessionProp = (Properties)session.getAttribute(sessionPropName);

		// The content holds the response bytes and headers; its content type is set only when it
		// is actually cached.
		Content content = new Content(piaResult.getHTMLResponseBin(), null, piaResult.getResponse().getHeaderHashtable());
		try
		{
			if (content != null)
			{
				boolean shouldCacheContent = false;
				String pscache = CacheManager.getCacheControl(psrequest);
				String strCacheContent = CacheManager.shouldCache(psrequest);		
				String cacheHandler = CacheManager.getCacheHandler(psrequest);
				boolean handled = false;	//this var does nothing
				// Only an empty request-derived control switches to the response headers, and then
				// the request's values for the handler and cache flag are replaced too.
				if ( (pscache == null) || (pscache.equals("")) )
				{
					cacheHandler = piaResult.getResponse().getHeader("PSCache-Handler");
					pscache =  piaResult.getResponse().getHeader("PSCache-Control");
					strCacheContent = piaResult.getResponse().getHeader("PortalCacheContent");
				}
				if ("true".equals(strCacheContent))
					shouldCacheContent = true;
				if ( pscache != null )
		            if (shouldCacheContent)
		            {
		                cacheKey = CacheManager.getCacheKey(psrequest);
		
						CacheInfoImpl _cacheInfo = new CacheInfoImpl(icSessionProp, psrequest);
						content.setContentType(piaResult.getResponse().getContentType());
						
						//see if there is a handler registered for this resource
						if (cacheHandler != null)
						{
				
							// Registering the handler for the path info is what lets
							// getPageInCache and isPageInCacheDirect find it on later requests for
							// the same resource.
							StringCacheId handlerId = new StringCacheId(cacheHandler);
							
							String pathInfo=psrequest.getPathInfo();
							if (pathInfo != null)
							{
								StringCacheId resId = new StringCacheId(pathInfo);
								HandlerRegistry.registerCacheHandlerForResource(resId, handlerId);
							}
							IPSResponseCacheHandler h = HandlerRegistry.getIPSResponseCacheHandler(handlerId);
							if (h != null)
							{
								h.handleResponseForCache(psrequest, content, piaResult.getResponse(), _cacheInfo);
							}
						}
						else
						{
							//cache the content
							Cache cache = CacheManager.getCacheFromHeader(content, pscache);
							if (cache != null)
								DefaultCacheHandler.store(cacheKey, CacheManager.getCacheScopeFromHeader(pscache), cache, _cacheInfo);
						}
		            }
			}
		}
		catch(Exception exp)
		{
			if (Logger.isLoggable(PSLevel.FINE))
				logger.fine(exp.getMessage(), 1);
		}
	}
	
	
	
	/**
	 * Unzip the file, into the given destination directory.
	 * If creating directories or extracting entries fails, partial output may remain.
	 * 
	 * @param zipFile the ZIP file to be extracted.
	 * @param destDir the destination directory to store the extracted files in.
	 * @throws IOException if an error occurs while exctracting the files.
	 */
    private void extractZip(File zipFile, File destDir) throws IOException {
        ZipFile archiveFile = new ZipFile(zipFile);
        try {
            // Entries are copied in 2048-byte blocks through a buffered stream of the same size.
            final int DATA_BLOCK_SIZE = 2048;
            final String ERR_CREATEDIR = "Error! Unable to create directory: ";
            File file;
            ZipEntry zipEntry;
            Enumeration entryEnum = archiveFile.entries();
            InputStream is;
            FileOutputStream fos;
            BufferedOutputStream bos;
            int read = -1;
            byte[] buf;
            //	Start with the default
            int bufSize = DATA_BLOCK_SIZE;
            // entries must stay inside the destination directory
            String destPath = ((null != destDir) ? destDir : new File(".")).getCanonicalPath() + File.separator;
            while (entryEnum.hasMoreElements()) {
	            zipEntry = (ZipEntry)entryEnum.nextElement();
	            // destDir may be null, treat it as current dir.
	            if (null != destDir) {
	                file = new File(destDir, zipEntry.getName());
	            } else {
	                file = new File(zipEntry.getName());
	            }
	            // Each entry's canonical path must start with the destination prefix; an entry
	            // such as "../x" resolves outside it and stops extraction with an IOException
	            // before anything is written for it.
	            if (!file.getCanonicalPath().startsWith(destPath)) {
	                throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
	            }
	            if (zipEntry.isDirectory()) {
	                // mkdirs returns false when the directory already exists, so failure is
	                // reported only when the path is still not a directory afterwards.
	                if (!file.mkdirs() && !file.isDirectory()) {
	                    throw new IOException(ERR_CREATEDIR + file);
	                }
	            } else {
	                // create parent directories if neccessary
	                File parent = file.getParentFile();
	                if (null != parent) {
	                    if (!parent.exists()) {
	                        if (!parent.mkdirs()) {
	                            throw new IOException(ERR_CREATEDIR + parent);
	                        }
	                    }
	                }
	                // now, write the entry's contents
	                is = archiveFile.getInputStream(zipEntry);
	                try {
	                    fos = new FileOutputStream(file);
	                    bos = new BufferedOutputStream(fos, bufSize);
	                    try {
	                        read = -1;
	                        buf = new byte[DATA_BLOCK_SIZE];
	                            	                        
		                        while ((read = is.read(buf, 0, DATA_BLOCK_SIZE)) >= 0) {
		                            bos.write(buf, 0, read);
		                        }
		
		                        bos.flush();
		                        
		                    }
	                    	finally {	                        
	                        	// Each entry's streams are closed in finally blocks, and the
	                        	// archive itself is closed in the outer finally even when an entry
	                        	// fails.
	                        	bos.close();		                        
		                    }
	                    
	                } finally {
	                    is.close();
	                }
	            }
            }
        } finally {
            archiveFile.close();
        }
    }
    
    
    
    /**
     * Creates an empty session Properties object, a PSSessionProp or a plain Properties depending
     * on the server info test, stores it in the session under the name derived from
     * "icSessionProp" and returns it. service calls it only after the session exists, so
     * getSession(false) returns a session here.
     */
    private Properties getDefaultSessionProp(PSHttpServletRequest psrequest)
    {
   		Properties icSessionProp=null;
    	HttpSession session=psrequest.getSession(false);
        String sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );


    	if(psHttpUtil.getFieldValue( icSessionProp, "serverInfo" ) != null &&
    								!((psHttpUtil.getFieldValue( icSessionProp, "serverInfo" )).toLowerCase()).startsWith("apachejserv")) {
    		icSessionProp = new PSSessionProp();
    	} else {
    		icSessionProp = new Properties();
    	}
    	session.setAttribute(sessionPropName, icSessionProp);
    	return icSessionProp;
    }
}
