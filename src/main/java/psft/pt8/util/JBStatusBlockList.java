package psft.pt8.util;

import java.io.Serializable;
import java.util.Date;

/**
 * This class is responsible for containing a list of status blocks.
 * Blocks are appended by addJBStatusBlock and may be removed
 * when they expire.
 *
 * @see JBStatusBlock 
 * @see JBStateBlobList       
 *
 * 
 */

public class JBStatusBlockList implements Serializable{

    // Highest element number used so far
    protected int maxNum = -1;
    // Pointer to first element in statusBlockList
    protected JBStatusBlock first = null;
    // Pointer to last element in statusBlockList
    protected JBStatusBlock last = null;
    // Pointer to current element in statusBlockList
    protected JBStatusBlock current = null;

    private int nStatusBlockTimeout = 0;

    /**
     * Returns the element number of the current element
     *
     * @return elementNum of the current element
     */
    public int getCurrentElementNum() {
        // This throws NullPointerException when no block has been added yet, unlike
        // getCurrStatusBlock, which returns null.
        return current.getElementNum();
    }

    /**
     * Returns the current statusBlock (null if none was added yet).
     * 
     * @return JBStatusBlock - current element of the statuslist
     */
    public JBStatusBlock getCurrStatusBlock() {

        if ( current != null )
            current.setLastAccess();

        return current;
    }

    /**
     * Returns the statusBlock for the given elementNum
     *
     * @param elementNum - elementNum to search for
     * @return the JBStatusBlock with the associated elementNum
     */
    public synchronized JBStatusBlock getStatusBlock( int elementNum ) {

        // The current block is tried first as a shortcut. Any hit, from the shortcut or from the
        // walk, refreshes lastAccess so the block does not expire. Blocks created with
        // bGenElementNum false all have element number -1, so a lookup of -1 returns the first
        // such block.
        JBStatusBlock thisStatusBlock = first;
        if ( current != null &&
             current.elementNum == elementNum ) {
            current.setLastAccess();

            return current;
        }

        // Walk the complete statuslist for a statusblock with the
        // same element number as given
        while (thisStatusBlock != null) {
            if (thisStatusBlock.getElementNum() == elementNum ) {
                thisStatusBlock.setLastAccess();
                return thisStatusBlock;
            }
            thisStatusBlock = thisStatusBlock.next;
        }

        return null;
    }

    /**
     * Returns the statusBlock for a given state/element number.
     * If the stateBlob does not exist and the state number is
     * at most 1, it is created.
     *
     * @param stateNum - stateNum to search for
     * @param elementNum elementNum to search for 
     * @return the JBStatusBlock with the associated elementNum
     */
    public synchronized JBStatusBlock getStatusBlock( int elementNum, 
                                                      int stateNum, 
                                                      String contentType ) {

        // This throws NullPointerException when no block has the element number. Only state
        // numbers 0 or 1, or negative ones, cause a missing blob to be created. Higher states are
        // left absent.
        JBStatusBlock thisStatusBlock = getStatusBlock(elementNum);
        JBStateBlob thisStateBlob = 
            thisStatusBlock.getStateBlob( stateNum, contentType);

        if (thisStateBlob == null && stateNum <= 1) {
            // New blob is created if no blob exists for the state
            // and the state is 0 or 1
            thisStatusBlock.addJBStateBlob( stateNum, contentType );
        }

        return thisStatusBlock; 
    }

    /**
     * Returns the statusBlock for the given target
     *
     * @param target to search for
     * @return the JBStatusBlock with the associated target
     */
    public synchronized JBStatusBlock getStatusBlock(String target ) {
        return getStatusBlock( target, null );
    }

