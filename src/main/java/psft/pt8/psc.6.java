package psft.pt8;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import psft.pt8.adapter.CPSHttpRequestFilter;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.DirRemover;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.virusscan.VirusScanResult;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 * Servlet that handles file-attachment uploads and builds pagelet-refresh and JavaScript-redirect
 * markup. The flag m_bJRUN and customHeaders are passed to each upload's request wrapper.
 */
public class psc extends HttpServlet implements JBConstants {
    private static Logger logger = Logger.getLogger();
    private String expirePage = null;
    private String urlLoc;
    private String[] customHeaders = null;
    private PSHttpUtil psHttpUtil = new PSHttpUtil();
    private boolean m_bJRUN = false;

    /**
     * Builds a zero-size img tag. A null src gives an empty src attribute.
     */
    private StringBuffer getHiddenImage(String src) {
        if (src == null) {
            src = "";
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<img ");
        buf.append("src=\"").append(src).append("\" ");
        buf.append("height=\"0\" ");
        buf.append("width=\"0\" ");
        buf.append("/>");
        return buf;
    }

    private String getBodyTag(String HTML) {
        int index = HTML.indexOf("<body");
        if (index == -1) {
            index = HTML.toLowerCase().indexOf("<body");
        }
        if (index == -1) {
            return null;
        }
        int ind2 = HTML.indexOf(">", index);
        if (ind2 == -1) {
            return null;
        }
        String bodyStr = HTML.substring(index, ind2);
        return null;
    }

    private String getJavaScriptRedirectHTML(String redirectURL, String includeHTML) {
        StringBuffer buf = new StringBuffer();
        buf.append("<HTML><BODY>\n").append(includeHTML).append("\n");
        buf.append("<script language=\"Javascript\">\n");
        // location.replace swaps the current history entry, so Back does not return to this page.
        buf.append("document.location.replace('").append(redirectURL).append("');\n");
        buf.append("</script>\n");
        buf.append("</BODY></HTML>");
        return buf.toString();
    }

    private void sendJavaScriptRedirect(String redirectURL, PSHttpServletResponse response, String includeHTML) throws ServletException {
        // A null includeHTML becomes empty. A null URL or response sends nothing at all.
        if (includeHTML == null) {
            includeHTML = "";
        }
        if (redirectURL == null || response == null) {
            return;
        }
        String html = getJavaScriptRedirectHTML(redirectURL, includeHTML);
        // The content length comes from the byte count in the platform default charset, the same
        // encoding used to write the bytes.
        byte[] arrBytes = html.getBytes();
        // A response that is already committed is left untouched. Write failures are only logged
        // at FINE level.
        if (!response.isCommitted()) {
            try {
                response.setContentLength(arrBytes.length);
                response.getOutputStream().write(arrBytes);
            } catch (IOException e) {
                if (Logger.isLoggable(PSLevel.FINE)) {
                    logger.fine(e.getMessage(), 1);
                }
            }
        }
    }

    private byte[] refreshPglt(PSHttpServletRequest psrequest, PSHttpServletResponse response, Properties icSessionProp, ICService icservice, boolean redirect) throws UnsupportedEncodingException {
        String contentType = icservice.getContentType();
        // Non-HTML content, a missing content type or a requested redirect use the cookie instead.
        // null means the HTML body is not rewritten.
        if (contentType == null || contentType.toLowerCase().indexOf("text/html") == -1 || redirect) {
            refreshBySettingCookie(psrequest, response, icSessionProp, icservice);
            return null;
        }
        byte[] tmp = icservice.getHTMLResponseBin();
        String portalServletURI = icservice.getPortalServletURI();
        String pgltName = icservice.getPgltName();
        String portalName = icservice.getPortalName();
        String src = null;
        // The refresh URL is built only when all three values exist, e.g. "/x/" + "P" + pagelet
        // "G" gives "/x/P/?cmd=refreshPglt&pageletname=G&redirect=false". Otherwise src stays null
        // and no image is inserted.
        if ((pgltName != null) && (portalServletURI != null) && (portalName != null)) {
            src = new StringBuffer(portalServletURI).append(portalName).append("/").append("?").append("cmd").append("=").append("refreshPglt").append("&").
                    append("pageletname").append("=").append(pgltName).append("&").append("redirect").append("=").append("false").toString();
        }
        // The body is decoded as UTF-8 and the hidden image goes right before the first "</body>".
        // A page without that tag yields null.
        String output = refreshByHiddenImage(src, true, "</body>", new String(tmp, "UTF-8"));
        if (output == null) {
            return null;
        }
        return output.getBytes("UTF-8");
    }

    private String refreshByCustom(String src, boolean insertBefore, String searchString, String HTML) {
        if ((src == null) || (searchString == null) || (HTML == null)) {
            return null;
        }
        // An exact match is tried first and a case-insensitive one second. Only the first
        // occurrence is used.
        int index = HTML.indexOf(searchString);
        if (index == -1) {
            index = HTML.toLowerCase().indexOf(searchString.toLowerCase());
        }
        if (index == -1) {
            return null;
        }
        String before = HTML.substring(0, index);
        String after = HTML.substring(index + searchString.length());
        if (insertBefore) {
            // The match is written back as searchString, so a case-insensitive hit on "</BODY>"
            // comes out in searchString's case.
            return new StringBuffer(before).append(src).append(searchString).append(after).toString();
        }
        return new StringBuffer(before).append(searchString).append(src).append(after).toString();
    }

    private String refreshByHiddenImage(String src, boolean insertBefore, String searchString, String HTML) {
        if ((src == null) || (searchString == null) || (HTML == null)) {
            return null;
        }
        int index = HTML.indexOf(searchString);
        if (index == -1) {
            index = HTML.toLowerCase().indexOf(searchString.toLowerCase());
        }
        if (index == -1) {
            return null;
        }
        // Same splice as refreshByCustom, but src is wrapped in a zero-size img tag. A null src,
        // search string or HTML returns null.
        String before = HTML.substring(0, index);
        String after = HTML.substring(index + searchString.length());
        StringBuffer img = new StringBuffer();
        img.append("<img ");
        img.append("src=\"").append(src).append("\" ");
        img.append("height=\"0\" ");
        img.append("width=\"0\" ");
        img.append("/>");
        if (insertBefore) {
            return new StringBuffer(before).append(img).append(searchString).append(after).toString();
        }
        return new StringBuffer(before).append(searchString).append(img).append(after).toString();
    }

    /**
     * Sets the refreshPglt cookie to the pagelet name, reusing the request's cookie object if one
     * exists.
     */
    private void refreshBySettingCookie(PSHttpServletRequest psrequest, PSHttpServletResponse response, Properties icSessionProp, ICService icservice) {
        String pgltName = icservice.getPgltName();
        Cookie refreshPgltCookie = PSHttpUtil.getCookie(psrequest, "refreshPglt");
        if (refreshPgltCookie == null) {
            refreshPgltCookie = new Cookie("refreshPglt", pgltName);
        } else {
            refreshPgltCookie.setValue(pgltName);
        }
        // A max age of -1 keeps the cookie for the browser session only. Path "/" makes it visible
        // to every path on the host.
        refreshPgltCookie.setMaxAge(-1);
        refreshPgltCookie.setPath("/");
        String strAuthTokenDomain = PSAuthenticator.getAuthTokenDomain(icSessionProp);
        // The domain is set only for a non-empty auth token domain. Otherwise the cookie stays
        // host-only.
        if ((strAuthTokenDomain != null) && (!strAuthTokenDomain.equals(""))) {
            refreshPgltCookie.setDomain(strAuthTokenDomain);
        }
        response.addCookie(refreshPgltCookie);
    }

    private void onAddAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, String queryString, String icElementNum) throws java.io.IOException, javax.servlet.ServletException, Exception {
        HttpSession session = psrequest.getSession(false);
        String sessionPropName = psAuthenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties icSessionProp = (Properties) session.getAttribute(sessionPropName);
        JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
        // Without a JBridge entry in the session properties, the expire page is served and no
        // upload is attempted.
        if (jb == null) {
            psHttpUtil.readFile(icSessionProp, psrequest, response, expirePage);
            return;
        }
        // Interning the session id gives every request in the same session the same lock object,
        // so the login check and re-login for one session run one at a time.
        synchronized (session.getId().intern()) {
            // A new session or a failed login check clears the language settings and logs in
            // again. If that login fails, nothing is uploaded and the method returns.
            if (session.isNew() || !loggedIn(psAuthenticator, psrequest)) {
                icSessionProp.put("lan", "");
                icSessionProp.put("lanDir", "");
                if (!onLogin(psAuthenticator, psrequest, response, queryString, icElementNum, true, false)) {
                    return;
                }
            }
        }
        psAuthenticator.SetAuthExpireCookie(psrequest, response, false);
        FileAttach fileAttach = null;
        if (psrequest == null) {
            return;
        }
        // This strips one trailing separator so the home prefix is computed from a directory path,
        // e.g. "/a/b/" becomes "/a/b".
        String tempPath = psrequest.getPathTranslated();
        if (tempPath.endsWith(File.separator)) {
            int pos = tempPath.lastIndexOf(File.separator);
            tempPath = tempPath.substring(0, pos);
        }
        String repository = PSHttpUtil.getPSHomePrefix(tempPath);
        repository = repository + File.separator + "psft";
        DirRemover dirRemover = new DirRemover(repository);
        String psWebServerName = psrequest.getServerName();
        String strExpirePage = PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
        String IDDA = PSHttpUtil.getFieldValue(icSessionProp, "IDDA");
        // IDDA defaults to 0 when absent. A value that is not numeric makes Integer.valueOf throw.
        int nIDDA = 0;
        if (IDDA != null) {
            nIDDA = Integer.valueOf(IDDA).intValue();
        }
        fileAttach = new FileAttach(psrequest, session, icSessionProp);
        String sPromptsNum = fileAttach.getParameter("prompts");
        // The prompts parameter must be numeric. With 0 prompts the loop is skipped and the result
        // stays at success.
        int promptsDisplayed = Integer.valueOf(sPromptsNum).intValue();
        boolean allFilesSucceeded = true;
        for (int fileCounter = 0; fileCounter < promptsDisplayed; fileCounter++) {
            String fileKey;
            // The first prompt uses the bare key and later ones add their index, e.g. prompt 2
            // reads "#ICOrigFileName2".
            if (fileCounter == 0) {
                fileKey = "#ICOrigFileName";
            } else {
                fileKey = "#ICOrigFileName" + String.valueOf(fileCounter);
            }
            if (Logger.isLoggable(PSLevel.FINER)) {
                logger.finer(new StringBuffer().append("fileKey = ").append(fileKey).toString(), 1);
            }
            String useraction = fileAttach.getParameter("ICAction");
            String panelaction = fileAttach.getParameter("cmd");
            // Files are only processed for the attach or addattach commands when the action is not
            // a cancel. Anything else gives every prompt code "2".
            if (useraction.compareTo("#ICCancel") != 0 && (panelaction.compareTo("attach") == 0 || panelaction.compareTo("addattach") == 0)) {
                // An oversized upload marks every prompt with "6", not just one file.
                if (fileAttach.isUploadTooBig()) {
                    allFilesSucceeded = false;
                    fileAttach.setDetailReturnCode(fileKey, "6");
                } else {
                    File fAttachment = fileAttach.getFile(fileKey);
                    if (fAttachment == null) {
                        // With no stored file, the scan result decides the code and the order of
                        // checks matters. Infected gives 13, config error 15, connect error 16,
                        // and scan error or any other state besides clean or disabled gives 14.
                        // Clean, disabled or a missing result fall through to the cancel,
                        // too-small and no-file checks, and "6" is used last.
                        VirusScanResult scanResult = fileAttach.getVirusScanResult(fileKey);
                        if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.INFECTED)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "13");
                        } else if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.CONFIGERROR)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "15");
                        } else if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.CONNECTERROR)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "16");
                        } else if ((scanResult != null) && scanResult.getResult().equals(VirusScanResult.Result.SCANERROR)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "14");
                        } else if ((scanResult != null) && !scanResult.getResult().equals(VirusScanResult.Result.CLEAN) && !scanResult.getResult().equals(VirusScanResult.Result.DISABLED)) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "14");
                        } else {
                            useraction = fileAttach.getParameter("ICAction");
                            if (useraction.compareTo("#ICCancel") == 0) {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "2");
                            } else if (fileAttach.isFileTooSmall(fileKey)) {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "9");
                            } else if (fileAttach.isNoFile(fileKey)) {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "11");
                            } else {
                                allFilesSucceeded = false;
                                fileAttach.setDetailReturnCode(fileKey, "6");
                            }
                        }
                    } else {
                        String saveDir = fileAttach.getSaveDirectory();
                        String origFileName = fileAttach.getOrigFileName(fileKey);
                        // Check that the encoded original file name can be created as a local file
                        try {
                            // The probe creates and then deletes an empty file with the encoded
                            // name in the working directory. Any failure gives code "12", and
                            // continue moves straight to the next prompt.
                            File f = new File(URLEncoder.encode(origFileName, "UTF8"));
                            FileOutputStream fos = new FileOutputStream(f);
                            fos.close();
                            f.delete();
                        } catch (Exception e) {
                            allFilesSucceeded = false;
                            fileAttach.setDetailReturnCode(fileKey, "12");
                            continue;
                        }
                        String sysFileName = fileAttach.getSysFileName(fileKey);
                        int formSize = fileAttach.getFormSize();
                        CPSHttpRequestFilter requestWrapper = new CPSHttpRequestFilter(psrequest, fileAttach, m_bJRUN, customHeaders);
                        if (icSessionProp != null) {
                            requestWrapper.setWebServerName(psWebServerName);
                            requestWrapper.setServerPort(String.valueOf(psrequest.getServerPort()));
                        }
                        CPSHttpResponse responseWrapper = new CPSHttpResponse(response);
                        String urlLoc = getURLLoc(psrequest, icSessionProp);
                        String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
                        boolean enableAJAX = false;
                        // AJAX and the AJAX console are off unless set to "true" in any case.
                        // Type-ahead is on unless set to "false".
                        if ((AJAX != null) && (AJAX.equalsIgnoreCase("true"))) {
                            enableAJAX = true;
                        }
                        String typeAheadSuggestion = PSHttpUtil.getFieldValue(icSessionProp, "EnableTypeAheadSuggestion");
                        boolean enableTypeAheadSuggestion = true;
                        if ((typeAheadSuggestion != null) && (typeAheadSuggestion.equalsIgnoreCase("false"))) {
                            enableTypeAheadSuggestion = false;
                        }
                        String AJAXConsole = PSHttpUtil.getFieldValue(icSessionProp, "AJAXConsole");
                        boolean enableAJAXConsole = false;
                        if ((AJAXConsole != null) && (AJAXConsole.equalsIgnoreCase("true"))) {
                            enableAJAXConsole = true;
                        }
                        String browserType = icSessionProp.getProperty("browserType");
                        String browserVersion = icSessionProp.getProperty("browserVersion");
                        String browserPlatform = icSessionProp.getProperty("browserPlatform");
                        String browserCompression = psHttpUtil.getBrowserCompression(psrequest, icSessionProp);
                        String authTokenDomain = PSAuthenticator.getAuthTokenDomain(icSessionProp);
                        boolean runningInPortal = psAuthenticator.runningInPortal(psrequest);
                        String strUserID = icSessionProp.getProperty("USERID");
                        String supportedLocales = psrequest.getHeader("accept-language");
                        // Request info is set again for every uploaded file, always before
                        // fileUpload is called.
                        jb.SetRequestInfo(requestWrapper, responseWrapper, urlLoc, browserType, browserVersion, browserPlatform, browserCompression, authTokenDomain, runningInPortal, strUserID, supportedLocales, nIDDA, PSHttpUtil.getSessionId(session, icSessionProp), enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);
                        String checknum = fileAttach.getCheckNum(fileKey);
                        JBResult jbresult = jb.fileUpload(fAttachment, formSize, origFileName, sysFileName, saveDir, checknum);
                        if (jbresult.getSucceeded()) {
                            fileAttach.setDetailReturnCode(fileKey, "0");
                        } else {
                            allFilesSucceeded = false;
                            ErrorItem[] errorItems = jbresult.getErrorItems();
                            // Only the text of the last error item is kept. With no items, the
                            // text stays empty and is written as is.
                            int count = errorItems.length;
                            String error = "";
                            for (int i = 0; i < count; i++) {
                                error = errorItems[i].getText();
                            }
                            // Only the texts "1", "3" and "4" are swapped for session messages.
                            // Any other text is shown unchanged.
                            if (error.equals("1")) {
                                error = new String(PSHttpUtil.getError(icSessionProp, session, "123"));
                            }
                            if (error.equals("3")) {
                                error = new String(PSHttpUtil.getError(icSessionProp, session, "124"));
                            }
                            if (error.equals("4")) {
                                error = new String(PSHttpUtil.getError(icSessionProp, session, "119"));
                            }
                            // The error page is written for this file and the loop goes on with
                            // the next prompt.
                            response.setContentType("text/html; charset=UTF-8");
                            PrintWriter out = response.getWriter();
                            out.println("<html>");
                            out.println("<head><title>Error Page</title></head>");
                            out.println("<body>");
                            out.println(error);
                            out.println("<br />");
                            out.println("</body></html>");
                        }
                    }
                }
            } else {
                allFilesSucceeded = false;
                fileAttach.setDetailReturnCode(fileKey, "2");
            }
        }
        // Status "0" is passed only when every prompt succeeded, otherwise "1". Both paths hand
        // the attach directory to onAction and then write the output.
        String dirstring = new String(jb.getAttachDir());
        if (allFilesSucceeded) {
            PIAResult piaResult = onAction(psAuthenticator, psrequest, response, true, "0", dirstring, fileAttach, false);
            doOutput(piaResult, psAuthenticator, psrequest, response);
        } else {
            PIAResult piaResult = onAction(psAuthenticator, psrequest, response, true, "1", dirstring, fileAttach, false);
            doOutput(piaResult, psAuthenticator, psrequest, response);
        }
    }

    /**
     * Attach requests are handled exactly like addattach.
     */
    private void onAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse response, String queryString, String icElementNum) throws java.io.IOException, javax.servlet.ServletException, Exception {
        onAddAttach(psAuthenticator, psrequest, response, queryString, icElementNum);
    }
}
