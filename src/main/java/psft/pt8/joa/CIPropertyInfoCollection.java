package psft.pt8.joa;

/**
 * Lists the child items of one collection item as CIPropertyInfo objects, looked up by position or
 * by name.
 */
public class CIPropertyInfoCollection extends JOAObject implements ICIPropertyInfoCollection
{
    CIItem  m_itemThis;
    CI      m_ciThis;
    Session m_session;

    public CIPropertyInfoCollection(Session session, CI ciThis, CIItem itemThis)
    {
	super(session.getDecorateObjects(), "CompIntfc", "CompIntfcPropertyInfoCollection", ICIPropertyInfoCollection.class);
	    m_session  = session;
	    m_ciThis   = ciThis;
	    m_itemThis = itemThis;
    }

    public long getCount()
    {
	return (m_itemThis.getChildItemCount());
    }

    public IObject item(long nIndex) throws JOAException
    {
	// The session's index offset shifts the caller's index first, so with an offset of -1, item(1)
	// reads child 0; the long is then cast to int.
	nIndex += m_session.getIndexOffset();
	// Each call builds a new CIPropertyInfo, which queries the service again.
	return (new CIPropertyInfo(m_session, m_ciThis, m_itemThis.getChildItem((int)nIndex)));
    }

    public IObject itemByName(String sPropName) throws JOAException
    {
	// An unknown name returns null instead of building a property info.
	CIItem itemProp = m_itemThis.findChildItem(sPropName);
	if (itemProp == null)
	    return null;
	return (new CIPropertyInfo(m_session, m_ciThis, itemProp));
    }
}