    /**
     * Returns the statusBlock for the given target and portalInfo.
     * If a portalInfo is given, portal host node and portal name
     * must match as well.
     *
     * @param target to search for
     * @param pi - portal info to match (or null)
     * @return the matching JBStatusBlock or null
     */
    public synchronized JBStatusBlock getStatusBlock( String target, 
                                                      PortalInfo pi ) {
        JBStatusBlock retStatusBlock = null;
        String sPortalHostNode = null, sPortalName = null;
        if ( pi != null ) {
            sPortalHostNode = pi.getPortalHostNode();
            sPortalName = pi.getPortalName();
        }

        JBStatusBlock thisStatusBlock = first;

        // First check if current statusblock is right one...
        // this optimization is only done if target matches (we don't care
        // about the ElementNumber)
        if ( current != null &&
             current.target.compareTo(target) == 0  ) {
            
            if ( pi != null ) {
                String curPortalHostNode = null, curPortalName = null;
                
                if ( current.getPortalInfo() != null ) {
                    curPortalHostNode = 
                        current.getPortalInfo().getPortalHostNode();
                    
                    curPortalName = 
                        current.getPortalInfo().getPortalName();
                }
                
                // If a portal info is given, both the host node and the portal name must match. A
                // block whose PortalInfo has a null host or name never matches a non-null pi.
                if ( curPortalHostNode != null && 
                     curPortalHostNode.compareTo( sPortalHostNode ) == 0 &&
                     curPortalName != null &&
                     curPortalName.compareTo( sPortalName ) == 0 ) {
                    retStatusBlock = current;
                }
            } else {
                retStatusBlock = current;
            }
        }

        // Walk the complete statuslist for a statusblock with the
        // same target name as given
        while (thisStatusBlock != null &&
               retStatusBlock == null ) {
            
            if (thisStatusBlock.target.compareTo( target ) == 0 ) {
                // if no portalInfo is provided, we take the first one with
                // a matching target
                String thisPortalHostNode = null, thisPortalName = null;
                if ( thisStatusBlock.getPortalInfo() != null ) {
                    thisPortalHostNode = 
                        thisStatusBlock.getPortalInfo().getPortalHostNode();
                    
                    thisPortalName = 
                        thisStatusBlock.getPortalInfo().getPortalName();
                }

                // Without pi, the first block in list order with this target wins. This may differ
                // from the current block, which was already rejected by the shortcut above.
                if ( pi == null ) {
                    retStatusBlock = thisStatusBlock;
                } else if ( thisPortalHostNode != null &&
                            thisPortalHostNode.compareTo(sPortalHostNode) == 0 &&
                            thisPortalName != null &&
                            thisPortalName.compareTo(sPortalName) == 0 ) {
                    retStatusBlock = thisStatusBlock;
                } else {
                    // Portal Infos do not match, check next statusblock
                    thisStatusBlock = thisStatusBlock.next;
                }
            }  else {
                // Target does not match, check next statusblock
                thisStatusBlock = thisStatusBlock.next;
            }
        }

        if ( retStatusBlock != null )
            retStatusBlock.setLastAccess();

        return retStatusBlock;
    }

    /**
     * Returns the statusBlock for a given target and portalInfo.
     * If the statusblock exists but has no stateBlob for the state
     * number and the state number is at most 1, the stateBlob is created.
     *
     * @param stateNum - stateNum to search for
     * @return the JBStatusBlock with the associated target, or null
     * @see #getStatusBlock
     */
    public synchronized JBStatusBlock getStatusBlock( String target, PortalInfo pi,
                                                      int stateNum, 
                                                      String contentType ) {

        // Unlike the element number variant, a missing block is tolerated here and null is
        // returned.
        JBStatusBlock thisStatusBlock = getStatusBlock(target, pi );
        JBStateBlob thisStateBlob = null;

        if ( thisStatusBlock != null ) {
            thisStateBlob = 
                thisStatusBlock.getStateBlob( stateNum, contentType);

            if (thisStateBlob == null && stateNum <= 1) {
                // Adds the blob for the given content type
                thisStatusBlock.addJBStateBlob( stateNum, contentType );
            }
        }

        return thisStatusBlock; 
    }

    public synchronized JBStatusBlock getStatusBlock ( String target, PortalInfo pi,
                                                       int nElementNumber ) {
        // The element number takes priority. The target and portal lookup is used only when no
        // block has that number.
        JBStatusBlock retStatusBlock = getStatusBlock( nElementNumber );
        if ( retStatusBlock == null ) {
            // fall back to the lookup by target and portal info
            retStatusBlock = getStatusBlock(  target, pi );
        }

        return retStatusBlock;
    }

    public synchronized int addJBStatusBlock (String target,
                                              int stateNum,
                                              int maxSaved,
                                              boolean bGenElementNum,
                                              PortalInfo pi) {
        return addJBStatusBlock(target, stateNum, maxSaved, bGenElementNum, pi, "c");
    }
    
    /**
     * Adds a new JBStatusBlock to the end of this list.
     *
     * NOTE: The method is synchronized to block any other updating 
     * statusBlock additions.
     *
     * @param target - target name associated with the statusBlock
     * @param stateNum - stateNumber for the portlet
     * @param maxSaved - number of states/buffers saved
     * @param bGenElementNum - flag indicating if a new elementNum should be generated
     * @param pi - PortalInfo - information about the current portal
     * @param contentType - content type of the state
     */
    public synchronized int addJBStatusBlock (String target,
                int stateNum,
    			int maxSaved, 
    			boolean bGenElementNum,
    			PortalInfo pi,
    			String contentType) {
    	return addJBStatusBlock(target, stateNum, maxSaved, bGenElementNum, pi, contentType, -1); 
    }

