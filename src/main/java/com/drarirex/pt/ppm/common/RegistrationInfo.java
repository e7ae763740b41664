/*
 * Serializable record of the details an agent registers with: URL, system and database identity,
 * tools release, domain and agent type, process id, host and port, instance and server directory.
 * toString renders part of it as tab-separated label lines.
 */
package com.drarirex.pt.ppm.common;

import java.io.Serializable;

public class RegistrationInfo implements Serializable
{
	static final long serialVersionUID = 1;

	public final long PSObjVersion = 1;

	/**
	 * Leaves every field at its Java default (null, zero or false), to be filled in later through
	 * the public fields.
	 */
	public RegistrationInfo()
	{
	}

	public RegistrationInfo( String sURL, String SystemID, String dbName,
							 String toolsRelease, int domainType, String agentType,
							 boolean domainAgent, String pid, String hostport,
							 String instance, String serverDir )
	{
		m_sURL = sURL;
		m_SystemID = SystemID;
		m_dbName = dbName;
		m_toolsRelease = toolsRelease;
		m_domainType = domainType;
		m_agentType = agentType;
		m_domainAgent = domainAgent;
		m_pid = pid;
		m_hostport = hostport;
		m_instance = instance;
		m_serverDir = serverDir;
	}

	public String toString()
	{
		// Only URL, system id, database, agent type, process id, host/port and server directory
		// are printed; tools release, domain type, domain-agent flag and instance are left out.
		String sep = System.getProperty( "line.separator" );
		StringBuffer buf = new StringBuffer();
		buf.append( "URL:\t" ).append( m_sURL ).append( sep )
		   .append( "SystemID:\t" ).append( m_SystemID ).append( sep )
		   .append( "DBName:\t" ).append( m_dbName ).append( sep )
		   .append( "AgentType:\t" ).append( m_agentType ).append( sep )
		   .append( "PID:\t" ).append( m_pid ).append( sep )
		   .append( "HostPort:\t" ).append( m_hostport ).append( sep )
		   .append( "Server Directory:\t" ).append( m_serverDir ).append( sep );

		return buf.toString();
	}

	public String m_sURL;
	public String m_SystemID;
	public String m_dbName;
	public String m_toolsRelease;
	public int m_domainType;
	public String m_agentType;
	public boolean m_domainAgent;
	public String m_pid;
	public String m_hostport;
	public String m_instance;
	public String m_serverDir;
}
