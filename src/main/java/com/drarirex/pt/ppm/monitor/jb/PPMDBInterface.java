/*
 * Answers the monitor's PerfMon lookups through the app server. Each public method calls
 * checkConnect to open the shared PPMSession on demand, builds a PpmMonSvc for one message
 * command, sets its inputs, calls requestService and returns the result field that matches that
 * command. When no app server name is set, every public method instead returns a local default and
 * touches no session. Any failure disconnects the session and is rethrown as
 * RecoverableMonitorException, so the following call reconnects from scratch.
 */
package com.drarirex.pt.ppm.monitor.jb;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.PPMConsoleInfo;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.RecoverableMonitorException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import psft.pt8.jb.PPMResult;
import psft.pt8.jb.PPMSession;
import psft.pt8.pshttp.PSKeyStore;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSProperties;

/**
 * 
 * Requests PerfMon monitor data from the app server through a PPMSession.
 * Without an app server, local defaults are returned.
 *
 */
public class PPMDBInterface
{
	private IPSPerf m_perf = null;	
	private PPMSession m_session = null;
    /**
     * A null value means offline mode. The no-argument constructor leaves it null, which keeps
     * every public method on its default branch and away from the null m_session.
     */
    private String m_appServ = null;
    private String m_user = null;
    private String m_pwd = null;
    private boolean m_joltPooling = false;
    private PSKeyStore m_keyStore = null;
    
    public PPMDBInterface()
    {   	
    }
    
    /**
     * Disconnect the Jolt session if it is connected.
     * 
     */
    private void disconnect()
    {
    	// The log line is written before disconnecting, and after a failed connect that produced
    	// no session this method does nothing.
    	if (m_session.getSession()!= null){    	
	    	MonitorContext.get().log("PerfMon JoltSession to " + m_appServ + " disconnected");
	    	m_session.disconnect();
    	}

    }
	
	/**
	 * Connect the Jolt session unless it is already connected.
	 * 
	 * @throws MonitorException
	 */
	private void checkConnect() throws MonitorException
	{
		// already connected, nothing to do
		if (this.m_session.getSession() != null) return;
		
    	try
    	{

    	   PPMResult res = m_session.connect(m_appServ,m_joltPooling,m_user,m_pwd);
        	if (res.getSucceeded() == false) 
        	{
        		throw new MonitorException("PerfMon JoltSession to " + m_appServ + " not created, reason: " + res.getMessage());
        	}
            MonitorContext.get().log("PerfMon JoltSession to " + m_appServ + " sucessfully created");           
    		
    	}
    	catch (Exception x)
    	{
    		// The MonitorException thrown above is caught here too. Every connect failure
    		// therefore leaves the session cleared and reaches the caller as
    		// RecoverableMonitorException with the same message.
    		disconnect();
    		throw new RecoverableMonitorException( x.getMessage(), x );
    	}

	}

	public PPMDBInterface(String appServ,boolean joltPooling,String user,String pwd, PSProperties properties)
	     throws MonitorException

	{
		// the session connects lazily in checkConnect()
		this.m_appServ = appServ;
	    this.m_joltPooling = joltPooling;
	    this.m_user = user;
	    this.m_pwd = pwd;
	    // The credentials are kept so that checkConnect can reconnect whenever a failure has
	    // dropped the session.
	    this.m_session = new PPMSession( null, null, properties );	     
	}
	
	/**
	 * get the key store. It is retrieved just once and then stored.
	 * 
	 * @return  KeyStore
	 * @throws MonitorException
	 */
	public PSKeyStore getKeyStore()
		throws MonitorException
	{
		if (m_appServ == null)
			return null;
		
		PSKeyStore ret = null;
		
		try
		{
			checkConnect();
			// checkConnect runs before the cache check, so even a cached store is returned only
			// while a connection can be made.
			if (m_keyStore == null)
				m_keyStore = PIAPerfUtil.getKeyStore(m_session.getSession());
			ret =  m_keyStore;
		}
		catch( Exception e )
		{
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}
		return ret;

	}
	
