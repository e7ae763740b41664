package psft.pt8.net;

import bea.jolt.ApplicationException;
import bea.jolt.JoltException;
import bea.jolt.JoltRemoteService;
import bea.jolt.ServiceException;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import psft.pt8.clearlist.CClearlistManager;
import psft.pt8.clearlist.ClearlistMessageHandler;
import psft.pt8.gen.Constants;
import psft.pt8.gen.ProductionLogger;
import psft.pt8.io.PSDebugDumpFileStream;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PerfDomainMonitor;

/**
 * Provides connection information from the upper level application. 
 * The represents an actual JOLT based connection supported by a 
 * single connection to an active application server. It sets the 
 * login specific information into the connection.
 * It also marshalls/demarshalls the output from the  service class 
 * to the appropriate buffers.
 */
public abstract class NetReqRepSvc extends NetService implements Constants, ND {

    protected String sSvcName;
    protected NetSession ssnView;
    protected JoltRemoteService joltService;
    protected ServiceMessageHandler messageHandler = null;
    protected String userLanguage;
    protected String userTimeZone;
    private ProductionLogger log = null;
    
    // Indicates whether this service call should be retried on failure.
    private boolean retryFailedRequest = true;
    
    /**
     * Shared by every instance, it sizes the next CTX and perfmon streams at twice this value. It
     * starts at 1024, so the first CTX starts at 2048. A 100-byte CTX resets it to the 256 floor,
     * so the next one starts at 512.
     */
    static int lastSize = 1024; // maintains state about the max size of header items, 256 minimum.

    // performance monitoring support
    private IPSPerf m_perf = null;
    private PIAPerfEnv m_perfEnv = null;
    /**
     * Status passed to transinst.stop. sendRequest sets 1 on success and 3 on failure, so 4 is
     * reported only if sendRequest did not get that far.
     */
    private int m_nPerfStatus = 4;
    private boolean m_bPerfCallRetried = false;
    private String m_sPerfData = "";
   
    private CClearlistManager m_clearListManager;
    public static final String LAST_CONNECTED = "Application Server last connected ";
    public static final String NO_APPSERVER = "No available Application Server to connect to";

    private static Logger logger = Logger.getLogger();
  
    // service invocation time
    private long m_ServiceTime = 0;
    
    // ************************************************
    // Constructors
    // ************************************************
    
    /**
     * Constructs a NetReqRepSvc object from the specified <code>NetSession</code> 
     * and a service name.
     * @param ssn the <code>NetSession</code> object from which to get info to
     *             make the connection for this service.
     * @param svcName the name of this service
     * @param perf The PIA Core Perf collector to report network stats
     * @param perfenv The PIAPerfEnv instance for this session
     * @exception IOException if can't construct NetReqRepSvc object.
     */
    public NetReqRepSvc(NetSession ssn, String svcName, IPSPerf perf, PIAPerfEnv perfenv)
        throws IOException { 

     	// Perf objects are set only after the two-argument constructor has run, so they are still
     	// null during that constructor.
     	this(ssn, svcName);
        setPSPerf(perf);
        setPSPerfEnv(perfenv);
    }    

    /**
     * Constructs a NetReqRepSvc object from the specified <code>NetSession</code> 
     * and a service name.
     * @param ssn the <code>NetSession</code> object from which to extract info to
     *             make the connection for this service.
     * @param svcName the name of this service
     * @exception IOException if can't construct NetReqRepSvc object.
     */
    public NetReqRepSvc(NetSession ssn, String svcName)
      throws IOException { 

	sSvcName = svcName;
	ssnView = ssn;
	joltService = null;

	// A null session leaves the handler null. requestService and serializeRequest still
	// dereference ssnView, so they fail for such an instance.
	if (ssn != null)
	messageHandler = (ServiceMessageHandler)ssn.getAssociatedObject("DefaultMessageHandler");

        // Create and get an instance of the DrariRex ProductionLogger 
        this.log = ProductionLogger.getSingleton(); 
	// initialize stats variables
	m_ServiceTime = 0;
    }
    
    // ************************************************
    // Public Methods
    // ************************************************
    
