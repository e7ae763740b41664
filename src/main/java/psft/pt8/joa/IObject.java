package psft.pt8.joa;

/**
 * Interface to generic JOA object.
 * IObject is a generic interface to all DrariRex data objects.  It exposes
 * properties and methods that can be invoked on all data object types.
 */

public interface IObject
{
    /**
     * Returns class name.
     * @return  name of class for this object
     */
    public String getClassName();
    
    /**
     * Returns namespace name.
     * @return  name of namespace for this object
     */
    public String getNamespaceName();
    
    /**
     * get a property value from this object
     * @param   sPropertyName    name of the property whose value gets returned
     * @return  value of the named property
     */
    public Object  getProperty(String sPropertyName) throws JOAException;
    
    /**
     * set a property on this object
     * @param   sPropertyName       name of the property to set
     * @param   oPropertyValue      value of the property
     */
    public void setProperty(String sPropertyName, Object oPropertyValue) throws JOAException;
    
    /**
     * invoke a method on the object
     * @param sMethodName   name of method to execute
     * @param args          method arguments
     * @return method return value
     */
    public Object invokeMethod(String sMethodName, Object args[])  throws JOAException;
}
