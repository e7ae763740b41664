/*
 * Ordered collection of CI objects with both indexed and cursor access. item adds the session's
 * index offset first, so with an offset of -1, item(1) returns the first element. first resets the
 * cursor and next advances it, throwing NoSuchElementException past the end.
 */
package psft.pt8.joa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CICollection extends JOAObject implements ICICollection {

	Session m_session;

	public CICollection(Session session, String sClass) {
		super(session.getDecorateObjects(), CI.NAMESPACE, sClass + "Collection", ICICollection.class);
		m_session = session;
	}

	public void add(CI ci) {
		m_listCIs.add(ci);
	}

	// ICICollection Members -------------------------------------------------
	public IObject first() {
		m_iterCurrent = null;
		return next();
	}

	public IObject item(long nIndex) {
		nIndex += m_session.getIndexOffset();
		return (IObject) m_listCIs.get((int) nIndex);
	}

	public long getCount() {
		return m_listCIs.size();
	}

	public IObject next() {
		if (m_iterCurrent == null) {
			m_iterCurrent = m_listCIs.iterator();
		}
		return (IObject) m_iterCurrent.next();
	}

	// Instance variables ----------------------------------------------------
	List m_listCIs = new ArrayList();
	Iterator m_iterCurrent;
}
