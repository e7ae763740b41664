package psft.pt8.net;

import bea.jolt.JoltException;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.UserInfo;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.manager._UserInfoCacheManager;
import psft.pt8.definitions.GenParms;
import psft.pt8.gen.PsftAppServerReservationException;
import psft.pt8.gen.PsftSwitchUserException;
import psft.pt8.logger.Logger;
import psft.pt8.logger.LoggerUtil;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.Escaper;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSAuthToken;
import psft.pt8.util.PSProperties;

public class NetSession implements Serializable {

	final static boolean DEBUG = false;

	final static boolean DEBUG_ERROR = true;

	final static String JC_MACHINE_NAME = "JavaClient";

	final static int MAXTIDENT = 30;

    private static Logger logger = Logger.getLogger();
    
    protected boolean dynamicPooling;

    private static JoltSessionPool sessionPool;
    
    protected int sendTimeout = 10;

    protected int receiveTimeout = 120;

    protected int idleTimeout = 0;

    protected String m_clientName = null;

    protected String m_signonDttm = "";

    protected String m_webServerName = "";

    protected int m_traceSQL = 0;

    protected int m_tracePC = 0;

    protected int m_tracePPR = 0;

    protected int m_tracePIA = 0;

    protected boolean m_bSwitchingUser = false;

    // switch user parms
    protected String m_SwitchID = "";

    protected String m_SwitchPswd = "";

    protected String m_SwitchToken = "";

    protected String m_SwitchInfo = "";

    protected String m_SwitchLang = "";

    protected String m_sUniqueStreamId = "";

    protected String m_sOldLoginInfoAuthToken = "";

    protected boolean m_bCanSwitchUser = false;

    protected boolean m_bEnableSwitchUserLogOut = true;

    protected boolean m_bInConnect = false;

    private static Escaper m_URLEscaper = new Escaper(Escaper.URL);

    private boolean bReactivePortalSwitchUser = false;

    private boolean bFlagsSerialized = false;
    
    private boolean bPwdExpired = false;

    private int nPwdDaysLeft = 0;
    
    private String strResultDoc = "";

    private Object toggleObj = null;

    private String originalServerURL = "";
    
    protected boolean m_bInCertSvc = false;
    
    public boolean get_IsCertSvc(){
    	return m_bInCertSvc; 
    }
    
    public void set_IsCertSvc(boolean bInCertSvc){
    	m_bInCertSvc = bInCertSvc;
    }

    // Performance Monitoring Interface
    transient private IPSPerf m_perf = null;

    transient private PIAPerfEnv m_perfenv = null;

    /**
     * destructor- clean up.
     *
     * @exception Throwable
     */
    protected void finalize() throws Throwable {
        if (Logger.isLoggable(PSLevel.FINEST)) {
            logger.finest("NetSession @" + Integer.toHexString(hashCode())
                    + " being finalized.", 512);
        }
        // Cleanup mirrors endSession(): a non-pooled session is ended, and a pooled one is
        // returned.
        if(!dynamicPooling) {
        	endSession();
        } else {
        	releaseSession();
        }
        super.finalize();
    }

    private JoltSessionWrapper joltSessionW = null;

    private JoltSessionAttributes attributes = null;

    protected String appsrvDomain = "";

    private LoginInfo loginInfo = null;

    private ExternalConnectInfo joltCi = null;

    protected byte[] externalConnectBlob = null;

    private ICRequestInfo requestInfo = null;

    private JBStatusBlockList listGlobalBlocks = null;

    Hashtable objects = new Hashtable();

    Hashtable userOptObjects = new Hashtable();

    protected static ServiceMessageHandler certHandler;

    /**
     * Creates the session and connects using the login information.
     *
     * @param loginInfo
     *                  Login information used to create a JoltSession.
     * @param clientName
     *                  Useful identifier that is seen on the App server
     * @exception SessionException
     *                  Thrown if a JoltSessionAttributes object can not be
     *                  created correctly
     * @exception IOException
     */
    public NetSession(LoginInfo loginInfo, ExternalConnectInfo joltCi,
            String clientName, IPSPerf perf, PIAPerfEnv perfenv)
            throws SessionException, IOException {

        // Keep the login information to use for connecting.
        this.loginInfo = loginInfo;
        // The pooling mode comes from LoginInfo and decides whether ending a session closes it or
        // returns it to the pool.
        this.dynamicPooling = loginInfo.getJoltPooling();

        this.joltCi = joltCi;
        // Configured values override the field defaults before connect() uses them.
        overrideDefaultTimeouts();
        m_clientName = (clientName != null) ? clientName : JC_MACHINE_NAME;
        setPerf(perf, perfenv);

        connect();
    }

    /**
     * Creates the session and connects using the login information.
     *
     * @param loginInfo
     *                  Login information used to create a JoltSession.
     * @exception SessionException
     *                  Thrown if a JoltSessionAttributes object can not be
     *                  created correctly
     * @exception IOException
     */
    public NetSession(LoginInfo loginInfo, ExternalConnectInfo joltCi)
            throws SessionException, IOException {
        // This delegates with null perf objects and the default client name.
        this(loginInfo, joltCi, null, null);
    }

    /**
     * Creates the session and connects using the login information.
     *
     * @param loginInfo
     *                  Login information used to create a JoltSession.
     * @exception SessionException
     *                  Thrown if a JoltSessionAttributes object can not be
     *                  created correctly
     * @exception IOException
     */
    public NetSession(LoginInfo loginInfo, ExternalConnectInfo joltCi,
            IPSPerf perf, PIAPerfEnv perfenv) throws SessionException,
            IOException {

        // Keep the login information to use for connecting.
        this.loginInfo = loginInfo;
        this.dynamicPooling = loginInfo.getJoltPooling();

        this.joltCi = joltCi;
        overrideDefaultTimeouts();
        m_clientName = JC_MACHINE_NAME;
        setPerf(perf, perfenv);
        connect();
    }

    /**
     * Default client constructor containing user information includnig opr
     * preferences to use for the session object.
     * 
     * @param loginInfo
     *                 Login information used to create a JoltSession.
     * @param clientName
     *                 Useful identifier that is seen on the App server
     * @param webServerName
     *                 The machine name for the web server the PS Pia servlet
     *                  is running under.
     * @param traceSQL
     *                  User's trace option for sql tracing
     * @param tracePC
     *                  User's trace option for PeopleCode tracing
     * @param tracePPR  User's trace option for PPR tracing
     * @exception SessionException
     *                  Thrown if a JoltSessionAttributes object can not be
     *                  created correctly
     * @exception IOException
     */
    public NetSession(LoginInfo loginInfo, ExternalConnectInfo joltCi,
            String clientName, String webServerName, int traceSQL, int tracePC,
            int tracePPR, int tracePIA, ICRequestInfo requestInfo,
            JBStatusBlockList listGlobalBlocks, IPSPerf perf, PIAPerfEnv perfenv)
            throws SessionException, IOException {

        // Keep the login information to use for connecting.
        this.loginInfo = loginInfo;
        this.dynamicPooling = loginInfo.getJoltPooling();
        this.joltCi = joltCi;
        overrideDefaultTimeouts();
        m_clientName = (clientName != null) ? clientName : JC_MACHINE_NAME;

        // save parameters to be used for CertificateService calls
        m_webServerName = webServerName;
        m_traceSQL = traceSQL;
        m_tracePC = tracePC;
        m_tracePPR = tracePPR;
        m_tracePIA = tracePIA;
        this.requestInfo = requestInfo;
        this.listGlobalBlocks = listGlobalBlocks;

        setPerf(perf, perfenv);
        connect();

    }

