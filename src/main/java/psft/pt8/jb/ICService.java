/*
 * Runs one request and reply exchange with an application server for a page request, writing named
 * streams and frames and then reading the matching reply streams. serializeRequest writes
 * ICServiceReq, the PC globals, an optional SpecialBlob, the ICStatusBlock frame, PortalInfo and
 * the request object, plus an empty ICSwitchUser stream when the request's auth token differs from
 * the session's. deserializeReply records the returned state number in the shared JBStatusBlock,
 * fills a state blob from the reply frame, builds a ContentList, and copies content type, headers,
 * cookies and redirect onto the HTTP response. Getters expose these results afterwards.
 */
package psft.pt8.jb;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.zip.DataFormatException;

import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.adapter.IPSWriteCookieAdapter;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteFrame;
import psft.pt8.net.WriteStream;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PCGlobalRequestService;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSAuthToken;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PortalInfo;

/**
 * This child class of PCGlobalRequestService overrides deserialize and serialize methods to process
 * application specific data between the client and server. 
 *
 */
public class ICService extends PCGlobalRequestService implements JBConstants, BuildConstants {

    private String HTMLResponse = "";
    /**
     * Raw reply body read from ICPanelRep in deserializeReply; it is also stored on the current
     * state blob for non-script HTML or XML replies when state is kept.
     */
    byte[] HTMLResponseBin = null;
    /**
     * Per-window status block whose state blob list this service reads and updates; its element
     * number, target, portal info and pagelet name go into the request.
     */
    JBStatusBlock statusBlock = null;
    /**
     * State number of the incoming request, or -1 when that number is not positive;
     * serializeRequest only compares it with the blob's own number to log a mismatch.
     */
    int stateNum = -1;

    /**
     * Entries read from the ICContentList stream; stays null when the reply lists zero entries
     * rather than holding an empty list.
     */
    private ContentList contentelems;
    /**
     * Written as the final int of the ICServiceReq stream.
     */
    private int count;
    private Logger logger = Logger.getLogger();
    private String loggerMsg = null;

    private int nContentFromAppSrvCount = 0;  // This variable keep track of OnlineContent retrieved from the server for this Online request

 
  


    // Individual content package URLs.
    private String imageURL, cssURL, jsURL, chartURL;

    /**
     * Local directories handed to each ContentEntry; unlike the matching URLs they are not written
     * to the server.
     */
    private String imageDir, cssDir, jsDir, chartDir;

    private String helpURL = "";

    /**
     * These int settings go into ICServiceReq as ints, in the order serializeRequest puts them.
     */
    private int genExitHelp = 1;
    private boolean bConnectionInfo = true;
    private int nSSLRequired = 1;

    private int nByPassSignOn = 0;
    private int nEnableNewWindow = 0;//0 means false.  "1" (i.e. non null) signifies enabled. 
    private int maxSavedState;
    private int nTimezoneOffset;
    private int nSessionTimeout;
    private int nWarningTimeout;
    private int nProcessingWaitTime;
    private String expirePage_ContentName = "";
    private String startPageScript = "";
    private String timeoutWarningScript = "";
    private String langCd = "ENG";
    /**
     * Request type from the request; it selects the blob list in every status block call and, as
     * "Script", "ICScript" or "s", stops the HTML from being kept on a state blob.
     */
    private String icType = "";
    /**
     * Set true by deserializeHeaders when an Expires or Last-Modified header arrives; nothing here
     * clears it again.
     */
    private boolean cachingHeaderSet = false;
    /**
     * Set true by deserializeHeaders when a UsesPortalRelativeURL header arrives, whatever its
     * value.
     */
    private boolean usesPortalRelativeURLSet = false;
    private int nRelativeURL = 1;
    /**
     * Never null after the constructor; passed to every ContentEntry and written into
     * ICServiceReq.
     */
    private String authTokenDomain = "";
	private boolean runningInPortal = false;
	private int savedPageStateNum = -1;

    /**
     * On the request side, the blob whose contents fill the ICStatusBlock frame; deserializeReply
     * replaces it with the blob filled from the reply frame.
     */
    private JBStateBlob stateBlob = null;
    private JBStatusBlockList statusBlockList = null;

    /**
     * Current server of the session, rewritten by the constructor so that its first underscore
     * becomes a colon.
     */
    private String appServer = "";

    // If true, this service request also clears state.
    private boolean clearState = false;
    /**
     * Default until deserializeResponseObject sets it to contentType plus "; CHARSET=" plus
     * charSet; whether it contains "html" or "xml" decides HTML caching and the saved page state
     * number.
     */
    private String contentTypeValue = "text/html; CHARSET=UTF-8";

    // Size of the last stream and frame serialized (in bytes).
    static int lastSize = 128;

