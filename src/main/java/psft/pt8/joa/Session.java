package psft.pt8.joa;

import bea.jolt.ApplicationException;
import bea.jolt.JoltException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import psft.pt8.net.ExternalConnectInfo;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetService;
import psft.pt8.net.NetSession;
import psft.pt8.net.NetUtils;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ReadStream;
import psft.pt8.net.ServiceMessageHandler;
import psft.pt8.util.PSProperties;

/**
 * Implementation of the ISession interface.<p>
 *
 * Manages the connection to the application server
 * and the messages received from it.
 */
class Session extends JOAObject implements ISession, ServiceMessageHandler, Serializable {

	/**
	 * Constructor.
	 * @param bDecorateObjects Decorate objects indicator.
	 * <li> If true, create API wrapper objects.
	 * <li> If false, use untyped JOA wrapper objects.
	 */
	public Session(boolean bDecorateObjects) {
		// The flag is kept both here and in the base class so decorate() can test it without a
		// call.
		super(bDecorateObjects, "DrariRex", "Session", ISession.class);
		m_bDecorateObjects = bDecorateObjects;
	}
	
	/**
	 * Returns the current index offset value.
	 * @return The current index offset value.
	 */
	public int getIndexOffset() {
		return m_nIndexOffset;
	}

	/**
	 * Sets the value of the index offset.
	 * @param nIndexOffset The new value of the index offset.
	 */
	public void setIndexOffset(int nIndexOffset) {
		m_nIndexOffset = nIndexOffset;
	}
	
	/**
	 * Accesses the NetSession used by this object.
	 * @return The NetSession.
	 */
	public NetSession getSession() {
		return m_session;
	}

	/**
	 * Connect to an application server.
	 *
	 * @param  lApiVersion Not used.
	 * @param  sAppServer Name of the application server.
	 * @param  sOprId Operator Id.
	 * @param  sOprPswd Operator Password.
	 * @param  bAuthToken Authentication token.
	 * @return True if we successfully connected to the server, false otherwise.
	 */
	public boolean connect(long lApiVersion, String sAppServer, String sOprId, String sOprPswd, byte[] bAuthToken) {

		Result result = connectWithBlob(
			sAppServer, sOprId, sOprPswd, bAuthToken, 
			null, null);
		
		// Any non-empty message from connectWithBlob counts as failure whatever getSucceeded()
		// says; it is queued and the error flag set so getErrorPending() reports it.
		if(result.getMessage() != null && result.getMessage().length() > 0 ) {
			m_messages.add(result.getMessage(), 0, 0, 0);
			m_bErrorPending = true;
			return false;
		}
		return result.getSucceeded();
	}
	
	/**
	 * Connect to an application server.
	 *
	 * @param  lApiVersion Not used.
	 * @param  sAppServer Name of the application server.
	 * @param  sOprId Operator Id.
	 * @param  sOprPswd Operator Password.
	 * @param  sIsoCountryCd Country Code to be used in regional settings - 
	 * default from application server if empty.
	 * @param  bAuthToken Authentication token.
	 * @return True if we successfully connected to the server, false otherwise.
	 */
	public boolean connectUsingCountryCd(
		long lApiVersion, String sAppServer, String sOprId, String sOprPswd, 
		String sIsoCountryCd, byte[] bAuthToken) {

			// Same as connect() but passes the country code; a null or empty code leaves the
			// server's default, since connectWithBlob only sets it when non-empty.
			Result result = connectWithBlob(
				sAppServer, sOprId, 
				sOprPswd, bAuthToken, null, sIsoCountryCd);

			if(result.getMessage() != null && result.getMessage().length() > 0 ) {
				m_messages.add(result.getMessage(), 0, 0, 0);
				m_bErrorPending = true;
				return false;
			}
			return result.getSucceeded();
		}
		
	/**
	 * Reconnects the NetSession using the stored login information.
	 */
	public void connect() {
		// Reconnecting needs both the NetSession and the LoginInfo from an earlier
		// connectWithBlob; disconnect() clears both, so after it this only records an error.
		if (m_session == null || m_LoginInfo == null) {
			m_messages.add("Session is not connected", 0, 0, 0);
			m_bErrorPending = true;
			return;
		}
		try{
			m_session.connect(m_LoginInfo);
		} catch (IOException e) {
			System.out.println("Session is not connected");
			m_messages.add("Session is not connected", 0, 0, 0);
			m_bErrorPending = true;
		}
		
	}