    /**
     * Default client constructor containing user information includnig opr
     * preferences to use for the session object.
     * 
     * @param loginInfo
     *                 Login information used to create a JoltSession.
     * @param clientName
     *                 Useful identifier that is seen on the App server
     * @param traceSQL
     *                  User's trace option for sql tracing
     * @param tracePC
     *                  User's trace option for PeopleCode tracing
     * @param tracePPR  User's trace option for PPR tracing
     * @exception SessionException
     *                  Thrown if a JoltSessionAttributes object can not be
     *                  created correctly
     * @exception IOException
     */
    public NetSession(LoginInfo loginInfo, ExternalConnectInfo joltCi,
            String clientName, int traceSQL, int tracePC, int tracePPR,
            int tracePIA, ICRequestInfo requestInfo,
            JBStatusBlockList listGlobalBlocks, IPSPerf perf, PIAPerfEnv perfenv)
            throws SessionException, IOException {

        // Keep the login information to use for connecting.
        this.loginInfo = loginInfo;
        this.dynamicPooling = loginInfo.getJoltPooling();
        this.joltCi = joltCi;
        overrideDefaultTimeouts();
        m_clientName = (clientName != null) ? clientName : JC_MACHINE_NAME;

        // save parameters to be used for CertificateService calls
        m_traceSQL = traceSQL;
        m_tracePC = tracePC;
        m_tracePPR = tracePPR;
        m_tracePIA = tracePIA;
        this.requestInfo = requestInfo;
        this.listGlobalBlocks = listGlobalBlocks;

        setPerf(perf, perfenv);
        connect();
    }

    /**
     * connects using login information. This is useful for creating a new
     * session for the netsession object or changing credentials.
     * 
     * @param loginInfo
     *                 Contains login configuration parameters used for
     *                  connecting instances.
     */
    public void connect(LoginInfo loginInfo) throws SessionException,
            IOException {
        this.loginInfo = loginInfo;
        this.dynamicPooling = loginInfo.getJoltPooling();
        
        connect();
    }

    /**
     * requests a login certificate using the current login information.
     */
    public void connect() throws SessionException, IOException {

        // LoginInfo is stored before the certificate request, because a delta arriving during
        // login reads the old LoginInfo from this table.
        objects.put("LoginInfo", this.loginInfo);

        // Get login certificate to use with this netsession's pooled param
        // blob.
        externalConnectBlob = null;
        if (joltCi != null) {
            if (Logger.isLoggable(PSLevel.FINER)) {
                logger
                        .finer("Using externalConnectInfo implementation",
                                512);
            }
            externalConnectBlob = joltCi.getTuxedoConnectInfo(loginInfo);
        }

        CertificateService cert = new CertificateService(this, loginInfo,
                m_clientName, m_webServerName, externalConnectBlob,
                listGlobalBlocks, requestInfo, m_perf, m_perfenv);

        // requestInfo and listGlobalBlocks go to the first certificate request only. After that,
        // requestInfo stays null until setCurrentRequestInfo() is called. While it is null,
        // deserializeUserContextDelta skips every identity check.
        requestInfo = null;
        listGlobalBlocks = null;

        // set the incoming certificate service message handler
        cert.setMessageHandler(certHandler);
        // flag that we're in connect, i.e. used to know if a message is
        // coming in during login or not
        m_bInConnect = true;
        
        // try/finally so the flag is reset even if the request fails
        try{
        	cert.requestService();
        }finally{
        	m_bInConnect = false;
        }
        
        // The certificate is stored only if requestService() returned without throwing.
        objects.put("LoginCert", cert.getCert());

        objects.put("LoginInfo", this.loginInfo);
    }
    
    public synchronized void releaseSession() {
    	
    	// This applies only when pooling. Otherwise the session is kept until endSession().
    	if (dynamicPooling && joltSessionW != null) {
    		sessionPool.finishedJoltSession(joltSessionW);
    		
    		joltSessionW = null;
    	}
    }
    
    public synchronized void removeSession(
    		) {
    	
    	// Unlike releaseSession(), this discards the session from the pool instead of returning it
    	// for reuse.
    	if (dynamicPooling && joltSessionW != null) {
    		sessionPool.removeJoltSession(joltSessionW);
    		joltSessionW = null;
    	}
    }    

    /**
     * Static serverURL function that returns the tuxedo bootstrap server url.
     * The bserver list should take the form of <dns:port> or <ipaddr:port>.
     *
     * @param serverURL
     * @return String path to tuxedo bookstrap server.
     */
    public static String getServerURL(String serverURL) {
        String return_string = "";
        // Each comma-separated entry is normalized on its own. For example, "a:1,b" gives
        // "a:1,b:9000". Empty entries between commas are skipped.
        StringTokenizer string_enum = new StringTokenizer(serverURL, ",");

        while (string_enum.hasMoreTokens()) {
            String tmp_string = string_enum.nextToken();
            if (Logger.isLoggable(PSLevel.FINER)) {
                logger.finer("verifyServerURL In: " + tmp_string,
                        512);
            }
            return_string += verifyServerURL(tmp_string);
            if (Logger.isLoggable(PSLevel.FINER)) {
                logger.finer("verifyServerURL Out: " + return_string,
                        512);
            }
            if (string_enum.hasMoreTokens()) {
                return_string += ",";
            }
        }

        if (Logger.isLoggable(PSLevel.FINER)) {
            logger.finer("getServerURL return_string: " + return_string,
                    512);
        }
        return return_string;
    }

    /**
     * Static serverURL function that returns the tuxedo bootstrap server url.
     * The server url take the form <dns:port> or <ipaddr:port>.
     *
     * @param serverURL
     * @return String path to tuxedo bookstrap server.
     */
    public static String verifyServerURL(String serverURL) {

        String name = "";
        String port = "9000";
        if (serverURL == null || serverURL.length() == 0)
            return "//localhost:9000";

        // Examples: "//host:9010" gives "host:9010", "host" gives "host:9000", "host:" gives
        // "host:9000", and ":9010" gives "localhost:9010". Only null or empty input returns the
        // form with the leading "//".
        int nameBegins = serverURL.startsWith("//") ? 2 : 0;

        int colonBegins = serverURL.indexOf(":");
        if (colonBegins != -1) {
            name = serverURL.substring(nameBegins, colonBegins);
            if (colonBegins + 1 < serverURL.length()) {
                port = serverURL.substring(colonBegins + 1);
            }
        } else {
            name = serverURL.substring(nameBegins);
        }
        if (name.length() == 0) {
            name = "localhost";
        }

        return name + ":" + port;
    }

