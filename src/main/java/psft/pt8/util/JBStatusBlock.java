package psft.pt8.util;

import java.io.Serializable;
import java.util.Date;

import psft.pt8.cache.CacheSettings;

/**
 * Holds a statuslist for each portlet node
 *
 * All data is stored in the StateBlobListX
 * JBStatusBlock also contains information as to whether the pagelets
 * need to be refreshed
 * 
 */

public class JBStatusBlock implements Serializable {

    // ClientStates
    protected JBStateBlobList stateBlobListC = null;
    // WorklistStates
    protected JBStateBlobList stateBlobListW = null;
    // LdapStates
    protected JBStateBlobList stateBlobListL = null;
    // NavPG_Stack
    protected JBStateBlobList stateBlobListN = null;
    // QueryStates
    protected JBStateBlobList stateBlobListQ = null;

    // Element number, used to track the individual state of
    // the portlet on each portal page
    protected int elementNum = 0;

    // Pointer to next StatusBlock element in the list
    protected JBStatusBlock next = null;
    // Pointer to previous StatusBlock element in the list
    protected JBStatusBlock prev = null;

    protected String target;

    // Maximum number of saved states for each portlet node
    protected int maxSavedState = 5;

    protected PortalInfo m_portalInfo = null;

    // Status for hosting pagelets
    protected boolean isHPPagelet = false;
    protected boolean isCachedPglt = false;
    // Holds the pagelet name
    protected String pgltName = null;
    // Whether this HP pagelet needs refreshing
    protected boolean bRefreshHPPagelet = false;
    // Whether this pagelet needs refreshing
    protected boolean bRefreshPagelet = false;

    // Servlet URI of the portal handling the pagelet requests
    protected String portalServletURI = null;
    // Portal registry name
    protected String portalRegistryName = null;

    // Holds the stateNumber of the latest cloned state of the
    // client content type
    protected int latestClonedStateNum = -1;

    // Cache settings for a specific portal element
    protected CacheSettings cSettings = null;

    // Date/time of the last time this portlet node statusblock was
    // accessed
    protected Date lastAccess = null;

    public JBStatusBlock (int ElementNum, String target,
                          int maxSaved, PortalInfo pi ) {
        elementNum = ElementNum;
        this.target = target;
        maxSavedState = maxSaved;

	// An empty target is stored as "main"; a null target throws NullPointerException here, before
	// any field except the element number, target and maxSavedState is set.
	if (target.length() == 0) 
            this.target = new String("main");

        m_portalInfo = pi;
        // Take over HP/Pagelet tracking from the portal info
        if (pi != null ) {
            isHPPagelet = pi.isHPPagelet();
            pgltName = pi.getPgltName();
            isCachedPglt = pi.isCachedPglt();
            portalServletURI = pi.getPortalServletURI();
            portalRegistryName = pi.getPortalName();
        }

        // Each content type gets its own list with the same capacity. The getters assume all five
        // lists are non-null, so the constructor and resetBlobList must always build every one of
        // them.
        stateBlobListC = new JBStateBlobList(maxSaved);
        stateBlobListW = new JBStateBlobList(maxSaved);
        stateBlobListL = new JBStateBlobList(maxSaved);
        stateBlobListN = new JBStateBlobList(maxSaved);
        stateBlobListQ = new JBStateBlobList(maxSaved);

        // Set the last access to the current date
        lastAccess = new Date();
    }

    /**
     * Resets the state blob list
     */
    public void resetBlobList() {
        // Creates a new state blob list
        stateBlobListC = new JBStateBlobList( maxSavedState );
        // This also discards the saved page state numbers held by each list. latestClonedStateNum
        // and cSettings are kept as they are.
        stateBlobListW = new JBStateBlobList( maxSavedState );
        stateBlobListL = new JBStateBlobList( maxSavedState );
        stateBlobListN = new JBStateBlobList( maxSavedState );
        stateBlobListQ = new JBStateBlobList( maxSavedState );
    }
    
    /**
     * Sets whether this statusblock contains pagelet info for hosting
     * pagelets.
     *
     * @param set - true or false
     * @see #getPgltName
     */
    public void setHPPagelet(boolean set ) {
        isHPPagelet = set;
    }

    /**
     * Sets the name of the pagelet
     *
     * @param name - name of the pagelet
     * @see #getPgltName
     * @see #setHPPagelet
     */
    public void setPgltName(String name) {
        pgltName = name;
    }

