/*
 * Serializable holder for an operator id, session id and client IP. The constructor stores an
 * empty string for each null argument, so a freshly built instance holds no nulls.
 */
package psft.pt8.util;

import java.io.Serializable;

public class PIAPerfEnv implements Serializable 
{
	String m_operid;
	String m_sessionID;
	String m_clientIP;
		
	public PIAPerfEnv(String operid, String sessionID, String clientIP)
	{
		if (operid != null)
		{
			m_operid = operid;
		}
		else
		{
			m_operid = "";
		}
		
		if (sessionID != null)
		{
			m_sessionID = sessionID;
		}
		else
		{
			m_sessionID = "";
		}
		
		if (clientIP != null)
		{
			m_clientIP = clientIP;
		}
		else
		{
			m_clientIP = "";
		}
		
	}
	
	public String getOPERID()
	{
		return m_operid;
	}
	
	public String getSessionID()
	{
		return m_sessionID;
	}
	
	public String getClientIP()
	{
		return m_clientIP;
	}

}