    /**
     * Like lastSize, these hold the last ICStatusBlock frame and SpecialBlob stream sizes, shared
     * by every instance; the next buffer starts at twice the value and the value never drops below
     * 64.
     */
    static int lastBlobSize = 128;
    static int lastOptionsSize = 128;

    /* ... Variables and Methods for PCP Perf Testing ......... */

	private boolean m_isPtpPerfTestPage = false;
	/**
	 * Timer strings read from the PTPerformanceTimers stream only when the perf test flag is set;
	 * null otherwise.
	 */
	private String m_ptp_C1TimerStr = null;
	private String m_ptp_C2TimerStr = null;
	/**
	 * When true, the reply frame is read into a fresh blob outside the status block and the HTML
	 * is not kept on any state blob.
	 */
	private boolean bNoState = false;
	/**
	 * Filled from the optional RedirectAnalyticServer stream; stays empty when the reply has none.
	 */
	protected String strRedirectAppServersURLS = "";

    /**
     * Constructor for ICService.
     */
    public ICService(NetSession sess, ICRequestInfo jbRequest, String imageURL, String imageDir,
        String cssURL, String cssDir, String jsURL, String jsDir,
        String chartURL, String chartDir, int nRelativeURL, JBStatusBlockList listGlobalBlocks, 
        JBStatusBlockList statusBlockList, JBStatusBlock statusBlock, JBStateBlob stateBlob, 
        String helpURL, String expirePage_ContentName, String startPageScript, 
        String timeoutWarningScript, String langCd, int genExitHelp, boolean bConnectionInfo,
        int nByPassSignOn, int nSSLRequired, int nEnableNewWindow, int maxSavedState, 
        int nTimezoneOffset, int nSessionTimeout, int nWarningTimeout, int nProcessingWaitTime, 
        String handlerFunction, IPSPerf perf, PIAPerfEnv perfenv, boolean bNoState) throws IOException {

        // Only the session, request, global blocks, handler and perf objects go to the base class;
        // the remaining arguments are copied into fields below.
        super(sess, jbRequest, listGlobalBlocks, handlerFunction, perf, perfenv);

        super.SetClearlistMessageHandler();
        
        m_isPtpPerfTestPage = false;
        m_ptp_C1TimerStr = null;
        m_ptp_C2TimerStr = null;

        appServer = sess.getCurrentAppServer();
        //convert to standard format
        int n = appServer.indexOf("_");
        // Only the first underscore changes, so "a_b_c" becomes "a:b_c"; a name without an
        // underscore is kept as is.
        if (n != -1) {
            appServer = appServer.substring(0, n) + ":" + appServer.substring(n+1, appServer.length());
        }
        this.imageURL = imageURL;
        this.imageDir = imageDir;
        this.cssURL = cssURL;
        this.cssDir = cssDir;
        this.jsURL = jsURL;
        this.jsDir = jsDir;
        this.chartURL = chartURL;
        this.chartDir = chartDir;
        this.statusBlock = statusBlock;
        this.stateBlob = stateBlob;
        this.helpURL = helpURL;
        this.genExitHelp = genExitHelp;
        this.bConnectionInfo = bConnectionInfo;

        this.expirePage_ContentName = expirePage_ContentName;
        this.startPageScript = startPageScript;
        this.timeoutWarningScript = timeoutWarningScript;
        this.langCd = langCd;
        this.nByPassSignOn = nByPassSignOn;
        this.nSSLRequired = nSSLRequired;
        this.nEnableNewWindow = nEnableNewWindow;
        this.maxSavedState = maxSavedState;
        this.nTimezoneOffset = nTimezoneOffset;
        this.nSessionTimeout = nSessionTimeout;
        this.nWarningTimeout = nWarningTimeout;
        this.nProcessingWaitTime = nProcessingWaitTime;
        this.nRelativeURL = nRelativeURL;
        // Zero or negative request state numbers are stored as -1.
        if (jbRequest.getStateNum() > 0)
            this.stateNum = jbRequest.getStateNum();
        else
        	this.stateNum = -1;
        		 
        this.authTokenDomain = jbRequest.getAuthTokenDomain();
        // A null domain becomes empty so that putString, ContentEntry and later string calls
        // always get a string.
        if (this.authTokenDomain == null) {
            this.authTokenDomain = "";
        }
        this.runningInPortal = jbRequest.getRunningInPortal();

        this.statusBlockList = statusBlockList;
        this.icType = jbRequest.getICType();
		this.bNoState = bNoState;
    }

