/*
 * Resolves the site named by the request path to its cached configuration properties and, while
 * that record carries a non-empty discovery error, configures the site. Configuration gathers
 * web-server and JVM details into a discovery map, loads a server-specific discovery class chosen
 * from the server info string, checks required properties, then hands a service request to
 * GetWebProfileSvc, falling back to internal default settings when a step fails.
 * checkAndLoadProfile is the entry point and loadProfile does the work under a lock on the
 * site-name value, while the discovery map is shared through the authenticator's cache under that
 * cache's own discovery lock. forceReloadProfile marks a configured site for reconfiguration by
 * writing a placeholder error, which the next checkAndLoadProfile call acts on. displayProfile and
 * printConfiguration list a site's settings sorted by key, with the password entries removed.
 */
package psft.pt8.auth;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetUtils;

/**
 * <p>Supports zero configuration by auto discovering configuration info about
 * the site.</p>
 */
public class WebProfile
    implements WebProfileConstants
{
    //static data
    static final boolean DEBUG = false;

    /**
     * Serves two roles: it is the name of the cookie returned for a loopback discovery request,
     * and, prefixed with "cmd=", it is the query-string marker that identifies such a request.
     */
    static final String PS_DISCOVERY = "PS_DISCOVERY";
    /**
     * Returned to the caller when the site's configuration file cannot be read; the failing path
     * is only written to the log, not added to this message.
     */
    static final String ERR_CONFIG_FILE = "An error occurred reading the " +
        "configuration file in web profile. ";

    /**
     * Shared by all the static methods; most debug messages are built only after an isLoggable
     * check, so their string concatenation is skipped at coarser levels.
     */
    private static Logger logger = Logger.getLogger();

    /** Constructor. */
    public WebProfile() { ; }

    /**
     * Entry point into the WebProfile.
     *
     * @param scfg A (de-facto) servletConfig object.
     * @param request A (de-facto) servlet request from the web server.
     * @returns A cookie to send to the client if discovery is detected,
     *          an error message, or null.
     */
    public static Object checkAndLoadProfile(ServletConfig scfg,
        HttpServletRequest request)
    {
        String siteName = null;
        Properties cfgProps = null;
        // A null result means the path info was missing or shorter than two characters, so no
        // cache lookup is attempted.
        siteName = getSiteName(request);
        if(siteName == null)
            return "Invalid site name in URL";
        // Null here means the cache holds no record under the site name without its leading slash
        // plus "_config_prop", e.g. "hr_config_prop" for "/hr".
        cfgProps = getConfigProps(siteName, request);
        if(cfgProps == null)
            return "Site name is not valid. Check your url syntax and try again.";

        // we loaded the properties record, check errors...
        if(cfgProps.getProperty("ps.discovery.error", "").length() != 0 &&
           !(cfgProps.getProperty("safeMode_set", "false").equalsIgnoreCase("true")))
        {
            // A non-empty ps.discovery.error marks the site as not configured yet. Once safe mode
            // has booted the site, safeMode_set is "true" and the site counts as configured even
            // though the error text is kept.
            return loadProfile(scfg, request, cfgProps, siteName);
        }
        else
        {
            if(Logger.isLoggable(PSLevel.FINER))
                logger.finer(scfg.getServletName() + ": Found " + siteName +
                    " already configured", 1);
            // Null tells the caller to go on with the existing configuration; the String results
            // above are messages to show instead.
            return null;
        }
    }

    /**
     * Process a non-cached site configuration.
     *
     * @param scfg ServletConfig object.
     * @param request HttpServletRequest object.
     * @param cfgProps The cached properties record.
     * @param siteName The name of the webprofile site.
     * @returns A cookie to send or pseudo error message.
     */
    private static Object loadProfile(ServletConfig scfg,
        HttpServletRequest request, Properties cfgProps, String siteName)
    {
        // Starts as true so that, if the local host lookup throws, the request still counts as
        // local and only the cookie and query tests below decide.
        boolean raEqual = true;
        /* A local loopback discovery connect without cookies is answered
         * with a PS_DISCOVERY cookie. */
        String ra = request.getRemoteAddr();
        try {
            raEqual = ra.equals(InetAddress.getLocalHost().getHostAddress());
        } catch(Throwable x) {
            logger.error("Caught: " + x.getMessage(), 1);
        }
        String qs = request.getQueryString();
        // All three conditions must hold: local origin, no cookies at all, and a query string
        // containing "cmd=PS_DISCOVERY" anywhere as a substring.
        if(raEqual && request.getCookies() == null &&
           qs != null && qs.indexOf("cmd=" + PS_DISCOVERY) != -1)
        {
            if(Logger.isLoggable(PSLevel.FINER))
                logger.finer("Detected " + PS_DISCOVERY + " loopback connect.",
                    1);
            // The cookie value is the session timeout in seconds as decimal text, e.g. "1800";
            // getSession(true) creates a session if the request has none.
            return new Cookie(PS_DISCOVERY,
                "" + request.getSession(true).getMaxInactiveInterval());
        }
        else
        {
            // get the cache...
            PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
            // locals...
            ServletContext sctx = scfg.getServletContext();

            // serialize the configuration of this site on its site name
            String lockObject = cfgProps.getProperty("ps.discovery.siteName");
            if(Logger.isLoggable(PSLevel.FINER))
                logger.finer("Locking on the following: " + lockObject, 1);

            // Threads working on the same cached record lock the same value object and so
            // configure the site one at a time. The error test is repeated inside because another
            // thread may have finished the work while this one waited.
            synchronized(lockObject) {
                // we loaded the properties record, check errors...
                if(cfgProps.getProperty("ps.discovery.error", "").length() != 0 &&
                   !(cfgProps.getProperty("safeMode_set", "false").equalsIgnoreCase("true")))
                {
                    // read the site's configuration file before discovery
                    String cfgPath = cfgProps.getProperty("configPath");
                    // The site's configuration file is re-read into cfgProps before discovery. A
                    // read failure returns here, before the try whose finally calls finishCleanly,
                    // so the cache update for the site is not finished on this path.
                    try {
                        psCache.readConfigFile(cfgProps, cfgPath);
                    } catch(Throwable t) {
                        logger.error(ERR_CONFIG_FILE + cfgPath, 1);
                        logger.error(t.getMessage(), 1);
                        return ERR_CONFIG_FILE;
                    }

                    // the final variables to overlay with...
                    Properties finalOverrides = new Properties();

                    // Collects the localoverrides entries so they can be laid back over cfgProps
                    // after the service or the default-settings load has written into it.
                    HashMap discoveryMap=null;
                    boolean complete = false;
                    psCache.setCollector(siteName);
                    Properties wpStreamNames = new Properties();
                    wpStreamNames.put("config_prop", cfgProps);
                    String wpsnCacheKey;
                    // The cache key drops a leading slash, e.g. "/hr" gives
                    // "hr_webprofStreamNames". The put is bracketed by setting the cache collector
                    // to the site and then clearing it.
                    if(siteName.charAt(0) == '/') {
                        wpsnCacheKey = siteName.substring(1) + "_webprofStreamNames";
                    } else {
                        wpsnCacheKey = siteName + "_webprofStreamNames";
                    }
                    psCache.put(wpsnCacheKey, wpStreamNames);
                    psCache.setCollector((List)null);

                    try {
                        // Double-checked lookup: the first read takes no discovery lock, and only
                        // when the map is absent does the thread wait on webDiscoveryLock and read
                        // again, so waiters normally find the map stored by the thread that built
                        // it.
                        discoveryMap=(HashMap)psCache.get("discoveryMap");
                        if(discoveryMap != null)
                        {
                            // the discovery block is there...
                            complete = true;
                        }
                        else
                        {
                            if(Logger.isLoggable(PSLevel.FINEST))
                                logger.finest("Waiting on discovery lock...", 1);
                            // do the discovery...
                            synchronized(psCache.webDiscoveryLock)
                            {
                                // if the client got here while waiting, we should be done...
                                discoveryMap = (HashMap)psCache.get("discoveryMap");
                                // The map is stored only after a successful discovery, so after a
                                // failure every thread that gets the lock runs discovery again.
                                if(discoveryMap != null)
                                {
                                    // the discovery block is there...
                                    if(Logger.isLoggable(PSLevel.FINEST))
                                        logger.finest("Got the discovery lock, " +
                                            "already done!", 1);
                                    complete = true;
                                }
                                else
                                {
                                    if(Logger.isLoggable(PSLevel.FINEST))
                                        logger.finest("Got the discovery lock, " +
                                            "doing the work!", 1);

                                    // this is the tools version...
                                    discoveryMap = new LinkedHashMap(64);
                                    discoveryMap.put("ps.discovery.toolsRelease", "8.50");

                                    discoveryMap.put("ps.discovery.serverInfo", sctx.getServerInfo());
                                    // Falls back to the numeric address when the host name is null
                                    // or empty. The result is lowercased, e.g. "Client-7" is
                                    // stored as "client-7".
                                    String clientName = request.getRemoteHost();
                                    if(clientName == null || clientName.length() == 0)
                                        clientName = request.getRemoteAddr();
                                    discoveryMap.put("ps.discovery.clientName", clientName.toLowerCase());
                                    // If a Throwable is raised here, such as a SecurityException
                                    // from System.getProperty, the remaining entries are left out
                                    // and the failure is only logged as a warning.
                                    try
                                    {
                                        discoveryMap.put("ps.discovery.servletContextName",
                                            sctx.getServletContextName());
                                        discoveryMap.put("java.class.path",
                                            System.getProperty("java.class.path"));
                                        discoveryMap.put("java.home",
                                            System.getProperty("java.home"));
                                        discoveryMap.put("java.vendor",
                                            System.getProperty("java.vendor"));
                                        discoveryMap.put("java.version",
                                            System.getProperty("java.version"));
                                        discoveryMap.put("java.vm.info",
                                            System.getProperty("java.vm.info"));
                                        discoveryMap.put("java.vm.name",
                                            System.getProperty("java.vm.name"));
                                        discoveryMap.put("os.name",
                                            System.getProperty("os.name"));
                                        discoveryMap.put("os.arch",
                                            System.getProperty("os.arch"));
                                        discoveryMap.put("os.version",
                                            System.getProperty("os.version"));
                                        discoveryMap.put("user.dir",
                                            System.getProperty("user.dir"));
                                    } catch (Throwable t) {
                                        logger.warning(t.getMessage(), 1);
                                    }

                                    // Stays false unless a loaded discovery class reports success,
                                    // and that result decides below whether the map is cached.
                                    complete = false;
                                    // do the rest of the specific discovery in here
                                    // based upon the tokenized string in the servlet
                                    // info.
                                    String serverInfo = sctx.getServerInfo();
                                    // The server info is split on space, hyphen and slash, and
                                    // only the first token names the class. For example, "Foo
                                    // Server/1.2" yields "Foo", so psft.pt8.auth.FooDiscovery is
                                    // loaded.
                                    StringTokenizer tokens = new StringTokenizer(
                                        serverInfo, " -/");
                                    String serverType = "";
                                    boolean retried = false;
                                    // Each pass either takes the next token, runs its discovery
                                    // class and leaves the loop, or, when no token is left, picks
                                    // a fixed fallback name from markers in the lowercased server
                                    // info and loops once more. A second pass with no token
                                    // records an unsupported-server error.
                                    while(true)
                                    {
                                        if(tokens.hasMoreTokens())
                                        {
                                            serverType = tokens.nextToken();
                                            String className = "psft.pt8.auth." + serverType +
                                                "Discovery";
                                            if(Logger.isLoggable(PSLevel.FINER))
                                                logger.finer("Loading " + className, 1);
                                            try
                                            {
                                                /* Initialize the WebProfileDiscovery
                                                 * object. There should be only one.
                                                 */
                                                Class clazz = Class.forName(className);
                                                // The named class needs a public no-argument
                                                // constructor and must implement
                                                // WebProfileDiscovery. Any Exception (class not
                                                // found, failed cast, or a failure inside
                                                // getServerProperties) is logged and leaves complete
                                                // false.
                                                WebProfileDiscovery discovery =
                                                    (WebProfileDiscovery)clazz.newInstance();
                                                complete = discovery.getServerProperties(
                                                    request, sctx, cfgProps, discoveryMap);
                                            }
                                            catch(Exception x)
                                            {
                                                logger.error(
                                                    "ERROR: Uncaught exception running: " +
                                                    className, 1);
                                                logger.error(x.getMessage(), 1);
                                            }
                                            // Leaves the loop whether or not loading succeeded, so
                                            // at most one discovery class is tried per pass.
                                            break;
                                        }
                                        if(retried)
                                        {
                                            StringBuffer logStr = new StringBuffer();
                                            logStr.append("ERROR: UNSUPPORTED SERVER TYPE: ").
                                                append(sctx.getServerInfo());
                                            logger.error(logStr.toString(), 1);
                                            discoveryMap.put("ps.discovery.error", logStr);
                                            break;
                                        }
                                        // fall back to a known server type name
                                        serverInfo = serverInfo.toLowerCase();
                                        if(serverInfo.indexOf("weblogic") != -1)
                                        {
                                            retried = true;
                                            tokens = new StringTokenizer("WebLogic", " -/");
                                            continue;
                                        }
                                        if(serverInfo.indexOf("ibm") == -1 &&
                                            serverInfo.indexOf("websphere") == -1)
                                        {
                                            break;
                                        }
                                        retried = true;
                                        tokens = new StringTokenizer("IBM", " -/");
                                    }
                                    if(complete)
                                    {
                                        // Caching only a complete map means a failed discovery is
                                        // attempted again by the next request that reaches this
                                        // point.
                                        psCache.put("discoveryMap", discoveryMap);
                                    }
                                }
                            }
                        }

                        if(Logger.isLoggable(PSLevel.FINER))
                        {
                            logger.finer("Configuring with the following " +
                                "\"discoveryMap\" for: " + siteName, 1);
                            // At FINER level the discovery map is printed to standard output, with
                            // values cut to 80 characters.
                            printConfiguration(discoveryMap, new PrintWriter(
                                System.out, true), false);
                        }

                        // Safe mode skips the required-property check and the service call. The
                        // discovered values are copied into cfgProps, a message is recorded in
                        // ps.discovery.error, and safeMode_set is set so checkAndLoadProfile
                        // treats the site as configured. siteName.substring(1) drops the leading
                        // slash, e.g. "/hr" gives "hr". The enclosing finally still runs
                        // finishCleanly, but finalOverrides is not applied on this path.
                        if("true".equalsIgnoreCase(cfgProps.getProperty("safeMode", "false")))
                        {
                            // we don't do any config work or anything. Just copy the data and
                            // do the webprofile
                            String logStr = "WebProfile: Safe Mode requested, " +
                                "booting with local internal settings";
                            logger.info(logStr, 1);
                            sctx.log(logStr);
                            cfgProps.putAll(discoveryMap);
                            cfgProps.put("ps.discovery.error", "SITE CONFIGURED USING " +
                                "INTERNAL DEFAULT SETTINGS BY REQUEST");
                            psCache.loadSafeModeConfig(cfgProps, siteName.substring(1));
                            cfgProps.put("safeMode_set", "true");
                            return null;
                        }

                        // When discovery did not complete, the internal defaults are loaded first
                        // and the discovered values are then laid over them. The stored error text
                        // is returned if there is one, otherwise a generic message.
                        if(!complete)
                        {
                            // discovery failed: boot with the internal default
                            // settings and report the error
                            psCache.loadSafeModeConfig(cfgProps, siteName.substring(1));
                            // keep the discovered server settings available too
                            cfgProps.putAll(discoveryMap);
                            String errorToShow = cfgProps.getProperty("ps.discovery.error");
                            if(errorToShow != null && errorToShow.length() != 0)
                                return errorToShow;
                            errorToShow = "WebProfile: The web server internal " +
                                "configuration discovery failed.";
                            return errorToShow;
                        }
                        else
                        {
                            // now discovery is complete... make the call to get the rest of the
                            // data.
                            // first verify all the properties were discovered...

                            // check for the required items
                            boolean validCfgProps = true;
                            // Every missing or blank required item is logged before the method
                            // returns, so one request reports all of them, not only the first.
                            for(int i = 0; i < requiredProps.length; i++)
                            {
                                String tmp = (String)cfgProps.get(requiredProps[i]);
                                if(tmp == null || tmp.trim().length() < 1)
                                {
                                    logger.error("The " + requiredProps[i] +
                                        " property is invalid!", 1);
                                    validCfgProps = false;
                                }
                            }
                            if(!validCfgProps)
                            {
                                return "Required configuration items are " +
                                    "invalid or missing. See error log for details.";
                            }

                            // copy the discovered items, without the error, into
                            // the service request
                            Properties svcProps = new Properties();
                            // Properties extends Hashtable, so each put into svcProps throws
                            // NullPointerException for a null value. The optional entries below
                            // are guarded with null checks for that reason.
                            svcProps.putAll(discoveryMap);
                            svcProps.remove("ps.discovery.error");

                            String clientName = request.getRemoteHost();
                            if(clientName == null || clientName.length() == 0)
                                clientName = request.getRemoteAddr();
                            svcProps.put("ps.discovery.clientName", clientName.toLowerCase());
                            svcProps.put("WEBPROFILENAME", cfgProps.get("WebProfile"));
                            svcProps.put("psserver", cfgProps.getProperty("psserver"));
                            String joltPoolStr = cfgProps.getProperty("joltPooling");
                            if(null != joltPoolStr) {
                                svcProps.put("joltPooling", joltPoolStr);
                            }
                            svcProps.put("appServer", cfgProps.getProperty("appServer"));
                            svcProps.put("configPath", cfgProps.getProperty("configPath"));
                            svcProps.put("ps.discovery.siteName", cfgProps.getProperty("ps.discovery.siteName"));
                            svcProps.put("WebUserId", cfgProps.getProperty("WebUserId"));
                            svcProps.put("WebPassword", cfgProps.getProperty("WebPassword"));

                            // WebAppServer provides an override to the psserver
                            // setting, it will take precedence...
                            if(cfgProps.getProperty("WebAppServer") != null)
                                svcProps.put("WebAppServer", cfgProps.getProperty("WebAppServer"));

                            // ReportRepositoryPath
                            if(cfgProps.getProperty("ReportRepositoryPath") != null)
                                svcProps.put("ReportRepositoryPath", cfgProps.getProperty("ReportRepositoryPath"));

                            // auditPWD
                            if(cfgProps.getProperty("auditPWD") != null)
                                svcProps.put("auditPWD", cfgProps.getProperty("auditPWD"));

                            // copy the listed local overrides
                            String listToCopy = cfgProps.getProperty("localoverrides", "");
                            // The list is split on commas and spaces, e.g. "a, b" gives "a" and
                            // "b". A named property is copied into both svcProps and
                            // finalOverrides; a name with no value in cfgProps is only logged.
                            StringTokenizer items = new StringTokenizer(listToCopy, ", ");
                            while(items.hasMoreTokens())
                            {
                                String item = items.nextToken();
                                String valu = "";
                                if(item.length() > 0)
                                {
                                    valu = cfgProps.getProperty(item);
                                    if (valu != null) {
                                        if(Logger.isLoggable(PSLevel.FINER))
                                        logger.finer("WebProfile: local override, " +
                                            item + "=" + valu, 1);
                                        svcProps.put(item, valu);
                                        finalOverrides.put(item, valu);
                                    } else {
                                        if(Logger.isLoggable(PSLevel.FINER))
                                        logger.finer("WebProfile: local override " +
                                            "not found, " + item, 1);
                                    }
                                }
                            }

                            // run the service
                            // create a list with our one property record to
                            // send... in the end we want to get back 1 property
                            // record with all of the site config in it.
                            cfgProps.remove("ps.discovery.error");
                            // The error was cleared just before, so a successful service call
                            // leaves the site marked as configured. The catch block below records
                            // a new error when the call fails.
                            GetWebProfileSvc svc=null;
                            String appServer = null;
                            try {
                                List siteList = new ArrayList();
                                // The list carries the single svcProps record; the service is
                                // expected to return the full site configuration from it.
                                siteList.add(0, svcProps);

                                if(Logger.isLoggable(PSLevel.FINER)) {
                                    logger.finer("Configuring with the " +
                                        "following \"svcProps\" for: " +
                                        siteName, 1);
                                    // keep the passwords out of the debug output
                                    Properties logProps = new Properties();
                                    logProps.putAll(svcProps);
                                    logProps.remove("WebPassword");
                                    logProps.remove("auditPWD");
                                    printConfiguration(logProps, new PrintWriter(
                                        System.out, true), false);
                                }

                                // A non-empty WebAppServer takes precedence over psserver as the
                                // server address passed to LoginInfo.
                                appServer = (String)cfgProps.get("WebAppServer");
                                if(appServer == null || appServer.length() < 1) {
                                    appServer = (String)cfgProps.get("psserver");
                                }

                                LoginInfo loginInfo = new LoginInfo(appServer,
                                    (String)cfgProps.get("WebUserId"),
                                    (String)cfgProps.get("WebPassword"),
                                    null);
                                // Boolean.valueOf is true only for "true" in any case, so any
                                // other text turns pooling off.
                                if(null != joltPoolStr) {
                                    loginInfo.setJoltPooling(
                                        Boolean.valueOf(joltPoolStr));
                                }

                                String webServerHostName = svcProps.getProperty(
                                    "ps.discovery.listenHost");
                                // If discovery supplied no listen host, the local host name is
                                // used instead, or "Unavailable" if that lookup throws. The chosen
                                // value is lowercased before it is passed on.
                                if(webServerHostName == null ||
                                    webServerHostName.length() == 0)
                                {
                                    if(Logger.isLoggable(PSLevel.FINE))
                                        logger.fine("ASSUMPTION VIOLATED: " +
                                            "discovery listenHost not present", 1);
                                    try { webServerHostName = InetAddress.getLocalHost().getHostName();
                                    } catch(Throwable t) { webServerHostName = "Unavailable"; }
                                }

                                svc = new GetWebProfileSvc(siteList, loginInfo,
                                    webServerHostName.toLowerCase(), sctx, psCache);
                                // On failure the catch merges svcProps into cfgProps and adds an
                                // error only if none is present. It then loads the internal
                                // defaults, reapplies the local overrides, clears
                                // NetUtils.authorizedTimeOutMsg and returns null, so the request
                                // goes on with default settings.
                                svc.requestService();
                            } catch(Exception x) {
                                StringBuffer logStr = new StringBuffer();
                                logStr.append("ERROR: WebProfile loading " +
                                    "internal default settings ");
                                logStr.append("because of an Exception while " +
                                    "communicating with \"").append(appServer).
                                    append("\"");
                                sctx.log(logStr.toString());
                                logger.error(logStr.toString(), 1);
                                logger.error(x.getMessage(), 1);

                                // copy the discovered props...
                                cfgProps.putAll(svcProps);
                                if(cfgProps.getProperty("ps.discovery.error", "").length() == 0) {
                                    cfgProps.put("ps.discovery.error", "CHECK APPSERVER " +
                                        "LOGS. THE SITE BOOTED WITH INTERNAL DEFAULT " +
                                        "SETTINGS, BECAUSE OF: " + x.toString());
                                }
                                psCache.loadSafeModeConfig(cfgProps, siteName.substring(1));
                                // overide with the local overrides
                                cfgProps.putAll(finalOverrides);
                                NetUtils.authorizedTimeOutMsg = null;
                                return null;
                            }
                            finally {
                                // Cleanup runs after both success and failure, but only once the
                                // service object was built; an exception thrown earlier leaves svc
                                // null.
                                if(svc!=null)
                                    svc.cleanup();
                            }
                        }
                        // copy the final overrides in here...
                        cfgProps.putAll(finalOverrides);
                    }
                    finally {
                        // always finish the cache update for this site
                        psCache.finishCleanly(cfgProps, siteName);
                    }
                }
                else
                {
                    // Reached when another thread finished configuring the site while this one
                    // waited for the site lock.
                    if(Logger.isLoggable(PSLevel.FINER))
                    logger.finer(scfg.getServletName() + ": Found " + siteName +
                        " already configured", 1);
                }
            }
            // The loopback path returns a Cookie, but every path that reaches here tells the
            // caller to go on with the request.
            return null;
        }
    }

    /**
     * Force reload of a non-cached site configuration.
     *
     * @param scfg The servlet config.
     * @param request The Http Servlet Request.
     */
    public static void forceReloadProfile(ServletConfig scfg,
        HttpServletRequest request)
    {
        ServletContext sctx = scfg.getServletContext();

        String siteName = getSiteName(request);
        if(siteName==null)
            return;

        PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
        // The cache is initialised with the servlet config before the site record is looked up.
        psCache.init(scfg);

        Properties cfgProps = getConfigProps(siteName, request);
        if(cfgProps == null)
            return;

        // serialize the configuration of this site on its site name
        String lockObject = cfgProps.getProperty("ps.discovery.siteName");
        if(Logger.isLoggable(PSLevel.FINER))
            logger.finer("Locking on the following: " + lockObject, 1);

        // A non-empty error means a configuration is already pending, or the site was booted in
        // safe mode, so no new request is queued. Otherwise a placeholder error is written so that
        // the next checkAndLoadProfile call runs loadProfile.
        synchronized(lockObject)
        {
            // we loaded the properties record, check errors...
            if(cfgProps.getProperty("ps.discovery.error", "").length() != 0)
            {
                if(Logger.isLoggable(PSLevel.FINER))
                    logger.finer(scfg.getServletName() + ": Found " +
                        siteName + " already waiting", 1);
                return;
            }
            else
            {
                cfgProps.put("ps.discovery.error", "Reload " +
                    "configuration in progress...");
            }
        }

        if(Logger.isLoggable(PSLevel.FINER))
            logger.finer("PSCache has " + psCache.size() + " objects", 1);
    }

    /**
     * Display the current configuration.
     *
     * @param scfg The servlet config.
     * @param request The Http Servlet Request.
     * @param response The Http Servlet Response.
     */
    public static void displayProfile(HttpServletRequest request,
        HttpServletResponse response, ServletConfig scfg)
    {
        ServletContext sctx = scfg.getServletContext();

        try {
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();

            String siteName = getSiteName(request);
            if(siteName == null) {
                out.println("Invalid site name in URL");
                return;
            }
            Properties cfgProps = getConfigProps(siteName, request);
            if(cfgProps == null)
            {
                out.println("Configuration is not initialized for " + siteName);
            }
            else
            {
                // Any recorded discovery or configuration error is printed above the listing, so
                // problems show first.
                String lastError =
                    cfgProps.getProperty("ps.discovery.error", "");
                if(lastError.length() > 0)
                    out.println(lastError);
                String b = request.getParameter("allOfValue");
                // keep the passwords out of the listing
                Properties displayProps = new Properties();
                displayProps.putAll(cfgProps);
                displayProps.remove("WebPassword");
                displayProps.remove("auditPWD");
                // The allOfValue parameter is true only for "true" in any case; when it is absent
                // or anything else, long values are shortened in the listing.
                printConfiguration(displayProps, out, new Boolean(b).booleanValue());
            }
        } catch(IOException x) {
            logger.error(x.getMessage(), 1);
        }
    }

    /**
     * Display Map in readable format.
     *
     * @param config Map values to print out.
     * @param outWriter Output writer to write values to.
     * @param allOfValue boolean
     */
    public static void printConfiguration(Map config, PrintWriter outWriter,
        boolean allOfValue)
    {
        StringBuffer sb = new StringBuffer(3072);
        sb.append("-- listing properties --\n");
        // Keys are sorted case-insensitively by their toString text, with nulls last. Keys that
        // differ only in case collapse into one TreeMap entry: with "Foo" and "foo", the key
        // inserted first is kept and the value put later wins.
        Comparator cmp = new Comparator() {
            public int compare(Object o1, Object o2) {
                if(o1 == null) {
                    if(o2 == null) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
                if(o2 == null) {
                    return -1;
                }
                if(o1 == o2) {
                    return 0;
                }
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
            public boolean equals(Object obj) {
                if(obj == null) {
                    return false;
                }
                return toString().equalsIgnoreCase(obj.toString());
            }
        };
        Map tm = new TreeMap(cmp);
        tm.putAll(config);
        Iterator it = tm.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            String key = e.getKey().toString();
            String val = String.valueOf(e.getValue());
            // Values longer than 80 characters are cut to 77 characters plus "...", so a
            // 100-character value prints as exactly 80 characters.
            if(allOfValue == false && val.length() > 80) {
                val = val.substring(0, 77) + "...";
            }
            sb.append(new StringBuffer().append(key).append("=").append(
                val).append("\n").toString());
        }
        // The whole listing is built in one buffer and written with a single call, then flushed.
        outWriter.write(sb.toString());
    outWriter.flush();
    }

    public final static String getSiteName(HttpServletRequest request)
    {
        /* A trailing "_newwin" or numeric "_n" suffix is stripped from the
         * site name. */
        String pathInfo = request.getPathInfo();
        // Path info starts with a slash, so it needs at least two characters to name a site, e.g.
        // "/x".
        if(pathInfo!=null && pathInfo.length() >= 2)
        {
            // The site name is the first path segment with its leading slash, e.g. "/hr/abc/def"
            // gives "/hr"; with no second slash the whole path info is used.
            int pix = pathInfo.indexOf('/', 1);
            String siteName;
            if(pix > 0)
                siteName = pathInfo.substring(0, pix);
            else
                siteName = pathInfo;
            int lastUnder = siteName.lastIndexOf("_");
            if(lastUnder > 0) {
                boolean newwin = false;
                // "_newwin" spans 7 characters counting the underscore, so "/hr_newwin" becomes
                // "/hr". Otherwise a numeric suffix is stripped, so "/hr_2" and "/hr_-3" both
                // become "/hr", while "/hr_x" and "/hr_" stay as they are. Only one suffix is
                // removed, so "/hr_1_newwin" becomes "/hr_1".
                if(siteName.length() - lastUnder == 7) {
                    newwin = siteName.substring(lastUnder +
                        1).equalsIgnoreCase("newwin");
                }
                if(newwin) {
                    siteName = siteName.substring(0, lastUnder);
                } else {
                    try {
                        Integer.parseInt(siteName.substring(lastUnder + 1));
                        siteName = siteName.substring(0, lastUnder);
                    } catch(NumberFormatException x) { ; }
                }
            }
            return siteName;
        }
        else
        {
            if(Logger.isLoggable(PSLevel.FINEST)) {
                StringBuffer msg = new StringBuffer();
                msg.append("WebProfile: Invalid URL from: ").append(request.getRemoteAddr());
                msg.append(" URL: ").append(request.getRequestURL());
                logger.finest(msg.toString(), 1);
            }
        }
        return null;
    }

    public static Properties getConfig(HttpServletRequest request)
    {
        // Public lookup that applies the same path parsing as the other entry points and returns
        // null when the URL names no site or the site has no cached record.
        String siteName = getSiteName(request);
        if(siteName == null)
            return null;
        Properties cfgProps = getConfigProps(siteName, request);
        return cfgProps;
    }

    private static Properties getConfigProps(String siteName,
        HttpServletRequest req)
    {
        // An empty or null name is logged with the client address, and the method returns null
        // instead of building a key.
        if(siteName != null && siteName.length() >= 1)
        {
            PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
            // cache keys omit the leading slash
            if(siteName.charAt(0) == '/')
                siteName = siteName.substring(1);
            // The key is the name without its leading slash plus "_config_prop", e.g. "/hr" gives
            // "hr_config_prop"; the cached record is returned itself, so callers change the shared
            // configuration.
            return (Properties)psCache.get(siteName + "_" + "config_prop");
        }
        else
        {
            logger.error("ASSUMPTION VIOLATED: null/empty siteName from: " +
                req.getRemoteAddr(), 1);
        }
        return null;
    }
}