    /**
     * Sets the message handler to be used for handling SMM messages for this service.
     * @param messageHandler The message handler to be used
     */
    public void setMessageHandler(ServiceMessageHandler messageHandler) { this.messageHandler = messageHandler; }

    /**
     * The instanceof test wraps the handler at most once, so repeated calls never nest wrappers. A
     * null handler still gets wrapped.
     */
    public void SetClearlistMessageHandler()
    {
		if(!(messageHandler instanceof ClearlistMessageHandler))
		{
			messageHandler = (ServiceMessageHandler)new ClearlistMessageHandler(messageHandler);
		}		
    }
    
    /** 
     * Returns the <code>NetSession</code> object associated with this <code>NetReqRepSvc</code>.
     * @return a the corresponding <code>NetSession</code> object.
     */
    public NetSession getSession() {
        return  ssnView;
    }
    
    // ************************************************
    // Override Methods That Sub-Classes Can Overide
    // ************************************************
    
    /** 
     * Creates an sub instance of the <code>WriteFrame</code> object.
     * @param sFrmName the name of the frame to include in the buffer.
     * @param defaultSize the starting size for this frame.
     * @return a <code>WriteFrame</code> object.
     * @exception IOException if can't create the frame - should never happen
     */
    public WriteFrame createWriteFrame(String sFrmName, int defaultSize)
    throws IOException { 
     return (new WriteFrame(SendBuf, sFrmName, defaultSize));
    }

    /** 
     * Creates an sub instance of the <code>WriteStream</code> object.
     * @param sStrmName the name of the stream to include in the header.
     * @param defaultSize the starting size for this stream.
     * @return a <code>WriteStream</code> object.
     * @exception IOException if can't create the frame - should never happen
     */
    public WriteStream createWriteStream(String sStrmName, int defaultSize)
    throws IOException { 
     if (null == sStrmName)
        return (new WriteStream(SendBuf, defaultSize));
     else 
        return (new WriteStream(SendBuf, sStrmName, defaultSize));
    }
        
    /** 
     * Gets a sub instance of the <code>ReadFrame</code> object.
     * @param sFrmName the name of the frame to get. Use null to get any frame
     * @return a <code>ReadFrame</code> object.
     * @exception IOException if can't create the frame
     */
    public ReadFrame getFirstFrame(String sFrmName)
    throws IOException { 
        return RecvBuf.getFirstFrame(sFrmName);
    } 

    /** 
     * Returns the subclassed name of the RecvBuf.
     * @return a string of the buffer name.
     */
    public String subClassName()
    { 
        return RecvBuf.subClassName();
    }              
    
    /** 
     * Gets the first instance of the specified <code>ReadStream</code> object.
     * @param sStrmName the name of the stream to get. Use null to get any stream
     * @return a <code>ReadStream</code> object.
     * @exception IOException if stream can't be found
     */
    public ReadStream getFirstStream(String sStrmName)
    throws IOException { 
        return RecvBuf.getFirstStream(sStrmName);
    }    
    
    /** 
     * Gets the next instance of the specified <code>ReadFrame</code> object.
     * @param sFrmName the name of the frame to get. Use null to get any frame
     * @return a <code>ReadFrame</code> object.
     * @exception IOException if frame can't be found
     */
    public ReadFrame getNextFrame(String sFrmName)
    throws IOException { 
        return RecvBuf.getNextFrame(sFrmName);
    }
        
    /** 
     * Gets the next instance of the specified <code>ReadStream</code> object.
     * @param sStrmName the name of the stream to get. Use null to get any stream
     * @return a <code>ReadStream</code> object.
     * @exception IOException if stream can't be found
     */
    public ReadStream getNextStream(String sStrmName)
    throws IOException { 
        return RecvBuf.getNextStream(sStrmName);
    }
    
	/**
	 * Gets the first frame from the base buffer
	 * @exception java.io.IOException if frame can not be found
	 * @return <code>ReadFrame</code>
	 */
	public ReadFrame getFirstFrame()
		throws IOException {
		return RecvBuf.getFirstFrame();
	}

	/**
	 * Gets the first stream from the base buffer
	 * @exception java.io.IOException if stream can not be found
	 * @return <code>ReadStream</code>
	 */
	public ReadStream getFirstStream()
		throws IOException {
		return RecvBuf.getFirstStream();
	}