    /**
     * Write the data for the request.
     * @exception IOException
     */
    @Override
    public void serializeRequest() throws IOException {
        
        // The language comes from state blob 1 of the global "LangCd" block and is applied before
        // the base class serializes, and only when its length is positive.
        JBStatusBlock sbkLangCd = m_listGlobalBlocks.getStatusBlock("LangCd");
        JBStateBlob   sbLangCd = sbkLangCd.getStateBlob(1);

        if (sbLangCd.getLangLength() > 0){
            setLanguage(sbLangCd.getLangData());
        }

        try {
            // The base class writes its streams first, so ICServiceReq and everything after it
            // follow them in the request.
            super.serializeRequest();
        
            // The buffer starts at twice the last ICServiceReq size; a previous 300-byte stream
            // gives a 600-byte start.
            WriteStream stream = createWriteStream("ICServiceReq", lastSize * 2);      

            // The stream carries no field names, so the order of these puts is the wire format;
            // moving one changes what every later value means to the reader.
            stream.putString(jbRequest.getUrlLoc());
            stream.putString(jbRequest.getNewWinUrlLoc());
            stream.putString(this.imageURL);
            stream.putString(this.cssURL);
            stream.putString(this.jsURL);
            stream.putString(this.chartURL);
            stream.putInt(this.nRelativeURL);
            stream.putString(this.helpURL);
            stream.putString(this.expirePage_ContentName);
            stream.putString(this.startPageScript);
            stream.putString(this.timeoutWarningScript);
            stream.putString(this.langCd);
            stream.putInt(this.genExitHelp);
            stream.putInt(this.nByPassSignOn);
            stream.putInt(this.nSSLRequired);
            stream.putInt(this.nEnableNewWindow);
            stream.putString(jbRequest.getBrowserType());
            stream.putString(jbRequest.getBrowserVersion());
            stream.putString(jbRequest.getBrowserPlatform());
            stream.putString(this.appServer);

            stream.putString(jbRequest.getBrowserCompression());
            stream.putInt(this.maxSavedState);
            stream.putInt(this.nTimezoneOffset);
            stream.putInt(this.nSessionTimeout);
            stream.putInt(this.nWarningTimeout);
            stream.putInt(this.nProcessingWaitTime);
            stream.putString(this.authTokenDomain);

            // Booleans are sent as 1 for true and 0 for false.
            stream.putInt((this.runningInPortal) ? (1) : (0));
            stream.putInt((jbRequest.m_bEnableAJAX) ? (1) : (0));
            stream.putInt((jbRequest.m_bEnableAJAXConsole) ? (1) : (0));
            stream.putInt((jbRequest.m_bEnableTypeAheadSuggestion) ? (1) : (0));

            stream.putInt((bConnectionInfo) ? (1) : (0));

            stream.putInt(statusBlock.getElementNum());
            stream.putString(statusBlock.getTarget());
    		// The session id goes out encrypted by PSHttpUtil.EncryptICSid, not in its plain form.
    		stream.putString(PSHttpUtil.EncryptICSid(jbRequest.getSessionId()));

            // The window name is "win" followed by the next element number, so a next number of 3
            // sends "win3".
            stream.putString("win"+statusBlockList.getNextElementNum());
            stream.putInt(count);
                    
            // The size is remembered for the next request's buffer; the floor of 64 keeps the next
            // start at 128 bytes or more.
            lastSize = stream.getSize();
            if (lastSize < 64)
                lastSize = 64;

            stream.commitToParent();

			serializePCGlobals();
		
            // For a cached pagelet a SpecialBlob stream carries 8999999, the blob id for state
            // 9000000 and the pagelet name; any exception here is logged and the request goes on
            // without it.
            if (jbRequest.isCachedPglt()) {
            	try {
            		WriteStream streamSB = createWriteStream("SpecialBlob", lastOptionsSize*2);
            		streamSB.putInt(9000000-1);
            		streamSB.putString(stateBlob.getIdForStateBlob(statusBlock, 9000000));
            		String pgltName = statusBlock.getPgltName();
            		if (pgltName == null) {
            			pgltName = ""; // never send null
            		}
            		streamSB.putString(pgltName);
            		
                    lastOptionsSize = streamSB.getSize();
                    if (lastOptionsSize < 64)
                        lastOptionsSize = 64;
            		streamSB.commitToParent();
            	} catch (Exception e) {
            		logger.error(e.getMessage(), 1);
            	}
            }
        	// The ICStatusBlock frame is written only for a non-empty blob on a non-cached
        	// pagelet; otherwise no frame is sent and only a diagnostic from doIDDALogging2 is
        	// logged at error level.
        	if (stateBlob != null && !stateBlob.isEmpty() && !jbRequest.isCachedPglt()) {
        		// A mismatch between the request's state number and the blob's number is only
        		// logged; the blob is sent regardless.
        		if (stateNum != stateBlob.stateNum) {
        			loggerMsg = PSHttpUtil.doIDDALogging2("ICService.serializeRequest()", jbRequest, null, jbRequest.getRequestObj(), icType, statusBlock);
        			logger.error(loggerMsg, 1);
        		}

            	if (Logger.isLoggable(PSLevel.FINER)) {
            		StringBuffer msg = new StringBuffer();
		    		msg.append("PIA CACHING DEBUG. stateblob is not null and is not empty.  num=");
            		msg.append(stateBlob.getstateNum()).append(" ELEMNUM=").append(statusBlock.getElementNum());
            		logger.finer(msg.toString(), 1);
            }
		    // Sized like the other buffers: twice the last frame size, with that size never below
		    // 64.
		    WriteFrame statusFrame = createWriteFrame("ICStatusBlock",lastBlobSize*2);
            stateBlob.serialize(statusFrame);
            lastBlobSize = statusFrame.getSize();
            if (lastBlobSize < 64)
                lastBlobSize = 64;
            statusFrame.commitToParent();

            if (Logger.isLoggable(PSLevel.FINER)) {
            	logger.finer("ICService::serializeRequest passing NON-EMPTY status block", 1);
            }
        } else {
            
            if (Logger.isLoggable(PSLevel.FINER)) {
                logger.finer("ICService::serializeRequest passing EMPTY status block", 1);
            }
            loggerMsg = PSHttpUtil.doIDDALogging2("ICService.serializeRequest()", jbRequest, null, jbRequest.getRequestObj(), icType, statusBlock);
            
            logger.error(loggerMsg, 1);
        }

        
        
        /*
         * Serialize portal information. 
         */
        PortalInfo pi = statusBlock.getPortalInfo();
        // PortalInfo is written on every request, including when the status block holds none.
        serializePortalInfo(pi);

        /*
         * Serialize customized request objects.
         */
        serializeRequestObject();

        /*
         * Perform the following logic only if an authToken is in the request
         * and it differs from the session's.
         */
        
        String sAuthToken = PSAuthenticator.getAuthTokenFromRequest(jbRequest);
        // The session's token is what the request token is compared against below.
        String sSessionAuthToken = getSession().getLoginInfo().getAuthToken();
            
        // The switch-user block runs only for a non-empty request token that differs from the
        // session token; no token or an equal token sends no ICSwitchUser stream.
        if ((sAuthToken != null) && (sAuthToken.length() != 0) && 
            (!sAuthToken.equals(sSessionAuthToken))) {
            
            PSAuthToken requestAuthToken = new PSAuthToken();
            PSAuthToken sessionAuthToken = new PSAuthToken();
            // Stays true when both tokens parse; a DataFormatException from either init clears it,
            // which skips the age check but still sends ICSwitchUser.
            boolean bCracked = true;
        
            /* Take the primary authToken apart. */
            
            try {
                requestAuthToken.init(sAuthToken);
                if ((sSessionAuthToken != null) && (sSessionAuthToken.length() != 0)) {
                    sessionAuthToken.init(sSessionAuthToken);
                }
            }
            catch (DataFormatException ex) {
                
                bCracked = false;
                
                StringBuffer msg = new StringBuffer("SwitchUser:");
                msg.append(" Token could not be cracked.");
                msg.append(" ").append(jbRequest.getRequestObj().getRemoteAddr());
                logger.info(msg.toString(), 65);
            }

            if (sAuthToken != null && sAuthToken.length() != 0 && 
            	sSessionAuthToken != null && sSessionAuthToken.length() != 0 && bCracked) {

                String sRequestIssuedBy = requestAuthToken.getIssuedBy();
                String sRequestIssuedOn = requestAuthToken.getIssuedOn();
                Date requestDate = requestAuthToken.getIssueDate();
                String sSessionIssuedBy = sessionAuthToken.getIssuedBy();
                String sSessionIssuedOn = sessionAuthToken.getIssuedOn();
                Date sessionDate = sessionAuthToken.getIssueDate();
                
                // Logs only when both tokens have the same issuer, ignoring case, and the request
                // token is strictly older: an earlier date, or the same date with a smaller
                // subsecond value, such as 3 against 7.
                if ((sRequestIssuedBy.equalsIgnoreCase(sSessionIssuedBy)) && 
                		((requestDate.compareTo(sessionDate) < 0) || 
                		 ((requestDate.compareTo(sessionDate) == 0)
                				 && requestAuthToken.getIssueSubsec() < sessionAuthToken.getIssueSubsec()))) {
                
                    StringBuffer msg = new StringBuffer("SwitchUser:");
                    msg.append(" Tokens were issued by the same host and the request token is older than the session token.");
                    msg.append(" ").append(jbRequest.getRequestObj().getRemoteAddr());
                    msg.append(" Request Token=").append(sRequestIssuedBy).append("/").append(sRequestIssuedOn);
                    msg.append("/").append(requestAuthToken.getPstokenOprId()).append("/");
                    msg.append(requestAuthToken.getOprLang());
                    msg.append(" Session Token=").append(sSessionIssuedBy).append("/").append(sSessionIssuedOn);
                    msg.append("/").append(sessionAuthToken.getPstokenOprId()).append("/");
                    msg.append(sessionAuthToken.getOprLang());
                    logger.info(msg.toString(), 65);
                }
            }
            // The empty ICSwitchUser stream is written whenever the tokens differ, whatever the
            // age check above found.
            WriteStream streamSwitch = createWriteStream("ICSwitchUser", 256);
            streamSwitch.commitToParent();
        }
        }
        catch (IOException e) {
    
            (new Throwable()).printStackTrace();
            // The stack trace is printed and the same exception rethrown, so the caller still sees
            // the failure.
            throw e;

        }
    }

