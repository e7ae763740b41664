package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
  * This class represents the information read from the stream regarding a method: its return type
  * and its arguments.
  */
class MethodInfo implements IMethodInfo
{
  public MethodInfo(Session session, String sName, ReadStream stream) throws IOException
  {
    m_session = session;
    m_sName = sName;
    // The read order (return type, then the argument count, then each argument) must match the
    // order in the stream.
    m_type = ClassInfo.deserializeType(stream);

    int nArgs = stream.getInt();
    for (int n=0; n<nArgs; n++)
    {
      String sArgName = stream.getString();
      // PropertyInfo continues reading the stream directly after the argument name.
      m_mapArgs.add(sArgName, new PropertyInfo(sArgName, stream));
    }
  }

  public String getName()
  {
    return m_sName;
  }

  public String getDocumentation()
  {
    throw new UnsupportedOperationException();
  }

  public String getType()
  {
    // A null type stands for a method with no return value.
    if (m_type == null)
      return "void";
    String strType = m_type.m_sClass;
    // Type ID 6 marks a collection; for example, a class of "Field" would be reported as
    // "FieldCollection".
    if (m_type.m_nType == 6)
      strType += "Collection";
    return strType;
  }

  public int getTypeID()
  {
    // A method with no return value has type 0, as in the stream.
    return m_type == null ? 0 : m_type.m_nType;
  }

  public int getArgumentCount()
  {
    return m_mapArgs.size();
  }

  public IPropertyInfo getArgument(int nIndex)
  {
    // Converts the caller's index using the session's offset; with an offset of -1, index 1
    // returns the first argument.
    nIndex += m_session.getIndexOffset();
    return (IPropertyInfo) m_mapArgs.get(nIndex);
  }

  public IPropertyInfo getArgumentByName(String sName)
  {
    return (IPropertyInfo) m_mapArgs.get(sName);
  }

  private Session   m_session;
  private String    m_sName;
  private TypeTag   m_type;
  private ListMap   m_mapArgs = new ListMap();
}