	/**
	 * Gets the next frame from the base buffer
	 * @exception java.io.IOException if frame can not be found
	 * @return <code>ReadFrame</code>
	 */
	public ReadFrame getNextFrame()
		throws IOException {
		return RecvBuf.getNextFrame();
	}

	/**
	 * Gets the next stream from the base buffer
	 * @exception java.io.IOException if stream can not be found
	 * @return <code>ReadStream</code>
	 */
	public ReadStream getNextStream()
		throws IOException {
		return RecvBuf.getNextStream();
	}
    
    /** 
     * Runs the service request while holding the session lock, reporting
     * performance monitoring data when a perf collector is set.
     */
    public void requestService()
        throws IOException, ServiceException { 

	// Requests on one session run one at a time. A null ssnView throws NullPointerException here.
	synchronized (ssnView)
	{
	    IPSPerfTrans perftrans = null;
	    IPSPerfTransInst transinst = null;
	    IPSPerfParams p = null;
	    IPSPerfContexts c = null;
	    try
	    {
		// Add perfmon monitoring information, if the perfmon tracing is enabled
		if (getPSPerf() != null)
		{
		    // Create perf collector for application server request
		    perftrans = getPSPerf().newTransaction(1, 115, 20); 
		    p = perftrans.newParams();			// parameters
		    c = perftrans.newContexts();			// contexts
	    
		    PIAPerfEnv piaenv = null;
		    if (getPSPerfEnv() instanceof PIAPerfEnv)
		    {
			piaenv = getPSPerfEnv();
		    }
	    
		    // The instanceof test also rejects null, so with no perf env only the service-name
		    // context is set.
		    if (piaenv != null)
		    {
			// Set session id, client ip and service name as trace contexts 
			c.set(0, 3, piaenv.getSessionID());		// Session ID
			c.set(1, 2, piaenv.getClientIP());		// Client IP
		    }
		    
		    c.set(2, 6, sSvcName);		// Service Name
		    
		    // Start the monitoring, will stop when complete
		    transinst = perftrans.start(p, c, null);
		}
	    
		super.requestService();
	    }
	    finally
	    {
		// transinst is non-null only when a collector was set and start returned. Each report call
		// has its own catch, so one failure neither skips the rest nor replaces an exception
		// thrown by super.requestService.
		if (transinst != null)
		{
		    try { p.setCounter(0, SendBuf.getSize()); } catch(Exception e) {}
		    try { p.setCounter(1, RecvBuf.m_nLen); } catch(Exception e) {}
		    try { p.setCounter(2, getReturnCode()); } catch(Exception e) {}
		    try { p.setNumeric(3, (m_bPerfCallRetried ? 1L : 0L)); } catch(Exception e) {}
		    try { transinst.stop(m_nPerfStatus, p, c, m_sPerfData); } catch(Exception e) {}
		    
		    // Update network information to be sent with performance counter data if configured.
		    int totalBytes = SendBuf.getSize();
		    
		    // If service call was retried then double the amount of data sent.
		    if (m_bPerfCallRetried)
			totalBytes *= 2;
		    
		    totalBytes += RecvBuf != null ? RecvBuf.m_nLen : 0;
		    PerfDomainMonitor.updateJoltByteCount(totalBytes);
		}
	    }
	}
    }
    
    // ************************************************
    // Protected Methods - For use by Sub-Classes
    // ************************************************
    