    /**
     * Sets the state number of the latest clone. Only applies to the
     * client content type ("c").
     *
     * @param stateNum - stateNumber of the latest cloned state
     * @param contentType - content type of the state
     */
    public void setLatestClonedStateNum(int stateNum, String contentType) {

        // Only the client content type ("c", case-sensitive) is recorded. Any other type,
        // including "C", is ignored even though the list lookups match case-insensitively.
        if ( "c".equals(contentType) ) {
            latestClonedStateNum = stateNum;
        }
    }

    /**
     * Returns the stateNumber used in the latest cloned request.
     *
     * @return stateNumber of latest cloned request 
     * @see #setLatestClonedStateNum
     */

    public int getLatestClonedStateNum() {
        return latestClonedStateNum;
    }

    /**
     * Stores the cachesettings for this object. Only applies to the
     * client content type ("c").
     *
     * @param cSet - instance of the CacheSettings class
     * @param contentType - content type of the state
     */
     public void storeCacheSettings(CacheSettings cSet, String contentType) {
        // Like setLatestClonedStateNum, this is an exact, case-sensitive match on "c". Settings
        // for other content types are dropped silently.
        if ( "c".equals(contentType) ) {
            cSettings = cSet;
        }
     }

     /**
      * Returns the caching settings of the pagelet
      *
      * @return CacheSettings for this pagelet (if any)
      */
     public CacheSettings getCacheSettings() {
         return cSettings;
     }

    /**
     * Returns the element number of this status block
     *
     * @return element number
     */

    public int getElementNum() {
        return elementNum;
    }

    /**
     * Returns the target associated with this statusblock
     *
     * @return target for this statusblock
     */
    public String getTarget() {
        return target;
    }

    /**
     * Returns the client StateBlob associated with a given state number
     *
     * @param stateNum - state number
     * @return instance of StateBlob for the given stateNum
     */
    public JBStateBlob getStateBlob(int stateNum) {
        return stateBlobListC.getStateBlob(stateNum);
    }

    /**
     * Returns the StateBlob associated with a given state number and 
     * the content type.
     *
     * @param stateNum - state number
     * @param contentType - selects the list (w, l, q, n/Nav, otherwise client)
     * @return the corresponding JBStateBlob
     */
    public JBStateBlob getStateBlob(int stateNum, String contentType ) {

        // Content type routing: "w", "l" and "q" select their own lists, and "n" or "Nav" selects
        // the navigation list, all compared case-insensitively. Anything else, including the empty
        // string, falls through to the client list. A null contentType throws
        // NullPointerException. Every method below uses this same routing, so a new type must be
        // added to all of them.
        if ( contentType.equalsIgnoreCase("w" )) 
            return stateBlobListW.getStateBlob(stateNum);
        else if (contentType.equalsIgnoreCase("l") )
            return stateBlobListL.getStateBlob(stateNum);
        else if (contentType.equalsIgnoreCase("q") )
            return stateBlobListQ.getStateBlob(stateNum);
        else if (contentType.equalsIgnoreCase("n") || 
                 contentType.equalsIgnoreCase("Nav") )
            return stateBlobListN.getStateBlob(stateNum);
        else
            return stateBlobListC.getStateBlob(stateNum);
    }

    /**
     * Returns the state blob for the current state (client/worklist ..)
     *
     * @param contentType - corresponds to the lists
     * @return corresponding JBStateBlob
     */
    public JBStateBlob getCurrStateBlob( String contentType ) {

        if ( contentType.equalsIgnoreCase("w" )) 
            return stateBlobListW.getCurrStateBlob();
        else if (contentType.equalsIgnoreCase("l") )
            return stateBlobListL.getCurrStateBlob();
        else if (contentType.equalsIgnoreCase("q") )
            return stateBlobListQ.getCurrStateBlob();
        else if (contentType.equalsIgnoreCase("n") || 
                  contentType.equalsIgnoreCase("Nav") )
            return stateBlobListN.getCurrStateBlob();
        else
            return stateBlobListC.getCurrStateBlob();
    }

    /**
     * Returns the PortalInfo object associated with this portlet instance.
     *
     * @return PortalInfo tracking information
     */
    public PortalInfo getPortalInfo() {
        return m_portalInfo;
    }

    /**
     * Sets the portal information for this statusblock element
     *
     * @param pi PortalInfo information for this statusblock element
     * @see #getPortalInfo
     */
    public void setPortalInfo( PortalInfo pi ) {
        m_portalInfo = pi;
    }

