package psft.pt8.jb;

import bea.jolt.ApplicationException;
import bea.jolt.JoltException;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.rmi.server.UID;
import java.util.Properties;

import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.gen.PsftAppServerReservationException;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.ExternalConnectInfo;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetSession;
import psft.pt8.net.NetUtils;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSProperties;
import psft.pt8.util.PortalInfo;

/**
 * This class defines the API for JBean.
 */
public class JBEntry
    implements JBConstants, BuildConstants, Serializable {

  /**
	 * The Net Session. 
   */
  private NetSession objSession = null;  
  /**
 * The jb api. 
 */
	private JBAPI jbAPI = new JBAPI();  // JBAPI instance
  /**
 * The html util. 
 */
	private HtmlUtil htmlUtil = new HtmlUtil();  // HtmlUtil instance
  /**
	 * The properties.
   */
  private PSProperties properties = new PSProperties();
  /**
	 * The m_list global blocks. 
   */
  private JBStatusBlockList m_listGlobalBlocks = new JBStatusBlockList();

  /**
	 * The status block list. 
   */
  private JBStatusBlockList statusBlockList = new JBStatusBlockList();

  /**
 * The image dir. 
 */
	private String imageDir = "";
  /**
 * The image url. 
 */
	private String imageURL = "";
  /**
 * The css dir. 
 */
	private String cssDir = "";
  /**
 * The css url. 
 */
	private String cssURL = "";
  /**
 * The js dir. 
 */
	private String jsDir = "";
  /**
 * The js url. 
 */
	private String jsURL = "";
  /**
	 * The chart dir.
   */
  private String chartDir = "";
  /**
 * The chart url. 
 */
	private String chartURL = "";
  /**
 * The help url. 
 */
	private String helpURL = "";
  /**
	 * The expire page content name. 
   */
  private String expirePage_ContentName = "";
  /**
 * The start page script. 
 */
	private String startPageScript = "";
/**
 * The time out warning script. 
 */
private String timeoutWarningScript = "";	

  /**
 * The n SSL required. 
 */
	private int nSSLRequired = 0;
/**
 * The n by pass sign on. 
 */
private int nByPassSignOn = 0;
/**
 * The n enable new window. 
 */
private int nEnableNewWindow = 0;
  /**
	 * The generate exit help. 
   */
  private int genExitHelp = 1;
  /**
 * The max saved state. 
 */
	private int maxSavedState = 5;
/**
 * The b connection info. 
 */
private boolean bConnectionInfo = true;
/**
 * The n time zone offset. 
 */
private int nTimezoneOffset = -1;
  /**
 * The n session timeout. 
 */
	private int nSessionTimeout = 1200; //default to 20 min
  /**
 * The n warning timeout. 
 */
	private int nWarningTimeout = 1080; //default to 18min
  /**
	 * The n processing wait time. 
   */
  private int nProcessingWaitTime = 3000; //default to 3000millisec
  /**
	 * The n status block timeout.
   */
  private int nStatusBlockTimeout = 0;

  private String languageCd = "ENG";
  private String attachDir = "";
  private String attachFile = "";
  private String SSTokenValue = "";


  private boolean bMakeACopy = false;
  private int  nRelativeURL = 1;

  private ContentList chartList = null;
	
	
  private boolean foundStateBlob = true;
  private int overWriteStateNum = -1;

  private String rptOutDestFormat = "";
  private String psToken = "";
  private String boeRptInst = "";
  private String boeCMS = "";
  private String boeDomain = "";

  private Logger logger = Logger.getLogger();

  /**
   * Creates the JBEntry class.
   */
  public JBEntry() {
    // These three global blocks must exist before a session is built with this list.
    // connectWithBlob adds the same three again to its new list.
    m_listGlobalBlocks.addJBStatusBlock(
      "PcmObjects", 1, maxSavedState,
      false, null);
    m_listGlobalBlocks.addJBStatusBlock(
      "PcmGlobals", 1, maxSavedState,
      false, null);
    m_listGlobalBlocks.addJBStatusBlock(
      "LangCd", 1, maxSavedState,
      false, null);
  }
  /**
   * 
   * This is used to get content object as servlet, to save as a file in server
   * 
   **/
  public void readWriteImage(String sUrl, String dir,
                 String imageNameIn, String imageNameOut) {

    try {
      URL urlIn =
          new URL(sUrl + imageNameIn );
      // The whole response is read in 4096-byte chunks. available() reports only what is buffered,
      // so it cannot be used to size the image.
      BufferedInputStream ins = new BufferedInputStream(urlIn.openStream());
      // read the whole stream, available() only reports the buffered part
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = ins.read(chunk)) != -1) {
        buffer.write(chunk, 0, n);
      }
      byte[] p1 = buffer.toByteArray();
      ins.close();
      // The output file name is imageNameOut inside dir. The URL is sUrl and imageNameIn joined
      // with no separator added.
      File outFile = new File(dir, imageNameOut);
      outFile.canWrite();
      FileOutputStream outFileOutput = new FileOutputStream(outFile);
      outFileOutput.write(p1);
      outFileOutput.flush();
      outFileOutput.close();

    } catch (Exception e) {
    }
  }

  /**
   * Sets the directories and URLs used for content by this JBean.
   *
   * @param imageFileSys a <code>String</code> specifying the path for all 
   * the images in file system
   * @param imageURL a <code>String</code> specifying URL for serving images
   * to clients
   * @param styleSheetFileSys a <code>String</code> specifying the path 
   * for all the css files in file system
   * @param jsFileSys a <code>String</code> specifying the path for 
   * all the js files in file system
   * @param chartFileSys a <code>String</code> specifying the path
   * for all the chart files in file system.
   */
  public void setContentDir(String imageFileSys, String imageURL,
                String styleSheetFileSys, String styleSheetURL,
                String jsFileSys, String jsURL,
                String chartFileSys, String chartURL,
                boolean bMakeACopy, boolean bRelativeURL) {

    imageDir = imageFileSys;
    this.imageURL = imageURL;
    cssDir = styleSheetFileSys;
    cssURL = styleSheetURL;
    jsDir = jsFileSys;
    this.jsURL = jsURL;
    chartDir = chartFileSys;
    this.chartURL = chartURL;
    this.bMakeACopy = bMakeACopy;
    // Stored as 1 or 0, because ICService takes an int flag.
    if (bRelativeURL)
      nRelativeURL = 1;
    else
      nRelativeURL = 0;
      
  }
  
  
  /**
   * To set the expire page content name and the start page and
   * timeout warning scripts.
   *
   * @param expirePage_ContentName a <code>String</code> specifying the name for an
   * expiration page
   */
  public void setContentNames(String expirePage_ContentName, 
								String startPageScript, String timeoutWarningScript) {
    this.expirePage_ContentName = expirePage_ContentName;
    this.startPageScript = startPageScript;
    this.timeoutWarningScript= timeoutWarningScript;		
  }

  /**
   * Set the top level directory for HTML (help) URL
   *
   * @param helpURL a <code>String</code> specifying the top level directory for help
   */
  public void setHelpUrl(String helpURL) {
    this.helpURL = helpURL;
  }

  public void setNoExitHelp(boolean noExitHelp){

      if (noExitHelp)
          genExitHelp = 0;
      else
          genExitHelp = 1;
  }

	/**
	 * 
	 * Use to set connection information
	 * 
	 */
	public void setConnectionInfo(boolean bConnectionInfo ) {
		this.bConnectionInfo = bConnectionInfo;
	}



	/**
	 * 
	 * Use to set enable new window
	 * 
	 */
	public void setEnableNewWindow(boolean bEnableNewWindow ) {
		
		if (bEnableNewWindow)
			this.nEnableNewWindow = 1;
		else
			this.nEnableNewWindow = 0;		
	}



	/**
	 * 
	 * Use to set bypass sign on
	 * 
	 */
	public void setByPassSignOn(boolean bByPassSignOn) {
		
		if (bByPassSignOn)
			this.nByPassSignOn = 1;
		else
			this.nByPassSignOn = 0;		
	}


	/**
	 * 
	 * Use to set SSL required
	 * 
	 */
	public void setSSLRequired(boolean bSSLRequired) {
		
		if (bSSLRequired)
			this.nSSLRequired = 1;
		else
			this.nSSLRequired = 0;		
	}


	/**
	 * 
	 * Use to set maximum State Saved
	 * 
	 */
	public void setMaxStateSaved(String maxSavedState) {
		
		// Integer.valueOf throws NumberFormatException for null or non-numeric text, and the old
		// value is then kept. The new limit reaches the global blocks only on the next connect.
		this.maxSavedState = Integer.valueOf(maxSavedState).intValue();		
	}


	/**
	 * 
	 * Use to set timezone offset
	 * 
	 */
	public void setTimezoneOffset(String timezoneOffset) {
		
		// Integer.valueOf throws NumberFormatException for null or non-numeric text. -1 is the
		// value before any call.
		this.nTimezoneOffset = Integer.valueOf(timezoneOffset).intValue();		
	}
	
	

  /**
   * To set times for session timeout.
   * @param nSessionTimeout - nSessionTimeout
   * @param nWarningTimeout - nWarningTimeout
   * @param nProcessingWaitTime - nProcessingWaitTime
   * @param nStatusBlockTimeout - nStatusBlockTimeout
   */
  public void setSessionTimeout(int nSessionTimeout,
                    int nWarningTimeout,
                    int nProcessingWaitTime,
                    int nStatusBlockTimeout) {

    this.nSessionTimeout = nSessionTimeout;
    this.nWarningTimeout = nWarningTimeout;
    this.nProcessingWaitTime = nProcessingWaitTime;
    this.nStatusBlockTimeout = nStatusBlockTimeout;


    // Both lists are replaced on connect, so this needs to be called after connecting to reach the
    // live lists.
    statusBlockList.setStatusBlockTimeout(nStatusBlockTimeout);
    m_listGlobalBlocks.setStatusBlockTimeout(nStatusBlockTimeout);

  }

  /**
   * To set user request information including IC Type.
   * @param userId - user ID
   * @param urlLoc - HTTP request like "EMPLID,A"
   * @return ICRequestInfo request information with the service name set
   * @throws Exception
   */

  public ICRequestInfo SetRequestInfo(IPSRequestAdapter request,IPSResponseAdapter response,
                     String urlLoc, String browserType, String browserVersion,
                     String browserPlatform, String browserCompression, String authTokenDomain,boolean bRunningInPortal, 
           String userId, String acceptLanguage,
           int nIDDA, String sessionId, boolean enableAJAX, boolean enableAJAXConsole, boolean enableTypeAheadSuggestion)
               throws Exception {

    ICRequestInfo jbRequest = new ICRequestInfo(request, response, urlLoc, browserType, browserVersion, 
                        browserPlatform, browserCompression, authTokenDomain, bRunningInPortal, 
             userId, nIDDA, sessionId,
             enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);

    // Requires a connected session, because objSession is set only by connectWithBlob or
    // setSession.
    objSession.getLoginInfo().setAcceptLanguage(acceptLanguage);

    String strICType = jbRequest.getICType();

    // IC types are matched without regard to case. Any type not listed, including an empty one, is
    // served as ICPanel. "tr" is compared as a whole string, so it never matches "t".
    if (strICType.equalsIgnoreCase("Panel") || strICType.equalsIgnoreCase("ICPanel") || strICType.equalsIgnoreCase("c")) {
      jbRequest.setServiceName("ICPanel");
    }
    else if (strICType.equalsIgnoreCase("Script") || strICType.equalsIgnoreCase("ICScript") || strICType.equalsIgnoreCase("s")) {
      jbRequest.setServiceName("ICScript");
    }
    else if (strICType.equalsIgnoreCase("h")) {     //default homepage 
      jbRequest.setServiceName("HomepageT");
    }
    else if (strICType.equalsIgnoreCase("t")) {     // browser templates
      jbRequest.setServiceName("Template");
    }
    else if (strICType.equalsIgnoreCase("Query") || strICType.equalsIgnoreCase("ICQuery") || strICType.equalsIgnoreCase("q")) {
      jbRequest.setServiceName("ICQuery");
    }
    else if (strICType.equalsIgnoreCase("Nav") || strICType.equalsIgnoreCase("ICNav") || strICType.equalsIgnoreCase("n")) {
      jbRequest.setServiceName("ICNav");
    }
    else if (strICType.equalsIgnoreCase("WorkList") || strICType.equalsIgnoreCase("ICWorkList") || strICType.equalsIgnoreCase("w")) {
      jbRequest.setServiceName("ICWorkList");
    }
    else if (strICType.equalsIgnoreCase("LifeEvent") || strICType.equalsIgnoreCase("ICLifeEvent") || strICType.equalsIgnoreCase("l")) {
      jbRequest.setServiceName("ICLifeEvent");
    }
    else if (strICType.equalsIgnoreCase("Tree") || strICType.equalsIgnoreCase("ICTree") || strICType.equalsIgnoreCase("tr")) {
      jbRequest.setServiceName("ICTree");
    }
    else {
      //use ICPanel as default
      jbRequest.setServiceName("ICPanel");
    }
    return (jbRequest);
  }



  /**
   * To serve user request.
   * @param jbRequest - request information, including target and HttpRequest
   * @return ICService the service that handled the request
   * @throws JoltException,IOException
   */
  public ICService processRequest(ICRequestInfo jbRequest, JBResult result,
                  boolean bIsPerfTestPage, IPSPerf perf, PIAPerfEnv env, boolean createCacheBlobOnly)
              throws JoltException, IOException {

    if (jbRequest == null) {
      result.setError("http request information has not been set" );
      return null;
    }

    JBStatusBlock statusBlock = getRequestedStatusBlock(jbRequest);

    // if just caching state blob, then need to mark status block as hprequest
    if (createCacheBlobOnly) {
      statusBlock.setHPPagelet(jbRequest.isHPPagelet());
      statusBlock.setPgltName(jbRequest.getPgltName());
    }
        
    boolean bNoState = isNoState(jbRequest);

    overWriteStateNum = -1;
    JBStateBlob stateBlob = null;
    if (!bNoState) {
      // getRequestedStateBlob resets foundStateBlob, so isStateBlobFound must be read right after
      // it. A null blob is allowed when it was found. Only a cache miss makes the request return
      // null without running a service.
      stateBlob = getRequestedStateBlob(jbRequest, statusBlock);
      if (stateBlob == null && (!isStateBlobFound())) {
        return null;
      }
    }

    ICService service = null;

    // The loop runs once per app server. When the service asks for a redirect, the status block
    // list, state blob and status block it produced are carried over, the Jolt session is ended,
    // the login info is pointed at the new server, and the same request is sent again there. It
    // leaves only when no redirect URL comes back.
    while (true) {

      // Requests that share a status block run one at a time. After a redirect, statusBlock may be
      // a different object, so the next pass locks that one instead.
      synchronized(statusBlock) {

        service = new ICService(objSession, jbRequest,
                    imageURL, imageDir,
                    cssURL, cssDir,
                    jsURL, jsDir,
                    chartURL, chartDir,
                    nRelativeURL,
                    m_listGlobalBlocks,
                    statusBlockList,
                    statusBlock, stateBlob,
                    helpURL,
                    expirePage_ContentName,
					startPageScript,timeoutWarningScript,
                    languageCd, genExitHelp, bConnectionInfo, nByPassSignOn, nSSLRequired, 
					nEnableNewWindow, maxSavedState, nTimezoneOffset,
                    nSessionTimeout, nWarningTimeout,
                    nProcessingWaitTime, jbRequest.getServiceName(), perf, env,
                    bNoState);

        // -1 means "no overwrite". getRequestedStateBlob sets a real value only on the cache path,
        // and it resets the value to -1 on every call. This line relies on that call having run
        // earlier in the same request.
        if (overWriteStateNum != -1)
          service.setOverWriteStateNum(overWriteStateNum);

        service.setPtpPerfTestPage(bIsPerfTestPage);

        service.requestService();

        ContentList clist = service.getContentList();

        if (clist != null && (clist.size() > 0)) {
          service.setContentRetrievedCount(clist.size());
          GetContentObjService serviceContent = new GetContentObjService(objSession,
                                          imageURL, imageDir,
                                          cssDir,
                                          jsDir,
                                          clist, bMakeACopy, perf, env);

          serviceContent.requestService();

          int count = 0;

          for (int i = 0; i < clist.size(); i++) {
            ContentEntry c = (ContentEntry) clist.elementAt(i);
            // Objects of type 0 with no bytes are counted and fetched later in one
            // GetAppImagesService call. Type 7 entries are written to chartDir. Their bytes are
            // dropped before they are kept in chartList, so disconnect can delete the files
            // without holding the data.
            if (c.nObjType == JBConstants.MGR_NULL) {
              if (c.imageData.length == 0) {
                count++;
              }
              else {
                if (c.getContentType() == JBConstants.eCRM_CONTTYPE_CHART)
                {
                  c.writeEntry(chartDir, bMakeACopy, c.nVersionNum, c.imageData, null);
                  if (chartList == null) {
                    chartList = new ContentList(10);
                  }
                  c.clearImageData();
                  chartList.addEntry(c);
                }
                else {
                  c.writeEntry(imageDir, bMakeACopy, c.nVersionNum, c.imageData, null);
                }
              }
            }
          }

          // Get application images for entries that came back without data
          if (count > 0) {
            // count tells the service how many entries in clist still lack data.
            GetAppImagesService serviceAppImages = 
				new GetAppImagesService(objSession,
					imageDir, clist, count, bMakeACopy);
            serviceAppImages.requestService();
          }
        }

        // now check if we need to be redirected to another app server.
        String strRedirectAppServersURLS = service.getRedirectAppServersURLS();
        if (!"".equals(strRedirectAppServersURLS)) {

          // These three must be taken from the service before the session is ended, so the retry
          // keeps the state the first server built up.
          statusBlockList = service.getStatusBlockList();
          stateBlob       = service.getStateBlob();
          statusBlock     = service.getStatusBlock();
          

          // need to change the URL

          String realAppServer = NetSession.getServerURL(strRedirectAppServersURLS, "");
          // first end the current session
          objSession.getJoltSession().endSession();
          // change server URL in NetSession object
          objSession.getLoginInfo().setServerURL(realAppServer);

          // now we new a JBAPI object and set the serverURL in it
          jbAPI = null;
          // The new JBAPI gets the redirect server's URL. connectWithBlob instead stores the
          // caller's appServer string, not the URL built from it.
          jbAPI = new JBAPI();
          jbAPI.serverURL = realAppServer;
          continue;
        }

        break;

      } // synchronized(statusBlock)
    } // while (true)
        

    return(service);
  }



  /**
   * This method get the right status block for user request
   *   based on the target name. If the target is not available,
   *   a new status block will be added into the status block list and
   *   the new block will be returned.
   *
   * @param jbRequest request information sent by a client
   *
   * @return status block
   */
  public synchronized JBStatusBlock getRequestedStatusBlock(ICRequestInfo jbRequest) {

    JBStatusBlock statusBlock = null;

    String strICType = jbRequest.getICType();

    // Script, homepage ("h") and template ("t") requests share the "empty" block. If none is
    // listed, a throwaway block with element -1 is built. It is never added to the list, so each
    // such request gets a fresh one.
    if (strICType.equalsIgnoreCase("Script") || strICType.equalsIgnoreCase("ICScript") || strICType.equalsIgnoreCase("s") ||
      strICType.equalsIgnoreCase("h") || strICType.equalsIgnoreCase("t")) {
      statusBlock = statusBlockList.getStatusBlock("empty", null,
                                                   1,
                                                   "c");
      if(statusBlock == null)
        statusBlock = new JBStatusBlock(-1, "empty", maxSavedState, jbRequest.getPortalInfo());
      return(statusBlock);
    }


    int elementNum = -1;
    int stateNum   = 1;

    if (jbRequest.getStateNum() > 0) {
      stateNum   = jbRequest.getStateNum();
    }

    // first off all, try targetName
    if (jbRequest.getTarget().length() > 0 ||
      jbRequest.getElementNum() != -1) {
      statusBlock = statusBlockList.getStatusBlock(jbRequest.getTarget(),
                                                   jbRequest.getPortalInfo(),
                                                   jbRequest.getElementNum());
    }
    if (statusBlock == null && (jbRequest.getTarget() == null || 
        jbRequest.getTarget().length() == 0)) {

      statusBlock = statusBlockList.getStatusBlock(
                                         "main");

    }


    if (statusBlock == null) {
      PortalInfo pi = jbRequest.getPortalInfo();
      if (pi != null) {
        pi.setHPPagelet(jbRequest.isHPPagelet());
        pi.setPgltName(jbRequest.getPgltName());
        pi.setPortalServletURI(jbRequest.getPortalServletURI());
      }
      // A new block normally takes element 0. An explicit new-window number wins over that. In a
      // portal, a different portal host node or portal name on block 0 moves the new block to the
      // next free element number, so the two portals do not share state.
      if (jbRequest.getNewWinNum() != -1) {
        elementNum = jbRequest.getNewWinNum();
      }
      else if (pi != null) {
        elementNum = 0;
        JBStatusBlock zeroStatusBlock = statusBlockList.getStatusBlock(elementNum);
        if (zeroStatusBlock != null) {
	        String zeroPortalHostNode = null;
	        String zeroPortalName = null;
	        PortalInfo zeroPI = zeroStatusBlock.getPortalInfo();
	        if (zeroPI != null) {
	          zeroPortalHostNode = zeroPI.getPortalHostNode();
	          zeroPortalName = zeroPI.getPortalName();
	        }
	        // if the portal of status block 0 is not the same as the new one, use a different elementNum
	        if  ((zeroPortalHostNode != null && !zeroPortalHostNode.equals(pi.getPortalHostNode()))
	          ||  (zeroPortalName != null && !zeroPortalName.equals(pi.getPortalName()))
	          ) {
	          elementNum = getNextElementNum();
	        }
        }
      }
      else {
        elementNum = 0;
      }
      
      // A brand-new block can't begin on the cache marker, so it starts at state 1 instead.
      if (stateNum == 9000000 ) {
        stateNum = 1;
      }
      statusBlockList.addJBStatusBlock(jbRequest.getTarget(), stateNum,
                                        maxSavedState, true, pi, "c", elementNum);

    
      // The block is read back by element number, because addJBStatusBlock returns nothing here.
      statusBlock = statusBlockList.getStatusBlock(elementNum);

    }
    else {
      elementNum = statusBlock.getElementNum();
    }

    return (statusBlock);
  }

  /**
   * Get the right state for the request
   *
   * @param jbRequest request sent by a client
   * @param statusBlock status block for the request
   *
   * @return state blob for the request. null if not found
   */
  public JBStateBlob getRequestedStateBlob(ICRequestInfo jbRequest,
                                           JBStatusBlock statusBlock) {

    overWriteStateNum = -1;
    foundStateBlob = true;

    // then get the statenum requested
	
    // statenum = -1  means not from history navigation, get current
    // statenum > 0   means from history navigation, need to get from saved state

        // first we try to get the current state
        JBStateBlob stateBlob = null;

    String icType = jbRequest.getICType();
    int stateNum;

    if (jbRequest.getStateNum() > 0) {
      stateNum = jbRequest.getStateNum();
    }
    else {
      stateNum = -1;
    }


    // Script requests and requests with an empty IC type never carry a state blob, so null is
    // returned on purpose.
    if (icType.length() == 0 ||
      icType.equalsIgnoreCase("Script") || icType.equalsIgnoreCase("ICScript") || icType.equalsIgnoreCase("s"))
      return (stateBlob);


    if (stateNum == -1) {
      // regular non history requests. use current blob
      stateBlob = statusBlock.getCurrStateBlob(icType);

      
    }
    else if (stateNum == 9000000)  {

      // Means just getting the special cache StateBlob
      try {
        JBStateBlob specialBlob = JBStateBlob.getFromCache(statusBlock, jbRequest);
        if (specialBlob != null) {

          // need to get right state counter for new commands
          stateBlob = specialBlob.cloneToState(
                      statusBlock.getCurrStateBlob("c").getstateNum());

          overWriteStateNum = stateBlob.getstateNum();

          if (Logger.isLoggable(PSLevel.FINER)) {
            logger.finer("PIA CACHING DEBUG.  Got Special Blob from cache with id="
                                + jbRequest.getParameter("ICStateBlobCacheID"), 1 );
          }

        }
        else {
          foundStateBlob = false;
        }

      }
      catch (Exception e) {
        if (Logger.isLoggable(PSLevel.FINE)) {
            logger.fine(e.getMessage(), 1);
        }
      }
    }
    else {

      // get the required state blob from status block
      stateBlob = statusBlock.getStateBlob(stateNum ,icType);

      // If the history number is no longer held, for example after it aged past maxSavedState, the
      // current blob is used instead.
      if (stateBlob == null) {
        stateBlob = statusBlock.getCurrStateBlob(icType);
      }
      else {
        // A blob found through history navigation becomes the current blob for this IC type. Later
        // non-history requests then continue from it.
        statusBlock.setCurrStateBlob(stateBlob, icType);
      }
    }


    // fall back to the current state blob
    if (foundStateBlob && stateBlob == null) {
      stateBlob = statusBlock.getCurrStateBlob(icType);
    }

    return (stateBlob);
  }



  /**
   * loadPSToolsProperties reads in a PSTools.properties file and if the file is
   * found and read successfully it will apply the properties found in the
   * file to this instance of JBEntry.
   * @param fileSpec - full qualified file name
   * @return - JBResult indicating whether or not the file was found and
   *      if not, why it failed
   */
  public JBResult loadPSToolsProperties(String fileSpec) {
    if (properties == null) {
      properties = new PSProperties();
    }
    try {
      // The properties object is created again if disconnect has cleared it. A load failure
      // returns the exception text.
      PSProperties.loadFromFileSpec(properties, fileSpec);
    } catch (IOException x) {
      return(new JBResult(x.toString()));
    }
    return(new JBResult());
  }

  /**
   * loadPSToolsProperties takes a PSTools.properties object
   * @param PSToolsProp
   * @return - JBResult indicating success
   */
  public JBResult loadPSToolsProperties(PSProperties PSToolsProp) {
	  // The caller's object is kept as given, not loaded into the existing one.
	  properties = PSToolsProp;
	  return(new JBResult());
  }
  /**
   * getJBAPI returns this instance of JBEntry's JBAPI object
   * @return - JBEntry's JBAPI object
   */
  protected JBAPI getJBAPI() {
    return(jbAPI);
  }

  public NetSession getSession() {

    return objSession;
  }

  public void setSession(NetSession sess) {

    objSession = sess;
    
  }


  /**
   * usual connect for direct connect with app server
   * @param strAppServer        app server MACHINE:PORT
   * @param strOprId            operid
   * @param strOprPswd          operid pswd
   * @return JBResult if not OK indicating exception message
   */
  public JBResult connect(
    String strAppServer, boolean joltPooling,
    String strOprId, String strOprPswd, IPSPerf perf, PIAPerfEnv perfenv) {

    // send nulls for optional parameters
    return connectWithBlob(
            strAppServer, joltPooling,
            strOprId, strOprPswd, null,  // no blob
            "en-us"  /* explicit default language for connect without a browser request for a language */,
            null, "",
            0, 0, 0, 0, null, false,
            perf, perfenv);
  }


  /**
   * usual connect for direct connect with app server
   * @param strAppServer        app server MACHINE:PORT
   * @param strOprId            operid
   * @param strOprPswd          operid pswd
   * @return JBResult if not OK indicating exception message
   */
  public JBResult connect(
    String strAppServer,
    boolean joltPooling,
    String strOprId,
    String strOprPswd,
    String httpAcceptLangs,
    String clientName,
    String psWebServerName,
    int traceSQL,
    int tracePC,
    int tracePPR,
    int tracePIA,
    ICRequestInfo requestInfo,
    boolean enableDebugDumpFile,
    IPSPerf perf,
    PIAPerfEnv perfenv) {

    return connectWithBlob(
            strAppServer, joltPooling,
            strOprId, strOprPswd, null, // no blob
            httpAcceptLangs,
            clientName, psWebServerName,
            traceSQL,
            tracePC, tracePPR, tracePIA,
            requestInfo, enableDebugDumpFile,
            perf, perfenv);
  }


  /**
   * usual connect for direct connect with app server
   * @param appServer        app server MACHINE:PORT
   * @param oprId            operid
   * @param oprPswd          operid pswd
   * @return JBResult if not OK indicating exception message
   */
  public JBResult connectWithBlob(String appServer, boolean joltPooling,
    String oprId, String oprPswd,
    byte[] blob, String httpAcceptLangs,
    String clientName, String psWebServerName,
    int traceSQL,
    int tracePC, int tracePPR, int tracePIA, ICRequestInfo requestInfo,
    boolean enableDebugDumpFile, IPSPerf perf, PIAPerfEnv perfenv) {

    JBResult result = null;

    // force new jbAPI in case prior request was terminated via exception
    jbAPI = new JBAPI();
    if (htmlUtil == null)
      htmlUtil = new HtmlUtil();
    // reset globalstatus blocks
    m_listGlobalBlocks   = new JBStatusBlockList();
    statusBlockList      = new JBStatusBlockList();

    m_listGlobalBlocks.addJBStatusBlock(
      "PcmObjects", 1, maxSavedState,
      false, null);
    m_listGlobalBlocks.addJBStatusBlock(
      "PcmGlobals", 1, maxSavedState,
      false, null);
    m_listGlobalBlocks.addJBStatusBlock(
      "LangCd", 1, maxSavedState,
      false, null);

    ExternalConnectInfo eci = null;
    if (blob != null)
      eci = new BlobImplementer(blob);

    String appPort = "";
    String realAppServer = "";
    // appPort is always empty here, so the server URL always comes from getServerURL(appServer,
    // "").
    if (appPort.length() == 0)
        realAppServer = appServer;
    realAppServer = NetSession.getServerURL(appServer, appPort);

    LoginInfo li = new LoginInfo(realAppServer, oprId, oprPswd , null, true);
    li.setJoltPooling(joltPooling);

    // get auth token from the request
    li.setAuthToken(PSAuthenticator.getAuthTokenFromRequest(requestInfo));

    try {
      objSession = new NetSession(li, eci, clientName, psWebServerName,
        traceSQL, tracePC, tracePPR,
        tracePIA, requestInfo, m_listGlobalBlocks,
        perf, perfenv);
      li = objSession.getLoginInfo();
      // languageCd keeps its earlier value, "ENG" at first, unless the server sends back a
      // non-empty code.
      if (li.getLanguageCd().length() != 0) {
        languageCd = li.getLanguageCd();
      }
      li.setDebugDumpFile(enableDebugDumpFile);
      li.setAcceptLanguage(httpAcceptLangs);


    } catch (ApplicationException x) {

      // authorizedTimeOutMsg is a static field shared by all instances. It is reported in place of
      // the exception text when present, and then cleared, so one message is not reported twice.
      if (NetUtils.authorizedTimeOutMsg != null) {
        result = new JBResult(NetUtils.authorizedTimeOutMsg);
      } else {
        result = new JBResult(x.toString());
      }
      NetUtils.authorizedTimeOutMsg = null;
      return(result);
    } catch (JoltException e) {
    	
    	// Jolt error 8 is reported as "LOGON_FAILED". Error 100 is reported as "DOWN" followed by
    	// the exception text. Any other error gives the plain exception text. Callers match on
    	// these strings.
    	if(e.getErrno() == 8) {
    		result = new JBResult("LOGON_FAILED");
    	}else if(e.getErrno() == 100) {
    		result = new JBResult("DOWN" + e.toString());
        }else{
    		result = new JBResult(e.toString());
    	}
      
      NetUtils.authorizedTimeOutMsg = null;
      return(result);
    } catch (Exception x) {	  
      return(new JBResult(x.toString()));
    }

    if (objSession == null)
      return(new JBResult("Unexplained NetSession initiation failure"));
    if (Logger.isLoggable(PSLevel.FINER)) {
        logger.finer("Connected to " + appServer, 1);
    }
    if (jbAPI == null)
      jbAPI = new JBAPI();
    jbAPI.serverURL = appServer;

    return(new JBResult());
  }


  /**
   * disconnect this user instance from the DrariRex Application Server
   * @return JBResult if not-OK, indicates exception message
   */
  public JBResult disconnect() {
    return(disconnect(false));
  }

  /**
   * disconnect this user instance from the DrariRex Application Server
   * @return JBResult if not-OK, indicates exception message
   */
  public JBResult disconnect(boolean bLoggingOut) {

    if (Logger.isLoggable(PSLevel.FINER)) {
        logger.finer("Disconnecting", 1);
    }

    if (objSession != null) {
      objSession.endSession(bLoggingOut);
    }
    objSession = null;

    // After disconnect, jbAPI, the lists, properties and the session are null. connectWithBlob
    // rebuilds jbAPI, htmlUtil and the lists. loadPSToolsProperties rebuilds properties.
    htmlUtil = null;
    jbAPI = null;
    properties = null;
    m_listGlobalBlocks = null;
    statusBlockList = null;

    // we should delete all chart files
    if (chartList != null) {
      chartList.deleteEntries(chartDir);
      chartList = null;
    }
    return(new JBResult());
  }


 /*
  * Supplies a fixed connect blob as the Tuxedo connect info
  */