    /**
     * Static serverURL function that returns the formatted path to tuxedo
     * bookstrap server. The server description can take the form of <dns> or
     * <ipaddr>. One can optionally specify port and server name separately.
     *
     * @param serverName
     * @param serverPort
     * @return String path to tuxedo bookstrap server.
     */
    public static String getServerURL(String serverName, String serverPort) {
        // With no port, the name is treated as a full list, so a port embedded in it is kept.
        if (serverPort == null || serverPort.length() == 0)
            return getServerURL(serverName);
        return getServerURL(serverName + ":" + serverPort);
    }

    /**
     * Overrides the default timeout settings with any configured values.
     */
    public void overrideDefaultTimeouts() {
        this.idleTimeout = PSProperties.getIntParamValue(
                "tuxedo_network_disconnect_timeout", idleTimeout);
        this.sendTimeout = PSProperties.getIntParamValue(
                "tuxedo_send_timeout", sendTimeout);
        this.receiveTimeout = PSProperties.getIntParamValue(
                "tuxedo_receive_timeout", receiveTimeout);
    }

    /**
     * Get System Login Certificate using the current login information
     *
     * @return byte[]
     */
    public byte[] getCert() {
        return ((byte[]) objects.get("LoginCert"));
    }

    /**
     * Get System Login Certificate using the specified login information
     *
     * @param li
     *                 Login information used to make the certificate. This
     *                  information is transient and does not affect the current
     *                  login.
     * @return byte[]
     * @exception IOException
     */
    public byte[] getCert(LoginInfo li, ExternalConnectInfo joltCi)
            throws IOException {
        byte[] blob = null;
        if (joltCi != null) {
            blob = joltCi.getTuxedoConnectInfo(li);
        }

        // This uses the supplied LoginInfo only for the request. The stored LoginInfo and
        // certificate are left unchanged.
        CertificateService cert = new CertificateService(this, li, m_clientName,
                blob, null, null, m_perf, m_perfenv);

        cert.requestService();
        objects.put("LoginInfo", this.loginInfo);
        return cert.getCert();
    }

    public void onSwitchUser(String szID, String szPswd, String szToken,
            String szConnectInfo, String szLangCd, String szUniqueStreamId,
            ICRequestInfo reqInfo) throws IOException {

        byte[] blob = null;
        // The switch runs against the current LoginInfo. Only the certificate entry is replaced
        // here.
        CertificateService cert = new CertificateService(this, this.loginInfo,
                m_clientName, blob, null, reqInfo, m_perf, m_perfenv);
        cert.SwitchUser(szID, szPswd, szToken, szConnectInfo, szLangCd,
                szUniqueStreamId);

        objects.put("LoginCert", cert.getCert());
    }

    public String getSignonDttm() {
        return m_signonDttm;
    }

    public String getClientName() {
        return m_clientName;
    }

    public int getTraceSQL() {
        // Reading any trace flag sets this, which switches later deltas from OR-merging the flags
        // to replacing them.
        bFlagsSerialized = true; // mark the trace flags as handed out
        return m_traceSQL;
    }

    public int getTracePC() {
        bFlagsSerialized = true;
        return m_tracePC;
    }

    public int getTracePPR() {
        bFlagsSerialized = true;
        return m_tracePPR;
    }

    public int getTracePIA() {
        bFlagsSerialized = true;
        return m_tracePIA;
    }

    /**
     * accessor method for returning a JoltSession
     */
    public synchronized JoltSession getJoltSession() {
        // The cached session is reused while it is alive. A dead one is dropped and replaced from
        // the pool.
        if (joltSessionW == null || !joltSessionW.isAlive()) {
            joltSessionW = null;
            try {
            	int i=0;
                // The pool is asked at most twice. A null result after both tries means no
                // connection is available. The caller receives null rather than an exception,
                // including when a SessionException is caught below.
                for (i=0;i<2 && joltSessionW==null;i++) {
                	joltSessionW = sessionPool.getJoltSession(dynamicPooling, initUserName(), 
                			this.m_clientName, loginInfo.getServerURL(), 
                			idleTimeout, sendTimeout, receiveTimeout);
                }
                if (joltSessionW != null) {
                	// appsrvDomain is refreshed only when a new pooled session is obtained.
                	// getCurrentAppServer* read it from here.
                	appsrvDomain = (joltSessionW.getAppServerDomain()).getServer();
                } else if ( (joltSessionW == null) && 
                		Logger.isLoggable(PSLevel.FINE)) {
                	logger.fine("Jolt Session Pool cannot provide a connection to the appsever.  This is because the session pool has been maxed out.", 512);
                }
            } catch (SessionException ssnex) {

                joltSessionW = null;
                logger.error(LoggerUtil.msgPrefix(requestInfo) + "Jolt Session Pool cannot provide a connection to the appsever.  This appears to be because there is no available application server domain.", 512);
            }
        }
        return this.joltSessionW;
    }

    /**
     * ends a jolt session
     */
    public void endSession() {
        this.endSession(false);
    }

    /**
     * ends a jolt session
     *
     * @param bLoggingOut
     *                  - set true if the NetSession is being created as part of
     *                  the logout process, false otherwise
     */
    public void endSession(boolean bLoggingOut) {

        // The logout call is best effort, and any failure is ignored so that local cleanup still
        // runs.
        if (bLoggingOut) {
            try {
                byte[] blob = null;
                CertificateService cert = new CertificateService(this,
                        this.loginInfo, m_clientName, blob, null, null, m_perf,
                        m_perfenv);
                cert.doLogOut();
            } catch (Exception e) {
                // ignore any error after rsession is terminated
            }
        }
        if (joltSessionW != null) {
            try {
            	// A session obtained without dynamic pooling is ended. A pooled session is
            	// returned to the pool instead.
            	if(!dynamicPooling) {
            		try {
            			joltSessionW.endSession();
            		} catch (SessionException ex){
            			// ignore
            		} catch (JoltException ex) {
            			               
            		}
            	} else {
            		releaseSession();
            	}
            } catch (SessionException e) {
            	if (Logger.isLoggable(PSLevel.FINE)) {
            		logger.fine("Logging : Jolt Session endSession.", 512);
            	}
            }        
            joltSessionW = null;
        }
        // Clear the certificate.
        if (Logger.isLoggable(PSLevel.FINER)) {
            logger.finer("Clearing the object hashtable in NetSession",
                    512);
        }
        // Clearing the table drops both the certificate and LoginInfo. After this, the getters
        // that check for null return null or false.
        objects.clear();
        objects = new Hashtable();

        // clean up
        this.attributes = null;
        this.loginInfo = null;
        this.joltCi = null;
        this.externalConnectBlob = null;
        // certHandler is static and shared by every NetSession, so it is not cleared here.
    }

    public boolean isAlive() throws SessionException {
        return ((joltSessionW != null) ? joltSessionW.isAlive() : false);
    }

