/*
 * Models one node of the component's item tree: an item is a collection exactly when it has a
 * ListMap of children, and several child accessors return null for leaves. initWrapperClassName
 * walks the tree once it is built, linking each child to its parent and numbering the leaf
 * children. modernizeName converts stored names to camel case for class names.
 */
package psft.pt8.joa;

import java.util.Iterator;

abstract class CIItem
{
    int			m_eType;

    String		m_sLabelName;
    CIItem		m_itemParent;
    String		m_sParentCollection;
    String		m_sBcItemName;
    int			m_nSeq;
    int			m_eAccess;

    int			m_nScrollLevel;
    int			m_nScrollNumber;
    String		m_sScrollName;

    String		m_sRecName;
    String		m_sSubRecName;
    String		m_sFieldName;
    String		m_sScrollID;

    /**
     * Non-null only for collection items; getChildItemCount and getChildItem use it without a
     * check, so they need a collection item.
     */
    ListMap		m_listmapItems;

    public CIItem findChildItem(String sName)
    {
	if (!isCollection())
	    return null;
	return (CIItem)m_listmapItems.get(sName);
    }

    public int getChildItemCount()
    {
	return m_listmapItems.size();
    }

    public CIItem getChildItem(int nIndex)
    {
	return (CIItem)m_listmapItems.get(nIndex);
    }

    public Iterator getChildItemIterator(boolean bSorted)
    {
	if (!isCollection())
	    return null;
	if (bSorted)
	    return m_listmapItems.sortedIterator();
	else
	    return m_listmapItems.iterator();
    }

    public CIItem getNextChildItem(Iterator iterator)
    {
	if (!isCollection())
	    return null;
	if (iterator.hasNext())
	    return (CIItem)iterator.next();
	else
	    return null;
    }
    
    public CIItem getParent()
    {
	return m_itemParent;
    }

    public int getOAType()
    {
	return 0;
    }

    public boolean isCollection()
    {
	return (null != m_listmapItems);
    }
    
    public String getClassName()
    {
	return null;
    }
    
    public int getIndex()
    {
	// Base items have no index: -1 is returned and setIndex ignores its argument.
	return -1;
    }
    
    public void setIndex(int nIndex)
    {
    }
    
    public int getScrollNumber()
    {
	return m_nScrollNumber;
    }
    
    public void initWrapperClassName(Session session, String sCIClassName) throws JOAException
    {
	if (!isCollection())
	    return;

	int nIndex = 0;

	Iterator itemIterator = getChildItemIterator(false);	// not sorted
	CIItem itemChild = getNextChildItem(itemIterator);

	// Leaf children get consecutive indexes in unsorted order and collections are skipped, so
	// children leaf A, collection B, leaf C get indexes 0 and 1; CIRow looks up property values by
	// these indexes.
	while (null != itemChild)
	{
	    itemChild.m_itemParent = this;
	    if (!itemChild.isCollection())
		itemChild.setIndex(nIndex++);
	    itemChild.initWrapperClassName(session, sCIClassName);
	    
	    itemChild = getNextChildItem(itemIterator);
	}
    }
    
    // Turns upper-case or underscore-separated names into camel case,
    // keeping a trailing "Collection" suffix.
    public static String modernizeName(String sSrc, boolean bInitialCaps)
    {
	final String COLLECTION = "Collection";

	boolean bCollectionSuffix = sSrc.endsWith(COLLECTION);
	if (bCollectionSuffix)
	    sSrc = sSrc.substring(0, sSrc.length()-COLLECTION.length());
	    
	boolean bAllUpper = ((sSrc.compareTo(sSrc.toUpperCase())) == 0);
	boolean bContainsUnderscores = (sSrc.indexOf('_') != -1);

	StringBuffer sResult = new StringBuffer();

	// Example: EMPL_ID with initial caps becomes EmplId, because the underscore is dropped, the
	// letter after it is upper-cased and every other letter is lower-cased.
	if (bAllUpper || bContainsUnderscores)
	{
	    int nLen = sSrc.length();
	    for (int n = 0; n < nLen; n++)
	    {
		char c = sSrc.charAt(n);
		if (0 == n)
		{
		    if (bInitialCaps)
			sResult.append(String.valueOf(c).toUpperCase());
		    else
			sResult.append(String.valueOf(c).toLowerCase());
		}
		else
		{
		    if (c == '_')
		    {
			// Steps past the underscore; an underscore as the last character makes substring run
			// past the end and throw StringIndexOutOfBoundsException.
			n++;
			sResult.append(sSrc.substring(n, n+1).toUpperCase());
		    }
		    else
		    {
			sResult.append(sSrc.substring(n, n+1).toLowerCase());
		    }
		}
	    }
	}
	else
	{
	    // Mixed-case names without underscores keep every character after the first, so abcDef
	    // becomes AbcDef.
	    if (bInitialCaps)
		sResult.append(sSrc.substring(0, 1).toUpperCase() + sSrc.substring(1));
	    else
		sResult.append(sSrc.substring(0, 1).toLowerCase() + sSrc.substring(1));
	}
	
	if (bCollectionSuffix)
	    sResult.append(COLLECTION);
	    
	return sResult.toString();
    }
}
