/*
 * Connects web-server requests to a performance-monitoring agent. It lazily builds one IPSPerf per
 * site, domain type and agent type, and caches it in the session properties under "psperf" plus
 * those two values, beside a database interface and a sampling counter. Each request first goes
 * through setupPerf or setupPerfForPIA, which attaches a per-request PIAPerfEnv and sets a
 * correlator from a header, a named-trace cookie or a sampling decision; finishPerf later clears
 * it. Named traces are started and stopped by request parameters and carried between requests in a
 * cookie. Two static flags, read once from site settings, can switch the feature off for every
 * site.
 */
package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.common.SystemInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.PPMInstrumentorDBInterface;
import psft.pt8.keystore.KeyStore;
import psft.pt8.keystore.X509CertificateCollection;
import psft.pt8.logger.Logger;
import psft.pt8.net.NetSession;
import psft.pt8.pshttp.DisconnectedKeyStoreImpl;
import psft.pt8.pshttp.PSKeyStore;

public class PIAPerfUtil implements java.io.Serializable
{
	/**
	 * Agent type used by the short overloads; with domain type 1 it forms the default cache key
	 * "psperf1WEBSERVER".
	 */
	private static final String PIA_AGENT_TYPE = "WEBSERVER";	
    /**
     * When a request carries this header, its value becomes the parent correlator, and neither
     * named traces nor sampling are considered.
     */
    public static final String PERF_CORRELATOR_HEADER="PSPerfCorrelator";
    public static final String CLIENT_CERT_ALIAS="PerfMon";
    /**
     * Prefix of the trace cookie name; getPerfCookieName appends the monitor system ID, so ID 42
     * gives "PSPerfNamedTrace42".
     */
    static final String PERF_NAMED_TRACE="PSPerfNamedTrace";
        
    // Name of the command parameter to start or stop a named trace
	private static final String PERF_TRACE_CMD_NAME="PPMHCOMMAND";
	/**
	 * Any PPMHCOMMAND value other than these two starts nothing and skips the cookie check, so the
	 * request falls back to sampling.
	 */
	private static final String PERF_TRACE_CMD_START="1";
	private static final String PERF_TRACE_CMD_STOP="2";
	/**
	 * The trace name and filter level parameters are read only on a start command.
	 */
	private static final String PERF_TRACE_NAME="PPMHTRACENAME";
	private static final String PERF_TRACE_FILTER="PPMHFILTER";
    
    
    /**
     * Tri-state: -1 not yet read, 0 enabled, 1 disabled. It is set from ENABLEPPMAGENT the first
     * time initializePSPerf gets past the safe-mode check, and it then applies to every site while
     * the class stays loaded.
     */
    private static int g_PerfDisabled=-1;
    /**
     * Same tri-state for the safeMode setting; an unreadable site also sets it to 1, which stops
     * initialization for all later calls.
     */
    private static int g_PerfSafeMode=-1;
    private static Logger psftlogger = Logger.getLogger();
    /*
     * This method is called at the start of processing a request/response to get the PSPerfEnv associated with the request
     * The PSPerfEnv contains information about performance environment for example, oprid, sessionid.
     * For each request, only one instance of PSPerfEnv associated with the request
     * is kept in the HttpServletRequest.
     */
    public static PIAPerfEnv getPSPerfEnv(PSHttpServletRequest psreq, Properties sessionProp){
		// Returns null without touching the request when either argument is missing, so callers
		// must accept a null environment.
		if (psreq==null || sessionProp==null) return null;    	
    	HttpServletRequest req = psreq.getOriginalRequest();
    	
    	// The environment is cached as a request attribute, so repeated calls within one request
    	// return the same object and read session, operator ID and address only once.
    	PIAPerfEnv ret =(PIAPerfEnv) req.getAttribute("psperfenv");   
    	if(ret==null)
    	{
    		// Each value defaults to an empty string, so a missing session, JBridge entry or
    		// remote address never puts null into the environment.
    		String sessionID = "";
    		String oprid = "";
    		String remoteAddr = "";
    		// getSession(false) reads the ID without creating a session.
    		if(psreq.getSession(false)!=null) sessionID = psreq.getSession(false).getId();
    		JBEntry jb = ((JBEntry)sessionProp.get("JBridge"));
    		if(jb!=null&&jb.getSession()!=null&&jb.getSession().getOprId()!=null) oprid = jb.getSession().getOprId();    		    			
    		if(psreq.getRemoteAddr()!=null) remoteAddr = psreq.getRemoteAddr();
    		
    		ret= new PIAPerfEnv(oprid,sessionID,remoteAddr);
    		req.setAttribute("psperfenv",ret);
    	}
    	return ret;
    	
	}
    