    public String getOprId() {
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.getOprId();
    }

    public boolean getPswdExpired() {
        if (loginInfo == null) {
            return false;
        }
        return loginInfo.getPswdExpired();
    }

    public String getOprPswd() {
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.getOprPwd();
    }

    public String getLanguageCd() {
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.getLanguageCd();
    }

    public String getAuthToken() {
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.getAuthToken();
    }

    /**
     * A null or empty saved token leaves the current token as it is.
     */
    public void restoreOldLoginInfoAuthToken() {
        if (loginInfo == null || m_sOldLoginInfoAuthToken == null
                || m_sOldLoginInfoAuthToken.length() == 0) {
            return;
        }
        loginInfo.setAuthToken(m_sOldLoginInfoAuthToken);
    }

    public boolean getCanSwitchUser() {
        return m_bCanSwitchUser;
    }

    public void setEnableSwitchUserLogOut(boolean bLogOut) {
        m_bEnableSwitchUserLogOut = bLogOut;
    }

    public boolean getEnableSwitchUserLogOut() {
        return m_bEnableSwitchUserLogOut;
    }

    public String getUniqueStreamId() {
        return m_sUniqueStreamId;
    }

    public String getToolsRel() {
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.getToolsRel();
    }

    public boolean getFormatOnAppServer() {
        // Unlike the neighbouring getters, this has no null check on loginInfo.
        return loginInfo.getFormatOnAppServer();
    }