    /**
     * @exception IOException
     */
    private void serializePortalInfo(PortalInfo pi) throws IOException {
    
        // write PortalInfo stream
        WriteStream streamPI = createWriteStream("PortalInfo", 2048);
        
        if (pi != null) {
            pi.serialize(streamPI);
        }
        // Incase nothing came from the DCR,
        // we still need to write PortalInfo, without content.
        else {
            (new PortalInfo()).serialize(streamPI);
        }
    
        streamPI.commitToParent();
    }

    /**
     * Clones the blob into a special state blob and stores it with this service's status block and
     * request; any exception is logged and swallowed, so callers never see a failure from here.
     */
    public void cloneAndCache(JBStateBlob stateblob) {
    
    		JBStateBlob specialBlob = null;
    
    		try {
    			specialBlob = stateblob.cloneToSpecialStateBlob();
    			specialBlob.storeInCache(statusBlock, jbRequest);
    
    			if (Logger.isLoggable(PSLevel.FINER) ){
    				logger.finer("PIA CACHING DEBUG.  JBStateBlob.cloneAndCache."
    						+ "  cloned and cached stateblob with id=" + specialBlob.getstateNum(), 1);
    			}
    		}
    		catch(Exception e) {
    			logger.error (e.getMessage(), 1);
    		}
    }
    /** 
     * Read the reply information.
     * @exception IOException
     */
    @Override
    public void deserializeReply() throws IOException {
    
        try {
            // ICPanelRep is read in this order: charset, redirect URL, state number, first saved
            // state number, then the body bytes.
            ReadStream stream = getFirstStream("ICPanelRep");
            charSet = stream.getString();

            redirectURL = stream.getString();
            if (redirectURL != null && !"".equals(redirectURL)) {
                redirectURL = absolutize(jbRequest.getRequestObj().getFullURI(), redirectURL);
            }

            // This local shadows the stateNum field, which keeps the request's number.
            int stateNum = stream.getInt();
            boolean isSpecialStateBlob = false;
            int firstSavedStateNum = stream.getInt();
            
            // 9000000 marks a cloned special blob; its number becomes the current "c" blob's
            // number plus one, except that 1 stays 1, so 4 becomes 5. A first saved number of
            // 9000000 takes the same value.
            if (stateNum==9000000) {
            	isSpecialStateBlob = true;
            	// derive the state number of the cloned state blob from the current one
            	stateNum = statusBlock.getCurrStateBlob("c").getstateNum();
            	stateNum = (stateNum != 1? stateNum + 1 : stateNum);
            	statusBlock.setLatestClonedStateNum(stateNum, "c");
            	if (firstSavedStateNum == 9000000) firstSavedStateNum = stateNum;
            }
            // clearBackStates gets the first saved number, and its result becomes clearState.
            clearState = statusBlock.clearBackStates(firstSavedStateNum, icType);

            // A blob is added for a new state number; when clearing did not already set
            // clearState, the result of the add sets it.
            if (statusBlock.getStateBlob(stateNum, icType) == null){
                boolean stateAdded = statusBlock.addJBStateBlob(stateNum, icType);
                if (!clearState) {
                	clearState = stateAdded;
                }
            }
            JBStateBlob currStateBlob = statusBlock.getStateBlob(stateNum, icType);

            HTMLResponseBin = stream.getBin();
        	// The previous blob's stored HTML, binary HTML and redirect URL are cleared when a
        	// previous blob exists.
        	JBStateBlob prevStateBlob = currStateBlob.prev;

			if (prevStateBlob != null) {
            	prevStateBlob.setHTMLResponse(null, null);
                prevStateBlob.setHTMLResponseBin(null, null);
                prevStateBlob.setRedirectURL(null);
            }

			// Globals follow ICPanelRep here, as they follow ICServiceReq on the request side.
			deserializePCGlobals();

			ReadFrame statusFrame = getFirstFrame("ICStatusBlock");
			// With bNoState the frame must still be read, but into a fresh JBStateBlob(1) that is
			// never added to the status block.
			if (!bNoState) {
				stateBlob = statusBlock.getStateBlob(stateNum, icType);
			} else { 
				stateBlob = new JBStateBlob(1);
			}
			stateBlob.deserialize(statusFrame);
			// Only special blobs are cloned into the cache; a failure is logged at FINE and the
			// reply goes on.
			if (isSpecialStateBlob) {
				try {
					cloneAndCache(stateBlob);
				} catch (Exception e) {
					if (Logger.isLoggable(PSLevel.FINE)) {
						logger.fine(e.getMessage(), 1);
					}
				}
			}

			if (Logger.isLoggable(PSLevel.FINER)) {
        		logger.finer("ICService::deseralizeReply got status Frame", 1);
			}

			ReadStream contentStream = getFirstStream("ICContentList");
			// Zero entries leave contentelems null.
			int imageCount = contentStream.getInt();
			contentelems = null;
			
			if (imageCount != 0) {
				contentelems = new ContentList(imageCount);

				// Each entry is read in this order: name, language, form name, version, format,
				// two shorts, keys, then the data bytes.
				for (int i=0; i<imageCount ; i++){
					String szImageName = contentStream.getString();
					String szImageLanguageCd = contentStream.getString();
					String szFormName = contentStream.getString();
					int nImageVersion = contentStream.getInt();
					String szContFmt = contentStream.getString();
					int nObjType = contentStream.getShort();
					int nContentType = contentStream.getShort();
					String szImageKeys = contentStream.getString();
					byte[] imageData = contentStream.getBin();
                
					ContentEntry c = new ContentEntry(szImageName, szImageLanguageCd, szFormName, nImageVersion, szContFmt, nObjType,
													  imageDir, cssDir, jsDir, chartDir, nContentType, szImageKeys, imageData, authTokenDomain, runningInPortal);

					// Entries rejected by checkAdd are still fully read, so the stream stays
					// aligned for the next entry.
					if (c.checkAdd()) {
						contentelems.addEntry(c);
					}
				}
			}
			// RedirectAnalyticServer is optional; the IOException raised when it is absent is
			// ignored and the field keeps its value.
			try {
			    ReadStream redirectAppServerStream = getFirstStream("RedirectAnalyticServer");
			    if (redirectAppServerStream != null) {
	                strRedirectAppServersURLS =  redirectAppServerStream.getString(); 
	                logger.info(new StringBuffer().append("RedirectAppServersURLS. =").append(strRedirectAppServersURLS).toString(),1);
			    }
			} catch (IOException e) {
			    // ignore if no redirect stream from app
			}
			// This sets contentTypeValue, so it must run before the HTML and saved-state checks
			// below.
			deserializeResponseObject();

			// HTML is kept on the current blob only for a non-script type whose content type value
			// contains "html" or "xml", so "text/html; CHARSET=UTF-8" qualifies and
			// "application/json; CHARSET=UTF-8" does not; an empty redirect is not stored.
			if (!(icType.equalsIgnoreCase("Script")) 
					&& !(icType.equalsIgnoreCase("ICScript")) 
					&& !(icType.equalsIgnoreCase("s")) 
			    	&& (contentTypeValue.indexOf("html") != -1 
		            || contentTypeValue.indexOf("xml") != -1)) { 
				if (!bNoState) {
					currStateBlob.setHTMLResponseBin(HTMLResponseBin, contentTypeValue);
					if (redirectURL != null) {
						if (!redirectURL.equalsIgnoreCase("")) {
							currStateBlob.setRedirectURL(redirectURL);
						}
					}
				}
			}

			// Unlike the check above, this ignores icType and bNoState: HTML or XML replies record
			// this state number and others record -1.
			if ((contentTypeValue.indexOf("html") == -1) && 
					(contentTypeValue.indexOf("xml") == -1)) {
					statusBlock.setSavedPageStateNum(-1, icType);
				} else {
					statusBlock.setSavedPageStateNum(stateNum, icType);
			}
			// After the reply is recorded, a user switch flagged by the base class resets the
			// status block's blob list.
			if (bUserSwitched) {
				statusBlock.resetBlobList();
			}
		}
		catch (IOException e) {
			(new Throwable()).printStackTrace();
			throw e;
		}
		
		// Timers are read after the main reply; a missing stream raises EOFException, which is
		// logged at FINE, while other IOExceptions propagate.
		if(getPtpPerfTestPage()) {
    
			try {
                ReadStream streamPTPerfTimer = getFirstStream("PTPerformanceTimers");
                m_ptp_C1TimerStr = streamPTPerfTimer.getString();
                m_ptp_C2TimerStr = streamPTPerfTimer.getString();
    
                if (Logger.isLoggable(PSLevel.FINER) ) {
                    logger.finer(new StringBuffer().append("PS Ping C1 timers : ").append(m_ptp_C1TimerStr).toString(), 1);
                    logger.finer(new StringBuffer().append("PS Ping C2 timers : ").append(m_ptp_C2TimerStr).toString(), 1);
                }
            }
            catch (EOFException e) {
                if (Logger.isLoggable(PSLevel.FINE) ) {
                    logger.fine("PS Ping Error: cannot find stream named \"PTPerformanceTimers\".", 1);
                }
            }
		}
    }

    
    /**
     * Read the response content type, headers, cookies and redirect URL.
     * @exception IOException
     */
    public void deserializeResponseObject() throws IOException {

        IPSResponseAdapter response = jbRequest.getResponseObj();
        
        try {
            ReadStream streamContentType = getFirstStream("ContentType");
            // An empty content type keeps the contentType already held by the base class.
            String strContentType = ConvertNull(streamContentType.getString());
        
            if (strContentType.length() > 0) {
                contentType = strContentType;
            }
        
            // Content type "text/html" with charset "UTF-8" gives "text/html; CHARSET=UTF-8".
            contentTypeValue = contentType + "; CHARSET=" + charSet;

            response.setContentType(contentTypeValue);
            
            ReadStream streamHeaders = getFirstStream("Headers");
            deserializeHeaders(streamHeaders, response);
            
            ReadStream streamCookies = getFirstStream("Cookies");
            deserializeCookies(streamCookies, response);
            
            /* use this redirect url if none was given before */
            ReadStream streamRedirectURL = getFirstStream("RedirectURL");
            String sRedirectURL = streamRedirectURL.getString();
            
            // This redirect is used only when ICPanelRep gave none, and it is resolved against
            // getUrlLoc rather than the full request URI.
            if ((sRedirectURL.length() > 0) && (redirectURL.length() == 0)) {
                
                redirectURL = absolutize(jbRequest.getUrlLoc(), sRedirectURL);
            }
        
        }
        catch (IOException e) {
            (new Throwable()).printStackTrace();
            throw e;
        }
    }

