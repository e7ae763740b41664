package psft.pt8.joa;

/**
 * Scroll interface (buffer level)
 */
interface ICIScroll
{
    /**
     * Return number of (component buffer) rows in this Scroll instance
     * 
     * @return  number of rows in this Scroll instance
     */
    public long    getCount()   throws JOAException;

    /**
     * Returns desired row object at index n (one-based)
     * 
     * @param   n   index of object to be retrieved (one-based)
     * 
     * @return  IObject (a row in the component buffer)
     */
    public IObject item(long n) throws JOAException;
    
    /**
     * Inserts a new (blank) row at index n (one-based)
     * 
     * @param   n   index where insertion is to occur
     * 
     * @return  Iobject instance (the new buffer row)
     */
    public IObject insertItem(long n) throws JOAException;
    
    /**
     * Deletes the item (row) at index n (one-based)
     * 
     * @param   n   index of deletion
     * 
     * @return  boolean value (true if successful deletion)
     */
    public boolean deleteItem(long n) throws JOAException;
    
    /**
     * Returns the 'current' row in a component buffer scroll
     * 
     * @return  object associated with current row
     */
    public IObject currentItem() throws JOAException;
    
    /**
     * Returns index for the 'current' row in the component buffer
     * 
     * @return  index of the current row
     */
    public long    currentItemNum() throws JOAException;
    
    /**
     * returns object associated with effective-dated row
     * 
     * @param effdt - (input) effective date for which the Scroll is to be 
     *      searched (format YYYY-MM-DD (e.g. 1998-01-10))
     * @param effsq - (input) effective sequence number for analysis
     * 
     * @return  Iobject (the row of interest)
     */
    public IObject  getEffectiveItem(String effdt, long effsq) throws JOAException;
    
    /**
     * returns index of row in Scroll associated with matching effective-dated row
     * 
     * @param effdt - (input) effective date for which the Scroll is to be 
     *      searched (format YYYY-MM-DD (e.g. 1998-01-10))
     * @param effsq - (input) effective sequence number for analysis
     * 
     * @return  long value representing index of the row of interest
     */
    public long    getEffectiveItemNum(String effdt,long effsq) throws JOAException;
}