	public ConfigState getConfigState(long agentID)
			throws MonitorException
	{
		// Offline, a freshly constructed ConfigState is returned.
		if (m_appServ == null)
			return new ConfigState();
		
		ConfigState ret = null;
		
		try
		{
			checkConnect();
			PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_GET_AGENT_STATUS,m_perf);
			// serializeRequest casts this id to int, so only its low 32 bits reach the server.
			svc.m_nAgentID  = agentID; 
			svc.requestService();
			ret = svc.m_config;
		}
		catch( Exception e )
		{
			// Every failure, including one already wrapped by checkConnect, clears the session so
			// the next call reconnects, and the new message puts its own prefix before the
			// original one.
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}
		return ret;

	}
	
	/**
	 * Offline, the id is the String.hashCode of the system id, agent type and host port
	 * concatenated, widened to long. It therefore lies within int range, may be negative, and is
	 * the same for equal registration values.
	 */
	public long getAgentId(RegistrationInfo info)
			throws MonitorException
	{	
		// without an app server, derive the id from the registration data
		if (m_appServ == null)
			return (info.m_SystemID + info.m_agentType + info.m_hostport ).hashCode();
		
		long nRet = -1;
		try
		{
			checkConnect();
			PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_GET_AGENTID,m_perf);
			svc.setRegistrationInfo( info );
			svc.requestService();
			nRet = svc.m_nAgentID;			
		}
		catch( Exception e )
		{
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}
		return nRet;		
	}

	public int getUniquePrefix()
			throws MonitorException
	{
		// Offline, the cast applies before the remainder, so the low 32 bits of the clock are
		// reduced modulo 1048576. A truncated value of 3000000 gives 902848, and a negative one
		// gives a negative prefix.
		if (m_appServ == null)
			return (int)System.currentTimeMillis()%0x100000;

		int nRet = -1;

		try
		{
			checkConnect();
			
			PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_GET_UNIQUE_PREFIX,m_perf);
			svc.requestService();
			nRet = svc.m_nPrefix; 
			int nMax = svc.m_nMax;

		}
		catch( Exception e )
		{
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}
		return nRet;
	}
	
	public List getMonitorURLList()
		throws MonitorException
	{
        // Offline this returns null, as getKeyStore does, whereas getSystemInfo and the definition
        // lookups return empty objects.
        if (m_appServ == null)
            return null;
        
		List sRet = null;
		
		try
		{
			checkConnect();

			PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_GET_MONITOR_URL_LIST,m_perf);
			svc.requestService();
			// The list holds the URLs in reply order.
			sRet = svc.m_sMonitorUrlList;		
		}
		catch( Exception e )
		{
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}		
		return sRet;
	}
	
	public String getPPMIURL()
		throws MonitorException
	{
        if (m_appServ == null)
            return "";
        
		String sRet = "";
		
		try
		{
			checkConnect();

			PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_GET_PPMI_URL,m_perf);
			svc.requestService();
			sRet = svc.m_sPPMIUrl;		
		}
		catch( Exception e )
		{
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}		
		return sRet;
	}

	
	public SystemInfo getSystemInfo()
			throws MonitorException
	{
        if (m_appServ == null)
            return new SystemInfo();
        
		SystemInfo ret = null;

		try
		{
			checkConnect();

			PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_GET_SYSTEM_INFO,m_perf);
			svc.requestService();
			ret = svc.m_systemInfo;
		}
		catch( Exception e )
		{
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}
		return ret;
	}
	
    public PPMConsoleInfo GetPPMConsoleInfo()
	        throws MonitorException
	{
        if (m_appServ == null)
            return new PPMConsoleInfo();
        
        PPMConsoleInfo ret = null;
        
        try
        {
            checkConnect();

            PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_GET_PPMCONSOLESETTINGS,m_perf);
            svc.requestService();
            ret = svc.m_ppmconsoleinfo;
        }
        catch( Exception e )
        {
            disconnect();
            throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
        }
        return ret;
    }	
	
	/**
	 * Shared path for the five definition lookups. n is written as a count ahead of the ids, and
	 * every element of descr is written as an int, so it must be an Integer. The reply yields a
	 * LinkedList of AgentInfo, MetricInfo, ContextInfo, TransInfo or EventInfo objects, depending
	 * on action.
	 */
	protected Collection getObjectDescrs(Collection descr, int action, int n) 
	throws MonitorException
	{

        // A null id collection gets an empty list without contacting the server, and offline mode
        // does the same.
        if (m_appServ == null || descr == null)
            return new LinkedList();
        
       Collection ret = null;

       try
       {
           checkConnect();

           PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),action,m_perf);
           svc.m_objNum = n;
           svc.m_objectDescr = descr;           
           svc.requestService();
           ret = svc.m_objectResult;
       }
       catch( Exception e )
       {
           disconnect();
           throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
       }
       return ret;
	}
	
	public Collection getAgentInfos(Collection iAgentIds)
    throws MonitorException
	{	
		return getObjectDescrs(iAgentIds,PpmMonSvc.MSG_GET_REGISTERED_AGENTS,(iAgentIds == null ? 0 : iAgentIds.size()));
	}
	
	public Collection getTransDefns(Collection metricSetIds)
    throws MonitorException
	{
		// The count sent is half the collection size, with an odd size rounding down. Six values
		// send n = 3, while all six ints still follow it.
		return getObjectDescrs(metricSetIds,PpmMonSvc.MSG_GET_TRANS_DEFNS,(metricSetIds == null ? 0 : metricSetIds.size() / 2));
	}
	
	public Collection getEventDefns(Collection eventSetIds)
    throws MonitorException
	{
		// Counted in pairs, as in getTransDefns.
		return getObjectDescrs(eventSetIds,PpmMonSvc.MSG_GET_EVENT_DEFNS,(eventSetIds == null ? 0 : eventSetIds.size() / 2));
	}
	
	public Collection getMetricDefns(Collection metricIds)
    throws MonitorException
	{
		return getObjectDescrs(metricIds,PpmMonSvc.MSG_GET_METRIC_DEFNS,(metricIds == null ? 0 : metricIds.size()));
	}
	
	public Collection getContextDefns(Collection contextIds)
    throws MonitorException
	{
		return getObjectDescrs(contextIds,PpmMonSvc.MSG_GET_CONTEXT_DEFNS,(contextIds == null ? 0 : contextIds.size()));
	}
			
	public String checkPPMIClientPerms ( String user, String pwd ) 
    throws MonitorException
	{
        // A null return means offline mode, missing credentials, or a server reply with a nonzero
        // permission code. Otherwise the server's token string is returned.
        if (m_appServ == null || user == null || pwd == null)
        {
            return null;
        }
        
		String ret = null;
		
		try
		{
			checkConnect();
			PpmMonSvc svc = new PpmMonSvc(m_session.getSession(),PpmMonSvc.MSG_CHECK_PPMICLIENT_PERMS,m_perf);
			svc.m_user = user;
			svc.m_pwd  = pwd;
			svc.requestService();
			ret = svc.m_authToken;
		}
		catch( Exception e )
		{
			disconnect();
			throw new RecoverableMonitorException( "PerfMon: Error connecting to AppServer, Reason:" + e.getMessage(), e );
		}
		return ret;					
	}

}
