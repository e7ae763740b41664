/*
 * Keeps one manager per site, created on first lookup and initialized lazily from that site's
 * web-profile properties. Those properties supply the data-access interface, system and console
 * info, the monitor pool and the agent manager. Clients register by session id and go into named
 * groups, with each map guarded by its own lock. Iteration works on cloned snapshots so callers
 * run outside the locks. Data enqueued here fans out to every group, while broadcast goes to the
 * monitor pool; most instance methods read fields set by initialize, so they need a successful
 * initializing get first.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.PPMConsoleInfo;
import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.monitor.jb.PPMDBInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSProperties;

/**
 This class is an container for all of the PPMIClient session and group
 objects.  It also contains on monitor pool object.
**/

public class PPMIClientManager 
{
	public static final int   MODE_NORMAL		= 0;
	public static final int	  MODE_DEBUG		= 1;
			
	public static final String CONFIG_FILE		= "configuration.properties";

	public static final String PS_SERVER		= "psserver";
	public static final String JOLT_POOLING   	= "joltPooling";
	public static final String WEB_USER 		= "WebUserId";
	public static final String WEB_PWD  		= "WebPassword";
	public static final String TRACING			= "PPMTrace";
	public static final String BUFFER_SIZE		= "PPMMonitorBufferSize";
	public static final String SYNC_INTERVAL	= "PPMSyncInterval";
	
	/**
	 * Site name to manager; read and written only under its own lock inside get.
	 */
	private static HashMap 	g_managers			= new HashMap();
	/**
	 * Global to every manager: in MODE_DEBUG config loading is skipped, the no-argument data
	 * interface is used, tracing is on from construction and new clients are not started.
	 */
	private static int   	g_mode				= MODE_NORMAL;
	
	private HashMap			m_groups			= new HashMap();
	/**
	 * Session id to client; a value may be null for an id reserved through addPPMIClientSession
	 * before any client exists.
	 */
	private HashMap		    m_sessions			= new HashMap();
	/**
	 * High 32 bits of every id from getNextId; taken from the data interface at initialization or
	 * replaced through setPrefix.
	 */
	private int			    m_nPrefix;
	private int				m_nCounter			= 1;
	/**
	 * Bytes per client buffer, 52428800 by default, unless the config gives a kilobyte count.
	 */
	private int				m_nDefaultBufferSize = 50 * 1024 * 1024;
	/**
	 * Milliseconds handed to the monitor pool; the config value is in seconds.
	 */
	private int             m_nSyncInterval		= 60 * 1000;
	private boolean			m_initialized		= false;
	private boolean         m_tracing			= false;
    private AgentManager    m_agentManager		= null;

	private static final String PERFMON_AGENT_TYPE="PERFMON";
    private String			m_sSite;
	private String			m_webUser			= null;
	private String			m_webPWD			= null;
	private String			m_appServer			= null;
	private boolean			m_joltPooling 		= false;
	private List		    m_otherMonitors 	= new ArrayList();
	private SystemInfo		m_sysInfo			= null;
	private PPMConsoleInfo  m_ppmconsoleinfo    = null;
	private MonitorPool		m_monitorPool		= null;
	private PPMDBInterface 	m_dbI				= null;
	/**
	 * Set when loadConfig fails with anything other than a MonitorException; initialize then does
	 * nothing for the life of this manager.
	 */
	private boolean			m_bFatalError		= false;
	private IPSPerf        m_reportingAgent=null;
	
	public static PPMIClientManager get(HttpServletRequest req) throws MonitorException
	{
		return get(req, true);
	}

	public static PPMIClientManager get(HttpServletRequest req, boolean initialize) throws MonitorException
	{
		// A missing or empty site in the path info is rejected, with the full request URL in the
		// message.
		String psHome = PSHttpUtil.getCurrpsHome(req.getPathInfo());
		if (psHome == null || psHome.length() == 0)
			throw new MonitorException("Invalid URL received: " + req.getRequestURL());
		String					 site		= PSHttpUtil.getPSHomePrefixNS(psHome);
		return get(site, initialize);
	}

	public static PPMIClientManager get(String site) throws MonitorException
	{
		return get(site, true);
	}

	public static PPMIClientManager get(String site, boolean initialize) throws MonitorException
	{
		PPMIClientManager m = null;
		// Only lookup and creation hold the global lock; initialization runs after it is released,
		// so a slow first load for one site does not block lookups for other sites.
		synchronized(g_managers)
		{
			m				= (PPMIClientManager)g_managers.get(site);
			if (m == null)
			{
				m			= new PPMIClientManager(site);
				g_managers.put(site, m);
			}
		}
		if (initialize)
			m.initialize(site);
		return m;
	}