    /**
     * Returns the database interface cached under "instrdb" in the session properties, creating it
     * on first use; psHome is filled in first because the property-cache key below is built from
     * it.
     */
    private static PPMInstrumentorDBInterface getPPMInstrumentorDBInterface(PSHttpServletRequest psreq, Properties sessionProp)
    {
		if( sessionProp.getProperty("psHome") == null )
		{
			PSAuthenticator.setPSHome(sessionProp, psreq);
		}
		PPMInstrumentorDBInterface db = (PPMInstrumentorDBInterface)PSHttpUtil.get(sessionProp, "instrdb");
		if (db==null)
		{	
			String psserver = null;
			boolean joltPooling=false;
			String user = null;
			String pwd = null;
			try
			{
				psserver = PSHttpUtil.getFieldValue(sessionProp, "appServer");
				String joltPoolStr = PSHttpUtil.getFieldValue(sessionProp, "joltPooling");
				if(joltPoolStr!=null) joltPooling=Boolean.valueOf(joltPoolStr).booleanValue();
				user = PSHttpUtil.getFieldValue(sessionProp, "WebUserId");	        	                
				pwd = PSHttpUtil.getFieldValue(sessionProp, "WebPassword");
			}
			catch (RuntimeException e) // if a RuntimeException is thrown psserver will be null and it wont be used
			{
				// The credentials are cleared so the check below fails and no interface is built
				// for a site whose settings cannot be read.
				traceInvalidSite(sessionProp);
				psserver = null;
				pwd = null;
				user = null;
			}	
			// A connection is tried only with both user and password present; otherwise null is
			// returned and nothing is cached, so the next call tries again.
			if(user!=null&&pwd!=null)
			{
				try 
				{
					String pstoolsPropName = 
						PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome") )+ "_" + 
						"pstools__prop";
					PSProperties properties = 
						(PSProperties)PSAuthenticator.getPSCacheHashTable().get(pstoolsPropName);
					 db = new PPMInstrumentorDBInterface(psserver, joltPooling, user, pwd, properties);
				} 
				catch (Exception e) 
				{
					psftlogger.error("PerfMon: Unable to connect to database to retrieve performance monitor information."+e.getMessage(),128); 
				}
				PSHttpUtil.put(sessionProp, "instrdb", db);
				
				// Trace logging is best effort; any failure, including having no agent yet, is
				// ignored.
				try {
					IPSPerf perf = getPSPerfFromSessionProp(sessionProp);
					if(perf!=null)
					{
						IPSPerfLogger logger = perf.getAgent().getLogger();
						logger.trace("Perf Instrumentation: PPMInstrumentorDBInterface created for site "+sessionProp.getProperty("psHome"));
					}
				} catch (Exception e) {}
			}
		}
    	return db;
    }
    
    /**
     * Builds an in-memory key store from the node's root certificates, plus the client certificate
     * and private key as the PerfMon entry when one exists; returns null if building the store
     * throws.
     */
    public static PSKeyStore getKeyStore(NetSession session)
    {
    	PSKeyStore keyStore = null;
    	Vector a_certs = new Vector();
    	KeyStore ks = new KeyStore(session);
    	if(ks!=null)
    	{
    	 	X509CertificateCollection certs = ks.getRootCertificates();
    	 	if(certs==null)
    	 	{
    	 		psftlogger.info("PerfMon: GetRootCertificates returned NULL",128); 
    	 	}
    	 	else
    	 	{
    	 		CertificateFactory cf = null;
    			try
    			{
    				cf = CertificateFactory.getInstance("X509");
    				
    				// A certificate that fails to parse is logged and skipped, so the store may
    				// hold fewer certificates than the collection.
    				for(int i = 0;i<certs.getCount();i++)
    				{
    					try
    					{
    						X509Certificate c = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream((certs.getCertificates()[i]).getRaw()));
    						a_certs.add(c);
    					}
    					catch(CertificateException e)
    					{
    						psftlogger.error("PerfMon: Failed to read certs"+e.getMessage(),128); 
    					}
    				}  	 		
    			} 
    			catch (CertificateException e) 
    			{
    				psftlogger.error("PerfMon: Failed to load certificate factory"+e.getMessage(),128); 
    			}    			
    	 	}    	 	
        }
    	// Reached even when no roots were read, giving a store with an empty certificate list.
    	try
    	{
    		DisconnectedKeyStoreImpl ksDisconnected = 
								new DisconnectedKeyStoreImpl(a_certs);
			KeyStore.ClientCert cc = ks.getClientCertificate();	
			if(cc!=null)
			{
			   ksDisconnected.addCertificateKey
		            ("NODE",
		             "PerfMon",
		             cc.clientCert,
		             cc.clientPK);
			}
			keyStore = ksDisconnected;
    	}
    	catch(Exception e)
    	{
    		keyStore = null;
    		psftlogger.error("Perfmon: Failed to initialize SSL context"+e.getMessage(),128); 
    	}    	
    	
