package psft.pt8.joa;

/**
 * Interface to MethodInfo class
 */
public interface IMethodInfo
{
    /**
     * Returns name of object
     * @return  name of this method instance
     */
    public String  getName();

    /**
     * Returns language-specific documentation associated with this method
     * @return  documentation string associated with this method
     */
    public String  getDocumentation();

    
    /**
     * Returns data element type
     * @return  a string representing the data element type for this method
     */
    public String  getType();
    
    /**
     * Returns internal/sub-type ID of string return values
     * @return  intrinsic type of this parameter
     */
    public int     getTypeID();  

    /**
     * Returns argument count
     * @return  count of arguments/parameters for this method
     */
    public int     getArgumentCount();

    /**
     * Returns argument at this index (0-based)
     * @param   nIndex  index, 0-based
     * @return  IPropertyInfo (returned index is offset internally based on session)
     */
    public IPropertyInfo getArgument(int nIndex);

    /** 
     * Returns argument with this name
     * @param   sName   argument name 
     * @return  IPropertyInfo
     */
    public IPropertyInfo  getArgumentByName(String sName);
}
