/*
 * Holds the identity of the agent that produced buffered data (process ID, system ID, agent type
 * and numeric agent ID) and renders it as tab-separated label lines; EventData attaches one as its
 * header and reads m_nID and m_pid from it when writing XML.
 */
package com.drarirex.pt.ppm.common;

import java.io.Serializable;

public class BufferHeaderData
	implements Serializable
{
	static final long serialVersionUID = 1L;
	final long        PSObjVersion = 1;	// version of this interface

	protected BufferHeaderData()
	{
	}

	public BufferHeaderData(String pid, String systemID, String agentType, long id)
	{
		m_pid = pid;
		m_SystemID = systemID;
		m_agentType = agentType;
		m_nID = id;
	}

	public String toString()
	{
		String sep = System.getProperty("line.separator");
		StringBuffer buf = new StringBuffer();

		buf.append("AgentID:\t").append(m_nID).append(sep)
			.append("SystemID:\t").append(m_SystemID).append(sep)
			.append("AgentType:\t").append(m_agentType).append(sep)
			.append("PID:\t").append(m_pid).append(sep)
		;
		return buf.toString();
	}

	public String m_pid;
	public String m_SystemID;
	public String m_agentType;
	public long   m_nID;
}
