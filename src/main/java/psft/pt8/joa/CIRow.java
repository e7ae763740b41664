/*
 * Represents one row of a CIScroll, holding its child scrolls and its property values by index.
 * Reads by name flush the CI's queued operations and then resolve the name through the scroll
 * item's children: unknown names go to JOAObject, collections go to a child scroll and leaves go
 * to the stored value. Writes by name are not stored in the row; they are queued on the CI as type
 * 0 operations, with a CIContext that locates this row.
 */
package psft.pt8.joa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class CIRow extends JOAObject implements ICIRow, Serializable
{
    CIScroll	    m_scrollParent;
    List	    m_listScrolls = new ArrayList();
    /**
     * Values are indexed by each leaf item's index, as assigned by CIItem.initWrapperClassName.
     */
    public List     m_listProps = new ArrayList();
    int		    m_nRowNum;

    public CIRow(CIScroll scrollParent, int nRowNum)
    {
	super(scrollParent.getSession().getDecorateObjects(), "CompIntfc", "", ICIRow.class);
	m_scrollParent = scrollParent;
	m_nRowNum = nRowNum;
    }
	
    public CIScroll getParent()
    {
	return m_scrollParent;
    }
	
    public CIScroll getChildScroll(int nIndex)
    {
	return (CIScroll)m_listScrolls.get(nIndex);
    }
    
    public CIScroll getChildScroll(String sName)
    {
	for (int n = 0; n < m_listScrolls.size(); n++)
	{
	    CIScroll scroll = (CIScroll)m_listScrolls.get(n);
	    // Matches the child scroll item's BcItemName exactly, case included.
	    if (scroll.m_itemThis.m_sBcItemName.compareTo(sName) == 0)
		return (scroll);
	}
	
	return null;
    }

    public CIScroll addChildScroll(int nIndex, CIItem item)
    {
	// If a scroll with scroll number nIndex already exists, that scroll is returned, so repeated
	// adds create no duplicates.
	CIScroll scrollIsDupe = getExistingScroll(nIndex);
	if (null == scrollIsDupe)
	{
	    CIScroll scroll = new CIScroll(m_scrollParent.getCI(), item, this, nIndex);
	    m_listScrolls.add(scroll);
	    return scroll;
        }
	return (scrollIsDupe);
    }

    public int getScrollCount()
    {
	return m_listScrolls.size();
    }
	
    public Object getPropertyValue(int nIndex)
    {
	return (m_listProps.get(nIndex));
    }
	
    public void setProperty(int nIndex, Object value)
    {
	m_listProps.set(nIndex, value);
    }
	
    public void addProperty(int nIndex, Object value)
    {
	// Pads with nulls so the value lands at nIndex when the list is shorter; with size 1 and index
	// 3, nulls fill slots 1 and 2 and the value goes in slot 3. If the list is already longer than
	// nIndex, the value is appended at the end instead.
	while (m_listProps.size() < nIndex)
	    m_listProps.add (null);
	m_listProps.add(value);
    }
	
    public int getPropertyCount()
    {
	return m_listProps.size();
    }
	
    public CIItem getItem()
    {
	return m_scrollParent.getItem();
    }

    public void setItem(CIItem itemParent)
    {
	// Child scrolls are paired with the item's children by position, so both lists must share the
	// same order.
	for (int n = 0; n < m_listScrolls.size(); n++)
	{
	    CIScroll scroll = (CIScroll)m_listScrolls.get(n);
	    scroll.setItem(itemParent.getChildItem(n));
	}
    }

    // ICIRow
    public long getItemNum() throws JOAException
    {
	return ((long)m_nRowNum);
    }

    public Object getPropertyByName(String sName) throws JOAException
    {
	return getProperty(sName);
    }

    public long setPropertyByName(String sName, Object oValue) throws JOAException
    {
	setProperty(sName, oValue);
	return 0;
    }

    public IObject getPropertyInfoByName(String sName) throws JOAException
    {
	CIItem itemProp = getItem().findChildItem(sName);

	if (itemProp == null)
	    throw new JOAUnknownMethodException("Unknown property " + getClassName() + "." + sName);

	return (new CIPropertyInfo(getSession(), m_scrollParent.getCI(), itemProp));
    }

    public String getClassName()
    {
	return (m_scrollParent.getCI().getClassName() + 
		m_scrollParent.m_itemThis.modernizeName(getItem().getClassName().toUpperCase(), true));
    }

    // JoaObject
    public Object getProperty(String sName) throws JOAException
    {
	// Flushing first means a read comes after any sets that setProperty has only queued.
	m_scrollParent.getCI().flush();		    // flush pending operations

	CIItem itemProp = getItem().findChildItem(sName);

	if (itemProp == null)
	    return super.getProperty(sName);
	else if (itemProp.isCollection())
	    return (getSession().decorate (getChildScroll(sName)));
	else
	    return (getSession().decorate (getPropertyValue(itemProp.getIndex())));
    }

    public void setProperty(String sName, Object newValue) throws JOAException
    {
	CIItem itemProp = getItem().findChildItem(sName);

	if (itemProp == null)
	{
	    super.setProperty(sName, newValue);
	    return;
	}

	// Access 2 is rejected with error codes 1 and 56; any other access value is queued.
	if (itemProp.m_eAccess == 2)
	{
	    final String arIDs[] = { sName };
	    throw (new JOAException(getSession(), 1, 56, "Property is read-only " + sName, arIDs));
	}

	m_scrollParent.getCI().addQueuedOp (0, getContext(),
	    itemProp.m_sLabelName, itemProp.m_sRecName, itemProp.m_sFieldName,
	    newValue);
    }

    public CIContext getContext()
    {
	return (new CIContext (this));
    }

    public String getErrorPath()
    {
	// PROPERTIES rows add nothing to the path; other rows append the label and a 1-based row
	// number, so row 0 of LABEL adds .LABEL(1).
	if (getItem().m_sLabelName.compareToIgnoreCase("properties") == 0)
	    return (m_scrollParent.getErrorPath());
	else
	    return ( m_scrollParent.getErrorPath() + 
	             "." + getItem().m_sLabelName + "(" +  (m_nRowNum+1) + ")");
    }
	
    private CIRow()
    {
	super (false, null, null, null);
    }
    
    public Session getSession()
    {
	return m_scrollParent.getCI().getSession();
    }
    
    private CIScroll getExistingScroll(int nIndex)
    {
	if (getScrollCount () == 0)
	    return (null);

	CIScroll ciScrollWrk;

	for (int i = 0; i < getScrollCount (); i++)
	{
	    ciScrollWrk = (CIScroll)m_listScrolls.get (i);

	    if (ciScrollWrk.m_nScrollNumber == nIndex)
		return (ciScrollWrk);
	}
	return (null);	// not found
    }
}
