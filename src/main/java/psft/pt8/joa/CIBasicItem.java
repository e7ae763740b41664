/*
 * Item carrying an index, a type tag and a generated wrapper class name. initWrapperClassName
 * skips items without a parent; otherwise it prefixes the label with the parent's class name
 * before the superclass step, so label C under parent A_B becomes A_B_C.
 */
package psft.pt8.joa;

class CIBasicItem extends CIItem {
	public int getIndex() {
		return m_nIndex;
	}

	public void setIndex(int nIndex) {
		m_nIndex = nIndex;
	}

	public String getClassName() {
		return m_sClassName;
	}

	public void initWrapperClassName(Session session, String sCIClassName) throws JOAException {
		CIItem itemParent = getParent();
		if (itemParent == null)
			return;

		m_sClassName = m_sLabelName;

		String sParentClassName = itemParent.getClassName();
		if (sParentClassName != null)
			m_sClassName = sParentClassName + "_" + m_sClassName;
		super.initWrapperClassName(session, sCIClassName);
	}

	public int getOAType() {
		return m_eOAType;
	}

	/**
	 * Stays at -1 until setIndex assigns an index.
	 */
	int m_nIndex = -1;
	int m_eOAType = CIConstants.PSAPITYPETAG_NONE;
	String m_sClassName;

}
