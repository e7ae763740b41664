package psft.pt8;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfoImpl;
import psft.pt8.cache.CacheManager;
import psft.pt8.cache.handler.DefaultCacheHandler;
import psft.pt8.cache.handler.HandlerRegistry;
import psft.pt8.cache.handler.IPSResponseCacheHandler;
import psft.pt8.cache.handler.RequestCacheHandler;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.Content;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSSessionProp;
import psft.pt8.util.PortalInfo;
import psft.pt8.util.Refresher;
import psft.pt8.wl.PIAResult;

public class psc extends HttpServlet implements JBConstants {
	/**
	 * Rebuilds the last response from the current state blob for a resubmit, a GET "h" menu toggle
	 * on IC type "c", or a POST whose body was lost. Returns null in every other case, and when
	 * session properties are missing, so the caller processes the request normally.
	 */
	private PIAResult CheckResubmit(PSHttpServletResponse response, PSHttpServletRequest psrequest, 
										Properties icSessionProp, ICRequestInfo jbRequest, JBEntry jb)
	{
		PIAResult piaResult;

		piaResult= new PIAResult (psrequest, jbRequest.getResponseObj());

		if(icSessionProp==null) return null;

		JBStatusBlock statusBlock=jb.getRequestedStatusBlock(jbRequest);

		// A target of "empty", in any case, clears the saved state number to -1, so no later
		// request of this IC type replays a page.
		if((statusBlock.getTarget()).equalsIgnoreCase("empty"))
		{
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
			return null;
		}
		int savedPageStateNum=statusBlock.getSavedPageStateNum(jbRequest.getICType());

		String icElementNum=psrequest.getParameter("ICElementNum");
		psrequest.getQueryString();
		String stateNum=psrequest.getParameter("ICStateNum");	
		String icResubmit=psrequest.getParameter("ICResubmit");
		psrequest.getContentType();
		boolean bMaxMinMenu=false;

		if(jbRequest.getICType().equalsIgnoreCase("c") && psrequest.getMethod().equalsIgnoreCase("get") && 
				psrequest.getParameter("h") != null && 
				(psrequest.getParameter("h").equalsIgnoreCase("Y") || psrequest.getParameter("h").equalsIgnoreCase("N")) )
			bMaxMinMenu=true;
			
		boolean bLostPostedData=false;
		// A POST that reports a positive length but has no binary body counts as lost data.
		if((psrequest.getMethod()).equalsIgnoreCase("post") && psrequest.getPostDataLen() > 0 && psrequest.getPostDataBin() == null)
			bLostPostedData =true; 
		

		// && binds tighter than ||, so this reads as (ICStateNum and ICElementNum both present) or
		// menu toggle or lost post data.
		if((stateNum != null) && (icElementNum != null) || bMaxMinMenu || bLostPostedData) 
		{
			// -1 means no saved page state. Lost post data and ICResubmit > 0 replay the current
			// state blob only when a saved state exists, while the menu toggle replays regardless.
			if((bLostPostedData && savedPageStateNum != -1)|| 
				((icResubmit != null) && ((Integer.valueOf(icResubmit)).intValue() > 0) && savedPageStateNum != -1) ||
				bMaxMinMenu) 
			{
				JBStateBlob stateBlob=statusBlock.getCurrStateBlob(jbRequest.getICType());
		
				piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
				piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());
				piaResult.setRedirectURL(stateBlob.getRedirectURL());
				piaResult.getResponse().setContentType(stateBlob.getContentType());
				// The content type is set on both the result and the live response so the two
				// agree.
				response.setContentType(stateBlob.getContentType());
			} else {
				return null;
			}
			return piaResult;
		} else {
			// A request without both state and element numbers resets the saved state, so a later
			// resubmit cannot replay an older page.
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
		}

