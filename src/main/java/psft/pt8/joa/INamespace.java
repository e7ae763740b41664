package psft.pt8.joa;

/**
 * Interface to Namespace instances
 */
public interface INamespace
{
    /**
     * Returns name of object.
     * @return  name of this Namespace object
     */
    public String  getName();

    /**
     * Returns count of items
     * @return  count of ClassInfo objects
     */
    public long getCount();
    
    /**
     * Returns item (ClassInfo) at this index (zero-based)
     * @param   nIndex  index, zero-based
     * @return  IClassInfo
     */
    public IClassInfo item(int nIndex);
    
    /** 
     * Returns item (ClassInfo) at this name
     * @param   sName   class name
     * @return  IClassInfo
     */ 
    public IClassInfo itemByName(String sName);

    // return the session
    public Session getSession();
}
