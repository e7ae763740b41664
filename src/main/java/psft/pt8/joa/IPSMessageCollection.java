package psft.pt8.joa;

/**
 * PSMessage Collection interface
 */
public interface IPSMessageCollection
{
    /**
     * Return number (long) of PSMessage objects in this collection
     * 
     * @return  number of PSMessage objects in this collection
     */
    public long    getCount();
    
    /**
     * Return item (type PSMessage) from this collection
     * 
     * @param   index   index (one-based) to return from collection
     * 
     * @return  PSMessage object
     */
    public IPSMessage item(long index);
    
    /**
     * Enumeration interface - reset and return first item in collection)
     * 
     * @return  first (PSMessage) item in collection
     */
    public IPSMessage first();
    
    /**
     * Enumeration interface - return next item in collection
     * 
     * @return  next (PSMessage) object in collection
     */
    public IPSMessage next();
    
    /**
     * delete a specific message item from this collection
     * 
     * @param   index   index (one-based) of message to be deleted
     */
    public void deleteItem(long index);
    
    /**
     * delete all message items from this collection
     */
    public void deleteAll();
}