    /**
     * Read the response headers and set them on the response.
     * @param stream
     * @param response
     * @exception IOException
     */
    public void deserializeHeaders(ReadStream stream, IPSResponseAdapter response) throws IOException {
    
        String strName = "";
        String strValue = "";
        
        try {
        
            // The stream holds a count followed by that many name and value pairs; a count of zero
            // or less sets no headers.
            int nHeaders = stream.getInt();

            while (nHeaders-- > 0) {
                strName = ConvertNull(stream.getString());
                strValue = ConvertNull(stream.getString());

                response.setHeader(strName, strValue);
                
                // Header names are compared ignoring case for both caching flags.
                if (strName.equalsIgnoreCase("expires") || strName.equalsIgnoreCase("Last-Modified")) {
                    cachingHeaderSet = true;
                }
                if (strName.equalsIgnoreCase("UsesPortalRelativeURL")) {
                    usesPortalRelativeURLSet = true;
                }
            }
        }
        catch (IOException e) {
            (new Throwable()).printStackTrace();
            throw e;
        }
    }

    /**
     * Read the response cookies and add them to the response.
     * @param stream
     * @param response
     * @exception IOException
     */
    public void deserializeCookies(ReadStream stream, IPSResponseAdapter response) throws IOException {
    
        try {
            
            IPSWriteCookieAdapter cookie;
            
            // Each cookie has eight fields in this order: name, value, domain, max-age flag, max
            // age, path, secure flag, secure; a flag counts as true only when it is exactly 1.
            int nCookies = stream.getInt();

            while (nCookies-- > 0) {

                String strName = "";
                String strValue = "";
                String strDomain = "";
                boolean bSetMaxAge = false;
                int nMaxAge = -1;
                String strPath = "";
                boolean bSetSecure = false;
                boolean bSecure = false;
                
                strName = stream.getString();
                strValue = stream.getString();
                strDomain = stream.getString();
                bSetMaxAge = (stream.getInt() == 1 ? true : false);
                nMaxAge = stream.getInt();
                strPath = stream.getString();
                bSetSecure = (stream.getInt() == 1 ? true : false);
                bSecure = (stream.getInt()== 1 ? true : false);

                cookie = response.createCookie(strName);
                cookie.setValue(strValue);
                
                // An empty domain falls back to the request's auth token domain, and when that is
                // null or empty no domain is set.
                if (0 != strDomain.compareTo("")) {
                    cookie.setDomain(strDomain);
                }
                else
                {
                    strDomain = jbRequest.getAuthTokenDomain();
                    
                    if ((strDomain!=null)&&(0 != strDomain.compareTo("")))
                        cookie.setDomain(strDomain);
                }
                // Max age and secure are applied only when their flags were 1; an empty path is
                // not set either.
                if (bSetMaxAge) {
                    cookie.setMaxAge(nMaxAge);
                }
                if (0 != strPath.compareTo("")) {
                    cookie.setPath(strPath);
                }
                if (bSetSecure) {
                    cookie.setSecure(bSecure);
                }

                response.addCookie(cookie);
            }
        }
        catch (IOException e) {
        
            (new Throwable()).printStackTrace();
            throw e;
        }
    }

