package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.monitor.jb.PPMDBInterface;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Registers agents and hands each one its configuration. A configuration is read from the app
 * server once and then served from a cache until notifyAgentStateChange invalidates it.
 */
public class AgentManager
{
	private PPMDBInterface	m_dbI;
	private SystemInfo		m_sysInfo;
	/** ConfigState by key(agentId, systemId) */
	private HashMap			m_configs	= new HashMap();

	public AgentManager(PPMDBInterface dbI, SystemInfo sysInfo)
	{
		m_dbI		= dbI;
		m_sysInfo	= sysInfo;
	}

	private static String key(long agentId, String systemId)
	{
		// Agent 42 of system SYS is keyed as "42@SYS".
		return agentId + "@" + systemId;
	}

	public ConfigState getConfigState(long agentId, String systemId) throws MonitorException
	{
		String k = key(agentId, systemId);
		// Lookup and load share one lock, so concurrent first requests read the database only
		// once. Other lookups wait while it loads.
		synchronized(m_configs)
		{
			ConfigState s = (ConfigState)m_configs.get(k);
			if (s == null)
			{
				s = m_dbI.getConfigState(agentId);
				// A null state is cached too, but it reads back as a miss, so it is loaded again
				// next time.
				m_configs.put(k, s);
			}
			return s;
		}
	}

	/**
	 * Gives the agent its id, its own prefix for transaction instance ids, this monitor's system
	 * and its configuration.
	 */
	public RegistrationResponse getRegistrationData(RegistrationInfo info) throws MonitorException
	{
		RegistrationResponse r	= new RegistrationResponse();
		r.m_nID					= m_dbI.getAgentId(info);
		r.m_nPrefix				= m_dbI.getUniquePrefix();
		r.m_sMonitorSystemID	= m_sysInfo.m_sGUID;
		// Dropped first so that a registering agent always gets a fresh read.
		invalidateCache(r.m_nID, info.m_SystemID);
		r.m_config				= getConfigState(r.m_nID, info.m_SystemID);
		return r;
	}

	/** Drops the cached configurations of all agents of the system. */
	public void invalidateCache(String systemId)
	{
		synchronized(m_configs)
		{
			for (Iterator i = m_configs.keySet().iterator(); i.hasNext();)
				if (((String)i.next()).endsWith("@" + systemId))
					i.remove();
		}
	}

	public void invalidateCache(long agentId, String systemId)
	{
		synchronized(m_configs)
		{
			m_configs.remove(key(agentId, systemId));
		}
	}
}