	protected PPMIClientManager(String site)  throws MonitorException
	{
		m_sSite				= site;
		// Mode is read once here; in normal mode loadConfig later overwrites this flag from the
		// PPMTrace property.
		m_tracing			= (g_mode == MODE_DEBUG);
	}

	private void loadConfig() throws MonitorException
	{
		// Debug mode keeps every default and leaves user, password and server null.
		if (g_mode == MODE_DEBUG)
			return;
			
		PSProperties 	props = new PSProperties();
		props.setProperty("psHome", m_sSite);
		MonitorContext.get().log("Loading config: " + m_sSite);
		try
		{
			String completed = PSHttpUtil.getFieldValue(props, "ps.discovery.complete");
			String error	 = PSHttpUtil.getFieldValue(props, "ps.discovery.error");
			String safeMode  = PSHttpUtil.getFieldValue(props, "safeMode");
			// Throws a recoverable error unless discovery reports exactly "true", or when
			// discovery reported an error and safe mode is exactly "false"; the fatal flag stays
			// clear, so a later initialize retries.
			if (!"true".equals(completed) || (error != null && error.length() > 0 && "false".equals(safeMode)))
				throw new RecoverableMonitorException("WebProfile load incomplete");
			m_tracing		= "true".equals(PSHttpUtil.getFieldValue(props, TRACING));
			if (m_tracing)
				MonitorContext.get().trace("Tracing Enabled");
			String bufSize  = PSHttpUtil.getFieldValue(props, BUFFER_SIZE);
			String syncInt	= PSHttpUtil.getFieldValue(props, SYNC_INTERVAL);
			try
			{
				if (bufSize != null)
				{
					// Config gives kilobytes: "1024" becomes 1048576 bytes.
					m_nDefaultBufferSize   = Integer.parseInt(bufSize) * 1024;
					if (m_tracing)
						MonitorContext.get().trace("BufferSize set to :" + m_nDefaultBufferSize);
				}
				if (syncInt != null)
				{
					// Config gives seconds: "30" becomes 30000 ms.
					m_nSyncInterval = Integer.parseInt(syncInt) * 1000;
					if (m_tracing)
						MonitorContext.get().trace("Synchronization Interval set to :" + m_nSyncInterval);
				}
			}
			catch (NumberFormatException x)
			{
				// A bad buffer size skips the interval parse too, leaving the interval unchanged;
				// a bad interval keeps an already parsed buffer size.
				MonitorContext.get().log("Couldn't parse all config options.");
			}
			m_webUser       = PSHttpUtil.getFieldValue(props, WEB_USER);
			m_webPWD        = PSHttpUtil.getFieldValue(props, WEB_PWD);
			m_appServer     = PSHttpUtil.getFieldValue(props, PS_SERVER);
			String joltPoolingStr = PSHttpUtil.getFieldValue(props, JOLT_POOLING);
			// Pooling stays false when the key is absent, and any value other than "true" (case
			// ignored) also gives false.
			if(joltPoolingStr != null)
               m_joltPooling =  Boolean.valueOf (joltPoolingStr).booleanValue();

				if (m_tracing)
				MonitorContext.get().trace("AppServer: " + m_webUser + "@" + m_appServer);
		} 
		catch (MonitorException mx) 
		{
			// Rethrown untouched so a RecoverableMonitorException, being a subclass, escapes
			// without marking the manager fatal.
			throw mx;
		}
		catch(Exception x)
		{
			// Any other failure disables this site for good, since initialize checks this flag
			// before doing anything.
			m_bFatalError = true;
			throw new MonitorException("Couldn't read " + m_sSite + "... Server disabled.", x);
		}
	}

	private void initialize(String site) throws MonitorException
	{
		// The pre-check lets initialized or disabled managers skip the lock; the repeated check
		// under the lock keeps the sequence to one thread at a time.
		if (!m_initialized && !m_bFatalError)
		{
			synchronized(this)
			{
				if (m_initialized)
					return;
				// Config must load first: it supplies server, pooling flag, user and password for
				// the data interface, and the sync interval for the pool.
				loadConfig();
				if (g_mode != MODE_DEBUG)
				{
					m_dbI		= new PPMDBInterface(m_appServer, m_joltPooling, m_webUser, m_webPWD, null );
				}
				else
				{
					m_dbI		= new PPMDBInterface();
				}
				  m_nPrefix   = m_dbI.getUniquePrefix();
				if (m_tracing)
					MonitorContext.get().trace("Prefix: " + m_nPrefix);
					
				m_sysInfo			= m_dbI.getSystemInfo();
				if (m_tracing)
					MonitorContext.get().trace("SystemID: " + m_sysInfo.m_sGUID);
				m_ppmconsoleinfo	= m_dbI.GetPPMConsoleInfo();
			    
			    m_monitorPool      = new MonitorPool(m_dbI.getMonitorURLList(), this, m_nSyncInterval, m_dbI.getKeyStore(), "PerfMon", null);
				m_agentManager = new AgentManager(m_dbI, m_sysInfo);
				// Set last, so if any step above throws, the next initializing get repeats the
				// whole sequence.
				m_initialized       = true;
			}
		}
	}
	
