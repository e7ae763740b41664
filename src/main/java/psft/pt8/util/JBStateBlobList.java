package psft.pt8.util;

import java.io.Serializable;

/**
 *
 *  This class maintains a list of StateBlobs (JBStateBlob objects) for each JB object
 *
 * Important: You must maintain variable maxSavedState carefully. Make sure the maxSavedState,
 * calculated from the speck menu is not less than the iMaxSavedPageState variable in CPageEntry
 * class. (It is taken care of in CPageRequest::CPageRequest constructor.) In other words, the state
 * information of any pg should be kept at least for iMaxSavedPageState number of times setState
 * method is called.
 *
 */
public class JBStateBlobList implements Serializable
{
    protected JBStateBlob     first;
    protected JBStateBlob     last;
    protected JBStateBlob     current;
    protected int             maxSavedState;
    protected int			 iSavedPageStateNum;
    protected int			 latestClonedBlobStateNum;
    protected int			 lastRefreshedStateNum;

    /**
     * Create a new StateBlobList object.
     * 
     * @param maxSavedState  maximum saved state number.
     */
    public JBStateBlobList(int maxSavedState)
    {
        first = null;
        last = null;
        current = null;
        // This default is always overwritten by the argument two lines below.
        this.maxSavedState = 5;	// the default value
        iSavedPageStateNum = -1;
        latestClonedBlobStateNum = -1;
		lastRefreshedStateNum = 0;
        
        this.maxSavedState = maxSavedState;
        // A list always starts with blob 1 as first, last and current, so current is non-null
        // until setCurrStateBlob(null) is called.
        addJBStateBlob(1);
    }

    /**
     * Set the current saved state number
     * 
     * @param iSavedPageStateNum 	The state number set for this cref
     */
     public void setSavedPageStateNum(int iSavedPageStateNum)
     {
           this.iSavedPageStateNum = iSavedPageStateNum;
    }

    public int getSavedPageStateNum()
    {
        return iSavedPageStateNum;
    }

    /**
      * Get the current stateNum of the stateBlob in the stateBlob list
      * @return  int  current stateNum that is returned
      */    
    public int getCurrentstateNum()
    {
        // Throws NullPointerException if current was set to null.
        return current.getstateNum();
    }

    /**
     * Set the latest cloned state block number
     * 
     * @param stateNum 	The latest cloned state block number
     */
     public void setLatestClonedStateNum(int stateNum)
     {
          latestClonedBlobStateNum = stateNum;
     }


    /**
     * Find the stateBlob with the specified stateNum from the stateBlob list
     * 
     * @param stateNum 	The state number of the cref
     * @return JBStateBlob   The JBStateBlob object with the specified stateNum
     */
    public synchronized JBStateBlob getStateBlob(int stateNum)
    {
        JBStateBlob thisStateBlob = first;
        
        // The current blob is checked before the walk from first, saving the list scan for the
        // common lookup.
        if ((null != current) && (current.stateNum == stateNum)) {
            return current;
        }
        
        for (; thisStateBlob != null; thisStateBlob = thisStateBlob.next)
        {

            if (thisStateBlob.getstateNum() == stateNum)
            {
               return thisStateBlob;
            }
        }
        return null;
    }


    /**
     * Get the current StateBlob
     * 
     * @return JBStateBlob   The current JBStateBlob object with the specified stateNum
     */
    public JBStateBlob getCurrStateBlob()
    {
        return current;
    }


    /**
     * Set the current StateBlob with a state number
     * 
     * @param  curr  current JBStateBlob
     * @return boolean  if everything is right, return TRUE
     */
    public boolean setCurrStateBlob(JBStateBlob curr)
    {
		boolean clearState = false;

		if (null != curr)
		{
			// Moving current back to an earlier blob drops every blob numbered above it, as a Back
			// followed by a new request ends the Forward history.
			clearState = clearForwardStates(curr.getstateNum());
		}
		// A blob that is not in the list can be made current; the clearing above still uses its
		// number.
		current = curr;
		
		return clearState;
    }