    public GenParms getGenParms() {
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.getGenParms();
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    private String initUserName() {
        String userName = null;
        String oprId = this.loginInfo.getOprId();
        if (oprId == null || oprId.length() == 0) {
            userName = "JavaClient";
        } else {
            int len = oprId.length();
            // The name sent to the pool is capped at MAXTIDENT characters. For example, a
            // 35-character oprid keeps its first 30. A null or empty oprid becomes "JavaClient".
            if (len > MAXTIDENT) {
                userName = oprId.substring(0, MAXTIDENT);
            } else {
                userName = oprId;
            }
        }
        return userName;
    }

    public Object getAssociatedObject(String key) {
        return objects.get(key);
    }

    public Object addAssociatedObject(String key, Object obj) {
        return objects.put(key, obj);
    }

    public Object removeAssociatedObject(String key) {
        return objects.remove(key);
    }

    public Hashtable getUserOptObjects() {
        return userOptObjects;
    }

    public boolean deserializeUserContextDelta(ReadStream stream)
            throws IOException {

        // User context
        String strm_UserId = "";
        String strm_LangCd = "";
        String strm_szPswd = "";
        String strm_strResultDoc = "";
        String strm_signonDttm = "";
        String strm_szName = "";
        String strm_szValue = "";
        String strm_permName = "";
        String strm_optionName = "";
        String strm_optionValue = "";
        String strm_roleName = "";
        String strm_sAuthToken = "";

        // serialization variables
        int strm_traceSQL = 0;
        int strm_tracePC = 0;
        int strm_tracePPR = 0;
        int strm_tracePIA = 0;

        int strm_nTimeOut = 0;
        int strm_ncountUserPref = 0;
        int strm_nOptnCount = 0;
        int strm_nPermCount = 0;
        int strm_nRoleCount = 0;
        byte[] strm_cert = null;
        boolean strm_bSwitchingUser = false;
        String strm_SwitchID = "";
        String strm_SwitchPswd = "";
        String strm_SwitchToken = "";
        String strm_SwitchInfo = "";
        String strm_SwitchLang = "";
        String strm_sUniqueStreamId = "";
        boolean strm_bCanSwitchUser = false;

        Hashtable strm_userOptObjects = null;
        Hashtable strm_Permissions = null;
        Hashtable strm_UserRoles = null;
        Hashtable strm_UserOptions = null;

        // new variables for checking ids
        String sRequestAuthToken = "";
        String sRequestAuthTokenOprId = "";
        String sRequestAuthTokenOprLang = "";
        String sRequestAuthTokenIssuedBy = "";
        String sRequestAuthTokenIssuedOn = "";
        String sOldAuthTokenOprId = "";
        String sOldAuthTokenOprLang = "";
        String sOldAuthTokenIssuedBy = "";
        String sOldAuthTokenIssuedOn = "";
        String sNewAuthTokenOprId = "";
        String sNewAuthTokenOprLang = "";
        String sNewAuthTokenIssuedBy = "";
        String sNewAuthTokenIssuedOn = "";

        String tmp_sOldLoginInfoAuthToken = "";
        String tmp_sOldLoginInfoOprId = "";
        String tmp_sOldLoginInfoLangCd = "";

        // new variables for allowing reactivated portal sessions to pass the
        // checks
        boolean bPendingPortalReactive = false;
        boolean bNewPortalSignedAuthToken = false;

        boolean bOkFlag = false;

        // The fields are read positionally, so this order is the wire format. Reordering or
        // skipping a read shifts every later field.
        strm_UserId = stream.getString();
        strm_LangCd = stream.getString();

        strm_szPswd = stream.getString();
        boolean strm_bPwdExpired = stream.getBoolean();
        int strm_nPwdDaysLeft = stream.getInt();
        strm_strResultDoc = stream.getString();
        strm_cert = stream.getBin();
        strm_signonDttm = stream.getString();
        m_signonDttm = strm_signonDttm;
        // serialization variables
        strm_traceSQL = stream.getInt();
        strm_tracePC = stream.getInt();
        strm_tracePPR = stream.getInt();
        strm_tracePIA = stream.getInt();
        strm_nTimeOut = stream.getInt();
        strm_sAuthToken = stream.getString();
        strm_ncountUserPref = stream.getInt();

        if (Logger.isLoggable(PSLevel.FINER)) {
            logger.finer("get user preference options:" + strm_ncountUserPref,
                    512);
        }

        strm_szName = "";
        strm_szValue = "";
        strm_userOptObjects = new Hashtable();
        // Names are streamed as pairs. A duplicate name keeps the last value read.
        for (int j = 0; j < strm_ncountUserPref; j++) {
            strm_szName = stream.getString();
            strm_szValue = stream.getString();

            strm_userOptObjects.put(strm_szName, strm_szValue);
        }

        strm_nPermCount = stream.getInt();
        if (Logger.isLoggable(PSLevel.FINER)) {
            logger.finer("get user permissions:" + strm_nPermCount,
                    512);
        }

        strm_permName = "";
        strm_Permissions = new Hashtable();
        for (int j = 0; j < strm_nPermCount; j++) {
            strm_permName = stream.getString();
            strm_Permissions.put(strm_permName, strm_permName);
        }

        boolean strm_bPSAdmin = stream.getBoolean();
        boolean strm_bPortalAdmin = stream.getBoolean();

        strm_nRoleCount = stream.getInt();
        if (Logger.isLoggable(PSLevel.FINER)) {
            logger.finer("get user Roles:" + strm_nRoleCount,
                    512);
        }

        strm_roleName = "";
        strm_UserRoles = new Hashtable();
        for (int j = 0; j < strm_nRoleCount; j++) {
            strm_roleName = stream.getString();
            strm_UserRoles.put(strm_roleName, strm_roleName);
        }

        // The five switch fields are present in the stream only when this flag is true. The read
        // order must match the writer exactly.
        strm_bSwitchingUser = stream.getBoolean();
        if (strm_bSwitchingUser) {
            strm_SwitchID = stream.getString();
            strm_SwitchPswd = stream.getString();
            strm_SwitchToken = stream.getString();
            strm_SwitchInfo = stream.getString();
            strm_SwitchLang = stream.getString();
        }

        strm_nOptnCount = stream.getInt();
        if (Logger.isLoggable(PSLevel.FINER)) {
            logger.finer("get user Options:" + strm_nOptnCount,
                    512);
        }
        strm_UserOptions = null;
        // Options stay null, not empty, when the count is zero. Each value is a single char turned
        // into a one-character String.
        if (strm_nOptnCount != 0) {
            strm_UserOptions = new Hashtable();
            for (int j = 0; j < strm_nOptnCount; j++) {
                strm_optionName = stream.getString();
                strm_optionValue = String.valueOf(stream.getChar());

                strm_UserOptions.put(strm_optionName, strm_optionValue);
            }
        }

        // The stream may end before these two fields. In that case the id becomes "NoId" and
        // switching is permitted, so a shorter stream is still accepted.
        try {
            strm_sUniqueStreamId = stream.getString();
            strm_bCanSwitchUser = stream.getBoolean();
        } catch (EOFException eofe) {
            strm_sUniqueStreamId = "NoId";
            strm_bCanSwitchUser = true;
        }

        // Check for changes in OprId and set flag
        LoginInfo oldLoginInfo = (LoginInfo) objects.get("LoginInfo");

        tmp_sOldLoginInfoOprId = oldLoginInfo.getOprId();
        tmp_sOldLoginInfoAuthToken = oldLoginInfo.getAuthToken();
        tmp_sOldLoginInfoLangCd = oldLoginInfo.getLanguageCd();

        // Every path through this block either sets bOkFlag or throws PsftSwitchUserException. A
        // rejection therefore ends the call with the exception, and the state below is never
        // applied. When m_bEnableSwitchUserLogOut is false, every rejection is logged and then
        // accepted. The checks run in order. First, a null requestInfo skips them all. Next, a
        // token that cannot be unpacked is rejected. During connect, only an oprid/token mismatch
        // is logged and the delta is accepted. Otherwise, the old oprid must match the old token
        // oprid, and the new oprid must match the new token oprid. Finally, the oprid may change
        // only when it is unchanged in effect, the old one is blank, or a switch user is both
        // pending and permitted.
        checkValidity: {
            // If request is null, bypass all the following checks.
            if (requestInfo == null) {
                bOkFlag = true;
                break checkValidity;
            }
            // Log out if the old token oprid does not match the old oprid
            // or the new oprid does not match the new token oprid,
            // unless the portal re-signed the token or is reactivating
            // the session; an oprid change is only allowed for a switch user.

            // Set the three token decoders from {packed}encoded id tokens to
            // good old readable token info

            try {
                // The request token is compared with the old LoginInfo token further down. If the
                // oprid is equal but the token differs, the token is taken as re-signed by the
                // portal. If the oprid differs but the token is the same, the portal session is
                // taken as being reactivated. Either case relaxes the oprid checks.
                sRequestAuthToken = PSAuthenticator
                        .getAuthTokenFromRequest(requestInfo);

                if (strm_sAuthToken != null && strm_sAuthToken.length() != 0) {
                    PSAuthToken newAuthToken = new PSAuthToken();
                    newAuthToken.init(strm_sAuthToken);
                    sNewAuthTokenOprId = newAuthToken.getPstokenOprId();
                    sNewAuthTokenOprLang = newAuthToken.getOprLang();
                    sNewAuthTokenIssuedBy = newAuthToken.getIssuedBy();
                    sNewAuthTokenIssuedOn = newAuthToken.getIssuedOn();
                }

                if (tmp_sOldLoginInfoAuthToken != null
                        && tmp_sOldLoginInfoAuthToken.length() != 0) {
                    PSAuthToken oldAuthToken = new PSAuthToken();
                    oldAuthToken.init(tmp_sOldLoginInfoAuthToken);
                    sOldAuthTokenOprId = oldAuthToken.getPstokenOprId();
                    sOldAuthTokenOprLang = oldAuthToken.getOprLang();
                    sOldAuthTokenIssuedBy = oldAuthToken.getIssuedBy();
                    sOldAuthTokenIssuedOn = oldAuthToken.getIssuedOn();
                }

                if (sRequestAuthToken != null
                        && sRequestAuthToken.length() != 0) {
                    PSAuthToken requestAuthToken = new PSAuthToken();
                    requestAuthToken.init(sRequestAuthToken);
                    sRequestAuthTokenOprId = requestAuthToken.getPstokenOprId();
                    sRequestAuthTokenOprLang = requestAuthToken.getOprLang();
                    sRequestAuthTokenIssuedBy = requestAuthToken.getIssuedBy();
                    sRequestAuthTokenIssuedOn = requestAuthToken.getIssuedOn();
                }
            } catch (DataFormatException ex) {
                StringBuffer msg = new StringBuffer("SwitchUser:");
                if (m_bEnableSwitchUserLogOut) {
                    msg.append(" Logging out.");
                }
                msg.append(" Token could not be unpacked.");
                // The remote address comes from requestInfo, which is non-null here because the
                // null case has already left the block.
                msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                        .append(requestInfo.getRequestObj().getRemoteAddr());
                msg.append(" Old OprId=").append(tmp_sOldLoginInfoOprId)
                        .append(" New OprId=").append(strm_UserId);
                msg.append(" Old LangCd=").append(tmp_sOldLoginInfoLangCd)
                        .append(" New LangCd=").append(strm_LangCd);
                // only log whether the tokens are present, never their values
                msg.append(" Old Token=").append(
                        tmp_sOldLoginInfoAuthToken != null
                                && tmp_sOldLoginInfoAuthToken.length() != 0 ? "+" : "-");
                msg.append(" New Token=").append(
                        strm_sAuthToken != null && strm_sAuthToken.length() != 0 ? "+" : "-");
                logger.info(msg.toString(), 577);

                if (m_bEnableSwitchUserLogOut) {
                    throw new PsftSwitchUserException(new Exception(
                            "Illegal User Switch"));
                } else {
                    bOkFlag = true;
                    break checkValidity;
                }
            }

            // During connect only log a mismatch of the new oprid and the
            // new token oprid.
            if (m_bInConnect) {
                // if both new oprid and new tokens oprid are not blank and are
                // not equal
                if (sNewAuthTokenOprId.length() != 0
                        && !strm_UserId.equalsIgnoreCase(sNewAuthTokenOprId)) {

                    StringBuffer msg = new StringBuffer("SwitchUser:");
                    msg
                            .append(" New OprId does not equal new token OprId, during connect.");
                    msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                            .append(
                                    requestInfo.getRequestObj().getRemoteAddr());
                    msg.append(" Old OprId=").append(tmp_sOldLoginInfoOprId)
                            .append(" New OprId=").append(strm_UserId);
                    msg.append(" Old LangCd=").append(tmp_sOldLoginInfoLangCd)
                            .append(" New LangCd=").append(strm_LangCd);

                    msg.append(" Old Token=").append(sOldAuthTokenIssuedBy)
                            .append("/").append(sOldAuthTokenIssuedOn).append(
                                    "/").append(sOldAuthTokenOprId).append("/")
                            .append(sOldAuthTokenOprLang);
                    msg.append(" New Token=").append(sNewAuthTokenIssuedBy)
                            .append("/").append(sNewAuthTokenIssuedOn).append(
                                    "/").append(sNewAuthTokenOprId).append("/")
                            .append(sNewAuthTokenOprLang);

                    logger.info(msg.toString(), 577);
                }

                bOkFlag = true;
                break checkValidity;
            }

            // new rules with no alternate summary output

            if (tmp_sOldLoginInfoAuthToken != null
                    && tmp_sOldLoginInfoAuthToken.length() != 0
                    && !strm_sAuthToken.equals(tmp_sOldLoginInfoAuthToken)) {

                StringBuffer msg = new StringBuffer("SwitchUser:");
                msg.append(" Tokens changed.");
                msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                        .append(requestInfo.getRequestObj().getRemoteAddr());
                msg.append(" Old OprId=").append(tmp_sOldLoginInfoOprId)
                        .append(" New OprId=").append(strm_UserId);
                msg.append(" Old LangCd=").append(tmp_sOldLoginInfoLangCd)
                        .append(" New LangCd=").append(strm_LangCd);

                msg.append(" Old Token=").append(sOldAuthTokenIssuedBy)
                        .append("/").append(sOldAuthTokenIssuedOn).append("/")
                        .append(sOldAuthTokenOprId).append("/").append(
                                sOldAuthTokenOprLang);
                msg.append(" New Token=").append(sNewAuthTokenIssuedBy).append(
                        "/").append(sNewAuthTokenIssuedOn).append("/").append(
                        sNewAuthTokenOprId).append("/").append(
                        sNewAuthTokenOprLang);

                logger.info(msg.toString(), 577);
            }

            if (strm_bSwitchingUser) {
                StringBuffer msg = new StringBuffer("SwitchUser:");
                msg.append(" Received SwitchUser variables.");
                msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                        .append(requestInfo.getRequestObj().getRemoteAddr());
                msg.append(" OprId=").append(strm_SwitchID).append(" Pswd=");
                if (strm_SwitchPswd == null || strm_SwitchPswd.length() == 0) {
                    msg.append("-");
                } else {
                    msg.append("+");
                }
                msg.append(" Info=");
                if (strm_SwitchInfo == null || strm_SwitchInfo.length() == 0) {
                    msg.append("-");
                } else {
                    msg.append("+");
                }
                msg.append(" Lang=").append(strm_SwitchLang).append(" Token=");
                if (strm_SwitchToken == null || strm_SwitchToken.length() == 0) {
                    msg.append("-");
                } else {
                    msg.append("+");
                }

                logger.info(msg.toString(), 577);
            }

            // if we had old tokens and old oprids...

            if ((tmp_sOldLoginInfoOprId.length() != 0
                    && sRequestAuthTokenOprId.length() != 0
                    && tmp_sOldLoginInfoAuthToken != null && tmp_sOldLoginInfoAuthToken
                    .length() != 0)) {

                // if the old oprid matches the request oprid
                if (tmp_sOldLoginInfoOprId
                        .equalsIgnoreCase(sRequestAuthTokenOprId)) {

                    // and the old token and the request token are different
                    // we have to assume that the token was reissued and was
                    // in a portal page
                    if (!sRequestAuthToken.equals(tmp_sOldLoginInfoAuthToken))
                        bNewPortalSignedAuthToken = true;

                } else {

                    // if the old oprid doesn't match the request oprid
                    // but the old token matches the request token
                    if (sRequestAuthToken.equals(tmp_sOldLoginInfoAuthToken))
                        bPendingPortalReactive = true;
                }
            }

            // The old oprid must match the old token oprid, unless the
            // portal re-signed the token or is reactivating the session.
            if (tmp_sOldLoginInfoOprId.length() != 0
                            && sOldAuthTokenOprId.length() != 0
                            && !tmp_sOldLoginInfoOprId
                                    .equalsIgnoreCase(sOldAuthTokenOprId)
                            && !bNewPortalSignedAuthToken
                            && !bPendingPortalReactive) {

                StringBuffer msg = new StringBuffer("SwitchUser:");
                if (m_bEnableSwitchUserLogOut) {
                    msg.append(" Logging out.");
                }
                msg.append(" Old OprId does not equal old token OprId.");
                msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                        .append(requestInfo.getRequestObj().getRemoteAddr());
                msg.append(" Old OprId=").append(tmp_sOldLoginInfoOprId)
                        .append(" New OprId=").append(strm_UserId);
                msg.append(" Old LangCd=").append(tmp_sOldLoginInfoLangCd)
                        .append(" New LangCd=").append(strm_LangCd);

                msg.append(" Old Token=").append(sOldAuthTokenIssuedBy)
                        .append("/").append(sOldAuthTokenIssuedOn).append("/")
                        .append(sOldAuthTokenOprId).append("/").append(
                                sOldAuthTokenOprLang);
                msg.append(" New Token=").append(sNewAuthTokenIssuedBy).append(
                        "/").append(sNewAuthTokenIssuedOn).append("/").append(
                        sNewAuthTokenOprId).append("/").append(
                        sNewAuthTokenOprLang);
                logger.info(msg.toString(), 577);

                if (m_bEnableSwitchUserLogOut) {
                    throw new PsftSwitchUserException(new Exception(
                            "Illegal User Switch"));
                } else {
                    bOkFlag = true;
                    break checkValidity;
                }
            }

            else if (sNewAuthTokenOprId.length() != 0
                    && !strm_UserId.equalsIgnoreCase(sNewAuthTokenOprId)
                    && !bPendingPortalReactive) {
                StringBuffer msg = new StringBuffer("SwitchUser:");
                if (m_bEnableSwitchUserLogOut) {
                    msg.append(" Logging out.");
                }
                msg.append(" New OprId does not equal new token OprId.");
                msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                        .append(requestInfo.getRequestObj().getRemoteAddr());
                msg.append(" Old OprId=").append(tmp_sOldLoginInfoOprId)
                        .append(" New OprId=").append(strm_UserId);
                msg.append(" Old LangCd=").append(tmp_sOldLoginInfoLangCd)
                        .append(" New LangCd=").append(strm_LangCd);

                msg.append(" Old Token=").append(sOldAuthTokenIssuedBy)
                        .append("/").append(sOldAuthTokenIssuedOn).append("/")
                        .append(sOldAuthTokenOprId).append("/").append(
                                sOldAuthTokenOprLang);
                msg.append(" New Token=").append(sNewAuthTokenIssuedBy).append(
                        "/").append(sNewAuthTokenIssuedOn).append("/").append(
                        sNewAuthTokenOprId).append("/").append(
                        sNewAuthTokenOprLang);

                logger.info(msg.toString(), 577);

                if (m_bEnableSwitchUserLogOut) {
                    throw new PsftSwitchUserException(new Exception(
                            "Illegal User Switch"));
                } else {
                    bOkFlag = true;
                    break checkValidity;
                }
            }

            // the oprid did not change

            if (strm_UserId.equalsIgnoreCase(tmp_sOldLoginInfoOprId)) {
                bOkFlag = true;
                break checkValidity;
            }

            // This is true if oldoprid is blank
            else if (tmp_sOldLoginInfoOprId.length() == 0) {
                bOkFlag = true;
                break checkValidity;
            }

            else if ((bReactivePortalSwitchUser || strm_bSwitchingUser)
                    && m_bCanSwitchUser) {
                StringBuffer msg = new StringBuffer("SwitchUser:");
                msg.append(" Allowed OprId change.");
                msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                        .append(requestInfo.getRequestObj().getRemoteAddr());
                msg.append(" Old OprId=").append(tmp_sOldLoginInfoOprId)
                        .append(" New OprId=").append(strm_UserId);
                msg.append(" Old LangCd=").append(tmp_sOldLoginInfoLangCd)
                        .append(" New LangCd=").append(strm_LangCd);

                msg.append(" Old Token=").append(sOldAuthTokenIssuedBy)
                        .append("/").append(sOldAuthTokenIssuedOn).append("/")
                        .append(sOldAuthTokenOprId).append("/").append(
                                sOldAuthTokenOprLang);
                msg.append(" New Token=").append(sNewAuthTokenIssuedBy).append(
                        "/").append(sNewAuthTokenIssuedOn).append("/").append(
                        sNewAuthTokenOprId).append("/").append(
                        sNewAuthTokenOprLang);

                logger.info(msg.toString(), 577);

                bOkFlag = true;
                break checkValidity;
            } else {
                StringBuffer msg = new StringBuffer("SwitchUser:");
                if (m_bEnableSwitchUserLogOut) {
                    msg.append(" Logging out. Not allowed OprId change.");
                } else {
                    msg.append(" Allowed OprId change.");
                }

                msg.append(" ").append(strm_sUniqueStreamId).append(" ")
                        .append(requestInfo.getRequestObj().getRemoteAddr());
                msg.append(" Old OprId=").append(tmp_sOldLoginInfoOprId)
                        .append(" New OprId=").append(strm_UserId);
                msg.append(" Old LangCd=").append(tmp_sOldLoginInfoLangCd)
                        .append(" New LangCd=").append(strm_LangCd);

                msg.append(" Old Token=").append(sOldAuthTokenIssuedBy)
                        .append("/").append(sOldAuthTokenIssuedOn).append("/")
                        .append(sOldAuthTokenOprId).append("/").append(
                                sOldAuthTokenOprLang);
                msg.append(" New Token=").append(sNewAuthTokenIssuedBy).append(
                        "/").append(sNewAuthTokenIssuedOn).append("/").append(
                        sNewAuthTokenOprId).append("/").append(
                        sNewAuthTokenOprLang);
                logger.info(msg.toString(), 577);

                // log out unless switch user log out is disabled
                if (m_bEnableSwitchUserLogOut) {
                    throw new PsftSwitchUserException(new Exception(
                            "Illegal User Switch"));
                } else {
                    // warn rather than force logout
                    bOkFlag = true;
                    break checkValidity;
                }
            }

        }

        // bOkFlag is always true once the block is left without an exception, so this always
        // applies the delta when the call returns normally.
        if (bOkFlag) {
            // set the values to this object, and most everything else
            loginInfo.setLanguageCd(strm_LangCd);
            bPwdExpired = strm_bPwdExpired;
            nPwdDaysLeft = strm_nPwdDaysLeft;
            strResultDoc = strm_strResultDoc;
            // Trace flags are merged according to bFlagsSerialized. Once any getTrace* accessor
            // has handed them out, the streamed values replace them. Before that, they are OR-ed
            // in, so bits set by the constructor survive. For example, 4 | 1 gives 5.
            m_signonDttm = strm_signonDttm;
            // serialization variables
            if (bFlagsSerialized)
            {
                // the trace flags have already been handed out: just
                // replace the values
                m_traceSQL = strm_traceSQL;
                m_tracePC = strm_tracePC;
                m_tracePPR = strm_tracePPR;
                m_tracePIA = strm_tracePIA;
            }
            else
            {
                // logically or in the values
                m_traceSQL |= strm_traceSQL;
                m_tracePC |= strm_tracePC;
                m_tracePPR |= strm_tracePPR;
                m_tracePIA |= strm_tracePIA;
            }

            // A new LoginInfo is built from the streamed id and password on top of the previous
            // one. The setters that follow apply to the new instance only.
            loginInfo = new LoginInfo(strm_UserId, strm_szPswd, loginInfo);
            loginInfo.setTimeOutMin(strm_nTimeOut);
            loginInfo.setPwdExpired(bPwdExpired);
            loginInfo.setPwdDaysLeft(nPwdDaysLeft);
            loginInfo.setResultDoc(strResultDoc);
            this.m_sOldLoginInfoAuthToken = tmp_sOldLoginInfoAuthToken;
            // If the previous LoginInfo had no oprid but did have a token, that token is kept. The
            // streamed token replaces it only once an oprid exists. The token in use before this
            // delta is saved so restoreOldLoginInfoAuthToken() can put it back.
            if (oldLoginInfo.getOprId().equals("")
                    && !oldLoginInfo.getAuthToken().equals("")) {
                loginInfo.setAuthToken(oldLoginInfo.getAuthToken());
            } else {
                loginInfo.setAuthToken(strm_sAuthToken);
            }

            // Streamed preferences are added to userOptObjects. Existing keys with the same name
            // are overwritten, and keys not in the stream are kept.
            Enumeration enumUserPref = strm_userOptObjects.keys();
            while (enumUserPref.hasMoreElements()) {
                String myUserPrefString = enumUserPref.nextElement().toString();
                userOptObjects.put(myUserPrefString, strm_userOptObjects
                        .get(myUserPrefString));
            }

            loginInfo.setUserPermissions(strm_Permissions);

            loginInfo.setPSAdmin(strm_bPSAdmin);
            loginInfo.setPortalAdmin(strm_bPortalAdmin);

            loginInfo.setUserRoles(strm_UserRoles);
            m_bSwitchingUser = strm_bSwitchingUser;
            if (strm_bSwitchingUser) {
                m_SwitchID = strm_SwitchID;
                m_SwitchPswd = strm_SwitchPswd;
                m_SwitchToken = strm_SwitchToken;
                m_SwitchInfo = strm_SwitchInfo;
                m_SwitchLang = strm_SwitchLang;
            }

            // When the option count is zero, the options already on LoginInfo are left alone.
            // UserInfo below receives null options in that case.
            if (strm_nOptnCount != 0)
                loginInfo.setUserOptions(strm_UserOptions);

            UserInfo info = new UserInfo(strm_UserId, strm_UserRoles,
                    strm_UserOptions);
            _UserInfoCacheManager mgr = new _UserInfoCacheManager();
            mgr.store(new OprScopeId(strm_UserId), info);

            m_sUniqueStreamId = strm_sUniqueStreamId;
            m_bCanSwitchUser = strm_bCanSwitchUser;

            objects.put("LoginInfo", loginInfo);
            // Both the certificate and LoginInfo are replaced only after the checks pass.
            objects.put("LoginCert", strm_cert);
        }

        // This always returns true. A refused delta is reported only through
        // PsftSwitchUserException.
        return true;
    }

    public boolean UserSwitched() {
        return m_bSwitchingUser;
    }

    /**
     * This returns the previous value, so the caller can restore it.
     */
    public boolean SetSwitchUser(boolean bNewValue) {
        boolean boldValue = m_bSwitchingUser;
        m_bSwitchingUser = bNewValue;
        return boldValue;
    }

    public String getSwitchInfo() {
        String switchData = "";
        if (m_bSwitchingUser) {
            // Each value is URL-escaped so it can be appended as query parameters. This returns an
            // empty string when no switch is pending.
            switchData = "su=" + m_URLEscaper.escape(m_SwitchID);
            switchData += "&sp=" + m_URLEscaper.escape(m_SwitchPswd);
            switchData += "&st=" + m_URLEscaper.escape(m_SwitchToken);
            switchData += "&si=" + m_URLEscaper.escape(m_SwitchInfo);
            switchData += "&sl=" + m_URLEscaper.escape(m_SwitchLang);
            switchData += "&usi=" + m_URLEscaper.escape(m_sUniqueStreamId);
        }

        return switchData;
    }

    /**
     * Returns the app server domain string with ':' replaced by '_'.
     */
    public String getCurrentAppServer() {
        String currentAppsrv = "";

        currentAppsrv = appsrvDomain.substring(appsrvDomain.lastIndexOf("/") + 1);

        currentAppsrv = appsrvDomain.replace(':', '_');

        return currentAppsrv;
    }

    public String getCurrentAppServerConnectString() {
        String currentAppsrv = "";

        // The following line calculates the portion we want to keep.
        currentAppsrv = appsrvDomain.substring(appsrvDomain.lastIndexOf("/") + 1);

        return currentAppsrv;
    }

    /**
     * AppServerReservation Maintain a handle for which object is currently
     * monitoring reservation traffic to the app server, and throw an error if
     * another object attempts to monitor traffic while a different object is
     * still monitoring traffic to the requested appserver instance.
     * 
     * @param obj
     *                  Some object instance that can be referenced to enforce the
     *                  reservation of a NetSession object such as a ChunkedServiceIO.
     * 
     * @throws PsftAppServerReservationException
     */
    public synchronized void toggleAppServerReservation(Object obj)
            throws PsftAppServerReservationException {
        // The first caller locks the session to the app server it is currently connected to, by
        // narrowing the server URL. The same object calling again releases the lock and restores
        // the saved URL. Any other object calling while the lock is held gets
        // PsftAppServerReservationException.
        if (toggleObj == null) {
            // set the lock object to the current object
            toggleObj = obj;
            this.originalServerURL = this.getLoginInfo().getServerURL();

            // limit the connect string to the currently connected appserver
            this.getLoginInfo()
                    .setServerURL(this.getCurrentAppServerConnectString());

            if (Logger.isLoggable(PSLevel.FINEST)) {
                logger.finest("toggleAppServerReservation:  limiting the appserver connect string from "
                        + this.originalServerURL
                        + " to "
                        + this.getLoginInfo().getServerURL(),
                        512);
                logger.finest("Current Thread: " + Thread.currentThread(),
                        512);
                if (toggleObj != null)
                    logger.finest("Toggle Object HashCode: "
                            + toggleObj.hashCode(), 512);
            }
        } else if (toggleObj == obj) {
            // clear the lock object reference
            toggleObj = null;

            if (Logger.isLoggable(PSLevel.FINEST)) {
                logger.finest("toggleAppServerReservation:  restoring the appserver connect string from "
                        + this.getLoginInfo().getServerURL()
                        + " to "
                        + this.originalServerURL, 512);
                logger.finest("Current Thread: " + Thread.currentThread(),
                                512);
            }

            // restore the netsession to the original state
            if (this.originalServerURL != "")
                this.getLoginInfo().setServerURL(this.originalServerURL);
        } else if (toggleObj != obj) {

            // there two or more objects attempting to lock for the netsession
            // instance.

            if (Logger.isLoggable(PSLevel.FINE)) {
                logger.fine("toggleAppServerReservation:  Error, cannot toggle AppServerReservation - lock is currently held by object "
                        + this.toggleObj
                        + " New "
                        + obj
                        + " cannot obtain that lock until released",
                        512);
                logger.finest("Current Thread: " + Thread.currentThread(),
                                512);
                if (toggleObj != null)
                    logger.finest("Toggle Object HashCode: "
                            + this.toggleObj.hashCode(),
                            512);
            }

            throw new PsftAppServerReservationException(
                    "toggleAppServerReservation:  Error, one session making two requests");
        }
    }

    public boolean isPwdExpired() {
        return bPwdExpired;
    }
    
    public int getPwdDaysLeft() {
        return nPwdDaysLeft;
    }

    public String getResultDoc() {
        return strResultDoc; 
    }
    
    public String getAcceptLanguage() {
        if (loginInfo == null) {
            return null;
        }
        return loginInfo.getAcceptLanguage();
    }

    /**
     * This is where our performance monitor gets placed on the NetSession
     * object
     */

    public void setPerf(IPSPerf perf, PIAPerfEnv env) {
        m_perf = perf;
        m_perfenv = env;
    }

    /**
     * This returns the previous request so the caller can put it back. Setting null turns the
     * identity checks in deserializeUserContextDelta off.
     */
    public ICRequestInfo setCurrentRequestInfo(ICRequestInfo pRequestInfo) {

        ICRequestInfo oldRequestInfo = requestInfo;
        requestInfo = pRequestInfo;

        return oldRequestInfo;
    }

    public void setReactivePortalSwitchUser(boolean bSwitchUser) {
        bReactivePortalSwitchUser = bSwitchUser;
    }
    
    static {
        sessionPool = new JoltSessionPool();
    }
    
    /**
     * The handler is shared by all sessions and is applied at each connect(). The previous handler
     * is returned.
     */
    public static ServiceMessageHandler setCertHandler(ServiceMessageHandler newCertHandler){
    	ServiceMessageHandler oldHandler = certHandler;
    	certHandler = newCertHandler;
    	return oldHandler;
    }
}
