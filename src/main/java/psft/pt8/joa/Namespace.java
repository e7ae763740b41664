package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * This class represents a namespace and the classes that belong to it, as read from the stream.
 * Classes can be retrieved by index or by name.
 *
 * @see INamespace
 * @see IClassInfo
 */
class Namespace implements INamespace
{
  public Namespace(Session session, String sName, ReadStream stream) throws IOException
  {
    m_session = session;
    m_sName = sName;

    // The stream holds a class count, then for each class its name followed by its ClassInfo data.
    int nClasses = stream.getInt();
    for (int n=0; n<nClasses; n++)
    {
      String sClass = stream.getString();
      IClassInfo classInfo = new ClassInfo(m_session, sClass, stream);
      m_mapClasses.add(sClass, classInfo);
    }
  }

  public String getName()
  {
    return m_sName;
  }

  public IClassInfo item(int Index)
  {
    // The session's offset converts the caller's index to a zero-based list position.
    Index += m_session.getIndexOffset();
    return (psft.pt8.joa.IClassInfo) m_mapClasses.get(Index);
  }

  public IClassInfo itemByName(String Name)
  {
    // The lookup is case-insensitive because ListMap upper-cases its keys.
    return (psft.pt8.joa.IClassInfo) m_mapClasses.get(Name);
  }

  public long getCount()
  {
    return m_mapClasses.size();
  }
  
  /**
     * Returns the parent session.
     */
    public Session getSession()
      {
	return m_session;
      }

  private Session   m_session;
  private String    m_sName;
  private ListMap   m_mapClasses = new ListMap();
}
