package psft.pt8;

import bea.jolt.JoltException;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.Date;
import java.util.Properties;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PIAPerfMonResponseWrapper;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.WebProfile;
import psft.pt8.gen.ProductionLogger;
import psft.pt8.gen.PsftSwitchUserException;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.NetUtils;
import psft.pt8.util.Escaper;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSProperties;
import psft.pt8.util.RPSSettings;
import psft.pt8.wl.PIAResult;

/**
 * Top level servlet through which PIA requests are dispatched.
 */
public class psc extends HttpServlet implements JBConstants{

    private static Logger logger = Logger.getLogger();
	private  String loggerMsg = null;
    private String urlLoc;
	/**
	 * Reference back to the servlet configuration
	 */
    private ServletConfig config;

    ProductionLogger Log = null;
    
    private String[] customHeaders = null;

    /* Global object that does validation for HTTP methods etc
     * */
    private PSHttpUtil psHttpUtil = new PSHttpUtil();

    // port suffix used when the server does not listen on port 80
    private String port ="";
	
	 @Override
	 public void service ( HttpServletRequest reqInner, 
							HttpServletResponse respInner) 
						throws IOException, ServletException {

		if (Logger.isLoggable(PSLevel.FINER)) {
              logger.finer("PS Ping: " +Thread.currentThread().toString() +" Begin", 129);
		}

		PIAPerfMonResponseWrapper adstResponse = 
				new PIAPerfMonResponseWrapper(respInner);
		
		PSHttpServletResponse response =	
				new PSHttpServletResponse(adstResponse);
				
		PSHttpServletRequest req =  new PSHttpServletRequest(reqInner); 
		
        IPSPerf ps_Perf = null;
        IPSPerfTrans ps_PerfTrans = null;
        IPSPerfTransInst ps_PerfTransInst = null;
		IPSPerfContexts  ps_Ctx = null;
		String sExtraData = null;
		
		boolean bValidPostRequest;
        long startTime = System.currentTimeMillis();
        Properties super_properties = null;
        if (!PSHttpUtil.isRequestMethodPermitted(reqInner, respInner))
            return;

        long logNanoSec = 0;
        boolean bEnabled = this.Log.isEnabled();
        String query_string = reqInner.getQueryString();
        if (bEnabled) {
            logNanoSec = System.currentTimeMillis();
            if (query_string != null && query_string.length() > 0)
                this.Log.log(">>>> psc.service, remote=" + reqInner.getRemoteAddr() +
                             ", " + reqInner.getMethod() + " " + reqInner.getRequestURI() + "?" + query_string);
            else
                this.Log.log(">>>> psc.service, remote=" + reqInner.getRemoteAddr() +
                             ", " + reqInner.getMethod() + " " + reqInner.getRequestURI());
        }

        String cmd = "";
        
        PSAuthenticator phandle;

        try
        {
			Object o = WebProfile.checkAndLoadProfile(this.config, reqInner);
            if (o != null) {
                if (o instanceof Cookie) {
                    response.addCookie( (Cookie)o );
                    return;
                }
                else {
                    response.getOutputStream().println(o.toString());
                    return;
                }
            }   

            phandle = new PSAuthenticator(true);
            String cookieName = null;
            
            HttpSession session = reqInner.getSession(false);

            if (session == null) {
                if (!(phandle.AuthCookieInRequest(req, response))) {
                    // keep the session id out of the URLs
            	    reqInner.setAttribute("oc4j.sessionCookieMode", "strict");
                }
                session = reqInner.getSession(true);
            }
            
            req.set_B1Timer(new java.util.Date());
            
            // this is the key to get the session properties stored in the HTTP session
            cookieName = PSHttpUtil.getSessionPropName(req, "icSessionProp");
            super_properties = (Properties) session.getAttribute(cookieName);
                         
            if (super_properties == null)
            {
                String sCookieName = PSHttpUtil.getSessionPropName(req, "portalSessionProps");
                //it could be we are running in a portal scenario and the user has authenticated
                //into the portal directly.
                Properties super_properties_pt = (Properties) session.getAttribute(sCookieName);
                if (super_properties_pt != null) 
                {
                	super_properties_pt.put("RunningInPortal",new Boolean(true));
                    if (super_properties_pt.getProperty("loggedin") != null)
                    {
                        super_properties_pt.put("iclientloggedin","true");
                    }
                    
                    super_properties = super_properties_pt;
                    cookieName = sCookieName;
                    
                }
            }
            
            // force the creation of a properties object
            // before anything else can happen!
            if (super_properties == null) 
              super_properties = getDefaultSessionProp(req);
            Properties smc_tools_prop =
              PSAuthenticator.getToolsProperties(WebProfile.getSiteName(reqInner));
            if (smc_tools_prop != null)
              PSProperties.loadProperties(smc_tools_prop);

            try
            {
			int nIDDA= 0;
			
			String strICSid = null;
			
            if (session.isNew())
            {
                //Adding the session id here. This will tell us if
                //the session is newly created
				super_properties.put("sessionId",session.getId());
            }
            
            //use different prop for different user uniquely
            phandle.setSessionPropName(cookieName);

            if (super_properties.getProperty("psHome") == null)
                PSAuthenticator.setPSHome(super_properties,req);

			phandle.setClientDN(req,super_properties);

            if (PSHttpUtil.getFieldValue(super_properties, "IDDA") != null) 
                nIDDA = Integer.valueOf(PSHttpUtil.getFieldValue(super_properties, "IDDA")).intValue();
            logger.setTrace(nIDDA);
        
            loggerMsg = PSHttpUtil.doIDDALogging("psc.service", "", null, req, super_properties);
            logger.info(loggerMsg, 1);
                
            // ICSID validation of posted requests on existing sessions, unless ICSID is set to false
    		boolean bCheckICSid = true;
			strICSid = PSHttpUtil.getFieldValue(super_properties, "ICSID");
	        if (strICSid != null && strICSid.equalsIgnoreCase("false")) {
	            bCheckICSid = false;
	        }
            if (bCheckICSid && PSHttpUtil.checkGetPost(req) && !session.isNew()) {
				 bValidPostRequest = false;
	    		 String strICStateNum=req.getParameter("ICStateNum");
				 String strICId=req.getParameter("ICSID");
				 String encryptedSid = PSHttpUtil.EncryptICSid(session.getId());
				 boolean bPIAGeneratedPage = (strICStateNum == null) ? false: true;
				 boolean bValidICSid = (strICId != null && encryptedSid.equalsIgnoreCase(strICId)) ? true : false;
				 if(bPIAGeneratedPage && bValidICSid){
				    bValidPostRequest = true;
				 }
				 else if(!bPIAGeneratedPage) {
				    //requests not generated by a PIA page are let through
				    bValidPostRequest = true;
				 }
				
				 if (!bValidPostRequest) {
					logger.warning("Detected invalid ICSID, redirect to logout.", 1);
	                String servlet_full_loc =  PSHttpUtil.getServletFullLoc(req, super_properties);
	    			response.sendRedirect(servlet_full_loc+"?cmd=logout");
	    			return;
				 }
            }
            
	        boolean bAJAX = false;
			String AJAX = PSHttpUtil.getFieldValue(super_properties, "AJAX");
	        if (AJAX != null && AJAX.equalsIgnoreCase("true")) {
	            bAJAX = true;
	        }
            
	        boolean bTypeAhead = true;
			String bTypeAheadValue = PSHttpUtil.getFieldValue(super_properties, "EnableTypeAheadSuggestion");
	        if (bTypeAheadValue != null && bTypeAheadValue.equalsIgnoreCase("false")) {
	        	bTypeAhead = false;
	        }
	        
	        boolean bAJAXConsole = false;
	        String AJAXConsole = PSHttpUtil.getFieldValue(super_properties, "AJAXConsole");
	        if (AJAXConsole != null && AJAXConsole.equalsIgnoreCase("true")) {
	        	bAJAXConsole = true;
	        }
	        
			RPSSettings rpsSettings = (RPSSettings)PSHttpUtil.get(super_properties, "RPSSettings");
    		
            try {
                req.init(super_properties, rpsSettings);
			}
            catch (RuntimeException ex) {
			        
                String x1 = "<b>This is not a valid site. The site name is case sensitive.";
                this.psHttpUtil.readFileAndCleanUp(req, response, super_properties, null, null, x1, PSAuthenticator.getAuthTokenDomain(super_properties));
                logger.error(ex.getMessage(), 1);
                return;
            }
            // verify that the authentication details are configured
            if (!phandle.isConfigured(super_properties, req) && !phandle.setSessionConfig(req, response))
                   return;
            cmd = req.getParameter("cmd");
            ps_Perf= PIAPerfUtil.reinitializePSPerf(req, super_properties);
           
  			PIAPerfUtil.setupPerfForPIA(req, response, super_properties);
			
            if (null != ps_Perf) { 
            	if (Logger.isLoggable(PSLevel.FINER)) {
                	logger.finer("PIA: IPSPerf Initialized", 129);
            	}
            	   ps_PerfTrans= ps_Perf.newTransaction(1, 101, 20);
            	   ps_Ctx  = ps_PerfTrans.newContexts();
            	   PIAPerfEnv pe = PIAPerfUtil.getPSPerfEnv(req, super_properties);
            	   sExtraData = reqInner.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
            	   sExtraData += req.getRequestURI();
            	   sExtraData += (req.getQueryString() != null)? "?" + req.getQueryString() : "";
				   ps_Ctx.set(2, 1, 
                          (cmd != null) ? cmd: "");
				   ps_Ctx.set(0, 3, 
					      req.getSession(false).getId());
				   ps_Ctx.set(1, 2, 
					      pe.getClientIP());
		    	   ps_PerfTransInst = ps_PerfTrans.start(startTime, 0, null, ps_Ctx,sExtraData);
            } 
     		else if (Logger.isLoggable(PSLevel.FINER)) {
          	   logger.finer("PIA: IPSPerf not Initialized", 129);
            }
     		
			if ( req.getParameter("PortalRegistryName")!=null ||
				 req.getHeader("PortalRegistryName")!=null ) {
				super_properties.put("RunningInPortal", new Boolean(true));
			}
            
            String defaultContentType = PSHttpUtil.getFieldValue(super_properties, "defaultContentType");
            
            PSHttpUtil.getServletFullLoc(req, super_properties);

            //check for the duplicate cookies problem.
            if (!phandle.checkForDuplicateCookies(req, response, super_properties))
                return;


            //handle Performance Test Pages
			String ptpUniqueURL = PSHttpUtil.getFieldValue(super_properties, "ptperf_test_page_url");
            String thisURI      = req.getRequestURI();

            if (Logger.isLoggable(PSLevel.FINER)) {
		        logger.finer("PS Ping: Request URI =" +thisURI, 129);
            }

			req.set_B2Timer(null);  //Reset the B2Timer to null, this 
									//new request is not a B2/B3 test page

            //check if the psping_result is the uri , if so, 
            //only handle the request as statistics and return.
			int ix  = thisURI.indexOf("psping_result.gif");
			if (ix > 0) {
                if (Logger.isLoggable(PSLevel.FINER)) {
		            logger.finer("PS Ping result: Found URI: psping_result.gif", 129);
                }

		    	boolean bIsValidRedirect = false;

				try
				{
					JBEntry tmpJB = (JBEntry)(super_properties.get("JBridge"));

					CPSHttpRequest tmpReq = new CPSHttpRequest(req, m_bJRUN, this.customHeaders);
					CPSHttpResponse tmpRes = new CPSHttpResponse(response);

                    String urlLoc = getURLLoc(req, super_properties);

					String sBrowserType  = super_properties.getProperty("browserType");
					String sBrowserVersion = super_properties.getProperty("browserVersion");
		    		String sBrowserPlatform = super_properties.getProperty("browserPlatform");
		            String sBrwsrComp = this.psHttpUtil.getBrowserCompression(req, super_properties);
					String authTokenDomain = PSAuthenticator.getAuthTokenDomain(super_properties);

					ICRequestInfo tmpReqInfo = tmpJB.SetRequestInfo(tmpReq, tmpRes, urlLoc, 
										        sBrowserType, sBrowserVersion, 
										        sBrowserPlatform, sBrwsrComp, 
										        authTokenDomain, phandle.runningInPortal(req),
										        super_properties.getProperty("USERID"), 
										        req.getHeader("accept-language"), nIDDA, 
										        PSHttpUtil.getSessionId(session, super_properties), bAJAX, 
										        bAJAXConsole, bTypeAhead);										        	


					JBStatusBlock tmpBlock=tmpJB.getRequestedStatusBlock(tmpReqInfo);

					int nSavedStateNum=tmpBlock.getSavedPageStateNum(tmpReqInfo.getICType());
					String sBrwsrStateNum = req.getParameter("PpmStateNum");
					if (sBrwsrStateNum!=null) {
						int nBrwsrStateNum=Integer.parseInt(sBrwsrStateNum);			
						if (nBrwsrStateNum<nSavedStateNum)		
							bIsValidRedirect = true;
					} 
				}
				catch (Exception e)
				{
					//unable to determine if it is a valid redirect,
					//so we simply disable the perf mon redirect!
					logger.error("error analyzing PSPing redirect for PerfMon: " + e.getMessage(), 129);
					bIsValidRedirect = false;
				}
	    	
				if (Logger.isLoggable(PSLevel.FINER)) {
			        logger.finer("psping_result.gif request will send event = " + bIsValidRedirect, 129);
			    }

				if (bIsValidRedirect)
				{

					String val = req.getParameter("tot");
					double tot = (val != null)? Double.parseDouble(val):0;
                    val = req.getParameter("brt");
					double brt = (val != null)? Double.parseDouble(val):0;

                    val =req.getParameter("wbt");
					double wbt = (val != null)? Double.parseDouble(val):0;

					val =req.getParameter("apt");
					double apt = (val != null)? Double.parseDouble(val):0;

					val =req.getParameter("dbt");
					double dbt = (val != null)? Double.parseDouble(val):0;
                    
					sendPsPingPerfMonEvent(req, super_properties, tot, brt, wbt, apt, dbt);
				}

            
				response.addHeader("Content-Type", "image/gif");
				response.addHeader("Cache-Control","no-cache");
				response.setContentLength(g_SinglePixel.length); 
				response.getOutputStream().write(g_SinglePixel, 0, g_SinglePixel.length);
				
				return;
			}
			
            if ((ptpUniqueURL != null) && (thisURI !=null) && (thisURI.indexOf(ptpUniqueURL) > 0)) { 
                  if (Logger.isLoggable(PSLevel.FINER)) {
                      logger.finer("PS Ping: Found Performance Test Page, URI:" +ptpUniqueURL, 129);
                  }
                  req.set_PerfTestPage(true);
				  
           }
           else {
              //Reset this object. It is used to keep track of this request is
                        //part of the B1/B2/B3 or not.
                req.set_PerfTestPage(false);

                //Also reset B1. This timer is used only when requests are part of B1.
				req.set_B1Timer(null);
            }

			try
			{
				String icElementNum = req.getParameter("ICElementNum");
			
                	if (ps_Ctx != null) {
		    	    ps_Ctx.set(2, 1, 
					 	(cmd != null) ? cmd: "");
                	}     
				if(req.getServerPort() != 80)
					port = ":"+Integer.toString(req.getServerPort());
                           		
				String content_type = req.getContentType();
				if (content_type !=null && content_type.toLowerCase().startsWith("multipart/form-data")) {
	    	    	if ("attach".equalsIgnoreCase(cmd)) 
						this.onAttach(phandle,req,response, query_string, icElementNum);
					else
						this.onAddAttach(phandle,req,response, query_string, icElementNum);
	                return;
	            }
                else if(defaultContentType!=null&&!"login".equalsIgnoreCase(cmd)&&!"viewconfig".equalsIgnoreCase(cmd)&&"viewsprop".equalsIgnoreCase(cmd)) {
					response.setContentType(defaultContentType + ";charset=UTF-8");
                }
					
        	    	req.setDefaultContentType(defaultContentType);
				
					if (phandle.runningInPortal(req)) {
						super_properties.put("framebreak",
		    					                   "if (top != self) top.location = location");
						}

					if("login".equalsIgnoreCase(cmd) || "error".equalsIgnoreCase(cmd) ||
						"start".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd) ||
						"viewconfig".equalsIgnoreCase(cmd) || "viewsprop".equalsIgnoreCase(cmd) || 
						"userprofile".equalsIgnoreCase(cmd) || "logout".equalsIgnoreCase(cmd) || 
						"resetLog".equalsIgnoreCase(cmd))
                    	PSAuthenticator.setExpiration(super_properties, response);
					
					if("login".equalsIgnoreCase(cmd)) 
						this.onLogin(phandle,req,response,query_string, icElementNum, false, true);
					else if("logout".equalsIgnoreCase(cmd))
					{
						// logout is synchronised on the session
						synchronized(session.getId().intern())
						{
							phandle.onLogout(req,response);
						}
					}
					else if("error".equalsIgnoreCase(cmd))
						phandle.handleException(req,response);
					else if("reloadconfig".equalsIgnoreCase(cmd))
						phandle.onReloadConfig(req,response,this.config);
					else if("resettimeout".equalsIgnoreCase(cmd))
						phandle.onResetTimeout(req,response);
					else if("viewconfig".equalsIgnoreCase(cmd))
						phandle.onViewConfig(req,response,this.config);
					else if("viewsprop".equalsIgnoreCase(cmd))
						phandle.onViewSessionProp(req,response);
					else if("start".equalsIgnoreCase(cmd))
						this.onStart(phandle,req,response,query_string,icElementNum);
					else if("userprofile".equalsIgnoreCase(cmd))
                        this.onUserProfile(phandle,req,response,query_string,icElementNum);
					else if("expire".equalsIgnoreCase(cmd))
						phandle.onExpire(req,response);
					else if("attach".equalsIgnoreCase(cmd))
	                    this.onAttach(phandle,req,response, query_string, icElementNum);
				    else if("addattach".equalsIgnoreCase(cmd))
					    this.onAddAttach(phandle,req,response, query_string, icElementNum);
                    else if("viewattach".equalsIgnoreCase(cmd))
					    this.onViewAttach(phandle,req,response, query_string, icElementNum);
				    else if("detachattach".equalsIgnoreCase(cmd))
					    this.onDetachAttach(phandle,req,response, query_string, icElementNum);
					else if("switchuser".equalsIgnoreCase(cmd)) {
						phandle.onSwitchUser(req, response);

						String strRedirectBack = req.getParameter("ruri");
						if (strRedirectBack != null &&
						    strRedirectBack.length() > 0)
						   response.sendRedirect(strRedirectBack);
						else {
						   response.setContentType("text/html; CHARSET=UTF-8");
						   java.io.Writer resp = response.getWriter();
						   resp.write("<html><body>");
						   resp.write("This space left blank intentionally");
						   resp.write("</body></html>");
						}
					}
					//reset the log with the configured log level
					else if("resetLog".equalsIgnoreCase(cmd))
						phandle.onResetlog(req, response, this.Log);
					else
					{
						if (ps_Ctx != null)
						     ps_Ctx.set(2, 1,"View Page");

						PSHttpUtil.getFieldValue(super_properties,"threadDelay");
						PSHttpUtil.getFieldValue(super_properties,"singleThreadNS");
						boolean bCreateCacheBlobOnly = false;
						if ("createblob".equalsIgnoreCase(cmd)) 
		  				{	
							bCreateCacheBlobOnly = true;
		   				}
						PIAResult piares = null;
						//if multiple browser requests of one session arrive at the same time,
						//this synchronized block makes them execute one at a time.
						synchronized (session.getId().intern())
						{
							piares = this.onAction(phandle, req, response, false ,null, null, null,bCreateCacheBlobOnly);
						}
		            	this.doOutput(piares, phandle, req, response);
				    }
            }
			catch (PsftSwitchUserException pssue)
			{

				if (phandle.runningInPortal(req)) {
					response.sendRedirect(PSHttpUtil.getPortalURI(req)+"?cmd=logout&LogoutReason=IllegalSwitchUser");
					return;
				}

				response.sendRedirect("?cmd=logout&LogoutReason=IllegalSwitchUser");
				return;
			}

			catch(JoltException jolte) {
                //if we are here it means that the app server
                //connections are not responding.
               loggerMsg = PSHttpUtil.doIDDALogging("psc.service.JoltException", "", jolte, req, super_properties);
               logger.info(loggerMsg, 513);
			   logger.error(jolte.getMessage(), 513);
               logger.error("Web Server last connected " + reqInner.getServerName() + ":" + reqInner.getServerPort(), 513);
               String sSc = "Please make sure Webserver and Appserver are up." +
                            "<br>" +  //we set this as a new line in our error page
                            NetUtils.authorizedTimeOutMsg;
               
               NetUtils.authorizedTimeOutMsg = null;
               super_properties.put("crashServerInfo", sSc);
			   logger.error(sSc, 513);


				if (phandle.runningInPortal(req)) 
                {
					new Escaper (Escaper.URL);
				    
					response.sendRedirect( PSHttpUtil.getServletFullLoc(req, super_properties) + 
						 "?cmd=error&crashServerInfo=" + 
						 "Please make sure Webserver and Appserver are up.");
					return;
                }
                else
                {	
						phandle.handleException(req, response);
				}
				return;

			}
		    catch (SocketException sockex) {
                //the client connection is gone; nothing to report
                return;
            }
		    catch (ProtocolException protocolex) {
                //the client connection is gone; nothing to report
                return;
            }
		    catch (InterruptedIOException interruptedex) {
                //the client connection is gone; nothing to report
                return;
            }
            catch(IOException ioe) {
                //Client may have closed a partially loaded page
                //ie, if the user stopped the load of a link...
				String sErr = ioe.toString().toLowerCase();
                
				if ((sErr.indexOf("connection reset by peer") == -1) &&
                    (sErr.indexOf("broken pipe") == -1) &&
                    (sErr.indexOf("there is no process to read data written to a pipe.") == -1) &&
                    (sErr.indexOf("A connection with a remote socket was reset by that socket") == -1)) {


                    loggerMsg = PSHttpUtil.doIDDALogging("psc.service.IOException", "", ioe, req, super_properties);
                    logger.info(loggerMsg, 1);
                    if (session!=null) {
						synchronized(session.getId().intern())
						{
							phandle.handleException(req,response);
						}
                    }
		    		else
					{
						phandle.handleException(req,response);
					}

                }
                return;
            }
	    	catch(IllegalStateException ise){
	    		response.sendRedirect("?cmd=logout");
				return;
	    	}
            catch(Exception e) {
               loggerMsg = PSHttpUtil.doIDDALogging("psc.service.Exception", "", e, req, super_properties);
			   logger.warning(loggerMsg, 1);
			   logger.error(e.getMessage(), 1);
               logger.error("Web Server last connected " + reqInner.getServerName() + ":" + reqInner.getServerPort(), 1);

               String crashServerInfo = "Please make sure Webserver and Appserver are up." +
							 "<br>" + e.toString();
                NetUtils.authorizedTimeOutMsg = null;
                
				if (session!=null) {
					synchronized(session.getId().intern())
				 	{
						phandle.handleException(req,response);
					}
				}
				else
				 {
					phandle.handleException(req,response);
				 }
				return;

            }

				try {

					String uri       = req.getRequestURI();
					String test_page = PSHttpUtil.getFieldValue(super_properties, "timeoutWarningScript");

                    //save the last access time unless this is the timeout warning script
                    //or cmd is "logout" or "expire"
                    if ((uri == null || uri.indexOf(test_page) == -1) && (cmd == null || (!"logout".equalsIgnoreCase(cmd) && !"expire".equalsIgnoreCase(cmd)))) {
						Date lastAccess = new Date();
						super_properties.put("lastAccess",lastAccess);
					}

					if (super_properties.getProperty("psHome") == null)
						PSAuthenticator.setPSHome(super_properties,req);
					
					if(PSHttpUtil.getFieldValue(super_properties, "isClusteringConfigured").equalsIgnoreCase("true")){
						session.setAttribute(cookieName,super_properties);
					}
				}
				catch(Exception e) {
					// failures while updating the session bookkeeping are ignored
				}		
            }
		    finally {
				if (bEnabled) {
								if (query_string != null && query_string.length() > 0)
									this.Log.log("<<<< psc.service, remote=" + reqInner.getRemoteAddr() + 
												 ", duration=" + (System.currentTimeMillis() - logNanoSec) + "" +
												 ", " + reqInner.getMethod() + " " + reqInner.getRequestURI() + "?" + query_string);
								else
									this.Log.log("<<<< psc.service, remote=" + reqInner.getRemoteAddr() + 
												 ", duration=" + (System.currentTimeMillis() - logNanoSec) + 
												 ", " + reqInner.getMethod() + " " + reqInner.getRequestURI());
				}
			}

        		} 
		finally {
		// Performance Monitoring enabled. Closing the Transaction instance when the call is over.
		if (null != ps_PerfTransInst) {
  		   IPSPerfParams chargeParams = ps_PerfTrans.newParams();
		   try {
				
				chargeParams.setCounter(0, adstResponse.getContentLength());
				chargeParams.setCounter(1, adstResponse.getStatus());
				Integer count = (Integer)
					(adstResponse.getAttribute("PiaRequest.ContentCount"));
				chargeParams.setCounter(2, (count != null) ? count.intValue():0L);
				Boolean ispglt = (Boolean)
				(adstResponse.getAttribute("PiaRequest.IsPagelet"));
				chargeParams.setNumeric(3, (ispglt != null && ispglt.booleanValue()) ? 1L:0L);
				
		   }
           catch (Exception got) {
               logger.error("error in performance reporting" + got.getMessage(), 129);
           }
           finally {
           		ps_PerfTransInst.stop(1, chargeParams, ps_Ctx, sExtraData);
           }
		}
		 
		PIAPerfUtil.finishPerf(req, super_properties);
	 }
		 
    }	
    
    private boolean m_bJRUN = false;
}