		return null;
	}
	
	private void refreshHomePage(PSHttpServletRequest psrequest, PSHttpServletResponse response, Properties icSessionProp, 
										ICRequestInfo reqInfo, JBEntry jb)
	{	
		JBStatusBlock statusBlock;
		PortalInfo portalInfo;
		
		statusBlock = jb.getRequestedStatusBlock(reqInfo);
		portalInfo = statusBlock.getPortalInfo();

		// Without portal info no refresh cookie name can be built, so nothing is refreshed.
		if (portalInfo == null)
			return;
			
		StringBuffer sSimpleURLStart = new StringBuffer();
				
		getRefreshCookieName(sSimpleURLStart, portalInfo);

		Refresher refresher = new Refresher(psrequest, response, icSessionProp, sSimpleURLStart.toString());
		refresher.setRefreshCookie("?tab=refresh_all_tabs", true);
		refresher.resetRefreshCookie();
	}
	
	/**
	 * Builds servlet URI, portal name, "/", host node, "/". For example, "/psp/", "EMP" and
	 * "NODE1" give "/psp/EMP/NODE1/".
	 */
	private void getRefreshCookieName(StringBuffer buf, PortalInfo portalInfo)
	{
		
		buf.append(portalInfo.getPortalServletURI());
		buf.append(portalInfo.getPortalName());
		buf.append("/");
		buf.append(portalInfo.getPortalHostNode());
		buf.append("/");
		
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("OS: RefreshCookieName = " + buf.toString(), 1);
		}
		
	}


	
	/**
	 * True only when a session exists, its properties carry iclientloggedin, and the Osso-User-Dn
	 * header and stored value are either both absent or exactly equal. compareTo is case
	 * sensitive, and a value present on one side only gives false.
	 */
	private boolean loggedIn(PSAuthenticator psAuthenticator,  PSHttpServletRequest psrequest)
	{
		boolean bReturn = false; 
		
		HttpSession session=psrequest.getSession(false);
		
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );
		
		Properties icSessionProp = (session == null) ? null : (Properties)session.getAttribute(sessionPropName); 
				
		if (session != null && icSessionProp != null && icSessionProp.getProperty("iclientloggedin") != null)
		{
			//check if this is OSSO enabled
			String strOssoUserDn = psrequest.getHeader("Osso-User-Dn");
			String propOssoUserDn = icSessionProp.getProperty("Osso-User-Dn");
			if (strOssoUserDn == null && propOssoUserDn == null)
				bReturn = true;
			if (strOssoUserDn != null && propOssoUserDn != null && strOssoUserDn.compareTo(propOssoUserDn) == 0)
				bReturn = true;
		}
					
		return bReturn;
	}
	
	/* PS Ping - Substitute Timestamp from B1 to Target Output.
	 * Executed in doOutput() when the request is a perf test page.
	 */
	private void subsituteTimestamp (byte[] aHTMLByteStr, int tmLength, String aTargetStr, String aTimestampStr) {
		// The timestamp is written over the page bytes in place and the array cannot grow, so its
		// length must equal the format length. "yyyy-MM-dd-HH.mm.ss.SSS" is 23 characters.
		if((aTimestampStr == null) || (tmLength != aTimestampStr.length())) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("PS Ping: Timestamp subsitution error: ["	+ aTargetStr 
						+ "] does not match the correct length of "	+ tmLength 
						+ ", current value is :" + aTimestampStr, 129);
			}
			return;
		}
		try {
			byte[] aTargetByteStr = aTargetStr.getBytes("UTF-8");
			String aValueStr = new String("value=\"");
			byte[] aValueByteStr = aValueStr.getBytes("UTF-8");
			int beginPos = byteIndexOf(aHTMLByteStr, aTargetByteStr,0);
			// The search for value=" starts at the target id, so only the first value attribute
			// after that id is patched.
			if (beginPos > 0) {
				int subPos = byteIndexOf(aHTMLByteStr, aValueByteStr, beginPos);
				if (subPos > 0) {
	
					String aDoubleQuoteStr = "\"";
					byte[] aDoubleQuoteByte = aDoubleQuoteStr.getBytes("UTF-8");
					// An empty value, value="", is left untouched. Otherwise the bytes after the
					// opening quote are overwritten one for one by the timestamp bytes.
					if (aHTMLByteStr[subPos + aValueByteStr.length] != aDoubleQuoteByte[0]) {
						byte[] aByteTimestamp = aTimestampStr.getBytes("UTF-8");
						for (int j = 0; j < aByteTimestamp.length; j++) {
							aHTMLByteStr[subPos + j + aValueByteStr.length] = aByteTimestamp[j];
						}
					} else {
						if (Logger.isLoggable(PSLevel.FINER)) {
							logger.finer("PS Ping: Found Double Quote, no timestamp subsitution needed.", 129);
						}
					}
				}
			}
		} catch(java.io.UnsupportedEncodingException e) {
			logger.warning("PS Ping: Error inside psc.subsituteTimestamp()", 129);
		}
	}
	
	private void sendPsPingPerfMonEvent(PSHttpServletRequest psRequest,	Properties icSessionProp, double tot, 
											double brt, double wbt, double apt, double dbt ) {
		IPSPerf perf = PIAPerfUtil.getPSPerf(psRequest, icSessionProp);
		if (perf == null) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("PS Ping: IPSPerf not Initialized", 129);
			}
			return;
		}
		IPSPerfEvent ppmEvent = perf.newEvent(1, 600, 4);
		if (ppmEvent == null) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("PS Ping: IPSPerfEvent not constructed", 129);
			}
			return;
		}

		try {
			// Create a set of parameters
			IPSPerfParams ppmParams = ppmEvent.newParams();
			// Save values in the parameters.
			ppmParams.setGauge(0, brt*1000.0);
			ppmParams.setGauge(1, wbt*1000.0);
			ppmParams.setGauge(2, apt*1000.0);
			ppmParams.setGauge(3, dbt*1000.0);
			PIAPerfEnv env = PIAPerfUtil.getPSPerfEnv(psRequest, icSessionProp);	
			ppmParams.setString(6, env.getClientIP());
			// The event data joins operator id and session id with a semicolon, for example
			// "OP1;abc".
			String pingData = env.getOPERID() + ";" + env.getSessionID();
			// Submit this event.
			ppmEvent.send(ppmParams, pingData);
		} catch (Exception e) {
			if (Logger.isLoggable(PSLevel.FINE)) {
				logger.fine("PS Ping: PerfMon event problem: " + e.getMessage(), 129);
			}
		}
	}
	
	/* PS Ping - returns the index into the byte[] source at which the byte[] target is first located.
	 */
	private int byteIndexOf(byte[] source, byte[] target, int startPos){
		for(int i=startPos; i<source.length; i++) {
			if((source[i]==target[0]) && matchRest(i, source, target)) {
				return i;
			}
		}
		return -1;
	}
	private boolean matchRest(int index, byte[] source, byte[] target){
		for(int i=1; i<target.length; i++) {
			if(source[index+i]!=target[i]) { return false; }
		}
		return true;
	}
	
	private static Logger logger = Logger.getLogger();
		
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	/**
	 * Needs an existing session. Returns null when no handler is registered for the path info, the
	 * handler yields no cache, or no page can be built. Exceptions are logged and also give null,
	 * so the caller falls back to normal processing.
	 */
	private PIAResult getPageInCache(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response)
	{
		HttpSession session=psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );
		
		Properties icSessionProp=(Properties)session.getAttribute(sessionPropName); 
		CacheInfoImpl _cacheInfo = new CacheInfoImpl(icSessionProp, psrequest);

		try{
			Cache cache=null;
			String pathInfo=psrequest.getPathInfo();
			
			RequestCacheHandler handler = HandlerRegistry.getRequestCacheHandlerForResource(new StringCacheId(pathInfo), true);

			if (handler == null)
			{
				if (Logger.isLoggable(PSLevel.FINER))
					logger.finer("psc.isPageInCache.  Couldn't find a registered handler and returning false for: " + psrequest.getRequestURI(), 17);
				return null;

			}
			cache = handler.handleRequestForCache(psrequest, _cacheInfo);

			if (cache == null)
				return null;

			PIAResult piaResult = getPageFromCache(psrequest, response, cache, _cacheInfo);
			if (piaResult == null)
				return null;

			if (Logger.isLoggable(PSLevel.FINER))
				logger.finer("psc.SendPageFromCache.  Sending " + psrequest.getRequestURI() + " through cache", 17);

			return piaResult;
		}
		catch(Exception exp) {
			logger.error(exp.getMessage(), 17);
			return null;
		}
	}
	/**
	 * Needs an existing session. A redirect serves the local redirect page only for IE on WINXP,
	 * on paths without "_newwin", when the file exists. Otherwise it sends an HTTP redirect. The
	 * early return means disconnect=y is acted on only for non-redirect output.
	 */
	private void doOutput(PIAResult piaResult, PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response) throws IOException, ServletException, Exception
	{
		if(piaResult == null) return;
		
		HttpSession session=psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );

		Properties icSessionProp=(Properties)session.getAttribute(sessionPropName);

		if(piaResult.getRedirectURL() != null) {
			icSessionProp.put("redirectURL", piaResult.getRedirectURL());
			String redirectPage=psHttpUtil.getFieldValue(icSessionProp, "redirect_page");
			String browserPlatform=icSessionProp.getProperty("browserPlatform");
			String browserType=icSessionProp.getProperty("browserType");
			
			if(redirectPage == null || redirectPage.length() <=0 || !browserPlatform.equalsIgnoreCase("WINXP") ||
					!browserType.equalsIgnoreCase("IE") || 
					(psrequest.getPathInfo()).indexOf("_newwin") != -1 ||
					!psHttpUtil.isFileExist(icSessionProp, psrequest, response, redirectPage)) {

				response.sendRedirect(piaResult.getRedirectURL());
			} else {
				psHttpUtil.readFile(icSessionProp, psrequest, response, redirectPage);
			}
			return;
		} else {
			// The binary body takes precedence. The text body is printed only when there is no
			// binary one.
			byte[] tmp=piaResult.getHTMLResponseBin();
			if(tmp != null) {
				/* PS Ping - Timestamp Substitution */
				if (psrequest.isPerfTestPage()) {
					String timeStampFormat = "yyyy-MM-dd-HH.mm.ss.SSS";
					int timeStampLength = timeStampFormat.length();
					SimpleDateFormat psDateTimeFormatter = new SimpleDateFormat (timeStampFormat);
					
					String strB1Timer = new String (psDateTimeFormatter.format(psrequest.get_B1Timer()));
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_B1'", strB1Timer);
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_C1'", psrequest.get_StrC1Timer());
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_C2'", psrequest.get_StrC2Timer());
					
					// B2 is taken just before the bytes are written, so it marks as late a point
					// as this servlet sees.
					psrequest.set_B2Timer(new Date());
					String strB2Timer = new String (psDateTimeFormatter.format(psrequest.get_B2Timer()));
					subsituteTimestamp(tmp, timeStampLength, "id='DERIVED_PTP_PTP_TIME_B2'", strB2Timer);
						
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("PS Ping: B1 "+ Thread.currentThread().toString() + ": " + strB1Timer, 129);
						logger.finer("PS Ping: C1 : " + psrequest.get_StrC1Timer(), 129);
						logger.finer("PS Ping: C2 : " + psrequest.get_StrC2Timer(), 129);
						logger.finer("PS Ping: B2 : " + strB2Timer, 129);
						logger.finer("PS Ping: " + Thread.currentThread().toString() + " End", 129);
					}
				}
				/* PS Ping - END */
				psHttpUtil.writeResponseBin(psrequest, response, icSessionProp, tmp, piaResult.getResponse().getContentType());
			} else {
				response.getOutputStream().print(piaResult.getHTMLResponse());
			}
		}

		if ((psrequest.getParameter("disconnect") != null) && ((psrequest.getParameter("disconnect")).equalsIgnoreCase("y"))) {
			icSessionProp.put("disconnect", "true");
			psAuthenticator.CleanUp(psrequest, response,"");
		}		
	}
	
	
	/**
	 * Pages already served from cache are skipped. The cache directives come from CacheManager
	 * first. When it gives no PSCache-Control, all three directives are taken from the response
	 * headers instead. Content is cached only when PSCache-Control is present and
	 * PortalCacheContent is "true".
	 */
	public void CheckIfCachable(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, PIAResult piaResult)
	{	
		//Check if the page was taken from the cache. If the answer is 'true' there is no need
		//to cache it.
		String cacheCheck = (String) psrequest.getAttribute("psft.pt8.pia.PAGE_FROM_CACHE");

		if ("true".equals(cacheCheck))
		{
			return;
		}

		String cacheKey = null;
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );

		Properties icSessionProp = (Properties)session.getAttribute(sessionPropName);

		Content content = new Content(piaResult.getHTMLResponseBin(), null, piaResult.getResponse().getHeaderHashtable());
		try
		{
			if (content != null)
			{
				boolean shouldCacheContent = false;
				String pscache = CacheManager.getCacheControl(psrequest);
				String strCacheContent = CacheManager.shouldCache(psrequest);		
				String cacheHandler = CacheManager.getCacheHandler(psrequest);
				boolean handled = false;	//this var does nothing
				if ( (pscache == null) || (pscache.equals("")) )
				{
					cacheHandler = piaResult.getResponse().getHeader("PSCache-Handler");
					pscache =  piaResult.getResponse().getHeader("PSCache-Control");
					strCacheContent = piaResult.getResponse().getHeader("PortalCacheContent");
				}
				if ("true".equals(strCacheContent))
					shouldCacheContent = true;
				if ( pscache != null )
		            if (shouldCacheContent)
		            {
		                cacheKey = CacheManager.getCacheKey(psrequest);
		
						CacheInfoImpl _cacheInfo = new CacheInfoImpl(icSessionProp, psrequest);
						content.setContentType(piaResult.getResponse().getContentType());
						
						//see if there is a handler registered for this resource
						if (cacheHandler != null)
						{
				
							StringCacheId handlerId = new StringCacheId(cacheHandler);
							
							String pathInfo=psrequest.getPathInfo();
							if (pathInfo != null)
							{
								StringCacheId resId = new StringCacheId(pathInfo);
								// Linking the path info to the handler lets getPageInCache find
								// the handler by path on later requests.
								HandlerRegistry.registerCacheHandlerForResource(resId, handlerId);
							}
							IPSResponseCacheHandler h = HandlerRegistry.getIPSResponseCacheHandler(handlerId);
							if (h != null)
							{
								h.handleResponseForCache(psrequest, content, piaResult.getResponse(), _cacheInfo);
							}
						}
						else
						{
							//cache the content
							Cache cache = CacheManager.getCacheFromHeader(content, pscache);
							if (cache != null)
								DefaultCacheHandler.store(cacheKey, CacheManager.getCacheScopeFromHeader(pscache), cache, _cacheInfo);
						}
		            }
			}
		}
		catch(Exception exp)
		{
			if (Logger.isLoggable(PSLevel.FINE))
				logger.fine(exp.getMessage(), 1);
		}
	}
	
	
	
	/**
	 * Unzip the file, into the given destination directory.
	 * If creating directories or extracting entries fails, partial output may remain.
	 * 
	 * @param zipFile the ZIP file to be extracted.
	 * @param destDir the destination directory to store the extracted files in.
	 * @throws IOException if an error occurs while exctracting the files.
	 */
    private void extractZip(File zipFile, File destDir) throws IOException {
        ZipFile archiveFile = new ZipFile(zipFile);
        try {
            final int DATA_BLOCK_SIZE = 2048;
            final String ERR_CREATEDIR = "Error! Unable to create directory: ";
            File file;
            ZipEntry zipEntry;
            Enumeration entryEnum = archiveFile.entries();
            InputStream is;
            FileOutputStream fos;
            BufferedOutputStream bos;
            int read = -1;
            byte[] buf;
            //	Start with the default
            int bufSize = DATA_BLOCK_SIZE;
            // entries must stay inside the destination directory
            String destPath = ((null != destDir) ? destDir : new File(".")).getCanonicalPath() + File.separator;
            while (entryEnum.hasMoreElements()) {
	            zipEntry = (ZipEntry)entryEnum.nextElement();
	            // destDir may be null, treat it as current dir.
	            if (null != destDir) {
	                file = new File(destDir, zipEntry.getName());
	            } else {
	                file = new File(zipEntry.getName());
	            }
	            // destPath ends with a separator, so a sibling such as "/out2" cannot pass as
	            // inside "/out". An entry whose canonical path leaves the destination throws
	            // before anything is written for it, but entries extracted earlier stay on disk.
	            if (!file.getCanonicalPath().startsWith(destPath)) {
	                throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
	            }
	            if (zipEntry.isDirectory()) {
	                // mkdirs returns false when the directory already exists, so an existing
	                // directory is accepted.
	                if (!file.mkdirs() && !file.isDirectory()) {
	                    throw new IOException(ERR_CREATEDIR + file);
	                }
	            } else {
	                // create parent directories if neccessary
	                File parent = file.getParentFile();
	                if (null != parent) {
	                    if (!parent.exists()) {
	                        if (!parent.mkdirs()) {
	                            throw new IOException(ERR_CREATEDIR + parent);
	                        }
	                    }
	                }
	                // now, write the entry's contents
	                is = archiveFile.getInputStream(zipEntry);
	                try {
	                    fos = new FileOutputStream(file);
	                    bos = new BufferedOutputStream(fos, bufSize);
	                    try {
	                        read = -1;
	                        buf = new byte[DATA_BLOCK_SIZE];
	                            	                        
		                        // read returns -1 at end of entry, which ends the copy.
		                        while ((read = is.read(buf, 0, DATA_BLOCK_SIZE)) >= 0) {
		                            bos.write(buf, 0, read);
		                        }
		
		                        bos.flush();
		                        
		                    }
	                    	finally {	                        
	                        	// Closing the buffered stream also closes the underlying file
	                        	// stream.
	                        	bos.close();		                        
		                    }
	                    
	                } finally {
	                    is.close();
	                }
	            }
            }
        } finally {
            archiveFile.close();
        }
    }
    
    
    
    /**
     * Needs an existing session. Stores a fresh properties object under the default session
     * property name, replacing any earlier one.
     */
    private Properties getDefaultSessionProp(PSHttpServletRequest psrequest)
    {
   		Properties icSessionProp=null;
    	HttpSession session=psrequest.getSession(false);
        String sessionPropName = PSHttpUtil.getSessionPropName( psrequest, "icSessionProp" );


    	if(psHttpUtil.getFieldValue( icSessionProp, "serverInfo" ) != null &&
    								!((psHttpUtil.getFieldValue( icSessionProp, "serverInfo" )).toLowerCase()).startsWith("apachejserv")) {
    		icSessionProp = new PSSessionProp();
    	} else {
    		icSessionProp = new Properties();
    	}
    	session.setAttribute(sessionPropName, icSessionProp);
    	return icSessionProp;
    }
}