	/**
	 * Disconnect from the application server.
	 * @return True if we successfully disconnected from the server.
	 */
	public boolean disconnect() {
        // Simple forwarding:
        if (getSession()!=null) {
        	getSession().endSession();
        } 
        // Clearing both makes every later requireNetSession() throw and connect() without
        // arguments refuse to reconnect; the method returns true in every case.
        setSession(null);
        m_LoginInfo = null;
        return true;
	}
	
	/**
	 * Gets a component interface.
	 * 
	 * @param sComponentName The name of the component interface.
	 * @return The component interface object, or null if it could not be obtained.
	 * @throws JOAException 
	 */
	public Object getComponent(String sComponentName) throws JOAException {
        // Any failure, including a missing session, leads to one reconnect attempt with the stored
        // login info and then falls through to return null.
        try {
	        this.requireNetSession();
 	        return	CI.getComponent(this, sComponentName);
  		} catch (Exception e) {
 			connect();
        }

        String[] argsException = {sComponentName};
        // The exception is created but not thrown.
		new JOAException(this, 91, 2, "Unknown component interface " + sComponentName, argsException);
        // Both pending flags are reset here, so only messages still in the collection can report
        // what went wrong.
        m_bWarningPending = false;
        m_bErrorPending = false;
        return null;
	}

	/** 
	 * Gets a component interface.
	 * 
	 * @param sComponentName The name of the component interface.
	 * @return The component interface object.
	 * @throws JOAException 
	 */
	public Object getCompIntfc(String sComponentName) throws JOAException {
		return getComponent(sComponentName);
	}

	/**
	 * Gets a reference to a namespace.
	 * 
	 * @param sName The name of a namespace.
	 * @return The INamespace object.
	 * @throws JOAException 
	 * @throws IOException 
	 */
	public INamespace getNamespace(String sName) throws JOAException, IOException {
        this.requireNetSession();

		// First, check the namespace cache
        INamespace namespace = (INamespace)m_mapNamespaces.get(sName);
			
        // If namespace is not found, create one.
        if( namespace == null ) {
        	// Synchronize on the namespace collection.
            synchronized(m_mapNamespaces) {
            	// Now that we're synchronized, make sure the
            	// object wasn't created on another thread
            	// while we were waiting on the lock.
            	namespace = (INamespace)m_mapNamespaces.get(sName);
      
            	if(namespace == null) {
            		// Get the object.
	            	CISessionSvc service = new CISessionSvc(this);
	                namespace = service.getNamespace(sName);
	                // Namespaces are cached per name for the life of this object; the map is
	                // transient, and readObject rebuilds it empty.
	                m_mapNamespaces.put(sName, namespace);
            	}
            }
        }
      
        return namespace;
	}

	/**
	 * Gets the PS messages object.
	 *
	 * @return The PS messages object.
	 */
	public IPSMessageCollection getPSMessages() {
		return m_messages;
	}

