/*
 * Builds the empty, read-write find-keys scroll node, with sequence 2, under the given root label.
 */
package psft.pt8.joa;

class CIAltSearchKeysNodeItem extends CIItem {
	public CIAltSearchKeysNodeItem(String sRootLabelName) {
		m_eType = CIConstants.TYPE_SCROLL;
		m_sLabelName = CIConstants.LABEL_ALTSEARCHKEYS;
		m_eAccess = CIConstants.ACCESS_READWRITE;
		m_sScrollID = CIConstants.SCROLLID_ALTSEARCHKEYS;
		m_listmapItems = new ListMap();
		m_nSeq = 2;
		m_sParentCollection = sRootLabelName;
	}
}
