package psft.pt8.joa;

/**
 * BC Collection interface
 */
interface ICICollection extends IObject
{
    /**
     * Return number of BusComp CI objects in the collection
     * 
     * @return  number of BusComp CI objects
     */
    public long getCount();
    
    /**
     * Return desired BusComp CI object from collection
     * 
     * @param   itemNum   item number (one-based) to return from collection
     * 
     * @return  CI object (the critical query keys for the row are set within the CI object 
     * from when the collection was built in Find and therefore may be retrieved later using 
     * getProperty against the CI object)
     */
    public IObject   item(long itemNum);
    
    /**
     * Resets internal 'next' pointer for this Collection's enumerator and returns first 
     * BusComp item.
     *
     * @return  first BusComp CI object from the collection
     */
    public IObject   first();
    
    /**
     * Returns next BusComp CI object relative to prior call to First or Next.
     *
     * @return  next sequential BusComp CI object from the collection
     */
    public IObject   next();
}