    /**
     * This is where the class specific information is allowed to be 
     * written before the buffer is committed to it's parent stream.
     */
    protected void serializeRequest()
	throws IOException {
	
	// initialize the CTX
        WriteStream ctx = createWriteStream("CTX", lastSize* 2);
        		    
        // The puts are positional with no field tags. Their order is the CTX layout, so reordering
        // or inserting changes how every later value is read.
        ctx.putString(ssnView.getAcceptLanguage());
        ctx.putString(ssnView.getClientName());
        ctx.putString(ssnView.getOprId());
        ctx.putString(ssnView.getOprPswd());
        ctx.putString(ssnView.getLanguageCd());
        ctx.putBoolean(ssnView.isPwdExpired());
        ctx.putBin(ssnView.getCert());
        ctx.putInt(ssnView.getTraceSQL());
        ctx.putInt(ssnView.getTracePC());
        ctx.putInt(ssnView.getTracePPR());
        ctx.putInt(ssnView.getTracePIA());
        
        // For JavaClient support
        // See if we are to use AppServer Formatting
        if (! ssnView.getFormatOnAppServer())
        {
			// Flag 0 means no formatting block follows. Flag 1 is followed by the fixed defaults
			// and the user options.
			ctx.putInt(0);
        }
		else
		{
			// This is the only short in the block, so changing its type changes the width of
			// everything after it.
			short flag = 0;
			
			ctx.putInt(1);					// Use AppServer Format
			ctx.putShort(flag);				// Dynamic Drop Style
			ctx.putInt(0);					// Dynamic Date Order
			ctx.putInt(1);					// Dynamic Century Cut-Off
			ctx.putInt(0);					// Dynamic Time Format
			ctx.putInt(0);					// Dynamic Base Hour
			ctx.putString("$");				// Dynamic Currency Symbol
			ctx.putString("/");				// Dynamic Date Separator
			ctx.putString(":");				// Dynamic Time Separator
			ctx.putString("");				// Dynamic String
			ctx.putString(".");				// Decimal Separator
			ctx.putString(",");				// Grouping Separator
			ctx.putString("");				// DateTime Formatting String
			ctx.putString("");				// Time Formatting String
			ctx.putString("");				// DateTime Internal String
			// User options are written only inside the formatting block, so they are sent only
			// when formatting on the app server.
			serializeUserOptions(ctx);
       }

        // DateTime at signon
        // null string if no locale info
        ctx.putString(ssnView.getSignonDttm());
            
        // see if this view has any cached messages, if
        // so, add the CClearListManager obj to it.
        serializeCachedVersions(ctx);
        
        ctx.putString(ssnView.getAuthToken());      
        // The floor keeps a tiny CTX from shrinking the next starting size below 512 (256 * 2).
        lastSize = ctx.getSize();
        if (lastSize < 256)
	    lastSize = 256;
		 
		    
        // CTX is committed before the perfmon stream is added, so perfmon always follows CTX in
        // SendBuf.
        ctx.commitToParent();
        
		// Add perfmon monitoring information if specified
		serializePerfMonStream();
    }
	
    /**
	 * Obtains the cached messages for the view and adds them 
	 * to the CTX of the outgoing message.
	 * This object represents the versions of all the message that
	 * the client has for this view. The strman will query the 
     * catapp to see if any messages have changed since the version
     * given. If so, it adds those messages to the reply SMM Frame.
	 * @param ctx - WriteStream used to put info
	 */
    private void serializeCachedVersions(WriteStream ctx)
		        throws IOException {
		        
		// create the new CClearlistManager obj
		m_clearListManager = new CClearlistManager(ssnView.getCurrentAppServer());
		// A new manager is built on every serialize. getClearListManager returns null until the
		// first request has been serialized.
		m_clearListManager.serializeVersions(ctx);
    } // End serializeCachedVersions
    
    public CClearlistManager getClearListManager() {
        return m_clearListManager;
    }

	// add the user options to the context section
    protected void serializeUserOptions(WriteStream ctx)
        throws IOException {

		String sName;
        Hashtable userOpts = ssnView.getUserOptObjects();
        Enumeration keys = userOpts.keys();

		// A Hashtable holds no null values, so each counted key is written as a name/value pair
		// and the count matches. Pairs follow enumeration order, not insertion order.
		ctx.putInt(userOpts.size());

        while (keys.hasMoreElements()) {
	        sName = (String)keys.nextElement();
			String sValue = (String)userOpts.get(sName);
			
			if (sValue != null) {
				ctx.putString(sName);
				ctx.putString(sValue);
			}
		}
	}

	protected void serializePerfMonStream() 
		throws IOException {
		
        String corr = IPSPerf.getCurrentCorrelator();
        // The perfmon stream is added only for a non-empty correlator, so a missing or empty one
        // leaves no trace in the buffer.
        if (corr != null && !corr.equals(""))
        {
	        WriteStream perfmon = createWriteStream("perfmon", lastSize* 2);
	        perfmon.putString(corr);
	        perfmon.commitToParent();
	    }
	}