public class BlobImplementer implements ExternalConnectInfo
{
	byte[] blob;

	public BlobImplementer(byte[] blob)
	{
		this.blob = blob;
	}

	/**
	 * The same blob is returned for every login, whatever LoginInfo is passed in.
	 */
	@Override
	public byte[] getTuxedoConnectInfo(LoginInfo associatedInfo)
	{
		return this.blob;
	}
}

  public JBResult fileUpload(File file, int fileSize, String originalFilename,
		  			String systemFilename, String saveDir, String checkNum)
		  		throws IOException {
	  
	  	// We need to get the same appserver for the whole attach process
	  	// Need to toggle domain to get the same appserver even if it is from Portal
		  UID uid = new UID();
	    
		int nReturn = 0;
		
		try {
			objSession.toggleAppServerReservation(uid);
		}
		catch (PsftAppServerReservationException e) {
			if (Logger.isLoggable(PSLevel.WARNING)) {
				logger.warning("fileUpload - PsftAppServerReservationException " + 
				"while binding a domain" + e, 1);
			}
			return (new JBResult(e.toString()));
		}
		
		// We need to toggle back in all cases.
	  	// The whole attach process should be grouped together so only one code
	  	// block will toggle out
	    try {
		    FileAttachService svc = new FileAttachService(objSession, file, fileSize, 
		  		  originalFilename, systemFilename, saveDir, checkNum);
		    svc.requestService();
	      
		    // More chunks are sent only while bytes remain and the last return code was 0. The
		    // first non-zero code stops the loop.
		    while (svc.getBytesRemaining() != 0 && svc.getReturnCode() == 0) {
		      svc.reset(null);
		      svc.requestService();
		    }
	      
		    nReturn = svc.getReturnCode();
		    attachDir = svc.getSaveDir();
		}
		catch (Throwable e) {
			JBResult result = new JBResult(e.toString());
		    
		    try {
		    	objSession.toggleAppServerReservation(uid);
		    	return result;
		    }
		    catch (PsftAppServerReservationException e2) {
		    	if (Logger.isLoggable(PSLevel.WARNING)) {
		    		logger.warning("fileUpload - PsftAppServerReservationException " + 
		    				"while binding a domain" + e2, 1);
		    	}
		    	return result;
		    }
		}
	    
	    if (nReturn == 0) {
	    	JBResult result = new JBResult();
	    
	    	try {
	    		objSession.toggleAppServerReservation(uid);
	    		return result;
	    	}
	    	catch (PsftAppServerReservationException e) {
	    		if (Logger.isLoggable(PSLevel.WARNING)) {
	    			logger.warning("fileUpload - PsftAppServerReservationException " + 
	    					"while binding a domain" + e, 1);
	    		}
	    		return result;
	    	}
	    }
	    else {
	    	// A non-zero service code is returned as decimal text, for example 12 becomes "12". An
	    	// empty JBResult means success.
	    	String sResult = Integer.toString(nReturn, 10);
	    
	    	JBResult result = new JBResult(sResult);
	    	
	    	try {
	    		objSession.toggleAppServerReservation(uid);
	    		return result;
		    }
		    catch (PsftAppServerReservationException e) {
		    	if (Logger.isLoggable(PSLevel.WARNING)) {
		    		logger.warning("fileUpload - PsftAppServerReservationException " + 
		    				"while binding a domain" + e, 1);
		    	}
		    	return result;
		    }
	    }
  }
  
  
  public JBResult fileView(ICRequestInfo jbRequest, String urlinfo,
		  		String userfile, String psHome)
  		throws IOException {
	  	
	  	//We need to toggle domain to get the same appserver even if it is from Portal
		  UID uid = new UID();

		int nReturn = 0;
		
		// Same reservation rule as fileUpload: switched on here, and switched off with the same
		// uid on every path below.
		try {
			objSession.toggleAppServerReservation(uid);
		}
		catch (PsftAppServerReservationException e) {
			if (Logger.isLoggable(PSLevel.WARNING)) {
				logger.warning("fileView - PsftAppServerReservationException " + 
		    	"while binding a domain" + e, 1);
			}
			return (new JBResult(e.toString()));
		}
		
		try {
		
		//We set properties that is send to file view engine constructor
		Properties  icSessionProp = 	new Properties ();
		
		 icSessionProp.put("BrowserType", jbRequest.getBrowserType());
		 icSessionProp.put("BrowserVersion", jbRequest.getBrowserVersion());
		 icSessionProp.put("BrowserPlatform", jbRequest.getBrowserPlatform());
		 
		 FileViewService svc = new FileViewService(objSession,
				 		icSessionProp, urlinfo, userfile, psHome);
			
			svc.requestService();
			
			nReturn = svc.getReturnCode();
			attachDir = svc.getSaveDir();
			attachFile = svc.getSaveFile();
		}
		catch (Throwable e) {
			JBResult result = new JBResult(e.toString());
			
			try {
				objSession.toggleAppServerReservation(uid);
				return result;
			}
			catch (PsftAppServerReservationException e2) {
				if (Logger.isLoggable(PSLevel.WARNING)) {
					logger.warning("fileView - PsftAppServerReservationException " + 
				    			"while binding a domain" + e2, 1);
				}
				return result;
			}
		}
		    
		if (nReturn == 0) {
			JBResult result = new JBResult();
		     
			try {
				objSession.toggleAppServerReservation(uid);
				return result;
			}
			catch (PsftAppServerReservationException e) {
				if (Logger.isLoggable(PSLevel.WARNING)) {
					logger.warning("fileView - PsftAppServerReservationException " + 
		    				"while binding a domain" + e, 1);
				}
				return result;
			}
		}
		else {
		    // return the error code as text
		    String sResult = Integer.toString(nReturn, 10);
		    
		    JBResult result = new JBResult(sResult);
		    
		    try {
		    	objSession.toggleAppServerReservation(uid);
		    	return result;
		    }
		    catch (PsftAppServerReservationException e) {
		    	if (Logger.isLoggable(PSLevel.WARNING)) {
		    		logger.warning("fileView - PsftAppServerReservationException " + 
		    				"while binding a domain" + e, 1);
		    	}
		    	return result;
		    }
		}
  }

  public JBResult fileDetach(ICRequestInfo jbRequest, String urlinfo,
		  		String userfile, String psHome)
  		throws IOException {
	 	//We need to toggle domain to get the same appserver even if it is from Portal
	  	UID uid = new UID();
	  	
	  	int nReturn = 0;
	    		
	  	// Same reservation rule as fileUpload: switched on here, and switched off with the same
	  	// uid on every path below.
	  	try {
	  		objSession.toggleAppServerReservation(uid);
	  	}
	  	catch (PsftAppServerReservationException e) {
	  		if (Logger.isLoggable(PSLevel.WARNING)) {
	  			logger.warning("fileDetach - PsftAppServerReservationException " + 
	  					"while binding a domain" + e, 1);
	  		}
	  		return (new JBResult(e.toString()));
	  	}
	  	
	  	try {
	  		FileDetachService svc = new FileDetachService(
	  				objSession, urlinfo, userfile, psHome);
	  		svc.requestService();
	  		
	  		nReturn = svc.getReturnCode();
	  		attachDir = svc.getSaveDir();
	  		attachFile = svc.getSaveFile();
	  	}
	  	catch (Throwable e) {
	  		JBResult result = new JBResult(e.toString());
	  		
	  		try {
	  			objSession.toggleAppServerReservation(uid);
	  			return result;
	  		}
	  		catch (PsftAppServerReservationException e2) {
				if (Logger.isLoggable(PSLevel.WARNING)) {
					logger.warning("fileDetach - PsftAppServerReservationException " + 
			    			"while binding a domain" + e2, 1);
				}
				return result;
			}
	    }
	    
	    if (nReturn == 0) {
	    	JBResult result = new JBResult();
	    	
	    	try {
	    		objSession.toggleAppServerReservation(uid);
	    		return result;
	    	}
	    	catch (PsftAppServerReservationException e) {
	    		if (Logger.isLoggable(PSLevel.WARNING)) {
	    			logger.warning("fileDetach - PsftAppServerReservationException " + 
	    					"while binding a domain" + e, 1);
	    		}
	    		return result;
	    	}
	    }
	    else {
	    	// return the error code as text
	    	String sResult = Integer.toString(nReturn, 10);
	    	
	    	JBResult result = new JBResult(sResult);
	    	
	    	try {
	        	objSession.toggleAppServerReservation(uid);
	        	return result;
	        }
	        catch (PsftAppServerReservationException e) {
	        	if (Logger.isLoggable(PSLevel.WARNING)) {
	        		logger.warning("fileDetach - PsftAppServerReservationException " + 
	        				"while binding a domain" + e, 1);
	        	}
	        	return result;
	        }
	    }
  }
  


  /**
   * To populate a link in a HTTP request.
 * @param target - one link
 * @param name - parameter name
 * @param value - value for the parameter
 * @return String new content of the target
 */
