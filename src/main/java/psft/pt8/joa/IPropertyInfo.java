package psft.pt8.joa;

/**
 * Interface to PropertyInfo instances
 */
public interface IPropertyInfo
{
    /**
     * Returns name of object
     * @return  name of this property instance
     */
    public String      getName();
    
    /**
     * Returns language-specific documentation associated with this property
     * @return  documentation string associated with this property
     */
    public String      getDocumentation();
    
    /**
     * Returns data element type
     * @return  a string representing the data element type for this property
     */
    public String      getType();

    /**
     * Returns internal/sub-type ID of string return values
     * @return  intrinsic type of this property
     */
    public  int         getTypeID();  

    /**
     * Returns property access privileges
     * 
     * @return  usage code
     * 
     */
    public long        getUsage();
}
