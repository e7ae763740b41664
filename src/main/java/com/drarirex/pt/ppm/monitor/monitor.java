/*
 * Receives serialized objects from performance agents over POST and answers each with
 * configuration or registration data, and serves HTML ping and console pages over GET. Both
 * handlers first run the web profile check, then build a Properties and PSHttpServletRequest pair,
 * then obtain a PPMIClientManager for the request. POST also wraps its object exchange with
 * setupPerfAgent and finishPerfAgent. A "cmd" parameter switches both handlers to the console:
 * POST checks the password and stores a flag in a fresh session, and GET shows the console only
 * when that flag is present. The session attribute named by m_szLoggedon is the state shared
 * between the two paths.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.PPMObjectInputStream;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SerialBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.WebProfile;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.RPSSettings;

public class monitor extends HttpServlet {
	
	/**
	 * Set by init and passed to WebProfile.checkAndLoadProfile by both handlers, so it stays null
	 * until the container has called init.
	 */
	private ServletConfig m_config = null;
    
    /* to hold session var that indicates successful login */
    private String m_szLoggedon = "isLoggedOn";
    
    /* Initialize global variables */

    public void init(ServletConfig config) throws ServletException {
    	// The superclass runs first so the container's config is stored before the context objects
    	// are initialized from it.
    	super.init(config);
        PIAContext piaContext = PIAContext.getPIAContext();
        piaContext.init1(config);

        MonitorContext monitorContext = MonitorContext.get();
        monitorContext.init(config);

        String configDir = config.getInitParameter("configDir");
        // Authentication configuration is loaded only when the deployment supplies a configDir
        // init parameter.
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
    
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A non-null result ends the request: a Cookie is added and returned with no body, and any
        // other object is treated as an error message, sent as the 500 status text and logged.
        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null) {
          if (result instanceof Cookie) {
              resp.addCookie((Cookie)result);
              return;
          } else {
              resp.setStatus(500, result.toString());
              MonitorContext.get().log("PerfMon Monitor: " + result.toString());
              return;
          }
        }
        Properties props = new Properties(); 
        PSHttpServletRequest psreq = new PSHttpServletRequest(req);
        PSAuthenticator.setPSHome(props, psreq);

        // The settings come from the props that setPSHome has just filled, so these calls must
        // stay in this order.
        RPSSettings settings = (RPSSettings)PSHttpUtil.get(props, "RPSSettings");
        psreq.init(props, settings);

        PPMIClientManager m = null;
        try {
            m = PPMIClientManager.get(req);
            // Only the second try block's finally calls finishPerfAgent, so the returns for a
            // not-ready monitor or a console command skip that call.
            m.setupPerfAgent(psreq, props); // might throw
            if (!m.isReady()) {
                resp.setStatus(500, "Monitor not ready.");
                MonitorContext.get().log("PerfMon Monitor: not ready");
                return;
            }

            //If the 'cmd' url param is provided, means it's for the ppm console.  
            if ( null != req.getParameter("cmd")){
                String reqpass = req.getParameter("password");
                //Validate the Monitor Console access password
                boolean bAccess = m.validatePassword(reqpass);
                // A wrong password shows the error console and sets no session flag.
                if(!bAccess){
                    //user has not provided the correct "Monitor Console access password"
                    MonitorConsole mc = new MonitorConsole(req, resp);
                    mc.showErrorConsole();
                }
                else{
                    //invalidate old session first
                    HttpSession session = req.getSession();
                    // Invalidating first and then calling getSession(true) puts the logged-on flag
                    // in a new session rather than in one that existed before the password was
                    // checked; doGet reads this flag.
                    session.invalidate();
                    session = req.getSession(true);
                    session.setAttribute(m_szLoggedon, true);
                    MonitorConsole mc = new MonitorConsole(req, resp);
                    mc.dispatch();
                }
                return;
            }
        } catch (MonitorException x) {
            // A MonitorException from get, setupPerfAgent or the console is only logged; no status
            // is set and nothing is written.
            MonitorContext.get().log(x.getMessage());
            return;
        }
        try {
            // Exactly one object is read from the request body, and its type chooses the reply
            // written below.
            ObjectInputStream is = new PPMObjectInputStream(req.getInputStream());
            Object temp = is.readObject();
            ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
            // Even when inactive, the agent's object has already been read; the reply is then a
            // 404 with no object.
            if (!m.isActive()) {
                    resp.setStatus(404, "Monitor not activated.");
                    MonitorContext.get().log("PerfMon Monitor: not activated");
                    return;
            } else if (temp instanceof SerialBuffer) {
                SerialBuffer buf = (SerialBuffer)temp;

                // The config state is looked up by the agent ID and system ID in the buffer
                // header, and it is returned for every buffer, so the agent gets its current
                // filter with each send.
                ConfigState s = m.getAgentManager().getConfigState(buf.m_bufHead.m_nID, buf.m_bufHead.m_SystemID);
                if (m.isTracing())
                    MonitorContext.get().trace("Buffer received from " + buf.m_bufHead.m_nID + " @ "
                            + buf.m_bufHead.m_SystemID + " filter sent: " + s.m_nFilter);
                // Data is queued only when the list is non-null and non-empty; an empty buffer
                // still works as a poll for the config state.
                if (buf.m_data != null && buf.m_data.size() > 0)
                    m.enqueue(buf.m_data);
                out.writeObject(s);
            } else if (temp instanceof RegistrationInfo) {
                RegistrationInfo info = (RegistrationInfo)temp;
                // The agent manager assigns the agent its ID and initial config, which are logged
                // and written back as the reply.
                RegistrationResponse r = m.getAgentManager().getRegistrationData(info);
                MonitorContext.get().log("PerfMon Agent Registered "
                    + info.m_hostport
                    + " type:"
                    + info.m_agentType
                    + " system:"
                    + info.m_SystemID
                    + " Assigned ID: "
                    + r.m_nID
                    + " Filter: "
                    + r.m_config.m_nFilter);
                out.writeObject(r);
            }
            // An object of any other type falls through to here with no reply object written.
            out.reset();
        } catch (RecoverableMonitorException rme) {
            // Caught before the general Exception handler; the stack trace is logged only while
            // tracing is on.
            resp.setStatus(500, rme.getMessage());
            if (m != null && m.isTracing())
                MonitorContext.get().log(rme.getMessage(), rme);
            else
                MonitorContext.get().log(rme.getMessage());
        } catch (Exception x) {
            resp.setStatus(500, x.getMessage());
            MonitorContext.get().log(x.getMessage(), x);
        } finally {
            // Runs after every outcome of the object exchange, including the inactive return and
            // any caught exception.
            if (m != null)
                m.finishPerfAgent(psreq, props);
        }
        // Flushing after finishPerfAgent sends whatever the object stream has written.
        resp.getOutputStream().flush();
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param req servlet request
     * @param resp servlet response
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

        PrintWriter out = resp.getWriter();
        Object result = WebProfile.checkAndLoadProfile(m_config, req);
        if (result != null) {
            if (result instanceof Cookie) {
                resp.addCookie((Cookie)result);
                return;
            } else {
                // Unlike doPost, a profile error is shown to the browser as an HTML heading rather
                // than as a status code.
                resp.getWriter().println("<h2>" + result.toString() + "</h2>");
                MonitorContext.get().log(result.toString());
                return;
            }
        }
        Properties props = new Properties(); 
        PSHttpServletRequest psreq = new PSHttpServletRequest(req);
        PSAuthenticator.setPSHome(props, psreq);

        RPSSettings settings = (RPSSettings)PSHttpUtil.get(props, "RPSSettings");
        psreq.init(props, settings);
        
        boolean bConsoleIsEnabled = false;
        PPMIClientManager m = null;
        try {
            m = PPMIClientManager.get(req);
            if (!m.isReady()) {
                    // The site name is shown because a manager that is not ready usually means the
                    // request path named a different site.
                    resp.getWriter().println("<h2>Monitor not ready. Wrong site (" + m.getSite() + ")?</h2>");
                    return;
            } 
        }catch(MonitorException x){
            MonitorContext.get().log(x.getMessage());
            resp.getWriter().println("<h2>" + x.getMessage() + "</h2>");
            return;
        }
        
        /* if user hits monitor with 'cmd' option, then check if console is enabled.
         * if not, then give message that the console is disabled
         */
        if(null != req.getParameter("cmd")){
            // Any nonzero flag value enables the console; when it is zero the page is closed off
            // here and the login check is never reached.
            bConsoleIsEnabled = m.getPPMConsoleEnableFlag() != 0;
            if(!bConsoleIsEnabled){   	
                out.println("<h2>PeopleSoft</h2>");
                out.println("<html>");
                out.println("<head><title>PPMConsole</title></head>");
                out.println("<body>");
                out.println("<h4>The Monitor Console is disabled.</h4>");
                out.println("<h4>"+"Please contact admin to enable PPMconsole."+"</h4>");
                return;
            }
        }
        /* if user hits monitor with 'cmd' option, then check if login successful.
         * if not, then display login page
         */
        if(null != req.getParameter("cmd")){
            HttpSession session = req.getSession();
            // The flag is the Boolean that doPost stores after a correct password; without it the
            // login form is returned in place of the console.
            Boolean bSession = (Boolean)session.getAttribute(m_szLoggedon);
            if (null == bSession) { //no session defined. means user has not logged on yet
                out.println("<h2>PeopleSoft</h2>");
                out.println("<html>");
                getHTMLforLoginPage(out);
                out.flush();
                return;
            }
        }
        
        try {
            // The site prefix comes from the path info and appears only on the ping page.
            String site= PSHttpUtil.getPSHomePrefixNS(PSHttpUtil.getCurrpsHome(req.getPathInfo()));

            /* If no 'cmd' option, display message that ping is ok
             * If 'cmd' options exists, then give perf console
             */
            if(null == req.getParameter("cmd")){
                out.println("<html>");
                out.println("<head><title>Ping Test for Monitor Servlet</title></head>");
                // write the page body			 
                out.println("<body>");
                out.println("<h2>PeopleSoft</h2>");
                out.println("<h2>Ping Test for <i>Monitor</i> Servlet</h2>");
                out.println("<p><p>" + "Ping successful. " + "Site <b>" + site + "</b> is valid.");
            } 
            else{
                //'cmd' present, display perf console if it is enabled.
                out.println("<html>");
                out.println("<head><title>PPMConsole</title></head>");
                out.println("<body>");

                if(bConsoleIsEnabled){
                    // MonitorConsole writes into the same response, between the head opened above
                    // and the closing tags written below.
                    MonitorConsole mc = new MonitorConsole(req, resp);
                    mc.dispatch();
                }
                else{	    
                    out.println("<h4>The PPMMonitor Console is disabled in this profile.</h4>");
                }
            }
        }catch(MonitorException x){
            MonitorContext.get().log(x.getMessage());
            out.println("<h2>" + x.getMessage() + "</h2>");
        }
        // Both the ping and console paths end here, so both get the closing tags and a flush; a
        // caught MonitorException also reaches this point.
        out.println("</body>");
	    out.println("</html>");
		out.flush();
    }

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Monitor Servlet";
    } 
    
    /**
     * Display simple HTML form for user to enter the PPMConsole Access Password into.
     */
    public static void getHTMLforLoginPage(PrintWriter out){
        out.println("<head><title>PPMConsole</title></head>");
        // write the page body			 
        out.println("<body>");
        // Posting with an empty "cmd" makes getParameter return an empty string rather than null,
        // so doPost takes its console branch and checks the entered password.
        out.println("<form method='post' action='?cmd='>");
        out.println("Enter the PPMConsole Access Password:");
        out.println("<input type=password name='password'>");
        out.println("<input type=submit value='Submit'>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
        
    }        
}
