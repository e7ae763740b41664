/*
 * Builds the writable collection item labeled PROPERTIES, parented to the root label.
 */
package psft.pt8.joa;

class CIPropertiesNodeItem extends CIItem
{
    public CIPropertiesNodeItem(String sRootLabelName)
    {
	m_eType 		= 3;
	m_sLabelName		= "PROPERTIES";
	m_eAccess		= 1;
	m_sScrollID 		= "00-00";
	m_listmapItems		= new ListMap ();
	m_sParentCollection 	= sRootLabelName;
    }
}