	public String getPPMIURL() throws MonitorException
	{
		String strPPMIURL=null;
		try
		{
			strPPMIURL=m_dbI.getPPMIURL();
		}
		catch (Exception e)
		{
			// Any failure, runtime ones included, is wrapped as recoverable with the cause's
			// message appended.
			throw new RecoverableMonitorException("PPMI URL fetch failed " + e.getMessage(), e);
		}
		return strPPMIURL;
	}
	
	public void updateState() throws MonitorException
	{
		
    	m_monitorPool.setMembership(m_dbI.getMonitorURLList());
	}

    public boolean isActive()
    {
        synchronized(m_groups)
        {
            // True once any group exists, that is after at least one addPPMIClient.
            return (m_groups.size() > 0);
        }
    }
    
    public boolean isReady()
    {
        // Differs from isInitialized: a manager that failed only recoverably, or has not loaded
        // yet, still reports ready.
        return !m_bFatalError;
    }

    public void addPPMIClient(String sUrl, String sGroupName, int maxBatch, String sId) throws MonitorException
    {
        // With no group name the session id becomes the group, so the client sits in a group of
        // its own.
        if (sGroupName == null || sGroupName.length() == 0)
            sGroupName  = sId;
        PPMIClientGroup group	= null;
        // The group is found or made and this lock released before the sessions lock is taken, so
        // the two locks are never held together.
        synchronized(m_groups)
	    {
	    	group		= (PPMIClientGroup) m_groups.get(sGroupName);
			if (group == null)
			{
				group	= new PPMIClientGroup(this, sGroupName);
				m_groups.put(sGroupName, group);
			}
	    }
	    synchronized(m_sessions)
	    {
	    	// A null value counts as absent, so a placeholder from addPPMIClientSession is
	    	// replaced by a real client; an id that already has a client is left as it is.
	    	if (m_sessions.get(sId) == null)
			{
				PPMIClient c= new PPMIClient(sUrl, sId, group, maxBatch, m_nDefaultBufferSize);
				group.addClient(c);
				m_sessions.put(sId, c);
				if (g_mode != MODE_DEBUG)
				    c.start();
			}
	    }
    }

    public void cancelPPMIClient(String id)
    {
		PPMIClient c	= null;
		synchronized(m_sessions)
		{
			c			= (PPMIClient)m_sessions.get(id);
		}
    	// Unknown ids and bare placeholders give null and nothing happens; the group call runs
    	// outside the sessions lock, and this method leaves the id in the session map.
    	if (c != null)
    	{
			c.getGroup().removeClient(c);
    	}
    }

    public void addPPMIClientSession(String id)
    {
    	synchronized(m_sessions)
    	{
			// Reserves the id with a null client, so isKnownClient becomes true while
			// getKnownClient still returns null.
			if (!m_sessions.containsKey(id))
				m_sessions.put(id, null);
    	}
    }
    
    public boolean isKnownClient(String id)
    {
    	synchronized(m_sessions)
    	{
			return m_sessions.containsKey(id);
    	}
    }
    
    public PPMIClient getKnownClient(String id)
    {
    	synchronized(m_sessions)
    	{
		    return (PPMIClient)m_sessions.get(id);
 		}
    }
    
    /**
     Iterates over a snapshot of the known sessions.
    */
    public Iterator ppmiClientIterator()
    {
    	synchronized(m_sessions)
		{
	    	// The snapshot's values can include null placeholders, which callers must skip.
	    	return ((HashMap)m_sessions.clone()).values().iterator();
		}
    }

	public String getMonitorHash()
	{
		return m_monitorPool.getMonitorHash();	
	}
	
	public String getClientHash()
	{
		// XOR makes both parts independent of map order, and null placeholders are skipped; with
		// no clients the result is "0-0".
		int ids				= 0, urls = 0;
		String s;
		synchronized(m_sessions)
		{
	    	Iterator i		= m_sessions.values().iterator();
			while (i.hasNext())
			{
				PPMIClient c = (PPMIClient)i.next();
				if (c != null)
				{
				  	ids    ^= c.getID().hashCode();
			    	urls   ^= c.carpHash();
				}
			}
			s           	= "" + ids + '-' + urls;
		}
		return s;
	}