    /**
     * Sets the current state blob in the list selected by the content type.
     *
     * @see JBStateBlobList#setCurrStateBlob        
     *
     * @param curr - the current/new state blob
     * @param contentType - selects the list
     * @return result of the list operation
     */
    public boolean setCurrStateBlob(JBStateBlob curr, String contentType) {

        boolean bRet = false;
        if ( contentType.equalsIgnoreCase("w") ) {
            bRet = stateBlobListW.setCurrStateBlob(curr);
        }
        else if ( contentType.equalsIgnoreCase("l")) {
            bRet = stateBlobListL.setCurrStateBlob(curr);
        }
        else if ( contentType.equalsIgnoreCase("q")) {
            bRet = stateBlobListQ.setCurrStateBlob(curr);
        }
        else if ( contentType.equalsIgnoreCase("n") ||
                  contentType.equalsIgnoreCase("Nav") ) {
            bRet = stateBlobListN.setCurrStateBlob(curr);
        }
        else {
            bRet = stateBlobListC.setCurrStateBlob(curr);
        }

        // The refresh flags are recomputed only when the list reports success. A failed update
        // leaves the earlier flags untouched.
        if ( bRet ) 
            // Check whether we should refresh any pagelets
            checkPageletRefresh();

        return bRet;
    }

    /**
     * Clears all state blobs/states affected by a 
     * back navigation
     * @param savedStateNum first saved state number to be cleared
     *
     */
    public boolean clearBackStates(int savedStateNum, String contentType) {

        boolean bRet = false;
        
        if ( contentType.equalsIgnoreCase("w") ) {
            bRet = stateBlobListW.clearBackStates(savedStateNum);
        }
        else if ( contentType.equalsIgnoreCase("l")) {
            bRet = stateBlobListL.clearBackStates(savedStateNum);
        }
        else if ( contentType.equalsIgnoreCase("q")) {
            bRet = stateBlobListQ.clearBackStates(savedStateNum);
        }
        else if ( contentType.equalsIgnoreCase("n") ||
                  contentType.equalsIgnoreCase("Nav") ) {
            bRet = stateBlobListN.clearBackStates(savedStateNum);
        }
        else {
            bRet = stateBlobListC.clearBackStates(savedStateNum);
        }
        
        // Same rule as setCurrStateBlob: the refresh flags are recomputed only when something was
        // actually cleared.
        if ( bRet ) 
            // Check whether we should refresh any pagelets
            checkPageletRefresh();
        
        return bRet;
        
    }

    /**
     * Creates a new dummy state blob for a given state
     * number.
     *
     * @see JBStateBlobList#addJBStateBlob
     *
     * @param stateNum - state number that should get the new blob
     * @return true/false depending whether the blob was added
     */
    public boolean addJBStateBlob(int stateNum, String contentType ) {

        boolean bRet = false;

        if ( contentType.equalsIgnoreCase("w") ) {
            // The content type is also passed down to the list, so the new blob carries the type
            // string exactly as the caller gave it, for example "Nav" rather than "n".
            bRet = stateBlobListW.addJBStateBlob(stateNum, contentType);
        }
        else if ( contentType.equalsIgnoreCase("l")) {
            bRet = stateBlobListL.addJBStateBlob(stateNum, contentType);
        }
        else if ( contentType.equalsIgnoreCase("q")) {
            bRet = stateBlobListQ.addJBStateBlob(stateNum, contentType);
        }
        else if ( contentType.equalsIgnoreCase("n") ||
                  contentType.equalsIgnoreCase("Nav") ) {
            bRet = stateBlobListN.addJBStateBlob(stateNum, contentType);
        }
        else {
            bRet = stateBlobListC.addJBStateBlob(stateNum, contentType);
        }

        // Check if we should refresh any pagelets
        if ( bRet )
            checkPageletRefresh();

        return bRet;
    }

    /**
     *  get/set Currently Saved Portal Page State Number 
     */
    public void setSavedPageStateNum ( int iSavedPageStateNum, 
                                       String contentType ) {
        if ( contentType.equalsIgnoreCase("w") ) {
            stateBlobListW.setSavedPageStateNum ( iSavedPageStateNum );
        }
        else if ( contentType.equalsIgnoreCase("l") ) {
            stateBlobListL.setSavedPageStateNum ( iSavedPageStateNum );
        }
        else if ( contentType.equalsIgnoreCase("q") ) {
            stateBlobListQ.setSavedPageStateNum ( iSavedPageStateNum );
        }
        else if ( contentType.equalsIgnoreCase("n") ||
                  contentType.equalsIgnoreCase("Nav") ) {
            stateBlobListN.setSavedPageStateNum ( iSavedPageStateNum );
        }
        else {
            stateBlobListC.setSavedPageStateNum ( iSavedPageStateNum );
        }
    }
    