    /**
     * Gets the contentelems.
     * @return Returns a ContentList
     */
    public ContentList getContentList() {
        // Null when the reply listed no content entries.
        return contentelems;
    }

	public int getContentRetrievedCount() {
		return nContentFromAppSrvCount;
	}

	public void setContentRetrievedCount(int n) {
		nContentFromAppSrvCount = n;
	}
    /**
     * Gets the HTMLResponse.
     * @return Returns a String
     */
    public String getHTMLResponse() {
        return HTMLResponse;
    }

    /**
     * Gets the HTMLResponseBin.
     * @return Returns a byte[]
     */
    public byte[] getHTMLResponseBin() {
        return HTMLResponseBin;
    }

	public String getCharSet() {
		return charSet;
	}
	
	public String getRedirectURL() {
		return redirectURL;
	}

    public String getContentType() {
        return contentType;
    }

    public boolean isCachingHeaderSet() {
        return cachingHeaderSet;
    }

    public boolean isPortalRelativeURLSet() {
        return usesPortalRelativeURLSet;
    }

    public boolean isClearState() {
        return clearState;
    }

    /**
     * These delegate to the status block, so they report its state at call time, including changes
     * made by deserializeReply.
     */
    public boolean refreshHPPagelet() {
        return statusBlock.refreshHPPagelet();
    }    