    protected void sendRequest()
        throws  JoltException, IOException {

	String loggerString; // only needed for logging and capture, skip when not used
	long entryTime = 0;
	boolean logEnabled = log.isEnabled();

	m_ServiceTime = 0;
	entryTime = System.currentTimeMillis();

        loggerString = "";
	if (logEnabled) {
		// switch capture state if it has changed
		// need to reset the changed state
		if (log.isCaptureStateChanged()) {
			// The marker is logged once per change; resetStateChange stops the next call from
			// logging it again.
			String sMessage = (log.isCaptureOn()) ? "----capture on-----" 
				: "----capture off----";
			log.log(sMessage);
			log.resetStateChange();
	    }
        	
        	// optimization - we really don't need this string except when logging
        	// or capturing.
        loggerString = toLoggerString();
        log.log(">>>> JOLT Service: " + loggerString);
    }
        	
	try {
	    int cnt = 0;
	    boolean retryThisRequest = false;
	    byte[] data;
	
	    // The buffer is committed once, before the loop, so a retry resends exactly the same
	    // bytes.
	    SendBuf.commit();
	    data =  SendBuf.getBuf();
	
	    // Try the request, at most twice
	    do {
		cnt++;
	  
		// Log a warning if doing a retry
		if (retryThisRequest) {
		    logger.error("Service failure of " + sSvcName + " for user " +
				ssnView.getLoginInfo().getOprId() +
				". Retrying the request.", 512);
		    retryThisRequest = false;
		    m_bPerfCallRetried = true;
		    m_sPerfData += "Retrying... ";
		}
		    	
		try {
		    // A fresh service object is built each attempt because a failed first attempt may have
		    // released or removed the session.
		    joltService =
			new JoltRemoteService(sSvcName,ssnView.getJoltSession());
            
		    joltService.setBytes(SERVICE_INPUT_PARAMETER, data, data.length);
		    
            if (log.isCaptureOn()) { 
                log.log("    ---- write to capture file ---");
                writeDebugDumpfile(data, loggerString);
            }
            
		} catch (ServiceException servex) {
		    // A failure while building or filling the service is never retried; the session is
		    // released and the exception rethrown.
		    ssnView.releaseSession();
		    logger.error(servex.getMessage(), 512);
		    
		    if ("".equals(ssnView.getCurrentAppServer()))
			logger.error("No Appserver available.", 512);
		    else
			logger.error(LAST_CONNECTED + ssnView.getCurrentAppServer(), 512);

			// This static message is shared across sessions. setAuthorizedTimeOutText fills it
			// only when it is null, so once set here it is not replaced there.
			NetUtils.authorizedTimeOutMsg = NO_APPSERVER;
            
		    // dump a stack trace to the console
		    new Throwable().printStackTrace();
            
		    m_nPerfStatus = 3;
		    m_sPerfData += "No appserver available. ";
		    
		    throw servex;
		}
            
		try {
		    joltService.call(null);    //-- MUST include null objectname
		} catch (ServiceException servex) {
		    issuePerfMonWarning(servex);
			
		    logger.error(servex.getMessage(), 512);
		    String errorMessage = buildErrorText(servex.getErrno());
		    logger.error(errorMessage, 512);
		    if ("".equals(ssnView.getCurrentAppServer()))
				logger.error("No Appserver available.", 512);
		    else
				logger.error(LAST_CONNECTED + ssnView.getCurrentAppServer(), 512);
		
		    servex.printStackTrace();
		
		    m_nPerfStatus = 3;
		    m_sPerfData += "Jolt ServiceException: Jolt Errno " + String.valueOf(servex.getErrno()) + " ";
		    
		    // With failure retry enabled, errno 6 is retried once after release. Errno 10 is never
		    // retried. Errno 100 removes the session and, with failure retry enabled, is retried once
		    // only for a SessionException that is not a timeout or a receive error. Any other errno
		    // is rethrown.
		    switch (servex.getErrno()) {
		    	case 6: // TPENOENT - invalid service request
		    	    ssnView.releaseSession();
		        	m_sPerfData += "JoltException.TPENOENT ";
		    	    // retry only if this was the very first try for this service
		    
		    	    if (cnt == 1 && retryFailedRequest) {
		            	 retryThisRequest = true;
		        	} else {
		        		throw servex;
		        	}
				// Leaving the switch without throwing lets the loop condition run the second
				// attempt.
				break;
	
		    	case 10:     // TPESVCERR - failed on the app server side
		    	    ssnView.releaseSession();
                    
                    /* Write Jolt Debug Dumpfiles if necessary */
                    if (ssnView.getLoginInfo().getDebugDumpFile()) {
                        writeDebugDumpfile(data);
                    }
             
					m_sPerfData += "JoltException.TPESVCERR ";
                    throw servex;
		    
		    	case 100:              // TPEJOLT - Jolt system error, lost session
		            ssnView.removeSession();
		    	    m_sPerfData += "JoltException.TPEJOLT ";
		    	    if (servex.toString().indexOf("bea.jolt.SessionException") != -1 &&
		    	    	servex.toString().indexOf("Timeout Error") < 0 &&
		    	    	servex.toString().indexOf("Connection recv error") < 0 &&
		    	    	retryFailedRequest &&
		    	    	cnt == 1) 
			           { retryThisRequest = true; } 
			           else { throw servex; }
				break;
	
	        	default:
	                    throw servex;
	    	} // switch(servex.getErrno())
		} catch (ApplicationException appex) {
	    	// A recycled server falls through with no throw and no retry, so the loop ends and the
	    	// reply is read from this attempt.
	    	if (appex.getApplicationCode() == ND.NET_URCODE_RECYCLED) {
				m_sPerfData += "Jolt Recycled. ";
				// if the server was starting then OK to go with this connection anyway
				// AppSvr already knows we didn't connect, don't need to release.
		    } else {
				// The error reply is parsed for its catalog text before the session is ended.
				setAuthorizedTimeOutText(appex, data);	
	        	ssnView.endSession();
                m_nPerfStatus = 3;
	        	m_sPerfData += "Jolt ApplicationException: ApplicationCode " + 
	        		String.valueOf(appex.getApplicationCode()) + " ";
				throw appex;
	    	}
		} catch (ThreadDeath td) {
	    	logger.warning("JoltService.call cancelled with " + td.getMessage(), 
					   512);
	    	ssnView.releaseSession();
	    	m_nPerfStatus = 3;
	    	m_sPerfData += "Jolt ThreadDeath";
	    	throw td;
		} // catch (ThreadDeath td)
    } while (cnt < 2 && retryThisRequest);    
	
	    // Reaching this point with cnt 2 means the second attempt did not throw.
	    if (cnt == 2) {
		logger.error(
			    "Successful retry of " + sSvcName + " for user " +
			    ssnView.getLoginInfo().getOprId(),
			    512);
	    }
	
	    // When the reply is null, RecvBuf and nRC keep their earlier values.
	    data = joltService.getBytesDef("PURCHASE", null);
		
	    if (data != null) {
	          RecvBuf = new RecvBuf(data);
	          nRC = RecvBuf.getReturnCode();
	    }
		
	    // Only the success path releases here; each failure path has already released, removed or
	    // ended the session.
	    ssnView.releaseSession();
	    m_nPerfStatus = 1;
	} finally {
	// calculate the time spent in this invocation
	m_ServiceTime = System.currentTimeMillis() - entryTime;
	if (logEnabled) {
	    log.log("<<<< JOLT Service: " + loggerString + ", duration=" + (System.currentTimeMillis() - entryTime));
	    	} // if
	} // finally 
    
    } // sendRequest

