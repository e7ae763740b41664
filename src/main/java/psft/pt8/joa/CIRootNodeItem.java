/*
 * Builds the writable top collection item, labeled with the component name.
 */
package psft.pt8.joa;

class CIRootNodeItem extends CIItem
{
    public CIRootNodeItem(String sComponentName)
    {
	    m_eType = 3;
	    m_sLabelName = sComponentName;
	    m_eAccess = 1;
	    m_sScrollID = "AA-AA";
	    m_listmapItems = new ListMap();
    }
}