    public boolean refreshPagelet() {
        return statusBlock.refreshPagelet();
    } 

    public String getPgltName() {
        return statusBlock.getPgltName();
    }

    public String getPortalServletURI() {
        return statusBlock.getPortalServletURI();
    }

    public String getPortalName() {
        return statusBlock.getPortalName();
    }
    private static boolean isAbsoluteURL(String url) {
        int nProtocol = url.indexOf("://");
        int nFirstSlash = url.indexOf("/");
        int nFirstColon = url.indexOf(":");

        if (nProtocol == -1) {
        	return false;
        }
        if (nFirstSlash < nProtocol) {
            return false;
        }
        if (nFirstColon < nProtocol) {
          return false;
        }
        if (nProtocol > 8) {
            return false;
        }
        return true;
    }
    /**
     * Absolute URLs come back unchanged; others are resolved with java.net.URL against the
     * reference, and a malformed reference or URL is logged and the raw URL is returned.
     */
    private String absolutize(String strReference, String url) {

        String strReturn = null;

        try {

            if (isAbsoluteURL(url)) {
                return url;
            }

            URL urlReference = new URL(strReference);
            URL absoluteURL = new URL(urlReference, url);
            strReturn = absoluteURL.toExternalForm();
            
        } catch (MalformedURLException e) {
            logger.error(new StringBuffer().append("malformed URL in redirect").append(e.getMessage()).toString(), 1);
            strReturn = url;
        }
        return strReturn;
    }

    /* accessor methods for PCP perf testing */
    public String getPtp_C1TimerStr() {
        return m_ptp_C1TimerStr;
    }
    
    public String getPtp_C2TimerStr() {
        return m_ptp_C2TimerStr;
    }
    
    /**
     * Returns the value just stored.
     */
    public boolean setPtpPerfTestPage(boolean bValue) {
        m_isPtpPerfTestPage = bValue;
        return m_isPtpPerfTestPage;
    }
    
    public boolean getPtpPerfTestPage() {
        return m_isPtpPerfTestPage;
    }
    
	/**
	 * After deserializeReply this is the blob filled from the reply frame, which is a detached one
	 * when bNoState is true.
	 */
	public JBStateBlob getStateBlob() {
		return stateBlob;
	}    

	public JBStatusBlockList getStatusBlockList() {
		return statusBlockList;
	}    

	public JBStatusBlock getStatusBlock() {
		return statusBlock;
	}    

	public String getRedirectAppServersURLS() {
		return strRedirectAppServersURLS;
	}    
}
