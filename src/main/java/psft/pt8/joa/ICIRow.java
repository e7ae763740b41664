package psft.pt8.joa;

/**
 * (Component Buffer) row interface 
 */
interface ICIRow
{
    /**
     * Returns current row number (one-based)
     * 
     * @return  current row number (one-based)
     */
    public long getItemNum()    throws JOAException;
    
    /**
     * Returns property value for this property name
     * 
     * @param   sName   name of the property whose value gets returned
     * 
     * @return  (Object) value for this property name
     * 
     */
    public Object   getPropertyByName(String sName) throws JOAException;
    
    /**
     * Set the value for the given property
     * 
     * @param   sName   name of the property whose value gets set
     * @param   oValue  value of the property
     * 
     * @return  0 on success, negative value on failure
     * 
     */
    public long     setPropertyByName(String sName, Object oValue)  throws JOAException;
    
    /**
     * Returns ICIPropertyInfo object for this property name
     * 
     * @param   sName   name of the property; the caller needs to 
     * cast the return value into 'ICIPropertyInfo'
     * 
     * @return  ICIPropertyInfo object
     */
    public IObject  getPropertyInfoByName(String sName) throws JOAException;
}