    public String getSessionId(String user, String pwd) throws MonitorException
    {
        // A null permission result means refusal and gives null; otherwise a fresh id from
        // getNextId as a decimal string.
        return m_dbI.checkPPMIClientPerms(user, pwd) == null ? null : "" + getNextId();
    }
    
    public String checkPermission(String user, String pwd) throws MonitorException
    {
        return m_dbI.checkPPMIClientPerms(user, pwd);
    }
    
    
    public void setReportingAgent(IPSPerf perf)
	{
		m_reportingAgent=perf;
	}
	public IPSPerf getReportingAgent()
	{
		return m_reportingAgent;
	}

	/**
	 * Replaces any current reporting agent with a newly initialized one of the PERFMON type.
	 */
	public void setupPerfAgent(PSHttpServletRequest psreq, Properties props)
	{
		//initialize PIA Perf agent
		m_reportingAgent=PIAPerfUtil.reinitializePSPerf(psreq, props, 5, PERFMON_AGENT_TYPE);
	}

	public void finishPerfAgent(PSHttpServletRequest psreq, Properties props)
	{
		// Clears the correlator on the stored agent, or through the static form when none is set.
		if (m_reportingAgent != null)
			m_reportingAgent.unsetCorrelator();
		else
			IPSPerf.unsetCorrelator(null);
	}


	public Collection getAgentInfos(Collection descr) throws MonitorException
    {
        return m_dbI.getAgentInfos(descr);
    }
    
    public Collection getTransDefns(Collection descr) throws MonitorException
    {
        return m_dbI.getTransDefns(descr);
    }
    
    public Collection getEventDefns(Collection descr) throws MonitorException
    {
        return m_dbI.getEventDefns(descr);
    }
    
    public Collection getMetricDefns(Collection descr) throws MonitorException
    {
        return m_dbI.getMetricDefns(descr);
    }
    
    public Collection getContextDefns(Collection descr) throws MonitorException
    {
        return m_dbI.getContextDefns(descr);
    }

    public void enqueue(List l)
    {
    	Iterator i;
        synchronized(m_groups)
        {
	        // Groups are snapshotted under the lock and fed after release, so delivery runs
	        // without m_groups held and map changes during it do not disturb the loop.
	        i		= ((HashMap)m_groups.clone()).values().iterator();
        }
	    while (i.hasNext())
	    	((PPMIClientGroup)i.next()).enqueue(l);
    }
    
    void removeGroup(String sGroupName)
    {
	    synchronized(m_groups)
	    {
	    	m_groups.remove(sGroupName);
	    }
    }

    void removeSession(String id)
    {
    	synchronized(m_sessions)
    	{
			m_sessions.remove(id);
    	}
    }

    public void broadcast(byte[] data, String id)
    {
		m_monitorPool.broadcast(data, id);
    }
    
    public synchronized long getNextId()
    {
    	// Prefix fills the high 32 bits and the counter the low: prefix 3 with counter 1 gives
    	// 12884901889 and moves the counter to 2; synchronization keeps concurrent callers from
    	// sharing a counter value.
    	return ((((long)m_nPrefix) << 32) + (m_nCounter++));
    }
    
    public int getId()
    {
		return m_nPrefix;
    }
    
    public String getSite()
    {
		return m_sSite;
    }
    

	public AgentManager getAgentManager()
	{		
		return m_agentManager;
	}
	

	public boolean isTracing()
	{
		return m_tracing;
	}
	
	public boolean isInitialized()
	{
		return m_initialized;
	}
	
	public String getSystemGUID()
	{
		// Needs initialization, since m_sysInfo is null until then.
		return m_sysInfo.m_sGUID;
	}
	
	public boolean validatePassword(String inputpwd)
	{
		boolean bRet=m_ppmconsoleinfo.comparePassword(inputpwd);
		inputpwd="";
		return bRet;
	}
	
	public int getPPMConsoleEnableFlag()
	{
		return m_ppmconsoleinfo.getConsoleFlag();
	}
	public PPMIClient findPPMIClient(String id)
	{		
	   	synchronized(m_sessions)
	    {
			return (PPMIClient)m_sessions.get(id);
	    }
	}

	public static void setMode(int mode)
	{
		// Global and unsynchronized; set it before the first get, because the constructor and
		// every initialize read it.
		g_mode		= mode;
	}
	
	public static int getMode()
	{
		return g_mode;
	}

	public void setPrefix(int prefix)
	{
		// Changes the high half of ids issued from now on; ids already handed out keep the old
		// prefix.
		m_nPrefix = prefix;
	}
}