    public int getSavedPageStateNum ( String contentType ) {
        if ( contentType.equalsIgnoreCase("w") ) {
            return stateBlobListW.getSavedPageStateNum ();
        }
        else if ( contentType.equalsIgnoreCase("l") ) {
            return stateBlobListL.getSavedPageStateNum ();
        }
        else if ( contentType.equalsIgnoreCase("q") ) {
            return stateBlobListQ.getSavedPageStateNum ();
        }
        else if ( contentType.equalsIgnoreCase("n") ||
                  contentType.equalsIgnoreCase("Nav") ) {
            return stateBlobListN.getSavedPageStateNum ();
        }
        else {
            return stateBlobListC.getSavedPageStateNum ();
        }
    }

    /**
     * Checks whether a refresh of the pagelet is needed. If a pagelet
     * name is set, bRefreshPagelet is set to true; if additionally the
     * block is a HP pagelet, bRefreshHPPagelet is set to true as well.
     *
     * This method is called from the setCurrStateBlob/clearBackStates/
     * addJBStateBlob methods
     * @see JBStatusBlock#setCurrStateBlob
     * @see JBStatusBlock#clearBackStates
     * @see JBStatusBlock#addJBStateBlob
     * @see #refreshPagelet
     * @see #refreshHPPagelet
     */
    private void checkPageletRefresh() {

        // Both flags are cleared first, so each call reflects only the current pgltName and
        // isHPPagelet. Any earlier unread true value is lost. A block without a pagelet name never
        // requests a refresh.
        bRefreshHPPagelet = false;
        bRefreshPagelet = false;

        // HP pagelet with a pagelet name
        if ( isHPPagelet &&
             pgltName != null &&
             !"".equals(pgltName) ) {
            bRefreshHPPagelet = true;
        }

        // Any pagelet with a pagelet name

        if ( pgltName != null &&
             !"".equals(pgltName) ) {

            bRefreshPagelet = true;
        }
    }

    /**
     * Returns whether the HP pagelet needs a refresh.
     *
     * After reading the value, the bRefreshHPPagelet value is reset again
     *
     * @see #checkPageletRefresh
     *
     * @return bRefreshHPPagelet flag - the method also resets the flag when
     * read
     */
    public boolean refreshHPPagelet() {

        // Read-and-clear: this returns true at most once per checkPageletRefresh, so a second call
        // without an intervening state change returns false.
        boolean bRet = bRefreshHPPagelet;
        if ( bRefreshHPPagelet )
            bRefreshHPPagelet = false;

        return bRet;
    }

    /**
     * Read-and-clear, like refreshHPPagelet. The two flags are consumed independently, so reading
     * one does not reset the other.
     */
    public boolean refreshPagelet() {
        boolean bRet = bRefreshPagelet;
        if ( bRefreshPagelet )
            bRefreshPagelet = false;

        return bRet;
    }

    /**
     * Returns the name of the requested pagelet if available.
     * 
     * @return pgltName - pagelet name (or null)
     */
    public String getPgltName() {
        return pgltName;
    }

    /**
     * Returns whether the requested pagelet should be cached
     *
     * @return flag indicating whether the pagelet should be cached or
     * not
     */
    public boolean isCachedPglt() {
        return isCachedPglt;
    }

    /**
     * Returns the servletURI of the portal.
     *
     * @return servletURI for portal (registry)
     */
    public String getPortalServletURI() {
        return portalServletURI;
    }

    public String getPortalName() {
        return portalRegistryName;
    }

    /**
     * Set the date/time for the last access event of the statusblock
     * element. This is used for keeping track of the timeout.
     * This method is called from the statusblocklist whenever a 
     * statusblock element is found.
     * 
     * @see #getLastAccess
     */
    public void setLastAccess() {
        lastAccess = new Date();
    }

    /**
     * Return the time/date stamp of the last access.
     *
     * @return java.util.Date of last access event
     */
    public Date getLastAccess() {
        return lastAccess;
    }

    /**
     * Return the blobList associated with the given contentType
     *
     * @param contentType - see contentType
     * @return JBStateBlobList associated with the contentType
     */
    public JBStateBlobList getBlobList( String contentType ) {
        if ( contentType.equalsIgnoreCase("w") ) 
            return  stateBlobListW;
        else if (contentType.equalsIgnoreCase("l") )
            return stateBlobListL;
        else if (contentType.equalsIgnoreCase("q") )
            return stateBlobListQ;
        else if (contentType.equalsIgnoreCase("n") ||
                 contentType.equalsIgnoreCase("Nav")  )
            return stateBlobListN;
        else
            return stateBlobListC;
    }

}
