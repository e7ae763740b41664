package psft.pt8.joa;

/**
 * Property Info Collection interface
 */
interface ICIPropertyInfoCollection 
{
    /**
     * Return number of Property objects in the collection
     * 
     * @return  number of Property objects in the collection
     */
    public long    getCount();
    
    /**
     * Returns item (Property Info) object at this index (one-based)
     * 
     * @param   num   item number (one-based) to return from collection
     * 
     * @return  ICIPropertyInfo object
     */
    public IObject item(long num)   throws JOAException;
    
    /**
     * Returns Property Info object for this particular field name
     * 
     * @param   sItemName   property name to check
     * 
     * @return  ICIPropertyInfo object
     */
    public IObject itemByName(String sItemName)    throws JOAException;
}
