package psft.pt8;

import bea.jolt.JoltException;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;
import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.PsftSwitchUserException;
import psft.pt8.jb.JBConstants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.NetUtils;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSSessionProp;
import psft.pt8.wl.PIAResult;

public class psc extends HttpServlet implements JBConstants {
	private static Logger logger = Logger.getLogger();
	private String logoutPage = null;
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	public PIAResult onActionDirect(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest,
			PSHttpServletResponse response, String sURL, boolean bTargetContent, boolean bRedirect)
			throws IOException, ServletException, Exception {
		long perfStartTime = System.currentTimeMillis();
		// Work on a copy so the query string, path info, URI and method set below leave the
		// caller's request untouched; perf lookup and the cache marker still use the original.
		PSHttpServletRequest psrequestcopy = new PSHttpServletRequest(psrequest);
		PSHttpServletResponse responsecopy = response;
		PIAResult piaResult = null;
		HttpSession session = psrequestcopy.getSession(false);
		// Without an existing session nothing is done and no perf data is recorded.
		if (session == null)
			return null;
		IPSPerf perf = null;
		IPSPerfTrans perfTrans = null;
		IPSPerfTransInst perfTransInst = null;
		String sPerfExtraData = null;
		IPSPerfContexts ctx = null;
		Properties icSessionProp = null;
		int nStatus = 200;
		int nContentLength = 0;
		try {
			// Serialize requests that share the same session id
			synchronized (session.getId().intern()) {
				int nPosQS = sURL.indexOf("?");
				String queryString = "";

				if (nPosQS == -1) {
					// With no '?', the end of the URL bounds the path and URI substrings below.
					nPosQS = sURL.length();
				} else {
					queryString = sURL.substring(nPosQS + 1, sURL.length());
				}
				psrequestcopy.setQueryString(queryString);

				if (!bTargetContent) {
					psrequestcopy.clearPostParams();
				}

				// Check to determine if we actually have a PathInfo string
				// within the URL.
				int pos = sURL.indexOf("iclientservlet");
				String temp = "";
				if (pos != -1 && pos < nPosQS) {
					temp = sURL.substring(pos + 14, nPosQS);
				} else {
					pos = sURL.indexOf("/psc/");
					if (pos != -1 && pos < nPosQS) {
						temp = sURL.substring(pos + 4, nPosQS);
					}
				}

				if (temp.length() != 0) {
					pos = temp.indexOf("/");
					String pathInfo = temp.substring(pos, temp.length());
					psrequestcopy.setPathInfo(pathInfo);
				}

				// find the third '/', where the request URI starts
				int nPosURI = 0;

				for (int i = 0; i++ < 3 && nPosURI >= 0;) {
					nPosURI = sURL.indexOf("/", nPosURI + 1);
				}

				String strURI = sURL.substring(nPosURI, nPosQS);
				psrequestcopy.setRequestURI(strURI);

				// We will need the psAuthenticator object for all scenarios
				// within this method
				if (psAuthenticator == null) {
					PSHttpUtil psHttpUtil = this.psHttpUtil;
					String sessionPropName = PSHttpUtil.getSessionPropName(psrequestcopy, "icSessionProp");
					if (icSessionProp == null) {
						if (PSHttpUtil.getFieldValue(icSessionProp, "serverInfo") != null
								&& !PSHttpUtil.getFieldValue(icSessionProp, "serverInfo").toLowerCase()
										.startsWith("apachejserv")) {
							icSessionProp = new PSSessionProp();
						} else {
							icSessionProp = new Properties();
						}
						session.setAttribute(sessionPropName, icSessionProp);
					}

					// Create the psAuthenticator instance.
					psAuthenticator = new PSAuthenticator(true, sessionPropName);
					psAuthenticator.setClientDN(psrequestcopy, icSessionProp);

					// Set the PS home if it is not set yet
					if (icSessionProp.getProperty("psHome") == null) {
						PSAuthenticator.setPSHome(icSessionProp, psrequestcopy);
					}

					// If we have still not setup the session configuration
					if (!(psAuthenticator.isConfigured(icSessionProp, psrequestcopy)
							|| psAuthenticator.setSessionConfig(psrequestcopy, responsecopy))) {
						return null;
					}
					icSessionProp.put("RunningInPortal", new Boolean(true));
				} else {
					// A caller-supplied authenticator means the session properties are expected to
					// already be stored under its name.
					String sessionPropName = psAuthenticator.getSessionPropName();
					icSessionProp = (Properties) session.getAttribute(sessionPropName);
					icSessionProp.put("iclientloggedin", "true");
				}
				perf = PIAPerfUtil.getPSPerf(psrequest, icSessionProp);

				if (perf != null) {
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("PIADirect: IPSPerf Initialized", 129);
					}
					perfTrans = perf.newTransaction(1, 106, 20);
					ctx = perfTrans.newContexts();
					PIAPerfEnv env = PIAPerfUtil.getPSPerfEnv(psrequest, icSessionProp);
					sPerfExtraData = psrequestcopy.getScheme() + "://" + psrequestcopy.getServerName() + ":"
							+ psrequestcopy.getServerPort() + psrequestcopy.getRequestURI()
							+ (psrequestcopy.getQueryString() != null ? "?" + psrequestcopy.getQueryString() : "");
					ctx.set(0, 3, psrequest.getSession(false).getId());
					ctx.set(1, 2, env.getClientIP());
					perfTransInst = perfTrans.start(perfStartTime, 0, null, ctx, sPerfExtraData);
				} else {
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("PIADirect: IPSPerf not Initialized", 129);
					}
				}

				// Check to start if we are clicking the logout link
				// -------------------------------------------------
				String cmd = psrequestcopy.getParameter("cmd");
				if (cmd != null && "logout".equalsIgnoreCase(cmd)) {
					psAuthenticator.CleanUp(psrequestcopy, response, "");
					// Return the logout page
					PSHttpUtil psHttpUtil = this.psHttpUtil;
					String logoutPage = PSHttpUtil.getFieldValue(icSessionProp, "logout_page");
					byte[] retBin = this.psHttpUtil.readFileRetBin(icSessionProp, psrequestcopy, logoutPage);

					// Create a response
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					piaResult.setHTMLResponseBin(retBin);
					return piaResult;
				}

				// A redirected request is replayed as a GET carrying the original query string.
				if (bRedirect) {
					psrequestcopy.setMethod("GET");
					psrequestcopy.setQueryString(queryString);
				}
				try {
					// Same interned session-id string as the outer lock, so this re-entry by the
					// same thread does not block.
					synchronized (session.getId().intern()) {
						piaResult = isPageInCacheDirect(psAuthenticator, psrequestcopy, responsecopy);

						// Cache hit: return at once, skipping the generator and the redirect
						// handling.
						if (piaResult != null) {
							// mark the page as served from the cache
							psrequest.setAttribute("psft.pt8.pia.PAGE_FROM_CACHE", "true");
							return piaResult;
						}
					}
					piaResult = onActionGen(psAuthenticator, psrequestcopy, responsecopy, queryString, false, null, null,
							null, false);
					if (piaResult != null) {
						// A redirect sends a Location header and is recorded as 302. Otherwise
						// Location is blanked, and the page length is recorded before checking
						// whether it can be cached.
						if (piaResult.getRedirectURL() != null) {
							piaResult.getResponse().setHeader("Location", piaResult.getRedirectURL());
							nStatus = 302;
						} else {
							icSessionProp.put("bRedirected", "false");
							piaResult.getResponse().setHeader("Location", "");
							nStatus = 200;
							nContentLength = piaResult.getHTMLResponseBin().length;
							CheckIfCachable(psAuthenticator, psrequestcopy, responsecopy, piaResult);
						}
					}
					psrequestcopy.setPathInfo(null);
					return piaResult;

				} catch (JoltException e) {
					logger.error(e.getMessage(), 513);
					logger.error("Web Server last connected " + psrequestcopy.getServerName() + ":"
							+ psrequestcopy.getServerPort(), 513);
					// Appserver or webserver connection down.
					String crashServerInfo = "Please make sure Webserver and Appserver are up.";
					crashServerInfo += "<br>" + NetUtils.authorizedTimeOutMsg;
					// The static timeout message is cleared so it is shown only once.
					NetUtils.authorizedTimeOutMsg = null; // reset
					icSessionProp.put("crashServerInfo", crashServerInfo);
					// Create a response and return the content
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					byte[] retBin = psAuthenticator.handleExceptionBin(psrequestcopy, response);
					piaResult.setHTMLResponseBin(retBin);

					return piaResult;

				} catch (SocketException e) {
					// On a socket error return a result without content
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					return piaResult;
				} catch (PsftSwitchUserException e) {
					// user switching must reach the caller
					throw e;
				} catch (Exception e) {
					logger.error(e.getMessage(), 1);
					logger.error("Web Server last connected " + psrequestcopy.getServerName() + ":"
							+ psrequestcopy.getServerPort(), 1);
					// Appserver or webserver connection down.
					String crashServerInfo = "Please make sure Webserver and Appserver are up.";
					crashServerInfo += "<br>" + e.toString();
					// Create a response and return the content
					piaResult = new PIAResult(psrequestcopy, new CPSHttpResponse(response));
					byte[] retBin = psAuthenticator.handleExceptionBin(psrequestcopy, response);
					piaResult.setHTMLResponseBin(retBin);

					return piaResult;
				}
			}
		} finally {
			// Perf results are recorded only when a transaction was started, on every exit path,
			// using the status and length values set at that moment. A cache hit therefore reports
			// 200 with length 0.
			if (perfTransInst != null) {

				// Record results of the Request
				IPSPerfParams params = perfTrans.newParams();
				try {
					params.setCounter(0, nContentLength);
					params.setCounter(1, nStatus);
					Integer nContent = (Integer) response.getPerfMonResponse()
							.getAttribute("PiaRequest.ContentCount");
					// A missing content count is reported as 0.
					params.setCounter(2, nContent != null ? nContent.intValue() : 0L);
					Boolean bPglt = (Boolean) response.getPerfMonResponse().getAttribute("PiaRequest.IsPagelet");
					params.setNumeric(3, bPglt != null && bPglt.booleanValue() ? 1L : 0L);

				} catch (Exception e) {
					logger.error("error in performance reporting" + e.getMessage(), 1);
				} finally {
					// Stop runs even if reading the counters failed, so a started transaction is
					// always closed.
					perfTransInst.stop(1, params, ctx, sPerfExtraData);
				}
			}
		}
	}
}