public String replaceNamedBindString(String target, 
                                    String name,
                                    String value) {

    return(htmlUtil.replaceNamedBindString(target, name, value));
  }

  
  public String canAccessAtt(String userId, String rptInstance) {
	  
	  int canView=0;
	 
       
	   
	   try {
		   logger.info("In JBEntry (canAcceAtt()) before constructor is called......."+userId+rptInstance, 1);
		   CheckAttAuthService svc =new CheckAttAuthService(objSession, userId, rptInstance);
		   logger.info("In JBEntry (canAcceAtt()) before requestService......."+userId+rptInstance, 1);
		   svc.requestService();
		   logger.info("In JBEntry (canAcceAtt()) before IsAuthorized to view......."+userId+rptInstance, 1);
		   String rptDir = svc.IsAuthorizedToView();
		   logger.info("In JBEntry (canAcceAtt()) after IsAuthorized to view......."+userId+rptInstance+rptDir, 1);
		   return rptDir;
		   
		
	} catch (Exception e) {
		// Any failure, including calling this without a connected session, returns null rather
		// than a directory.
		return null;
		
	}
   
  }

  public String GetBOEReport(String userId, String rptInstance) throws IOException {
	  	 
	   try {
		   
		   GetBOEReportInfo svc =new GetBOEReportInfo(objSession, userId, rptInstance);
		   svc.requestService();
		   // The BOE fields are set only on success. On failure, null is returned and the earlier
		   // values stay.
		   psToken = svc.getBOEDetails();
		   boeCMS = svc.getBOECMS();
		   boeRptInst = svc.getBOERptInst();
		   boeDomain = svc.getBOEDomain();
		  
		   
		
	} catch (Exception e) {
		return null;
		
	}
	return psToken;
  }
  public String getBOEDetails() {
	  return psToken;
  }
  public String getBOERptInst() {
	  return boeRptInst;
  }
  public String getBOECMS() {
	  return boeCMS;
  }
  public String getBOEDomain() {
	  return boeDomain;
  }

  public String CanViewRpt(String userId, String rptInstance) throws IOException {
	  
	  int canView=0;
	 
       
	   
	   try {
		   CheckRptAuthService svc =new CheckRptAuthService(objSession, userId, rptInstance);
		   svc.requestService();
		   String rptDir = svc.IsAuthorizedToView();
		   
		   // The output format is kept for getOutFileFormat, and only when the check succeeds.
		   rptOutDestFormat = svc.getOutDestFormat();
		   return rptDir;
		   
		
	} catch (Exception e) {
		return null;
		
	}
   
  }

  public String getOutFileFormat() throws IOException {
	  	return rptOutDestFormat;   
  }
	  
  public String IsUserRole(String userId, String roleName) throws IOException {
	  
	 	   
	   try {
		   CheckUserRoleService svc =new CheckUserRoleService(objSession, userId, roleName);
		   svc.requestService();
		   String isRoleFlag = svc.getRoleFlag();
		   return isRoleFlag;
		   
		
	}  catch (Exception e) {
		return null;
		
	}
   
  }
  
  /**
   * These LoginInfo getters require a connected session. They read the object stored under
   * "LoginInfo".
   */
  public String getAuthToken() {
	  return ((LoginInfo)objSession.getAssociatedObject("LoginInfo")).getAuthToken();
  }

  public boolean isPwdExpired()
  {
	  return (((LoginInfo) objSession
				.getAssociatedObject("LoginInfo")).isPwdExpired());

  }
  
  public int getPwdDaysLeft()
  {
	  return (((LoginInfo) objSession
				.getAssociatedObject("LoginInfo")).getPwdDaysLeft());

  }

  public String getResultDoc()
  {
	  return (((LoginInfo) objSession
				.getAssociatedObject("LoginInfo")).getResultDoc());

  }

  public int getTimeOutMin() {
	  
	  return (((LoginInfo) objSession
				.getAssociatedObject("LoginInfo")).getTimeOutMin());
  }
  
  public String getLanguageCd() {
	  return languageCd;
  }

  public String getAttachDir() {
	  return attachDir;	  
  }

  public String getAttachFile() {
	  return attachFile;	  
  }

  public int getNextElementNum() {
    // Returns -1 after disconnect, when the list is null.
    return statusBlockList != null ? statusBlockList.getNextElementNum() : -1;
  }

  public void setNextElementNum(int num) {
    statusBlockList.setNextElementNum(num);
  }

  public boolean isStateBlobFound() {
    return foundStateBlob;
  }


  public boolean isNoState(ICRequestInfo jbRequest) {

    String icType = jbRequest.getICType();
    // a prompt request on a non-script IC type runs without state
    if (icType.length() != 0 &&
      !icType.equalsIgnoreCase("Script") && !icType.equalsIgnoreCase("ICScript") && !icType.equalsIgnoreCase("s")) {

      String strICBPROMPT = jbRequest.getParameter("ICBPROMPT");
      if (strICBPROMPT != null) {

        return true;
      }
    }
    return false;
  }

}
