package psft.pt8.joa;

import psft.pt8.net.ReadStream;

/**
 * This class represents the Class information. 
 * For information on methods, properties, etc. please see {@link INamespace}{@link IClassInfo}
 */
class ClassInfo implements IClassInfo
{
/**
 * internal use only ctor
 * @param session
 * @param sName
 * @param stream
 * @throws java.io.IOException
 */
    ClassInfo(Session session, String sName, ReadStream stream) throws java.io.IOException
    {
        // The stream holds a property count and name/PropertyInfo pairs, then a method count and
        // name/MethodInfo pairs. Each info object reads its own fields from the same stream, so it
        // must consume exactly its share.
        m_session = session;
        m_sName = sName;
        
        int nProperties = stream.getInt();
        int n;
                
        for(n = 0; n < nProperties; n++)
        {
            String sPropName = stream.getString();
            m_mapProperties.add(sPropName, new PropertyInfo(sPropName, stream));
        }
        
        //methods
        int nMethods = stream.getInt();
        
        for(n = 0; n < nMethods; n++)
        {
            String sMethodName = stream.getString();
            MethodInfo methodInfo = new MethodInfo(m_session, sMethodName, stream);
            m_mapMethods.add(sMethodName, methodInfo);
        }
    }
    
    /**
     * internal use only method
     * @param stream
     * @return the type read from the stream, or null if the type is 0
     * @throws java.io.IOException
     */
    public static TypeTag deserializeType(ReadStream stream) throws java.io.IOException
    {
        int nType = stream.getInt();
        // A type of 0 means no type, and no class name follows it in the stream.
        if(nType == 0)
            return null;
            
        String sClass = stream.getString();
        return new TypeTag(nType, sClass);    

    }
       
    // IClassInfo methods
    public String getName()
    {
        return m_sName;
    }
    
    public int getPropertyCount()
    {
        return m_mapProperties.size();
    }

    public IPropertyInfo getProperty(int nIndex)
    {
        // The caller's index is shifted by the session offset before lookup: with offset 1,
        // getProperty(0) reads entry 1. getMethod does the same.
        nIndex += m_session.getIndexOffset();
        
        return (IPropertyInfo) m_mapProperties.get(nIndex);
     }
    
    public IPropertyInfo getPropertyByName(String sName)
    {
        return (IPropertyInfo) m_mapProperties.get(sName);
    }

    public int getMethodCount()
    {
        return m_mapMethods.size();
    } 

    public IMethodInfo getMethod(int nIndex)
    {
        nIndex += m_session.getIndexOffset();

        return (IMethodInfo) m_mapMethods.get(nIndex);
    }

    public IMethodInfo getMethodByName(String sName)
    {
        return (IMethodInfo)m_mapMethods.get(sName);
    }

    
   private ListMap m_mapProperties = new ListMap();
   private ListMap m_mapMethods = new ListMap();
   private String m_sName;
   Session m_session;
}
