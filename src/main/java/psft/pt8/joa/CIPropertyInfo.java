/*
 * Describes one item's property metadata for the object API. The name, record and field come from
 * the CIItem, while the labels, type, format, edit flags, length and decimals are read by
 * deserializeFieldInfo. The constructor asks CISvc for the info on this record and field and wraps
 * any IOException in JOAException; after that the getters only read the stored values.
 */
package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

class CIPropertyInfo extends JOAObject implements ICIPropertyInfo
{
    /**
     * Bit masks tested against m_fUseEdit; for example, a value of 257 sets bits 0 and 8, so
     * getKey and getRequired both return true.
     */
    private static final long RDM_KEY        = (1L << 0);     // KeyFld
    private static final long RDM_REQUIRED   = (1L << 8);
    private static final long RDM_EDITXLAT   = (1L << 9);
    private static final long RDM_YESNO      = (1L << 13);    // Yes:No FieldID
    private static final long RDM_EDITTABLE  = (1L << 14);

    private Session m_session;
    private CIItem  m_itemThis;
    private CI      m_ciThis;

    private String  m_sLongName;
    private String  m_sShortName;
    private int     m_eFieldType;
    private int     m_eFormat;
    private int     m_fUseEdit;
    private int     m_nFieldLength;
    private int     m_nDecimalPos;

    public CIPropertyInfo(Session session, CI ciThis, CIItem itemThis) throws JOAException
    {
	super(session.getDecorateObjects(), "CompIntfc", "CompIntfcPropertyInfo", ICIPropertyInfo.class);

	m_session   = session;
	m_itemThis  = itemThis;
	m_ciThis    = ciThis;

	try
	{
	    CISvc cisvc = new CISvc(session, m_ciThis);
	    cisvc.getPropertyInfo (this, 
		                   m_itemThis.m_sRecName, 
		                   m_itemThis.m_sFieldName);
        }
	catch (IOException e)
	{
	    throw (new JOAException(e));
        }
    }

    public void deserializeFieldInfo(ReadStream readstream) throws IOException
    {
	// Reads in a fixed order, two strings and then five ints, so the stream must be laid out the
	// same way.
	m_sLongName = readstream.getString();
	m_sShortName = readstream.getString();
	m_eFieldType = readstream.getInt();
	m_eFormat = readstream.getInt();
	m_fUseEdit = readstream.getInt();
	m_nFieldLength = readstream.getInt();
	m_nDecimalPos = readstream.getInt();
    }

    public IObject getPropertyInfoCollection()
    {
	// Only collection items have a nested info collection; leaves get null.
	if (m_itemThis.isCollection())
	    return new CIPropertyInfoCollection(m_session, m_ciThis, m_itemThis);
	else
	    return null;
    }

    public String getName()
    {
	return m_itemThis.m_sLabelName;
    }

    public String getRecordName()
    {
	// Collections report empty record and field names and a length and decimal position of zero.
	if (!m_itemThis.isCollection())
	    return m_itemThis.m_sRecName;
	else
	    return "";
    }

    public String getFieldName()
    {
	if (!m_itemThis.isCollection())
	    return m_itemThis.m_sFieldName;
	else
	    return "";
    }

    public String getLabelLong()
    {
	return m_sLongName;
    }

    public String getLabelShort()
    {
	return m_sShortName;
    }

    public boolean getIsCollection()
    {
	return m_itemThis.isCollection();
    }

    public long getType()
    {
	return (long)m_eFieldType;
    }

    public long getFormat()
    {
	return (long)m_eFormat;
    }

    public boolean getKey()
    {
	return ((m_fUseEdit & RDM_KEY) != 0);
    }

    public boolean getRequired()
    {
	return ((m_fUseEdit & RDM_REQUIRED) != 0);
    }

    public boolean getXlat()
    {
	return ((m_fUseEdit & RDM_EDITXLAT) != 0);
    }

    public boolean getYesno()
    {
	return ((m_fUseEdit & RDM_YESNO) != 0);
    }

    public boolean getPrompt()
    {
	// Prompt reports the edit-table bit.
	return ((m_fUseEdit & RDM_EDITTABLE) != 0);
    }

    public long getLength()
    {
	if (!m_itemThis.isCollection())
	    return ((long)m_nFieldLength);
	else
	    return 0;
    }

    public long getDecimalPosition()
    {
	if (!m_itemThis.isCollection())
	    return ((long)m_nDecimalPos);
	else
	    return 0;
    }

    public boolean getIsReadOnly()
    {
	// Only access 1 counts as writable; every other access value reports read-only.
	if (m_itemThis.m_eAccess == 1)
	    return false;
	else
	    return true;
    }
}
