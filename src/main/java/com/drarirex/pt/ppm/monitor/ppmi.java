/*
 * Servlet for PPMI monitoring traffic: GET answers with an HTML ping page naming the current site,
 * while POST parses the XML request body into a request handler and runs it. init prepares the PIA
 * and monitor contexts and keeps the config in m_config, which doGet and doPost both pass to the
 * web-profile check, so init must run before any request. In doPost, failures become a 500 status
 * with a log entry rather than a thrown error.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.monitor.parser.PPMIHandler;
import com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.WebProfile;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.RPSSettings;

public class ppmi extends HttpServlet {

	private ServletConfig m_config = null;
    /* Initialize global variables */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        PIAContext piaContext = PIAContext.getPIAContext();
        piaContext.init1(config);
        MonitorContext monitorContext = MonitorContext.get();
        monitorContext.init(config);

        String configDir = config.getInitParameter("configDir");
        // Authenticator configuration is loaded only when a configDir init parameter is present.
        if (configDir != null) PSAuthenticator.initConfiguration(config);
       
        m_config = config;
    }
    /**
     * Handles all requests going to the servlet.
     */
    public void service(HttpServletRequest request, HttpServletResponse responseInner) throws IOException, ServletException {
        // When the method check fails, the request is never dispatched to doGet or doPost.
        if (!PSHttpUtil.isRequestMethodPermitted(request, responseInner))
            return;
        super.service(request, responseInner);
    }
    public void destroy() {
    }

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param req servlet request
     * @param resp servlet response
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A non-null result means processing stops here: a Cookie is added to the response, and
        // any other object is reported as a 500 status with its text.
        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null) {
            if (result instanceof Cookie) {
                resp.addCookie((Cookie)result);
                return;
            } else {
                resp.setStatus(500, result.toString());
                MonitorContext.get().log("PPMI: " + result.toString());
                return;
            }
        }
        Properties props = new Properties(); 
        PSHttpServletRequest psreq = new PSHttpServletRequest(req);
        // setPSHome fills props first, and the RPSSettings read back from props are needed by
        // psreq.init, so this order must hold.
        PSAuthenticator.setPSHome(props, psreq);

        RPSSettings settings = (RPSSettings)PSHttpUtil.get(props, "RPSSettings");
        psreq.init(props, settings);

        PPMIClientManager m = null;
        try {
            m = PPMIClientManager.get(req, false);			
            // If setup throws, the finally block still calls finishPerfAgent, because m was
            // already obtained.
            m.setupPerfAgent(psreq, props); // might throw
            String strURL = m.getPPMIURL();
            // A null, empty or whitespace-only URL gives a 500 status without reading the body.
            if (strURL == null || strURL.trim().equalsIgnoreCase("")) {
                    resp.setStatus(500, "Invalid PPMI URL");
            } else {
                if (m.isReady()) {
                    PPMIRequestHandler prh = getRequestHandler(req.getReader());
                    prh.execute(req, resp);
                } else {
                    String msg = "Request ignored due to earlier (config) error.";
                    resp.setStatus(500, msg);
                    MonitorContext.get().log("PPMI: " + msg);
                }
            }
        } catch (RecoverableMonitorException rme) {
            resp.setStatus(500, rme.getMessage());
            // The full stack trace is logged only when the manager has tracing on; otherwise just
            // the message is logged.
            if (m != null && m.isTracing())
                MonitorContext.get().log(rme.getMessage(), rme);
            else
                MonitorContext.get().log(rme.getMessage());
        } catch (MonitorException x) {
            resp.setStatus(500, x.getMessage());
            MonitorContext.get().log(x.getMessage(), x);
        } catch (IOException iox) {
            resp.setStatus(500, iox.getMessage());
            MonitorContext.get().log(iox.getMessage(), iox);
        } finally {			
            if (m != null)
                m.finishPerfAgent(psreq, props);
        }
        try {
            // Flushing the writer can throw IllegalStateException if the output stream was used
            // instead; that case is ignored.
            resp.getWriter().flush();
        } catch (IllegalStateException ignored) {}
    }

    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param req servlet request
     * @param resp servlet response
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The writer is taken before the profile check, so the opening html and body tags are
        // already written when the check returns early.
        PrintWriter out = resp.getWriter();

        // write the page heading
        out.println("<html>");
        out.println("<head><title>Ping Test for PPMI Servlet</title></head>");

        // write the page body			 
        out.println("<body>");

        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null) {
            if (result instanceof Cookie) {
                resp.addCookie((Cookie)result);
                return;
            } else {
                out.println("<h2>" + result.toString() + "</h2>");
                MonitorContext.get().log(result.toString());
                return;
            }
        }
        // The site shown is derived from the request path info.
        String site= PSHttpUtil.getPSHomePrefixNS(PSHttpUtil.getCurrpsHome(req.getPathInfo()));								

        out.println("<h2>PeopleSoft</h2>");
        out.println("<h2>Ping Test for <i>PPMI</i> Servlet</h2>");
        out.println("<p><p>" + "Ping successful. " + "Site <b>" + site + "</b> is valid.");

        out.println("</body>");
        out.println("</html>");	
        out.flush();
    }

    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "PPMI Servlet";
    }

    /**
     * Buffers the whole body into a string, parses it with a namespace-aware, non-validating SAX
     * parser, and returns the handler chosen by PPMIHandler with the raw XML attached.
     */
    public PPMIRequestHandler getRequestHandler(Reader r) throws MonitorException, IOException {
        try {
          SAXParserFactory spf = SAXParserFactory.newInstance();								 
          spf.setValidating(false);
          spf.setNamespaceAware(true);
          // do not resolve external entities from the request body
          spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          SAXParser parser = spf.newSAXParser();
          PPMIHandler handler = new PPMIHandler();
          char[] buf = new char[1024];
          int n, nCount;  
          StringBuffer req = new StringBuffer();
          // Each pass reads up to 1024 chars; the count check runs after the read, so chunks 0 to
          // 10 are kept, at most 11264 chars.
          for (nCount = 0; ( (n = r.read(buf)) != -1) && (nCount <= 10); nCount++) 
            req.append(buf, 0, n);        
          String sReq = req.toString();
          // Reaching here with n not -1 means the loop stopped on the count limit, not end of
          // input, so the kept text is logged as truncated.
          if (n != -1 && nCount >= 10)
              MonitorContext.get().log("PPMI Request was not fully parsed due to buffer size limitation: " + sReq);          
          // Parsing the buffered string rather than the reader lets the same text be stored as the
          // source XML below.
          r = new StringReader(sReq);
          parser.parse(new InputSource(r), handler);         
          PPMIRequestHandler result = handler.getRequestHandler();
          // The source XML is attached only when the parse produced a handler; a null result is
          // returned as is.
          if (result != null)
            result.setSourceXML(sReq);
          return result;
        } catch( IOException iox) {
          // IOExceptions pass through unchanged for doPost's IOException branch, while parser and
          // SAX errors are wrapped as MonitorException.
          throw iox;
        } catch( Exception e ) {
          throw new MonitorException(e.getMessage(), e);
        }
        
    }
    
}