    /**
     * Creates a descriptive message based on the the Jolt exception specified by <i>errorcode</i>
     * provided by the Jolt engine.
     * @param errorCode Jolt error code returned by the Jolt engine.
     * @return Text describing the error that occured.
     */
    protected String buildErrorText(int errorCode) {
        String errorMessage = "There has been a DrariRex Server error. Please cancel your browser, log back in and retry the operation.";
        // The initial message is always overwritten, because the default branch covers every other
        // code. Errno 13 yields "...Try again later. Error Code:13".
        switch(errorCode) {
            case 3:     //-- non blocking call failed because of blocking condition
                errorMessage = "The service could not be sent because of a blocking condition within Jolt on the client";
                break;
            case 6:     //-- unable to find the requested service
                errorMessage = "Jolt cannot find the service.  Make sure the application server advertising this service is booted.";
                break;
            case 7:     //-- operating system call not successful
                errorMessage = "Service request failed.  An operation system resource limit has been reached on the application server. Contact your system administrator.";
                break;
            case 10:    //-- problem while in service
                errorMessage = "An error occurred on the application server within Jolt while running the service.  Cancel the current operation and retry.  If the problem persists contact your system administrator.";
                break;
            case 11:    //-- service failed while in execution
                errorMessage = "The service failed within the application server.  Look in theJolt log for more information";
                break;
            case 12:    //-- system error
                errorMessage = "A Jolt system error occurred while calling the service.  Look in the Jolt log for more information";
                break;
            case 13:    //-- Request timed out
                errorMessage = "The application server is busy and the request timed out. Try again later.";
                break;
            default:
                errorMessage = "A Jolt error has occurred while communicating with the Application server.  Cancel the current operation and retry.  If the problem persists contact your system administrator.";
                break;
		}    
		// add the error code.
		errorMessage += " Error Code:" + errorCode;
		return errorMessage;
    }