    	return keyStore;
    }
    
    /*
     * This method sets up the correlation information on the PSPerf instance
     * Entry point for PIA general servlet accessing pages online or search/match etc
     * As well as PIA portlet invoking the parent PIA servlet
     */
    public static void setupPerfForPIA(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp) {
    	// Differs from setupPerf only in passing true, so request parameters are checked for a
    	// named-trace command.
    	setupPerf(psreq, resp, sessionProp, true);
    }
    
    /*
     * This method sets up the correlation information on the PSPerf instance
     * Entry point for PIA portal servlet accessing pages via navigation
     */
    public static void setupPerf(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp) {
    	// Passes false, so only the trace cookie, never a trace command, can set a named trace
    	// here.
    	setupPerf(psreq, resp, sessionProp, false);
   	
    }
    
    /*
     * This method sets up the correlation information on the PSPerf instance
     * If we are currently running a named trace, the correlation information
     * will be based on that trace.  Otherwise for normal activity, the main 
     * purpose is to turn on or off sampling for this particular request.
     * The parameter bCheckStartTrace controls whether the request parameters
     * are inspected for a named trace command.
     */
    private static void setupPerf(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp, boolean bCheckStartTrace) {
		// Does nothing without a request or session properties; the agent itself may still be
		// null, and then the static correlator call is used.
		if (psreq==null|| sessionProp==null) return;    	
		IPSPerf perf = getPSPerf(psreq, sessionProp);   	
    	PIAPerfEnv e = getPSPerfEnv(psreq, sessionProp);
    	// As a side effect, marks the request with a PerfTraceEnabled header when the agent allows
    	// tracing.
    	boolean bAllowNamedTrace=setAllowNamedTraceHeader(psreq, sessionProp);
    	
		// Order of precedence: header correlator, then named trace, then the sampling decision.
		String sCorr=psreq.getHeader(PERF_CORRELATOR_HEADER);
    	if (sCorr!=null)
			// A correlator was passed in the header, just use the given parent
			setCorrelator(perf, sCorr, 0, e!=null? e.getOPERID():"", null);    			
		else
		{
			boolean bCorrSet=false;
			if (bAllowNamedTrace)
				bCorrSet=setupNamedTrace(psreq, resp, sessionProp, bCheckStartTrace);
			// Without an agent the flag is always 16; with one, shouldSample decides, e.g. rate 3
			// gives 16 on the first and every third request of the session and 0 otherwise.
			if (!bCorrSet)
			{
				// No named trace is started, choose sampling
				int sample=(perf!=null && !shouldSample(sessionProp, perf.getSamplingRate()))?0:16;
				setCorrelator(perf, null, 0 | sample, e!=null? e.getOPERID():"", null);    			
			}
		}    	
    	
    }
    /*
     * This method resets the PSPerf instance to an environment without correlation information, i.e.
     * the correlation information type is unset.
     */
    public static void finishPerf(PSHttpServletRequest psreq, Properties sessionProp) {
		if(sessionProp!=null &&sessionProp.getProperty("psHome") == null )
		{
			PSAuthenticator.setPSHome(sessionProp, psreq);
		}    	    	
    	// Clears the correlator set by setupPerf; with no agent the static form is called with a
    	// fresh logger.
    	unsetCorrelator(getPSPerf(psreq, sessionProp));
    }
    public static IPSPerf reinitializePSPerf(PSHttpServletRequest psreq, Properties sessionProp)
    {
    	// Default overload: domain type 1 and the WEBSERVER agent type.
    	return reinitializePSPerf(psreq, sessionProp, 1, PIA_AGENT_TYPE);
    }
    public static IPSPerf reinitializePSPerf(PSHttpServletRequest psreq, Properties sessionProp, int domainType, String agentType)
    {    	
    	// Creates the agent if none is cached for this key; otherwise reloads the monitor URL and
    	// key store from the database and pushes them to the domain monitor, the agent and the
    	// JBridge session.
    	if (psreq==null || sessionProp==null) return null;
    	String sURL="";
    	PSKeyStore keystore=null;
		IPSPerf perf = getPSPerf(psreq, sessionProp, domainType, agentType);
		if (perf==null)
		{
			perf=initializePSPerf(psreq,sessionProp, domainType, agentType);
		}
		else
		{
			PPMInstrumentorDBInterface db = getPPMInstrumentorDBInterface(psreq, sessionProp);
			if (db!=null)
			{
		    	try
				{
					// A URL or key store that cannot be read stays empty or null and is still
					// passed on below.
					sURL = db.getMonitorURL();
				}
				catch(Exception e2)
				{
					psftlogger.error("PerfMon: Unable to retrieve performance monitor MonitorURL, Reason:"+e2.getMessage(),128); 
				}
				try
				{
					keystore = db.getKeyStore();
				}
				catch(Exception e2)
				{
					psftlogger.error("PerfMon: Unable to retrieve keystore, Reason:"+e2.getMessage(),128); 
				}
			}
			PerfDomainMonitor.reinitialize(psreq, sessionProp, sURL, keystore);
			perf.reinitialize(sURL, keystore);
			
			// The JBridge session receives the same agent together with this request's
			// environment.
			JBEntry jb = ((JBEntry)sessionProp.get("JBridge"));
			if(jb!=null&&jb.getSession()!=null) 
			jb.getSession().setPerf(perf, getPSPerfEnv(psreq, sessionProp));
		}
		return perf;
    }    
    private static IPSPerf initializePSPerf(PSHttpServletRequest psreq, Properties sessionProp, int domainType, String agentType)
    {
    	// Safe mode is decided once; once it is 1, no site gets an agent while the class stays
    	// loaded.
    	if (g_PerfSafeMode<0)
    	{
    		String smode=null;
    		boolean bInvalidSite=false;
    		try
    		{
    			smode = PSHttpUtil.getFieldValue(sessionProp, "safeMode");
    		}
    		catch (RuntimeException e)
    		{
    			traceInvalidSite(sessionProp);
    			bInvalidSite = true;
    		}
    		if ( bInvalidSite )
    		{
    			g_PerfSafeMode=1; // can't trace perf info for invalid site
    		}
    		else if ("true".equalsIgnoreCase(smode))
    			g_PerfSafeMode=1;
    		else
    			g_PerfSafeMode=0;
    		if (g_PerfSafeMode==1) psftlogger.info("PerfMon: Disabled at bootup.",128);
    	}
    	if (g_PerfSafeMode==1) return null;
    	// Read only after safe mode is off; any value other than "true", case ignored, disables
    	// the agent everywhere.
    	if (g_PerfDisabled<0) 
    	{
			String sEnable = PSHttpUtil.getFieldValue(sessionProp, "ENABLEPPMAGENT");
    		if ("true".equalsIgnoreCase(sEnable))
    			g_PerfDisabled=0;
    		else
    			g_PerfDisabled=1;
    		if (g_PerfDisabled==1) psftlogger.info("PerfMon: Disabled at bootup.",128);
    	}    	
    	if (g_PerfDisabled==1) return null;
    	
		// Locking on the interned site prefix lets different sites initialize in parallel while
		// two requests for one site build at most one agent; the cache is checked again inside the
		// lock.
		String site = PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome") );
		synchronized (site.intern())
		{
	    	IPSPerf perf= getPSPerfFromSessionProp(sessionProp);
	    	if (perf==null)
	    	{
	        	PPMInstrumentorDBInterface db = getPPMInstrumentorDBInterface(psreq,sessionProp);
	    		String sURL="";
	    		SystemInfo info = null;
	    		PSKeyStore keystore=null;
				if (db!=null)
				{
			    	try
					{
						sURL = db.getMonitorURL();
					}
					catch(Exception e2)
					{
						psftlogger.error("PerfMon: Unable to retrieve performance monitor MonitorURL, Reason:"+e2.getMessage(),128); 
					}
					// System info and key store are fetched only when a monitor URL was found.
					if (sURL.length()!=0)
					{
						try
						{
							info = db.getSystemInfo();
						}
						catch(Exception e2)
						{
							psftlogger.error("PerfMon: Unable to retrieve performance monitor SystemInfo, Reason:"+e2.getMessage(),128); 
						}
						try
						{
							keystore = db.getKeyStore();
						}
						catch(Exception e2)
						{
							psftlogger.error("PerfMon: Unable to retrieve keystore, Reason:"+e2.getMessage(),128); 
						}
					}
				}
				// Without both a URL and system info nothing is cached, so a later request tries
				// again.
				if ((sURL.length()==0) || (info==null))
				{
					return null;
				}    
				// Retrieve discovery map params to pass to perf monitor.
				PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
		    	HashMap discoveryMap = null;
				discoveryMap = (HashMap)psCache.get("discoveryMap");
				String servername = (String)discoveryMap.get("ps.discovery.listenHost");
				String PortalPort = (String)discoveryMap.get("ps.discovery.listenPort");
				String SSLPortalPort = (String)discoveryMap.get("ps.discovery.sslListenPort");
				// Joins host and both ports, e.g. host web1 with ports 8000 and 8443 gives
				// "web1:8000:8443".
				String serverport = servername+":"+PortalPort+
				                    ":"+SSLPortalPort;
				
				String pid = "";
				String dir = PSHttpUtil.getFieldValue(sessionProp, "configPath");
				String domainMonDir = calculateDomainMonDir(psreq, sessionProp);
				PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome") );
				// Only the exact lowercase "true" turns on tracing, for both the domain monitor
				// and the agent's logger.
				String agentTracing = PSHttpUtil.getFieldValue(sessionProp, "TracePPMAgent");
				// The domain monitor is created before the agent, from the same URL, system info
				// and key store.
				PerfDomainMonitor.createDomainMonitor(sessionProp, sURL, info.m_sGUID, info.m_sDBName,
						info.m_sToolsRel, serverport, domainMonDir, "true".equals(agentTracing),
						keystore, CLIENT_CERT_ALIAS, null);
				perf= IPSPerf.init(sURL, info.m_sGUID, info.m_sDBName, info.m_sToolsRel, domainType, agentType, false, pid,
						serverport, "-1", dir, 0, new PIAPerfLogger((PIAContext.getPIAContext()).getServletContext(),
								"true".equals(agentTracing)), null, keystore, CLIENT_CERT_ALIAS, null);
				// Stored under the key getPSPerfFromSessionProp reads, e.g. "psperf1WEBSERVER", so
				// later lookups and the recheck inside the lock find it.
				PSHttpUtil.put(sessionProp, "psperf"+domainType+agentType, perf);
	    	}
	    	return perf;
		}
    }

    /**
     * Derives a directory by walking up from configPath; the number of levels depends on the
     * servlet container's server info.
     */
    private static String calculateDomainMonDir(PSHttpServletRequest psreq, Properties sessionProp)
    {
        File sDir = new File(PSHttpUtil.getFieldValue(sessionProp, "configPath"));
        String strServerInfo = ((PIAContext.getPIAContext()).getServletContext()).getServerInfo();
        // With null server info or without the checked name (case ignored), six levels are
        // removed, e.g. /h/a/b/c/d/e/f gives /h; otherwise four, e.g. /h/a/b/c/d gives /h.
        if ((strServerInfo == null) || (strServerInfo.toUpperCase().indexOf("WEBSPHERE") == -1))
        {
        	try
        	{
        		// in config/webserver/document, 6 levels up is psoft_home directory
        		for(int i = 0; i < 6; i++)
        		{
        			sDir = sDir.getParentFile();
        		}
        	}
        	catch( Exception e)
        	{
        	}
        }
        else
        {
        	try
        	{
        		// in PIA_HTTP/WEB-INF/classes/instances, 4 levels up is psoft_home directory
        		for(int i = 0; i < 4; i++)
        		{
        			sDir = sDir.getParentFile();
        		}
        	}
        	catch( Exception e)
        	{
        	}
        }
        String sReportDir = sDir.getPath();
        return sReportDir;
    }
    
    private static IPSPerf getPSPerfFromSessionProp(Properties sessionProp)
    {
    	return getPSPerfFromSessionProp(sessionProp, 1, PIA_AGENT_TYPE);
    }
    private static IPSPerf getPSPerfFromSessionProp(Properties sessionProp, int domainType, String agentType)
    {
		// The key concatenates its parts, so domain type 1 and agent "WEBSERVER" read
		// "psperf1WEBSERVER".
		IPSPerf perf= (IPSPerf)PSHttpUtil.get(sessionProp, "psperf"+domainType+agentType);
    	return perf;    	
    }
    
    public static IPSPerf getPSPerf(PSHttpServletRequest psreq, Properties sessionProp)
    {
    	return getPSPerf(psreq, sessionProp, 1, PIA_AGENT_TYPE);
    }
    public static IPSPerf getPSPerf(PSHttpServletRequest psreq, Properties sessionProp, int domainType, String agentType)
    {
    	// Null session properties give null instead of an exception.
    	if(sessionProp==null ) return null;
    	return getPSPerfFromSessionProp(sessionProp, domainType, agentType);
    }
    /**
     * Rates below 2 sample every request. Otherwise a per-session counter cycles through 0 to
     * rate-1 and samples at 0; it starts at 0, so with rate 4 requests 1, 5 and 9 are sampled.
     */
    private static boolean shouldSample(Properties sessionProp, int rate)
	{
		if( rate<2) return true;
		Counter c=(Counter)PSHttpUtil.get(sessionProp, "psperfcounter");		
		if (c==null)
		{
			c=new Counter();
			PSHttpUtil.put(sessionProp, "psperfcounter", c);
		}
		else
		{
			// Advanced before the test, so the counter's creating request is the only one that
			// samples without an increment.
			c.value=(c.value+1)%rate;
		}
		return c.value==0;
	}	
	
	/**
	 * True only when an agent exists and reports tracing enabled; in that case the request also
	 * gets the PerfTraceEnabled header.
	 */
	private static boolean setAllowNamedTraceHeader(PSHttpServletRequest psreq, Properties sessionProp)
	{
		boolean bRet=false;
		IPSPerf perf= getPSPerf(psreq, sessionProp);    	
		if (perf!=null)
		{
			if( !perf.getTraceEnabled())
				bRet=false;
			else		
			{
				psreq.setHeader("PerfTraceEnabled", "true");
				bRet=true;
			}
		}		
		return bRet;
	}
	
	/*
	 * This method checks the state of the PERF_NAMED_TRACE system cookie.
	 * If this cookie is set, a name and filter level are extracted and a 
	 * server-side trace filter is started.  It is also possible that a request 
	 * will contain only posted parameters related to a PPM command.  These commands
	 * can be used by the PPM admin UI to set and end traces.  The request
	 * parameters are only evaluated when bCheckStartTrace is set.
	 */
	private static boolean setupNamedTrace(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp, boolean bCheckStartTrace)
	{	
		boolean bTraceStarted=false;
		String sTraceCmd = null;
		if (bCheckStartTrace)
		{
			// only look for a trace command on WEBLIB_PPM requests
			String url = psreq.getRequestURI();
			// The marker must appear after the first character of the URI; otherwise the
			// parameters are ignored and the cookie path is taken.
			if (url.indexOf("WEBLIB_PPM")>0)
			{
				sTraceCmd = psreq.getParameter(PERF_TRACE_CMD_NAME);
				if (sTraceCmd!=null)
					sTraceCmd = sTraceCmd.trim();
			}
		}
		
		// No command means reestablishing from the cookie; a stop command or an unknown value
		// leaves the result false, so the caller samples instead.
		if (sTraceCmd==null)
		{
			// normal request, look for named trace cookie
			bTraceStarted=reestablishNamedTrace(psreq, resp, sessionProp);		
		}
		else if (sTraceCmd.equals(PERF_TRACE_CMD_START))
		{
			// Start a named trace
			String sTraceName=psreq.getParameter(PERF_TRACE_NAME);
			if (sTraceName == null)
			{
				// An empty name is sent to the cookie, but getTraceFromCookie ignores empty names,
				// so such a trace is not reestablished on later requests.
				sTraceName="";
				psftlogger.error("Perfmon: Error: unnamed Performance Trace started",128);
			}
			String sLevel=psreq.getParameter(PERF_TRACE_FILTER);
			// An unparsable or absent level stays 0 after logging.
			int nLevel=0;
			if (sLevel!=null && sLevel.length()>0)
			{
				try
				{
					nLevel=Integer.parseInt(sLevel);
				}
				catch (NumberFormatException ne)
				{
					psftlogger.error("PerfMon: Error parsing filter level - unexpected value: "+sLevel,128);
				}
			}
			 
			// startNamedTrace returns false, so the starting request itself is correlated by
			// sampling and the trace takes effect from the next request through the cookie.
			bTraceStarted=startNamedTrace(sTraceName, nLevel, psreq, resp, sessionProp);
		}
		else if (sTraceCmd.equals(PERF_TRACE_CMD_STOP))
		{
			// End a named trace
			endNamedTrace(psreq, resp, sessionProp);
		}
		return bTraceStarted;
	}
	
	private static boolean startNamedTrace(String name, int level, PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		// Called for its side effect of caching the environment on the request.
		getPSPerfEnv(psreq, sessionProp);
		new NamedTrace(name, level);
		startTraceCookie(name, level, psreq, resp, sessionProp);
       	try
       	{
       		if(perf!=null)
       		{
           		IPSPerfLogger logger = perf.getAgent().getLogger();
           		logger.trace("Perf Instrumentation: Named trace started: \""+name+ "\" Filter Level: "+level);
       		}
       	} 
       	catch (Exception ee){}
		
		if (perf!=null)
		{
			// The event carries the filter level as numeric parameter 0 and the trace name as
			// string parameter 6.
			IPSPerfEvent ev=perf.newEvent(1, 601, 4);
			IPSPerfParams params = ev.newParams();     			
			params.setNumeric(0, level);
			params.setString(6,name);
			ev.send(params, null);        
		}		
		return false;
	}
	
	private static void endNamedTrace(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		// With no agent the trace cookie is left as it is.
		if (perf==null) return;   			
		stopTraceCookie(psreq, resp, sessionProp);		
		
	}

	/*
	 *  Check if the PERF_NAMED_TRACE cookie is present.  If so, reestablish
	 *  trace name and filter level for this request.
	 */
	private static boolean reestablishNamedTrace(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{	
		boolean bTraceStarted=false;
		IPSPerf perf =null;
		perf = getPSPerf(psreq, sessionProp);
		NamedTrace t = getTraceFromCookie(psreq, sessionProp);    	
		if (t!=null)
		{
			PIAPerfEnv env = getPSPerfEnv(psreq, sessionProp);
			// ORs 0x10, the value setupPerf uses when sampling, into the filter level, e.g. level
			// 3 becomes 19.
			setCorrelator(perf, null, t.getFilterLevel() | 0x10, env!=null? env.getOPERID():"", t.getName());    			
			bTraceStarted=true;
			try
			{
				if( perf!=null)
				{
					IPSPerfLogger logger = perf.getAgent().getLogger();
					logger.trace("Perf Instrumentation: Named trace reestablished: \""+t.getName());
				}
			} 
			catch (Exception ee){}
		}
		return bTraceStarted;
	}
	private static void startTraceCookie(String name, int level, PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		// Cookie name and domain come from the same helpers used when reading, so a later request
		// can find this cookie.
		PIAPerfCookie pc = new PIAPerfCookie(getPerfCookieName(psreq, sessionProp), 
				getPerfCookieDomain(psreq, sessionProp));
		pc.setTraceName(name);
		pc.setFilterLevel(level);
		resp.addCookie(pc.toCookie());
	}
	private static void stopTraceCookie(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{	
		String cookieName=getPerfCookieName(psreq, sessionProp);		
		String cookieDomain=getPerfCookieDomain(psreq, sessionProp);
		// Sends a cookie with the same name and domain but no trace name or level set on it.
		PIAPerfCookie pc = new PIAPerfCookie(cookieName, cookieDomain);
		resp.addCookie(pc.toCookie());
		try
		{
			IPSPerf perf = getPSPerf(psreq, sessionProp);
			if(perf!=null)
			{
				IPSPerfLogger logger = perf.getAgent().getLogger();
				if (logger.isTracing())
				{
					String oldTrace="";
					// Reads the incoming request cookie, so the name logged is the trace being
					// ended.
					NamedTrace t=getTraceFromCookie(psreq, sessionProp);
					if (t!=null)
						oldTrace=t.getName();
					logger.trace("Perf Instrumentation: Named trace ended: \""+oldTrace);
				}
			}
		} 
		catch (Exception ee){}
		
	}
	/**
	 * Returns null when the cookie is missing or its trace name is null or empty.
	 */
	private static NamedTrace getTraceFromCookie(PSHttpServletRequest psreq, Properties sessionProp)
	{
		NamedTrace t=null;
		Cookie c=getPerfCookie(psreq, sessionProp);    	
		if (c==null) return null;
		PIAPerfCookie pc = new PIAPerfCookie(getPerfCookieName(psreq, sessionProp), 
				getPerfCookieDomain(psreq, sessionProp));
		pc.fromCookie(c);
		String name=pc.getTraceName();
		if (name!=null && name.length()>0)
		{
			t=new NamedTrace(name, pc.getFilterLevel());
		}
		return t;
	}
	private static Cookie getPerfCookie(PSHttpServletRequest psreq, Properties sessionProp)
	{
		Cookie c=null;
		String cookieName=getPerfCookieName(psreq, sessionProp);
		Cookie cookies[] = psreq.getCookies();
		if (cookies!=null)
		{
			for (int i=0; i<cookies.length;i++)
			{
				// The first cookie with a matching name wins; later duplicates are ignored.
				if (cookies[i].getName().equals(cookieName))
				{
					c=cookies[i];
					break;
				}
			}
		}	
		return c;
	}

	private static String getPerfCookieName(PSHttpServletRequest psreq, Properties sessionProp)
	{
		// Without an agent the suffix stays empty, so the name is the bare prefix, unlike the name
		// used once an agent exists.
		String sID="";
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		if (perf!=null)
			sID=perf.getAgent().getMonitorSystemID();
		return PERF_NAMED_TRACE+sID; 
	}	
	private static String getPerfCookieDomain(PSHttpServletRequest psreq, Properties sessionProp)
	{
		String sRet=null;
		try
		{
			// Stays null when the site's settings cannot be read; the cookie is then built with a
			// null domain.
			sRet = PSHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain");
		}
		catch (RuntimeException e)
		{
			traceInvalidSite(sessionProp);	
		}
		return sRet;
	}	
	
    private static void unsetCorrelator(IPSPerf perf)
    {
		// Without an agent the static form is used with a fresh logger from the servlet context.
		if (perf!=null)
			perf.unsetCorrelator();
		else 
			IPSPerf.unsetCorrelator(new PIAPerfLogger((PIAContext.getPIAContext()).getServletContext()));
    }
    private static void setCorrelator(IPSPerf perf, String sCorr, int nLevel, String operid, String traceName)
    {
		// Same fallback as unsetCorrelator; the static form also receives an empty trailing
		// string.
		if (perf!=null)
			perf.setCorrelator(sCorr, nLevel, operid, traceName);
		else 
			IPSPerf.setCorrelator(sCorr, nLevel, operid, traceName, new PIAPerfLogger((PIAContext.getPIAContext()).getServletContext()), "");
    }    	
    private static void traceInvalidSite(Properties sessionProp)
    {
		// Any failure, including having no cached agent for the site, is swallowed so that a catch
		// block calling this never throws.
		try
		{
			// This method should only be called from another catch block
			IPSPerfLogger logger = getPSPerfFromSessionProp(sessionProp).getAgent().getLogger();
			logger.trace("Invalid site name accessed"+sessionProp.getProperty("psHome"));
		} 
		catch (Exception ee){}
    }
    // Named traces stored in a cookie
	private static class NamedTrace implements java.io.Serializable
	{
		/**
		 * Holds the name and filter level read from the cookie; the level is later ORed with 0x10
		 * in reestablishNamedTrace.
		 */
		private String m_sName=null;
		private int m_nLevel=0;
		
		public NamedTrace(String name, int nLevel)
		{
			m_nLevel=nLevel;
			m_sName=name;
		}
		public String getName()
		{
			return m_sName;
		}
		public int getFilterLevel()
		{
			return m_nLevel;
		}
	}   
}
