package psft.pt8.joa;

/**
 * ISession interface
 */
public interface ISession extends IObject
{
    /**
     * Attempt to connect to DrariRex
     * 
     * In order to connect, the user must provide an Operator ID, a
     * valid password, the name of a node that is defined in
     * the DrariRex database, and flags to determine how the user
     * should be authenticated.
     * 
     * @param   nAuthTokenDomain    integer that determines how the 
     * 			user should be authenticated
     * @param   sUserId   Operator ID to use for logon
     * @param   sPassword   Password to use for logon
     * @param   sNodeName   name of the DrariRex Node which 
     *          the user will logon to
     * @param   infoBlob    BLOB containing other authentication information
     * @return  TRUE if successful, FALSE otherwise
     */
    public boolean   connect(long nAuthTokenDomain, String sUserId, 
    							 String sPassword, String sNodeName, 
    							 byte[] infoBlob);    

    /**
     * Attempt to connect to DrariRex using a country code
     * 
     * @param   nAuthTokenDomain    integer that determines how the 
     * 			user should be authenticated
     * @param   sUserId   Operator ID to use for logon
     * @param   sPassword   Password to use for logon
     * @param   sNodeName   name of the DrariRex Node which 
     *          the user will logon to
     * @param   countryCd	Country Code to be used to access components
     * @param   infoBlob    BLOB containing other authentication information
     * @return  TRUE if successful, FALSE otherwise
     */
    public boolean   connectUsingCountryCd(long nAuthTokenDomain, 
                                          	String   sUserId,
                                          	String   sPassword, 
                                          	String   sNodeName,
                                          	String	 countryCd,            
                                          	byte[]   infoBlob);   


	/**
	 * Disconnect from DrariRex
	 * 
	 * @return    true if successful, false otherwise
	 */
    public boolean   disconnect();
    
    /**
     * Enable access to Component Interfaces
     * 
     * @param   sName   Name of the Component Interface to be used
     * @return  Object representing the interface requested
     */
    public Object   getCompIntfc(String sName)   throws JOAException;

    /**
     * Enable access to named Component
     * 
     * @param   sName   Component name to be used
     * @return  Object representing the requested component
     */
    public Object   getComponent(String sName)  throws JOAException;

    /**
     * Return session-level PSMessage collection
     * 
     * @return Collection of the IPSMessage objects
     */
	public IPSMessageCollection getPSMessages();
    
    /**
     * Return current setting of SuspendFormatting flag
     * 
     * @return  current value of the SuspendFormatting flag
     */
    public boolean   getSuspendFormatting();
    
    /**
     * Sets new value for SuspendFormatting flag
     * 
     * @param   fSuspensionFlag  new value of the SuspendFormatting flag
     */
    public void setSuspendFormatting( boolean fSuspensionFlag);
    
    /**
     * Return session-level Regional Settings object
     * 
     * @return  the regional settings for the session
     */
    public IRegionalSettings getRegionalSettings() throws JOAException;
    
    
    /**
     * Returns namespace information for the given namespace.
     * 
     * @param sNamespaceName   name of the namespace to be retrieved
     * @return  INamespace instance matching the given name
     */
    public INamespace getNamespace(String sNamespaceName) throws JOAException, java.io.IOException;
    
    /**
     * Reports whether an error is pending for the session. CISvc clears the session's
     * m_bErrorPending field before reconnecting after a failed request.
     */
    public boolean getErrorPending();   

    /**
     * Reports whether a warning is pending. CISvc clears m_bWarningPending together with the error
     * flag.
     */
    public boolean getWarningPending(); 
    
    /**
     * Submits given message to the application server for processing
     * @param sRequest  direct message to the server to be processed
     */
    public String  sendSynchronizationRequest(String sRequest) throws JOAException, java.io.IOException;    
}