	/**
	 * Gets the property determining whether the API method
	 * completed with errors
	 * (See property getWarningPending).
	 * @return The value of the property.
	 */
	public boolean getErrorPending() {
		// An error is determined to be "pending" if there are
		// any error messages on the stack or
		// the m_bErrorPending flag is set
		//
		if( (m_messages.getErrorMessageCnt() > 0) || m_bErrorPending ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the property determining whether the API method
	 * completed with warning or error messages
	 * (See property getErrorPending).
	 * @return The value of the property.
	 */
	public boolean getWarningPending() {
		// A warning is determined to be "pending" if there are
		// any messages on the stack with a severity of Warning or above, or
		// the m_bWarningPending flag is set
		if( (m_messages.getErrorMessageCnt() > 0) || (m_messages.getWarningMessageCnt() > 0) || m_bWarningPending ) { 			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines whether property values are returned unformatted or formatted.
	 * This property applies to methods that use the language settings of the server
	 * to format output.
	 * 
	 * If the bSuspendFormatting property value is false (the default),
	 * formatting based on application server regional setting is performed.
	 * Otherwise, unformatted output occurs.
	 * 
	 * If the caller requires regional formatting, but does not want to formatting
	 * applied to values retrieved from the database, then the caller should set the 
	 * bSuspendFormatting property to true, and then format the returned values according 
	 * to the regional settings provided us by the IRegionalSettings property.
	 * 
	 * For more information, see details under IRegionalSettings property.
	 * 
	 * @return The value of the bSuspendFormatting property.
	 * 
	 */
	public boolean getSuspendFormatting() {
		return m_bSuspendFormatting;
	}

	/**
	 * Sets the value of the bSuspendFormatting property.
	 * @param inSuspendFormatting The new value of the bSuspendFormatting property.
	 */
	public void setSuspendFormatting(boolean inSuspendFormatting) {
		m_bSuspendFormatting = inSuspendFormatting;
	}

	/**
	 * IRegionalSettings provides access to regional settings of the application server specific to 
	 * each country code. The appropriate format types will be returned
	 * for each country code setting.
	 * @return The regional settings.
	 * @throws JOAException 
	 */
	public IRegionalSettings getRegionalSettings() throws JOAException {
		this.requireNetSession();
        // Built once from the login info of the current NetSession; disconnect() does not clear
        // it, so it survives a reconnect.
        if(m_regionalSettings == null) {
        	m_regionalSettings = new RegionalSettings(this, m_session.getLoginInfo());
        }
        return m_regionalSettings;
	}

	/**
	 * Sends a synchronization request to the application server.
	 * @param sRequest The request.
	 * @return The string returned by the application server.
	 * @throws JOAException 
	 * @throws IOException 
	 */
	public String sendSynchronizationRequest(String sRequest) throws JOAException, IOException {
		this.requireNetSession();
		
		// A new service object is built for each request; nothing is shared between requests.
		CISessionSvc service = new CISessionSvc(this);
        return service.sendSynchronizationRequest(sRequest); 
	}
	
	/**
	 * Sets the Net Session.
	 * @param session Session to set.
	 */
	public void setSession(NetSession session) {
		m_session = session;
	} 
	
	public boolean getDecorateObjects() {
		return m_bDecorateObjects;
	}

	/**
	 * Primitive values are always boxed, whatever m_bDecorateObjects says.
	 */
	public Object decorate(boolean b) {
		return new Boolean(b); 		
	}

	public Object decorate(long n) {
		return new Long(n);
	}

	public Object decorate(float f) {
		return new Float(f);
	}

	public Object decorate(Object obj) throws JOAException {
		// With decoration off the object is returned as is; otherwise decorateObject() throws for
		// an IObject that has no generated wrapper.
		if(!m_bDecorateObjects) {
			return obj;
		}

		return decorateObject(obj);
	}
	
	/**
	 * Creates API wrapper objects.
	 * Looks up a class with the same namespace and name
	 * as "obj" in the "DrariRex.Generated" package.
	 * 
	 * If this class does not exist, the method throws an exception.
	 * 
	 * @param obj The object to be decorated.
	 * Objects that are not IObject instances are returned directly.
	 * @return A new API wrapper object.
	 * @throws JOAException if unable to create an API wrapper
	 * for the object.
	 */
	public static Object decorateObject(Object obj) throws JOAException {
		
		if(obj == null) {
			return null;
		}
			
		if(obj instanceof IObject) {
			IObject iobj = (IObject)obj;
			// Example: namespace "X" and class "Y" give "DrariRex.Generated.X.Y". That class needs
			// a public constructor taking a single IObject.
			String sClassName = "DrariRex.Generated." +
				iobj.getNamespaceName() + "." + 
				iobj.getClassName();
			try {
				Class classWrapper = Class.forName(sClassName);
				Class[] initArgsClass =  {IObject.class};
				Constructor constructor = classWrapper.getConstructor(initArgsClass);
				Object[] initArgs = {obj};
				return constructor.newInstance(initArgs);
			}
			catch(Exception e) {
				// Any reflection failure, whether a missing class, a missing constructor or an
				// exception from it, ends in this one JOAException.
				throw new JOAException("Unable to create API wrapper for class " + sClassName);
			}
		}
		else {
			// Use JOA wrapper objects.
			return obj;
		}
	}
	
	private void requireNetSession() throws JOAException {
		if (this.getSession()==null)
			throw new JOAException("Session is not connected");
	}
	
	/**
	 * Connects to the application server.
	 * The authentication token is wrapped in an ExternalConnectInfo implementer
	 * that returns it directly.
	 * 
	 * @param appServer  Name of the application server.
     *  @param oprId    Operator Id.
     *  @param oprPswd  Operator Password.
     *  @param blob     Authentication token.
     *  @param languageCode Not used.
     *  @param ISOCountryCd  Country Code to be used in regional settings.
     *  If not set, the default value on the application server is to be used.
     *  @return The result of the connection attempt.
     */
	private Result connectWithBlob( 
			String appServer, 
			String oprId, 
      		String oprPswd, 
			byte[] blob, 
			String languageCode,
			String ISOCountryCd) {

		// A null token leaves any earlier m_eciBlob in place, so a later connect without a token
		// reuses the last one.
		if(blob != null) {
			m_eciBlob = new BlobImplementer(blob);
		}
		
		// oprId must not be null; an empty id fails before the login info or the session is
		// touched.
		if ( oprId.length()==0 )
            return new Result("No operator Id supplied");

		PSProperties properties = new PSProperties();
		PSProperties.loadFromClass(properties);
		
		String realAppServer = NetSession.getServerURL(appServer, "");
		Result result = null;
		// Login info is stored before the connect attempt, so connect() can retry with it even
		// when this attempt fails.
		m_LoginInfo = new LoginInfo(realAppServer, oprId, oprPswd, null, true);
		if ((ISOCountryCd != null) && (ISOCountryCd.length() != 0))
		{
			m_LoginInfo.setCountryCd(ISOCountryCd);
		}
		// The resolved URL, not the name given, is kept here and reused by readObject to
		// reconnect.
		m_serverURL = realAppServer;
        // Get a connection to the Application Server:
        try {
    		// Connect to the Application Server:
            setSession(new NetSession(m_LoginInfo, m_eciBlob, InetAddress.getLocalHost().getHostName(), null, null));
        }
        catch(ApplicationException x) {
			// The shared static message in NetUtils takes precedence over the exception text and
			// is cleared once read.
			if ( NetUtils.authorizedTimeOutMsg != null )
			{
				result = new Result(NetUtils.authorizedTimeOutMsg);
			}
			else
			{
				result = new Result(x.toString());
			}
			NetUtils.authorizedTimeOutMsg = null;
			return result;
        }
        catch (JoltException e)
		{
			// Errno 8 gives the fixed text LOGON_FAILED; errno 100 gives "DOWN" followed by the
			// exception text.
			if ( e.getErrno() == 8 )	// Logon failed
			{		
				result = new Result("LOGON_FAILED"); 
			} 
			else if (e.getErrno() == 100) 
			{
				result = new Result("DOWN" + e.toString()); 
			}
			else 
			{
				result = new Result(e.toString()); 
			}
			return result;
		}
		catch (Exception x) {
			return new Result(x.toString());
        }
        
        if (getSession()==null) 
            return new Result("Unexplained NetSession initiation failure");
           
		return new Result();
    }
	
	/**
	 * Serializable because Session is serializable and holds this in a non-transient field.
	 */
	private static class BlobImplementer implements ExternalConnectInfo, Serializable
	{
		public BlobImplementer(byte[] blob) {
			this.blob = blob;
		}
		
		byte[] blob;
		
		/**
		 * The login info is ignored; the same token is returned for every connection.
		 */
		public byte[] getTuxedoConnectInfo(LoginInfo associatedInfo) {
			return blob;
		}
	}

	//---------------------------------------------
	//ServiceMessageHandler implementation
	//This code allows messages to be received from the server
	//and records them in the message collection.
	public boolean messageReceived(String messageName, ReadFrame frame, NetService service) throws IOException {
		// Returns true only for "text" and "catalog" messages, matched case-insensitively; any
		// other message is left unread.
		boolean bResult = false;
	
		ReadStream stream = frame.getFirstStream();
		int nMsgSet = 0;
		int nMsg = 0;
		char cSeverity = 0;
		String sError = null;

		if(messageName.compareToIgnoreCase("text") == 0) {
			stream.getInt(); // Discard length of string message.
			sError = stream.getString();
			m_bErrorPending = true;
			bResult = true;
		
			// Add the text message to the message list.
			m_messages.add(sError, 0, 0, 0);
		}
		else if(messageName.compareToIgnoreCase("catalog") == 0) {
			// Catalog fields arrive as length, message set, message number, text, detail and
			// severity; the reads must keep this order.
			stream.getInt(); // Discard length of string message.
			nMsgSet = stream.getInt();
			nMsg = stream.getInt();
			sError = stream.getString();
			stream.getString(); // Discard detail.
			// Severity arrives as an int and is narrowed to a char code.
			cSeverity = (char) stream.getInt();
			
			int eType;
			
			switch(cSeverity) {
				case 'W':
					eType = 2;
					break;
				case 'M':
					eType = 3;
					break;
				case 'E':
				case 'C':
					eType = 1;
					break;
				default:
					eType = 0;
					break;
			}
			
			// Add the PS catalog message.
			m_messages.add(sError, nMsgSet, nMsg, eType);
		
			// Check if this is an API pre-defined message.
			if(isApiMsgSet(nMsgSet)) {
				if(cSeverity == 'C' || cSeverity == 'E') {
					m_bErrorPending = true;
				}
				else {
					m_bWarningPending = true;				
				}
			}
			else {
				m_bWarningPending = true;
			}
		
			bResult = true;
		}
		return bResult;	
	}
	
	//---------------------------------------------

	/**
	 * Returns true if the message set is an API-defined message set.
	 * @param nMsgSet The message set.
	 * @return  Indicator indicating whether message set is defined as an API message set.
	 */
	private static boolean isApiMsgSet(int nMsgSet)
	{
		return nMsgSet == 90 || nMsgSet == 91;
	}
	
	/**
	 * Custom serialization.
	 *
	 * Writes the operator id and password
	 * after the default fields.
	 *
	 * @param out Output stream.
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) 
		throws IOException 
	{
		// The NetSession is transient, so the operator id and password follow the default fields
		// and must be read back in the same order; m_session must be non-null here.
		out.defaultWriteObject();
		out.writeObject(m_session.getOprId());
		out.writeObject(m_session.getOprPswd());
	}
	
	/**
	 * Custom deserialization.
	 *
	 * Re-establishes connection with server
	 * using information previously stored
	 * in the object
	 *
	 * @param in Input stream.
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back null, so the namespace map is rebuilt before anything uses
		// it.
		m_mapNamespaces = Collections.synchronizedMap(new HashMap());
			String sUser = (String)in.readObject();
			String sPassword = (String)in.readObject();
			// Reconnects to the stored URL with no token, so m_eciBlob restored with the default
			// fields is reused; a failure aborts deserialization.
			if(connect(1, m_serverURL, sUser, sPassword, null) == false) {
			throw new IOException("Failed to reconnect to " +
				"Application Server");
		}
	}


	private int m_nIndexOffset=0;
    /**
     * Transient; after deserialization it is recreated only through the reconnect in readObject.
     */
    private transient NetSession m_session;
	// List of messages.
	private PSMessageCollection m_messages = new PSMessageCollection(this);

	// The regional settings object.
	private RegionalSettings m_regionalSettings;

	private String m_serverURL;
		
	// Flag indicating whether a warning has occurred.
	public boolean m_bWarningPending = false;

	// Flag indicating whether an error has occurred.
	public boolean m_bErrorPending = false;

	// Flag indicating whether we want formatting
	// for properties of types Date, Double, and Integer.
	private boolean m_bSuspendFormatting = false;
	/**
	 * Determines whether we decorate objects
	 * returned by this session.
	 * 
	 * A value true indicates to create API wrapper objects.
	 * 
	 * A value of false cause the session to create untyped JOA wrapper objects.
	 */
	private boolean m_bDecorateObjects;
	
	private ExternalConnectInfo m_eciBlob;
	
	// Reconnect information
	private LoginInfo m_LoginInfo;
	
    private transient Map m_mapNamespaces = Collections.synchronizedMap(new HashMap());

}
