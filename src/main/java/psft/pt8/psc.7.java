package psft.pt8;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.activation.FileDataSource;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.util.FileRemover;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.PIAResult;

/**
 * Controller servlet that passes client requests on to JBridge.
 */
public class psc extends HttpServlet implements JBConstants
{
    private String    expirePage = null;
    private String    urlLoc;
	private String[] customHeaders = null;

    Properties          textProp = new Properties();
    private PSHttpUtil            psHttpUtil = new PSHttpUtil();
     
    private boolean               m_bJRUN = false;
    private String                configDir;
    private ServletConfig         config;

    private void onDetachAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest request, PSHttpServletResponse response, String queryString, String icElementNum)
        throws IOException, ServletException, Exception
    {
        HttpSession session = request.getSession(false);
        String sessionPropName = psAuthenticator.getSessionPropName();
        if (sessionPropName == null)
        	sessionPropName = PSHttpUtil.getSessionPropName(request, "icSessionProp");
        Properties icSessionProp = (Properties)session.getAttribute(sessionPropName);
        JBEntry jb = (JBEntry)icSessionProp.get("JBridge");
        if (jb == null) {psHttpUtil.readFile(icSessionProp, request, response, expirePage); return;}
        synchronized(session.getId().intern())
        {
	        if (session.isNew() || (loggedIn(psAuthenticator, request) == false))
	        {
	            icSessionProp.put("lan", "");
	            icSessionProp.put("lanDir", "");
	            if (onLogin(psAuthenticator, request, response, queryString, icElementNum, true, false) == false) {return;}
	        }
        }
            
        psAuthenticator.SetAuthExpireCookie(request, response, false);
        String psWebServerName	= request.getServerName();
        ServletOutputStream out = null;
        PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
        PSHttpUtil.getFieldValue(icSessionProp, "baseFullPath");
        String IDDA = PSHttpUtil.getFieldValue(icSessionProp, "IDDA");
        int nIDDA = 0;
		if(IDDA != null) 
			nIDDA = java.lang.Integer.valueOf(IDDA).intValue();
        String directory = request.getParameter("sdirname");
        if (directory == null)
        {
            String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<html>");
            Pout.println("<head><title>Error Page</title></head>");
            Pout.println("<body>");
            Pout.println(errormsg);
            Pout.println("<br />");
            Pout.println("</body></html>");
            return;
        }
        String userfile = request.getParameter("userfile");
        CPSHttpRequest requestWrapper = new CPSHttpRequest( request, m_bJRUN, customHeaders );
        if( icSessionProp != null )
        {
            requestWrapper.setWebServerName(psWebServerName);
            requestWrapper.setServerPort(String.valueOf(request.getServerPort()));
        }
        CPSHttpResponse responseWrapper = new CPSHttpResponse( response );
        this.urlLoc = getURLLoc(request, icSessionProp);
        String psTmp = null;
        boolean enableAJAX = false;
        String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
        if (AJAX != null && AJAX.equalsIgnoreCase("true")) {enableAJAX = true;}
        
        boolean enableTypeAheadSuggestion = true;
        String typeAheadSuggestion = PSHttpUtil.getFieldValue(icSessionProp, "EnableTypeAheadSuggestion");
        if (typeAheadSuggestion != null && typeAheadSuggestion.equalsIgnoreCase("false")) {enableTypeAheadSuggestion = false;}
        
        boolean enableAJAXConsole = false;
        String AJAXConsole = PSHttpUtil.getFieldValue(icSessionProp, "AJAXConsole");
        if (AJAXConsole != null && AJAXConsole.equalsIgnoreCase("true")) {enableAJAXConsole = true;}
        
        ICRequestInfo icinfo = jb.SetRequestInfo(requestWrapper, responseWrapper, urlLoc, icSessionProp.getProperty("browserType"), icSessionProp.getProperty("browserVersion"), icSessionProp.getProperty("browserPlatform"), psHttpUtil.getBrowserCompression(request, icSessionProp), PSAuthenticator.getAuthTokenDomain(icSessionProp), psAuthenticator.runningInPortal(request),icSessionProp.getProperty("USERID"), request.getHeader("accept-language"), nIDDA, PSHttpUtil.getSessionId(session, icSessionProp), enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);
        psTmp = request.getPathTranslated();
        if (psTmp.endsWith(File.separator))
        {
            int pos = psTmp.lastIndexOf(File.separator);
            psTmp = psTmp.substring(0, pos);
        }
         
        String psFileHome = PSHttpUtil.getPSHomePrefix(psTmp);
        JBResult jbresult = jb.fileDetach(icinfo, directory, userfile, psFileHome);

        if (jbresult != null && jbresult.getSucceeded() == false)
        {
            ErrorItem[] errorItems = jbresult.getErrorItems();
            int count = errorItems.length;
            String error = "";
            for(int i = 0; i < count; i++)
                error = errorItems[i].getText();

            if(error.equals("1"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "123"));
            if(error.equals("3"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "124"));
            if(error.equals("4"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "119"));
            if(error.equals("9"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<html>");
            Pout.println("<head><title>Error Page</title></head>");
            Pout.println("<body>");
            Pout.println(error);
            Pout.println("<br />");
            Pout.println("</body></html>");
            return;
        }
        
        if((jb.getAttachDir().length() != 0) && (jb.getAttachFile().length() != 0))
        {
            psFileHome = psFileHome + jb.getAttachDir();
            userfile = jb.getAttachFile();
            File f = new File(psFileHome, userfile);
            if(!f.exists())
            {
                String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "116"));
                throw new IOException(errormsg);
            }
            new FileDataSource(f);
            String tempContentType = new String( "application/download; filename=" );
            tempContentType += userfile;
            response.setContentType(tempContentType);
            String fullContentDispValue = new String("attachment; filename" );
            if ((icinfo.getBrowserType() != null) && ((icinfo.getBrowserType()).equalsIgnoreCase("Netscape")))
            	fullContentDispValue += "*=";
            else
            	fullContentDispValue += "=";
            fullContentDispValue += userfile;
            response.addHeader("Content-Description", userfile);
            response.addHeader("Content-Disposition", fullContentDispValue);
            response.addHeader("Connection","close");
            byte[] buf = new byte[1024];
            int len = 0;
            FileInputStream istream = new FileInputStream(f);
            out = response.getOutputStream();
            while((len = istream.read(buf)) >= 0)
                out.write(buf, 0, len);
            out.flush();
            out.close();

            istream.close();
            f.delete();
            File dir = new File( psFileHome );
            dir.delete();
        } else
        {
            System.out.println("attachDir or attachFile appear to be invalid!!!!!  \nAttachdir: " + jb.getAttachDir() + "\nAttachFile: " + jb.getAttachFile());
            throw new IOException("attachDir or attachFile appear to be invalid!!!!!");
        }
    }


    private boolean isIESupportedImageType(String userfile, Properties icSessionProp)
    {
        boolean bIESupportedImageType = false;
        if((userfile.endsWith("avi") ||
        	userfile.endsWith("bmp") ||
        	userfile.endsWith("emf") ||
        	userfile.endsWith("gif") ||
        	userfile.endsWith("jpg") ||
        	userfile.endsWith("jpeg") ||
        	userfile.endsWith("mov") ||
        	userfile.endsWith("mpg") ||
        	userfile.endsWith("mpeg") ||
        	userfile.endsWith("wmf") ||
        	userfile.endsWith("xbm")) &&
        	icSessionProp.getProperty("browserType") != null && 
        	icSessionProp.getProperty("browserType").equalsIgnoreCase("IE"))
        {
            bIESupportedImageType = true;
        }
        return bIESupportedImageType;
    }

    private void onViewAttach(PSAuthenticator psAuthenticator, PSHttpServletRequest request, PSHttpServletResponse response, String queryString, String icElementNum)
        throws IOException, ServletException, Exception
    {
        HttpSession session = request.getSession(false);
        String sessionPropName = psAuthenticator.getSessionPropName();
        if (sessionPropName == null)
        	sessionPropName = PSHttpUtil.getSessionPropName(request, "icSessionProp");
        Properties icSessionProp = (Properties)session.getAttribute(sessionPropName);
        JBEntry jb = (JBEntry)icSessionProp.get("JBridge");
        if (jb == null) {psHttpUtil.readFile(icSessionProp, request, response, expirePage); return;}
        synchronized(session.getId().intern())
        {
	        if (session.isNew() || (loggedIn(psAuthenticator, request) == false))
	        {
	            icSessionProp.put("lan", "");
	            icSessionProp.put("lanDir", "");
	            if (onLogin(psAuthenticator, request, response, queryString, icElementNum, true, false) == false) {return;}
	        }
        }
	            
        psAuthenticator.SetAuthExpireCookie(request, response, false);
        String psWebServerName	= request.getServerName();
   
        PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
        String baseFullPath = PSHttpUtil.getFieldValue(icSessionProp, "baseFullPath");
        String IDDA = PSHttpUtil.getFieldValue(icSessionProp, "IDDA");
        int nIDDA = 0;
		if(IDDA != null) 
			nIDDA = java.lang.Integer.valueOf(IDDA).intValue();
        String directory = request.getParameter("sdirname");
        if (directory == null)
        {
            String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<html>");
            Pout.println("<head><title>Error Page</title></head>");
            Pout.println("<body>");
            Pout.println(errormsg);
            Pout.println("<br />");
            Pout.println("</body></html>");
            return;
        }
        String userfile = request.getParameter("userfile");
        CPSHttpRequest requestWrapper = new CPSHttpRequest( request, m_bJRUN, customHeaders );
        if( icSessionProp != null )
        {
            requestWrapper.setWebServerName(psWebServerName);
            requestWrapper.setServerPort(String.valueOf(request.getServerPort()));
        }
        CPSHttpResponse responseWrapper = new CPSHttpResponse( response );
        this.urlLoc = getURLLoc(request, icSessionProp);
        String psTmp = null;
        boolean enableAJAX = false;
        String AJAX = PSHttpUtil.getFieldValue(icSessionProp, "AJAX");
        if (AJAX != null && AJAX.equalsIgnoreCase("true")) {enableAJAX = true;}
        
        boolean enableTypeAheadSuggestion = true;
        String typeAheadSuggestion = PSHttpUtil.getFieldValue(icSessionProp, "EnableTypeAheadSuggestion");
        if (typeAheadSuggestion != null && typeAheadSuggestion.equalsIgnoreCase("false")) {enableTypeAheadSuggestion = false;}
        
        boolean enableAJAXConsole = false;
        String AJAXConsole = PSHttpUtil.getFieldValue(icSessionProp, "AJAXConsole");
        if (AJAXConsole != null && AJAXConsole.equalsIgnoreCase("true")) {enableAJAXConsole = true;}
        
        ICRequestInfo icinfo = jb.SetRequestInfo(requestWrapper, responseWrapper, urlLoc, icSessionProp.getProperty("browserType"), icSessionProp.getProperty("browserVersion"), icSessionProp.getProperty("browserPlatform"), psHttpUtil.getBrowserCompression(request, icSessionProp),  PSAuthenticator.getAuthTokenDomain(icSessionProp), psAuthenticator.runningInPortal(request),icSessionProp.getProperty("USERID"), request.getHeader("accept-language"), nIDDA, PSHttpUtil.getSessionId(session, icSessionProp), enableAJAX, enableAJAXConsole, enableTypeAheadSuggestion);
        psTmp = request.getPathTranslated();
        if (psTmp.endsWith(File.separator))
        {
            int pos = psTmp.lastIndexOf(File.separator);
            psTmp = psTmp.substring(0, pos);
        }
         
        String psFileHome = PSHttpUtil.getPSHomePrefix(psTmp);
        JBResult jbresult = null;
      
        jbresult = jb.fileView(icinfo, directory, userfile, psFileHome);
        if (jbresult != null && jbresult.getSucceeded() == false)
        {
            ErrorItem[] errorItems = jbresult.getErrorItems();
            int count = errorItems.length;
            String error = "";
            for(int i = 0; i < count; i++)
                error = errorItems[i].getText();

            if(error.equals("1"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "123"));
            if(error.equals("3"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "124"));
            if(error.equals("4"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "119"));
            if(error.equals("9"))
                error = new String(PSHttpUtil.getError(icSessionProp, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter Pout = response.getWriter();
            Pout.println("<HTML>");
            Pout.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            Pout.println("<BODY>");
            Pout.println(error);
            Pout.println("<BR>");
            Pout.println("</BODY></HTML>");
            return;
        }
        if((jb.getAttachDir().length() != 0) && (jb.getAttachFile().length() != 0))
        {
            psFileHome = psFileHome + jb.getAttachDir();
            userfile = jb.getAttachFile();
            // check whether the returned filename is a vazip type filename
            // if so then unzip it
            int zipIdx = userfile.lastIndexOf(".vazip_");
            if ((zipIdx > 0) && (zipIdx == userfile.lastIndexOf(".")))
            {
                String viewFile = userfile.substring(0, zipIdx + 1) + userfile.substring(zipIdx + 7);
                File fZip = new File(psFileHome + File.separator + userfile);
                File fDir = new File(psFileHome);
                extractZip(fZip, fDir);
                userfile = viewFile;
            }
            File f = new File(psFileHome, userfile);
            if(!f.exists())
            {
                String errormsg = new String(PSHttpUtil.getError(icSessionProp, session, "116"));
                throw new IOException(errormsg);
            }
            String redirectString;
            redirectString = baseFullPath + PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(request));
            redirectString = redirectString + jb.getAttachDir() + "/" + userfile;
            redirectString.trim();
            redirectString = redirectString.replace('\\', '/');
            // encode spaces in the redirect URL
            int index;
            if((index = redirectString.indexOf(' ')) != -1)
            {
                String newString = new String();
                int begin = 0;
                while(index != -1)
                {
                    newString = newString + redirectString.substring(begin, index);
                    newString = newString + "%20";
                    begin = index + 1;
                    if(begin < redirectString.length())
                        index = redirectString.indexOf(' ', begin);
                    else
                        index = -1;
                }

                newString = newString + redirectString.substring(begin, redirectString.length());
                redirectString = newString;
            }
            textProp = psHttpUtil.loadTextProp(icSessionProp, session);
            String szLoading;
            String textindex = new String("140");
            if ( textProp != null )
            {
	            if(textProp.getProperty(textindex) != null)
	                szLoading = new String(textProp.getProperty(textindex));
	            else
	                szLoading = new String("");
            }
            else szLoading = new String("");	
    
            response.setContentType("text/html; charset=UTF-8");

            if(isIESupportedImageType(userfile, icSessionProp) )
      	      {
                //put html around to play
                PrintWriter Pout = response.getWriter();

                Pout.println("<HTML>");
                Pout.println("<META HTTP-EQUIV='REFRESH' ");
                Pout.println("CONTENT='0;url=");
                Pout.println( redirectString );
                Pout.println("'");
                Pout.println(">");
                Pout.println("<HEAD>");
                Pout.println("</HEAD>");
                Pout.println("<BODY>");
                Pout.println("<H1>");
                Pout.println(szLoading);
                Pout.println("</H1>");
                Pout.println("<BR></BODY></HTML>");
            }
            else
            {
               response.sendRedirect(redirectString);
            }
            
            String time = PSHttpUtil.getFieldValue(icSessionProp, "viewFileTTL");
            String fileBase = config.getInitParameter("configDir");
            StringBuilder fileFilters = new StringBuilder();
            fileFilters.append(PSHttpUtil.getFieldValue(icSessionProp, "psHome")).append(File.separator);
            new FileRemover(psFileHome, userfile,time, fileBase, fileFilters.toString());
        } else
        {
            System.out.println("attachDir or attachFile appear to be invalid!!!!!  \nAttachdir: " + jb.getAttachDir() + "\nAttachFile: " + jb.getAttachFile());
            throw new IOException("attachDir or attachFile appear to be invalid!!!!!");
        }
    }
   

    
    private String getURLLoc(PSHttpServletRequest request, Properties sessionProp)
    {
        String urlLoc = request.getRequestURI();
        String pathInfo = request.getPathInfo();
        String portal = PSHttpUtil.getPortalName(pathInfo);
		if (portal != null) {
			int pos = urlLoc.indexOf(portal);
			if (pos != -1)
				urlLoc = urlLoc.substring(0, pos);
		}
        return urlLoc;
    }
       
    
    private PIAResult CheckSaveResubmit(PSHttpServletRequest request, Properties icSessionProp,
            ICRequestInfo jbRequest, JBEntry jb)
    {
        PIAResult piaResult = new PIAResult(request, jbRequest.getResponseObj());
        if (icSessionProp == null) { return null; }
        JBStatusBlock statusBlock = jb.getRequestedStatusBlock(jbRequest);
        if (statusBlock.getTarget().equalsIgnoreCase("empty") == true)
        {
            statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
            return (null);
        }
        int savedPageStateNum = statusBlock.getSavedPageStateNum(jbRequest.getICType());

        request.getParameter("ICElementNum");
        request.getQueryString();
        String strStateNum = request.getParameter("ICStateNum");
        if (strStateNum == null) { statusBlock.setSavedPageStateNum(-1, jbRequest.getICType()); return (null); }
        int stateNum = java.lang.Integer.valueOf(strStateNum).intValue();
        if (stateNum == 9000000) { 
        	stateNum = statusBlock.getLatestClonedStateNum(); 
        }

        JBStateBlob stateBlob = statusBlock.getStateBlob(stateNum, jbRequest.getICType());
        if (stateBlob != null) { statusBlock.setSavedPageStateNum(-1, jbRequest.getICType()); return (null); }

        stateBlob = statusBlock.getCurrStateBlob(jbRequest.getICType());
        if (savedPageStateNum != -1 && savedPageStateNum == stateNum)
        {
            piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
            piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());
            return (piaResult);
        }
        return (null);
    }



   }
