package psft.pt8.joa;

/**
 * Interface to ClassInfo class.
 * This provides information about properties and methods available in 
 * the business component.
 * 
 */
public interface IClassInfo
{
    /**
     * Returns name of object
     * @return  name of this class instance
     */
    public String  getName();

    /**
     * Returns count of Properties
     * @return  property count
     */
    public int     getPropertyCount();

    /**
     * Returns property at this index (0-based)
     * @param   nIndex  index, 0-based
     * @return  IPropertyInfo (returned index is offset internally based on session)
     */
    public IPropertyInfo getProperty(int nIndex);

    /**
     * Returns property at this name
     * @param sName    property name
     * @return  IPropertyInfo
     */
    public IPropertyInfo getPropertyByName(String sName);

    /**
     * Returns count of Methods
     * @return   method count
     */
    public int     getMethodCount();

    /**
     * Returns method at this index (0-based)
     * @param   nIndex  index, 0-based
     * @return  IMethodInfo (returned index is offset internally based on session)
     */
    public IMethodInfo getMethod(int nIndex);

    /**
     * Returns method at this name
     * @param   sName   method name
     * @return  IMethodInfo
     */
    public IMethodInfo getMethodByName(String sName);
}
