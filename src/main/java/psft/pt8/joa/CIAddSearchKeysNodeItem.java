/*
 * Builds the empty, read-write create-keys scroll node, with sequence 3, under the given root
 * label.
 */
package psft.pt8.joa;

class CIAddSearchKeysNodeItem extends CIItem {
	public CIAddSearchKeysNodeItem(String sRootLabelName) {
		m_eType = CIConstants.TYPE_SCROLL;
		m_sLabelName = CIConstants.LABEL_ADDSEARCHKEYS;
		m_eAccess = CIConstants.ACCESS_READWRITE;
		m_sScrollID = CIConstants.SCROLLID_ADDSEARCHKEYS;
		m_listmapItems = new ListMap();
		m_nSeq = 3;
		m_sParentCollection = sRootLabelName;
	}
}
