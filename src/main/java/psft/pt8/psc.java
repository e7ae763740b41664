package psft.pt8;
import java.util.Properties;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.CacheUtil;
import psft.pt8.gen.ProductionLogger;
import psft.pt8.jb.JBConstants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.Randomizer;

public class psc extends HttpServlet implements JBConstants {

	static final boolean DEBUG = false; // true to write debug messages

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

	public static final String g_PSPingResult = "psping_result.gif";

	public static final String m_ExpirePageCookieName = "ExpirePage"; // cookie
																		// for
																		// storing
																		// expire
																		// page.

	private static Logger logger = Logger.getLogger();
	
	@SuppressWarnings("unused")
	private String loggerMsg = null;

	// Header variable to get user authentication information
	public static final String OSSO_USERDN = "Osso-User-Dn";

	private String appServer = null; // jolt relay used for loopback request

	// location of the page to display if PSEXPIRE.jsp page does not exist
	private String expirePage = null;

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

	private String urlLoc;

	private String servletLoc = "";

	// an array of strings containing name-value pairs to be added in the
	// response header
	private String[] customHeaders = null;

	Properties textProp = new Properties();

	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	private String port = ""; // port number

	private boolean m_bJRUN = false; // if is JRUN server?

	private String serverinfo = "";

	private String configDir;

	private ServletConfig config;

	ServletContext context = null; // webapp's servlet context

	ProductionLogger Log = null; // production logging class

	public final static String SESSIONPROPS = "icSessionProp";

	public final static String SESSIONPROPPORTALNAME = "portalSessionProps";

	public static final String PAGE_FROM_CACHE = "psft.pt8.pia.PAGE_FROM_CACHE";

	private static Randomizer random = new Randomizer();

	/**
	 * Sets up shared PIA state, the cache, authentication settings and logging before the
	 * container sends any request to this servlet.
	 */
	public void init(ServletConfig config) throws ServletException {
		// Must run first so the inherited GenericServlet methods, such as getServletContext(), can
		// return this config.
		super.init(config);

		// initialize pia context
		PIAContext piaContext = PIAContext.getPIAContext();
		piaContext.init0(config);
		// Runs after init0 so the cache loader is given an already initialised PIA context.
		CacheUtil.loadCacheContext(piaContext);

		context = config.getServletContext();

		if (config != null) {
			// The server info is lower-cased before matching, so a value starting "JRun" or "JRUN"
			// both set the flag.
			m_bJRUN = (context.getServerInfo()).toLowerCase().startsWith(JRUN);
			serverinfo = context.getServerInfo();
		}

		// getInitParameter returns null when the configDir init parameter is absent from the
		// deployment descriptor.
		configDir = config.getInitParameter("configDir");
		// Authentication settings are read from the same servlet config as the rest of this setup.
		PSAuthenticator.initConfiguration(config);
		this.config = config;

		// A shared singleton, so every instance of this servlet writes through the same production
		// logger.
		Log = ProductionLogger.getSingleton();

		// The level check skips building the concatenated message when FINER output is disabled.
		if (Logger.isLoggable(PSLevel.FINER))
			logger.finer("psc: The servlet context is: " + config.getServletContext(), 1);
	}

}
