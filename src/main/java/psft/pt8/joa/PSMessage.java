/*
 * Holds one message's text, message set, number and type as a JOA object, so its getters can also
 * be called by name; getExplainText() asks the server through a new CISessionSvc.
 */
package psft.pt8.joa;

import java.io.Serializable;

class PSMessage extends JOAObject implements IPSMessage, Serializable
{
  public PSMessage(Session session, String sText, int nSet, int nMessage, int eType)
  {
    super(session.getDecorateObjects(), "DrariRex", "PSMessage", IPSMessage.class);
    m_session = session;
    m_sText = sText;
    m_nSet = nSet;
    m_nMessage = nMessage;
    if (eType < 0 && eType > 0)
      m_eType = MsgTypeConstants.EAPIMsgTypeNone;
    else
      m_eType = eType;
  }

	public long getType()
	{
		// Set 90 gives type 0 and a code equal to the message number; any other set gives type 1
		// and code -1.
		return (m_nSet == 90) ? 0 : 1;
	}
	
	public long getCode()
	{
		return (m_nSet == 90) ? m_nMessage : -1;
	}

	public String getText()
	{
		return m_sText;
	}
	
	public long getMessageSetNumber()
	{
		return m_nSet;
	}

	public long getMessageNumber()
	{
		return m_nMessage;
	}

	public long getMessageType()
	{
		return m_eType;
	}

	public String getSource()
	{
		return null;
	}
	
	public String getExplainText()
	{
	  try
	  {
	    CISessionSvc service = new CISessionSvc(m_session);
      return service.getExplainText(m_nSet, m_nMessage);
	  }
	  catch (Exception e) {}
	  return "";
	}

	private Session     m_session;
	private String      m_sText;
	private int         m_nSet;
	private int         m_nMessage;
	private int         m_eType;
}
