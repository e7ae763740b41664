package psft.pt8.joa;

/**
 * JOAException is thrown when exceptional situations are encountered when using the JOA
 * client-side object framework. These errors can be thrown by the underlying network framework
 * or internally, using the message catalog to format error messages.
 */
public class JOAException extends Exception
{
	String m_sMessage;
	
	/**
	 * Formats the message through a CISessionSvc on the session. If creating it or the lookup
	 * throws, sDefault is used.
	 */
	public JOAException(psft.pt8.joa.Session session, int nMessageSet, int nMessageNumber, String sDefault, String[] args)
	{
		try {
		CISessionSvc service;
	    	service = new CISessionSvc(session);
	    	m_sMessage = service.getMessage(nMessageSet, nMessageNumber, sDefault, args);	
		}
		catch(java.io.IOException e)
		{
			m_sMessage = sDefault;
		}
		catch(JOAException e)
		{
			m_sMessage = sDefault;
		}		
	}
	
	public JOAException(String sMsg)
	{
		m_sMessage = sMsg;
	}
	
	/*
	 * Creates an exception containing another exception's message.
	 */
	public JOAException(Throwable t)
	{
		// Holds null when t has no message.
		m_sMessage = t.getMessage();
	}
	
	/**
	 * Returns the exception message.
	 */
	public String getMessage()
	{
		return m_sMessage;
	}
}