	// Removes all state blobs with a state number below firstSavedStateNum
	public boolean clearBackStates(int firstSavedStateNum)
    {
    	boolean clearState = false;
        JBStateBlob thisStateBlob = first;
        JBStateBlob prevStateBlob = null;
        JBStateBlob nextStateBlob = null;

        while (thisStateBlob != null)
        {
           
           // We need to check every state blob, not just the 
           // ones with x> y
           prevStateBlob = thisStateBlob.prev;
           nextStateBlob = thisStateBlob.next;
           // Every node is visited because the list order is not relied on to be sorted by state
           // number.
           if (thisStateBlob.getstateNum() < firstSavedStateNum)
            {
               if (prevStateBlob == null)
               {
                    // this is the first one, so move the
                    // pointer here.

                    first = nextStateBlob;
                    if (nextStateBlob != null)
                        nextStateBlob.prev = null;
               }
               else
               {
                    prevStateBlob.next = thisStateBlob.next;				 
                    if (nextStateBlob != null)
                        nextStateBlob.prev = prevStateBlob;
               }

			   // The removed blob's data is cleared as well as unlinked, so any outside reference
			   // to it sees empty state.
			   thisStateBlob.clearStateData();
			   // if the object being removed is last, then we need to 
			   // adjust the last pointer.
			   
			   if (last == thisStateBlob)
			   {
					if (prevStateBlob == null)
					{
						// this should not happen, but just for safety
						last = first;
					}
					else
						last = prevStateBlob;
			   }
			   
               clearState = true;
			   
			   //we are moving the prior lastRefreshedState to this CB setting

			   lastRefreshedStateNum = firstSavedStateNum;

               // Clear links
               JBStateBlob tmpBlob = thisStateBlob;
               // next is read before the links are cleared; reading it afterwards would stop the
               // walk.
               thisStateBlob = thisStateBlob.next;
               tmpBlob.prev = null;
               tmpBlob.next = null;
               continue;
           }

           thisStateBlob = thisStateBlob.next;
        }
        return clearState;
    }

	
    public boolean clearForwardStates(int firstSavedStateNum)
    {
        boolean clearState = false;
        JBStateBlob thisStateBlob = first;
        JBStateBlob prevStateBlob = null;
        JBStateBlob nextStateBlob = null;

        while (thisStateBlob != null)
        {
           
           // We need to check every state blob, not just the 
           // ones with x> y
           prevStateBlob = thisStateBlob.prev;
           nextStateBlob = thisStateBlob.next;
           // Only strictly greater numbers are removed; the blob equal to firstSavedStateNum
           // stays.
           if (thisStateBlob.getstateNum() > firstSavedStateNum)
            {
               if (prevStateBlob == null)
               {
                    // this is the first one, so move the
                    // pointer here.

                    first = nextStateBlob;
                    if (nextStateBlob != null)
                        nextStateBlob.prev = null;
               }
               else
               {
                    prevStateBlob.next = thisStateBlob.next;				 
                    if (nextStateBlob != null)
                        nextStateBlob.prev = prevStateBlob;
               }

			   thisStateBlob.clearStateData();
			   // if the object being removed is last, then we need to 
			   // adjust the last pointer.
			   
			   if (last == thisStateBlob)
			   {
					if (prevStateBlob == null)
					{
						// this should not happen, but just for safety
						last = first;
					}
					else
						last = prevStateBlob;
			   }

               // Clear links
               JBStateBlob tmpBlob = thisStateBlob;
               thisStateBlob = thisStateBlob.next;
               tmpBlob.prev = null;
               tmpBlob.next = null;
               continue;
           }

           thisStateBlob = thisStateBlob.next;
        }

		// we need to clear the all histories after refresh is set.
		if ((lastRefreshedStateNum - firstSavedStateNum) > 0)
		{
			clearState = true;
	        lastRefreshedStateNum = firstSavedStateNum;
	   	}

        return clearState;
    }

    
    /**
     * Create a JBStateBlob object and make it the current one
     * 
     * @param  stateNum  save the state number (should == the latest number in the state history chain)
     * @return boolean  if everything is right, return TRUE
     */
    public boolean addJBStateBlob(int stateNum)
    {
		return addJBStateBlob(stateNum, null);
    }

   /**
     * Create a JBStateBlob object and append it to the list.
     * The new blob becomes the current one unless icType is empty or names a script
     * or silent request.
     * @param  stateNum  save the state number (should == the latest number in the state history chain)
     * @param  icType  the request type, may be null
     * @return boolean  if everything is right, return TRUE
     */

    public synchronized boolean addJBStateBlob(int stateNum, String icType)
    {
		boolean clearState = false;
        // Numbers below 1 are raised to 1, so 0 or negative input reuses blob 1 if it exists.
        if ( stateNum < 1 ) stateNum = 1;

		JBStateBlob theblob = getStateBlob(stateNum);
        // An existing number is not replaced or made current; the call returns false with no
        // change.
        if (theblob != null)
        {
			return clearState;
        }         

        // Create a new stateBlob object
        JBStateBlob newBlob = new JBStateBlob(stateNum);
        // if the list is empty, make it the first element
        if(first == null){
            first=newBlob;            
        }
        // New blobs are always appended at the tail, whatever their number, so list order follows
        // insertion and not stateNum.
        if (last != null) {
            last.next = newBlob;
        }

        newBlob.prev = last;
        last = newBlob;
        // -making it the current blob
        // don't update it if the current blob should remain s (silent)
        if ((icType == null) || ((icType.length() != 0) && !icType.equalsIgnoreCase("Script") && !icType.equalsIgnoreCase("ICScript") && !icType.equalsIgnoreCase("s"))) {
            current = newBlob;
        }

        return clearState;
    }

    public String listAllBobsInIDDA() {
        String iddamsg = "All available bobs' number and size:";
        JBStateBlob thisStateBlob = first;
        if (thisStateBlob == null) {
           iddamsg += "none!";
           return iddamsg;
        }
         
        for (; thisStateBlob != null; thisStateBlob = thisStateBlob.next)
        {
          
           // String concatenation in a loop grows a new string per blob; acceptable only for short
           // lists, which maxSavedState is meant to bound.
           iddamsg += "statNum=" + thisStateBlob.getstateNum() + " size=" + thisStateBlob.getLength()+" langSize=" + thisStateBlob.getLangLength()+"";
          
        }
        
        return iddamsg;
    }
}