    protected void writeDebugDumpfile(byte[] data) {
        
        PSDebugDumpFileStream debugDumpFile;
        
        // Any failure is printed and swallowed, so a dump problem never interrupts the service
        // call.
        try { 
            debugDumpFile = new PSDebugDumpFileStream(getSession(), sSvcName, sSvcName, data, ssnView.getCurrentAppServer(), ssnView.getOprId());
            debugDumpFile.flush();
            debugDumpFile.close();

        } catch(Exception ex) {
            System.out.println("Exception thrown while attempting to write a Jolt Debug Dumpfile." + ex);
        }        
        debugDumpFile = null;
    }

    protected void writeDebugDumpfile(byte[] data, String longSvcName) {
        
        PSDebugDumpFileStream debugDumpFile;
        
        try { 
            debugDumpFile = new PSDebugDumpFileStream(getSession(), sSvcName, longSvcName, data, ssnView.getCurrentAppServer(), ssnView.getOprId());
            debugDumpFile.flush();
            debugDumpFile.close();

        } catch(Exception ex) {
            System.out.println("Exception thrown while attempting to write a Jolt Debug Dumpfile." + ex);
        }        
        debugDumpFile = null;
    }

    /* Parse out the msg from the smm_catalog, which
     * will be displayed with the request_reply message.
     */
   protected void setAuthorizedTimeOutText(ApplicationException appex, byte[] data){
    	
     // The cast requires the exception's object to be a JoltRemoteService. The data argument is
     // overwritten, so the caller's bytes are not used.
     JoltRemoteService service = (JoltRemoteService)appex.getObject();
     data = service.getBytesDef("PURCHASE", null);
     
     if (data != null) 
      {
	   try 
	    {
		// RecvBuf and nRC are replaced by the error reply.
		RecvBuf = new RecvBuf(data);
		nRC = RecvBuf.getReturnCode();
	   try 
	    {
	   ReadFrame frame = getFirstFrame("SMM.Catalog");
	// The loop ends only by exception; EOFException from getNextFrame is the normal end. Each
	// frame's first stream holds three ints before the text, and only the first text found is
	// kept.
	while (true)
	{
	    ReadStream stream = frame.getFirstStream(null);
	    stream.getInt();   // data_type
	    stream.getInt(); // data_size
	    stream.getInt(); // msg number
	    if (NetUtils.authorizedTimeOutMsg == null)
		NetUtils.authorizedTimeOutMsg = stream.getString();
	    frame = getNextFrame("SMM.Catalog");
	} // infinite loop
    } catch (EOFException eof)
      {
         if (Logger.isLoggable(PSLevel.FINER))
            logger.finer("handleMessages got EOF/Not found - OK", 512);
      }
    catch (IOException ioe)
      {
         if (Logger.isLoggable(PSLevel.FINE))
            logger.fine("UNEXPECTED: NetReqRepSvc.handleMessages caught: " +
			ioe.getMessage(), 512);
      }
	   } 
	   catch (IOException ioe)
	   {
         if (Logger.isLoggable(PSLevel.FINE))
            logger.fine("UNEXPECTED: NetReqRepSvc.handleMessages caught: " +
				ioe.getMessage(), 512);
	   }
   }
   return;
  }