    /**
     * @param curElementNum - elementNum to use, or -1 to generate the next one
     */
    public synchronized int addJBStatusBlock (String target,
                                              int stateNum,
                                              int maxSaved, 
                                              boolean bGenElementNum,
                                              PortalInfo pi,
                                              String contentType,
                                              int curElementNum ) {
            
        JBStatusBlock newBlock;
        // With an explicit curElementNum, maxNum is raised but never lowered, so later generated
        // numbers stay above every number used. For example, maxNum 3 and curElementNum 7 give
        // maxNum 7, and the next generated number is 8. Duplicates are not checked.
        if ( bGenElementNum == true ) {
        	if ( curElementNum == -1 ) {
        		maxNum++;
        		newBlock = new JBStatusBlock( maxNum, target, maxSaved, pi );
        	} else {
        		if ( curElementNum > maxNum ) {
        			maxNum = curElementNum;
        		}
        		newBlock = new JBStatusBlock( curElementNum, target, maxSaved, pi );	
        	}
        	
        }
        else {
            newBlock = new JBStatusBlock(-1, target, maxSaved, pi );
        }
        // The block is appended at the tail and becomes current before expiry runs. Because its
        // lastAccess has just been set, clearExpiredBlocks cannot remove it.
        if (first == null) first = newBlock;
        if (last != null) last.next = newBlock;
        newBlock.prev = last;
        last = newBlock;
        current = newBlock;

        if ( newBlock.getStateBlob( stateNum, contentType ) == null ) {

            // Create the StateBlob for the requested state
            newBlock.addJBStateBlob( stateNum, contentType );
        }

        // Set latest access date
        newBlock.setLastAccess();

        // Expiry runs only on additions. Lookups merely refresh lastAccess and never remove
        // blocks.
        clearExpiredBlocks();

        return newBlock.getElementNum();
    }
    
    /**
     * Return the next usable element number
     */
    public int getNextElementNum() {
        // maxNum starts at -1, so the first block generated by addJBStatusBlock gets 0, while this
        // method reports 1 for an empty list. Element number 0 is also the one number exempt from
        // expiry.
        if ( maxNum == -1 ) 
            return 1;
        else 
            return maxNum + 1;
    }

    /**
     * Set the highest used element number
     */
    public void setNextElementNum( int nNum ) {
        maxNum = nNum;
    }


    /**
     * Set the timeout value (in seconds) for statusblocks
     */
    public void setStatusBlockTimeout( int nTimeout ) {
        nStatusBlockTimeout = nTimeout;
    }

    /**
     * Clear statusblocks that have not been accessed for a while. 
     *
     * A timeout of 0 (default) means that the statusblocks are NOT
     * being removed. Blocks with element number 0 are never removed.
     */
    public void clearExpiredBlocks()  {

        // If the timeout value is not set, just exit...
        if ( nStatusBlockTimeout == 0 )
            return;

        JBStatusBlock thisStatusBlock = first;
        JBStatusBlock prevStatusBlock = null, nextStatusBlock = null;

        while (thisStatusBlock != null) {

            prevStatusBlock = thisStatusBlock.prev;
            nextStatusBlock = thisStatusBlock.next;

            boolean bExpired = false;
        	
            // The timeout is in seconds; for example, 30 gives 30000 ms. The product is computed
            // in int arithmetic before widening, so a timeout above about 2147483 seconds
            // overflows.
            long lStatusBlockTimeout = 1000 * nStatusBlockTimeout;

            Date lastAccess = thisStatusBlock.getLastAccess();
        	
            if (( System.currentTimeMillis() - lastAccess.getTime() ) > lStatusBlockTimeout) {
                bExpired = true;
            }

            // Element 0 is never removed. A removed block keeps its own next pointer, and the loop
            // follows it, so the walk continues with the following block. current is not cleared
            // and may still point to a removed block.
            if (bExpired && thisStatusBlock.getElementNum() != 0) {
                if (prevStatusBlock == null) {
                    first = nextStatusBlock;
                    if (nextStatusBlock != null)
                        nextStatusBlock.prev = null;
                }
                else {
                    prevStatusBlock.next = thisStatusBlock.next;
                    if (nextStatusBlock != null)
                        nextStatusBlock.prev = prevStatusBlock;
                }
                // Removing the tail moves last back to the previous block, or to first when the
                // removed block was the head, which is then the new head or null.
                if (last == thisStatusBlock) {
                    if (prevStatusBlock == null)
                        last = first;
                    else
                        last=prevStatusBlock;
                }
            }
            
            thisStatusBlock = thisStatusBlock.next;
        }
        
    }
    
}
