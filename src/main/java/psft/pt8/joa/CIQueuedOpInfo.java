package psft.pt8.joa;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.net.WriteStream;

/**
 * One pending change, sent to the server when the CI flushes its queue.
 */
class CIQueuedOpInfo implements Serializable
{
    int		m_eType;			
    CIContext	m_context;			
	
    String	m_sPropertyName;
    String	m_sRecName;
    String	m_sFieldName;
    
    Object	m_value;
    
    CIQueuedOpInfo(int eType, CIContext context, String sPropertyName, String sRecName, String sFieldName, Object value)
    {
	m_eType = eType;
	m_context = context;
	m_sPropertyName = sPropertyName;
	m_sRecName = sRecName;
	m_sFieldName = sFieldName;
	m_value = value;
    }
	
    void serialize(WriteStream writestream) throws IOException
    {
	writestream.putInt(m_eType);
	// Context goes first so the server can locate the row before applying the change.
	m_context.serialize(writestream);
	
	// type 0 is a queued set-value operation
	if (m_eType == 0)
	{
	    writestream.putString(m_sPropertyName);
	    writestream.putString(m_sRecName);
	    writestream.putString(m_sFieldName);
	    // The value is sent as its string form; a null value, which clears the property, is sent
	    // empty.
	    CISvc.serializeObject(writestream, m_value == null ? "" : m_value.toString());
	}
    }
}