    /**
     * Iterates through a frame looking for SMM messages to display.
     * @return <code>boolean</code> - the status returned by the last message handler call.
     */
    protected boolean handleMessages() {
	boolean retStatus = false;	// return code to be returned to caller
    	try {
       	    // When there is no SMM frame, the EOF path runs before the handler check. Without a
       	    // handler or frames the result is false; otherwise it is the last handler's result.
       	    ReadFrame frame = getFirstFrame("SMM");
    	    if (messageHandler == null) {
    	        if (Logger.isLoggable(PSLevel.FINER))
    	            logger.finer("Message not handled!  No handler installed!", 512);
		
		return retStatus;
            }
	    while (true) {
			retStatus = messageHandler.messageReceived(subClassName(), frame, this);
		
			// next SMM
			frame = getNextFrame("SMM");
	    } // infinite loop	
       	} catch (EOFException eof) {
    	    // ignore
    	    if (Logger.isLoggable(PSLevel.FINER))
            	logger.finer("handleMessages got EOF/Not found - OK", 512);
        } catch (IOException ioe) {
    	    if (Logger.isLoggable(PSLevel.FINE))
        	    logger.fine("UNEXPECTED: NetReqRepSvc.handleMessages caught: " +
    			ioe.getMessage(), 512);
    	} 
        return retStatus;
    }
    

    // ************************************************
    // Mutator/accesor methods
    // ************************************************
        
    /**
     * Sets the language this service will use to format data.
     * @param lang A data->string conversion shorthand (e.g. ENG)
     */
    public void setLanguage(String lang) { userLanguage = lang; }
    
    /**
     * Sets the time zone data for this service.
     * @param zone The zone (GMT/EST etc.)
     */
    public void setTimeZone(String zone) { userTimeZone = zone; }
    
    /** default return string
     */
    public String toLoggerString(){
    	StringBuffer buf = new StringBuffer();
    	buf.append(sSvcName);
    	buf.append(", oprId: ");
    	// A null session or operator id is shown as "(null)". A null service name is appended as
    	// "null".
    	buf.append((ssnView != null && ssnView.getOprId()!=null) ? ssnView.getOprId() : "(null)");
    	return buf.toString();
    }
    
    public void setFailureRetry(boolean retry)
    {
	retryFailedRequest = retry;
    }
    
    // PSPerf interface and APIs

    protected void setPSPerf(IPSPerf perf)
    {
	m_perf = perf;
    }

    protected IPSPerf getPSPerf()
    {
	return m_perf;
    }

    protected void setPSPerfEnv(PIAPerfEnv perfenv)
    {
	m_perfEnv = perfenv;
    }

    protected PIAPerfEnv getPSPerfEnv() 
    {
	return m_perfEnv;
    }

    private void issuePerfMonWarning(ServiceException servex)
	// Issues a PerfMon network error event for a failed service call.
    {
	// Any reporting failure is swallowed, so it never replaces the ServiceException being handled.
	if (m_perf == null)
	    return;

	try
	{
	    IPSPerfEvent ev = m_perf.newEvent(1, 500, 3);

	    IPSPerfParams p = ev.newParams();
	    p.setNumeric(0, m_perf.getCurrentTopInstanceID());		// current top transaction instance ID
	    p.setNumeric(1, servex.getErrno());					// Jolt error number
	    p.setString(6, servex.getMessage());

	    ev.send(p, null);
	}
	catch (Exception e)
	{
	}
    } 
	/**
	 * Milliseconds spent in the last sendRequest, including a failed one; 0 before the first call.
	 */
	protected long getServiceTime() {
		return m_ServiceTime;
	}
} // class NetReqRepSvc
