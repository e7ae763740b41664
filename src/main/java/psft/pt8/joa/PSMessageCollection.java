/*
 * Keeps a session's messages in order with separate error and non-error counts, and clears the
 * session's pending-error and pending-warning flags when deletions bring those counts to zero.
 * Messages are read by an offset-adjusted index or walked with first() and next(), which share one
 * iterator.
 */
package psft.pt8.joa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PSMessageCollection extends JOAObject implements IPSMessageCollection, Serializable
{
  public PSMessageCollection(Session session)
  {
    super(session.getDecorateObjects(), "DrariRex", "PSMessageCollection", IPSMessageCollection.class);
    m_session = session;
  }

  public void add(String sText, int nSet, int nMessage, int eType)
  {
    // Every type other than error, including info and trace, is counted as a warning.
    if (eType == MsgTypeConstants.EAPIMsgTypeError)
      m_nErrorMessageCnt ++;
    else
      m_nWarningMessageCnt ++;

		m_listMessages.add(new PSMessage(m_session, sText, nSet, nMessage, eType));
  }
  
  public long getCount()
  {
    return m_listMessages.size();
  }
  
  public IPSMessage item(long Index)
  {
    // As in deleteItem(), this index is adjusted by the session's offset.
    Index += m_session.getIndexOffset();
    return (IPSMessage) m_listMessages.get((int) Index);
  }

  public IPSMessage first()
  {
    // Each call restarts the shared iterator; on an empty collection this next() throws
    // NoSuchElementException.
    m_iter = m_listMessages.iterator();
    return (IPSMessage) m_iter.next();
  }
  
  public IPSMessage next()
  {
    if (m_iter == null)
      return first();
      
    // Adding or deleting after first() makes this ArrayList iterator throw
    // ConcurrentModificationException.
    return (IPSMessage) m_iter.next();
  }

  public void deleteItem(long Index)
  {
    // The index is adjusted by the session's offset, as in item().
    Index += m_session.getIndexOffset();
    // The type is read before removal so that the matching counter is decremented.
    long eType = ((IPSMessage) m_listMessages.get((int) Index)).getMessageType();
    if (eType == MsgTypeConstants.EAPIMsgTypeError)
    {
      m_nErrorMessageCnt --;
      if (m_nErrorMessageCnt == 0)
        m_session.m_bErrorPending = false;
    }
    else
    {
      m_nWarningMessageCnt --;
      if (m_nWarningMessageCnt == 0)
        m_session.m_bWarningPending = false;
    }
  
    m_listMessages.remove((int) Index);
  }

  public void deleteAll()
  {
    // The list, both counters and both session flags are reset together.
    m_listMessages.clear();
    m_session.m_bErrorPending = false;
    m_session.m_bWarningPending = false;
    m_nErrorMessageCnt = 0;
    m_nWarningMessageCnt = 0;
  }
  
  protected long getErrorMessageCnt() { return m_nErrorMessageCnt; }   
  protected long getWarningMessageCnt() { return m_nWarningMessageCnt; }   
   
  private List      m_listMessages = new ArrayList();
  private Iterator  m_iter;
  private Session   m_session;
  private long      m_nErrorMessageCnt;
  private long      m_nWarningMessageCnt;
}
