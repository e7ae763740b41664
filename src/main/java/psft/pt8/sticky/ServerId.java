/*
 * Servlet that tests session stickiness. Each GET names one or more commands in the cmd parameter,
 * and the reply is an XML document giving the request status, the session id, an id unique to this
 * JVM, the configured or computed host name and the session's request count. create replaces any
 * existing session, echo raises its count and delete invalidates it; an empty cmd returns an HTML
 * page instead. init reads limits from /WEB-INF/config.ini, and doGet throttles requests per
 * minute before dispatching. If a required resource is missing, m_bError makes every later request
 * return only m_errorMsg.
 */
package psft.pt8.sticky;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.dgc.VMID;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServerId extends HttpServlet {
	
	/**
	 * VMID string, unique to this JVM, so every reply shows which server instance answered.
	 */
	private String 		m_ServerId 						= null;
	private String		m_cfgHostName					= null;
	/**
	 * Zero disables throttling. It is also the value when the key is unset or when the host lookup
	 * fails; m_maxSessions works the same way for session capping.
	 */
	private int			m_maxRequestsPerMinute			= 0;
	private int			m_maxSessions;
	/**
	 * Counts create attempts while m_maxSessions is positive. Nothing decrements it, so delete
	 * does not free a slot.
	 */
	private int			m_curSessionNumber				= 0;
	private int			m_numberOfRequestsThisInterval	= 0;
	private Date		m_endTimeOfInterval;
	private final static String XML_CONTENT_TYPE		= "text/xml; charset=UTF-8";
	private final static String HTML_CONTENT_TYPE		= "text/html; CHARSET=UTF-8";
	/**
	 * Any value of this environment variable, read once at class load, turns on debugWrite output.
	 */
	private static String DEBUG_STICKY					= System.getenv("DEBUG_STICKY");

	/**
	 * Set when config.ini or the HTML page cannot be located. It is never cleared, so from then on
	 * doGet sends only m_errorMsg.
	 */
	private boolean 	m_bError						= false;
	private String 		m_errorMsg						= null;
	
	public final static String INVALID			= "invalid";
	public final static String CREATE			= "create";
	public final static String DELETE			= "delete";
	public final static String ECHO				= "echo";
	public final static String HTML				= "html";
	
	

	/**
	 * <p>
	 * Called by the servlet container to indicate to a servlet that the
	 * servlet is being placed into service.
	 * 
	 * @param config
	 *            <code>ServletConfig</code> object that the servlet can use to
	 *            get initilization parameters
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);
		
		m_ServerId = new VMID().toString();
		
		// The interval end must exist before any request arrives, because meetMaxRequestsPerMinute
		// reads it without a null check.
		setEndTimeOfNewInterval();

		getCfgParameters();		//Read in the parameters from the configuration file.
		
	}
	
	public String getServerId() {
		
		return m_ServerId;
	
	}
	
	public String getHostName() {
		
		return m_cfgHostName;
	
	}
	
	public Date getEndTimeOfInterval() {
		
		return m_endTimeOfInterval;
	
	}
	
	public void setEndTimeOfNewInterval() {
		   
		m_endTimeOfInterval = new Date();
	    
	    m_endTimeOfInterval.setTime(m_endTimeOfInterval.getTime() + 60*1000);   //Add 60*1000 milliseconds.  (one minutes)

	}
	
	
	
	public String getServletInfo() {
		
		return "Demonstrates HTTP Session Stickyness";
	
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException {

		if (m_bError) {			//Special case where error occured in init.  Send Error to browser
			
			sendErrorMsgToBrowser(response);
			return;
		
		}
		
		HttpSession session = null;
		
		// DEBUG
		debugWrite("Entering doGet");
		
		debugWrite( "maxRequestsPerMinute=" + m_maxRequestsPerMinute);
		
		// Runs before the command is parsed, so even requests that go on to fail may sleep here
		// first.
		meetMaxRequestsPerMinute( request ); 
		
		try {
			String command = request.getParameter("cmd");
			debugWrite("request.command=" + command);
			
			if (command == null)
				command = "";
			
			String cmd = INVALID;
			
			// Matching uses indexOf on the lower-cased value, so substrings count, and one request
			// may run several commands in the order create, delete, echo. For example,
			// cmd=CreateEcho makes a new session and then counts one echo, ending with
			// RequestCount 1.
			if (command.toLowerCase().indexOf(CREATE) != -1) {
				
				debugWrite("Got create command" );
				
				session = processCreateSession(request, response, session);
				
				// Null means the session cap refused the request, and its error reply is already
				// written.
				if (session == null) {
				
					return;
				
				}
				
				cmd = CREATE;
			
			}			
			
			if (command.toLowerCase().indexOf(DELETE) != -1) {
				
				debugWrite("Got delete command" );
				
				if (! processDestroySession(request, response, session)) {
					return ;
				}
				
				session = null;
				
				cmd = DELETE;
			
			}			
			
			if (command.toLowerCase().indexOf(ECHO) != -1) {
				
				debugWrite("Got echo command" );
				
				session = processEcho(request, response, session);
					
				if (session == null) 
					return;

				
				cmd = ECHO;
				
			}
								
			
			// Only an empty or missing cmd serves the HTML page. A non-empty value that names no
			// known command falls through to an XML reply with status True and no session.
			if (command.length() == 0) {
				
				debugWrite("Got HTML command" );
				
				loadHTML(response);
				
				cmd = HTML;
	
				return;
			
			}


			//Set ServerId Instance ID
			
			debugWrite("Setting ServerId : " + getServerId() );
		
			// Reports the session left by the last command run, which is null after delete.
			respXML( response, session, null);
			
			//DEBUG
			debugWrite("Leaving doGet");
		
		} catch (Throwable e) {
			
			// Any failure is only logged, so the client may receive a partial or empty body.
			System.out.println(e.getMessage());
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Counts this request in the current one-minute window, and starts a fresh window with count 1
	 * once the old one has ended. Past the limit, it sleeps until the window's end and then opens
	 * a new window with count 0. With a limit of 2, a third request arriving 20 s before the end
	 * waits 20 s. Because the method is synchronized on the servlet, a sleeping request also holds
	 * back every other request entering here or incrCurSessionNumber.
	 */
	private synchronized void meetMaxRequestsPerMinute ( HttpServletRequest request ) {
		
		if (m_maxRequestsPerMinute == 0) {
			
			return;
		
		}
		
		Date endTimeOfInterval;
		Date curTimestamp;

		endTimeOfInterval = getEndTimeOfInterval(); 
			    	    
		curTimestamp = new Date(); 
					    	    
	    m_numberOfRequestsThisInterval++ ;
    
	    if (curTimestamp.getTime() > endTimeOfInterval.getTime()) { 
					    		
	    	setEndTimeOfNewInterval();
					    		
	    	m_numberOfRequestsThisInterval = 1; 
					    		
	    }
					    	
	    if (m_numberOfRequestsThisInterval > m_maxRequestsPerMinute) {
				        	

	    	debugWrite("Number of requests per minute " + m_numberOfRequestsThisInterval + " is more then " + m_maxRequestsPerMinute + ". Request " + request.getParameter("cmd") + "  delayed" );        	

	    	try { 
					        		
	    		long lTimeToSleep = endTimeOfInterval.getTime() - curTimestamp.getTime(); 
	    		
	    		Thread.sleep( lTimeToSleep ); 
					    	            					        	
	    		setEndTimeOfNewInterval();  
					            								    	        						
	    		m_numberOfRequestsThisInterval = 0;  
					                					
	    	} catch (InterruptedException e) { 
					    		
	    		System.out.println("InterruptedException occured when try to run sleep()");
	    		System.out.println(e.getMessage());
					    		
	    	}
				        		    		
	    }
	}

	/**
	 * Always sends no-cache. It also adds no-store and an expires date in the past for the browser
	 * type "IE", for no session, or for a session lacking the attribute.
	 */
	private void CacheControlNoCache(HttpServletResponse response, HttpSession session) {
		
		String brType;
		
	      response.setHeader("Cache-Control","no-cache");   //HTTP 1.1  Netscape 4.7/Moz* 1.2*
	      if( session != null )
	            brType = (String)session.getAttribute("BrowserType");
	      else 
	      		brType = "IE";
	      
	      if( brType == null )
	      		brType = "IE";
	      
	      if( brType.equalsIgnoreCase("IE") )
	      {	
	    	  response.addHeader("Cache-Control","no-store");
		      response.setHeader("expires", "Thu, 01 Dec 1994 16:00:00 GMT");                                                                                                                    

	      }		
	}
	
	/**
	 * Stores in the session the first of the tokens below that appears in the upper-cased
	 * user-agent header. When none matches, it writes an error reply and leaves the attribute
	 * unset, so CacheControlNoCache later treats the session as "IE".
	 */
	private void setBrowserType( HttpServletRequest request, HttpServletResponse response, 
			                   HttpSession session )             throws IOException {
				
		String brType  = null;
		
		String sHeader = request.getHeader("user-agent"); 		//Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; Compaq; .NET CLR 1.0.3705)

		if(sHeader.toUpperCase().indexOf("MSIE") > -1)                             //String.indexOf returns a -1 value if no value is found.
		{
		    brType="IE";
		}
		else if (sHeader.toUpperCase().indexOf("FIREFOX") > -1)
		{
		    brType="FIREFOX";
		}
		else if (sHeader.toUpperCase().indexOf("SAFARI") > -1)     //Mozilla/5.0 (Macintosh; U; Intel Mac OS X; en) AppleWebKit/312.1 (KHTML, like Gecko) Safari/312
		{
		    brType="SAFARI";
		}
		else if(sHeader.toUpperCase().indexOf("NETSCAPE") > -1) 
		{
		    brType= "NETSCAPE";
		}
		else
		{
			// DEBUG
			
			String sErrMsg = "Browser Type did not define. Header = '" + sHeader;
			
			debugWrite(sErrMsg);
			
			respXML( response, session, sErrMsg); 																// The request is NOT OK.
			
			return;
		}
		
		//DEBUG
		debugWrite("The Browser Type is " + brType);	
	    
	    session.setAttribute("BrowserType", brType);
	}
	
	private boolean checkMaxSessions( HttpServletResponse response ) 		throws IOException {
		
		// The counter advances only while a cap is set, and a refused attempt counts too: with
		// maxSessions 2, the third create is refused with an error reply.
		if ( m_maxSessions > 0 && incrCurSessionNumber() > m_maxSessions ) {					            		
				
			String sErrMsg = "Can't create more sessions then it had configured. Maximum Sessions' Numbers is " + m_maxSessions;

			debugWrite(sErrMsg);
			
			respXML( response, null, sErrMsg); 																// The request is NOT OK.
			
			return false;
			
		} 
		
		//DEBUG
		debugWrite("***** m_curSessionNumber=" + m_curSessionNumber);
		
		return true;
	}

	private synchronized int incrCurSessionNumber() {
	
		return( ++m_curSessionNumber );
	
	}

	private HttpSession processCreateSession(HttpServletRequest request, HttpServletResponse response, HttpSession session ) 		throws IOException {
		
		if (!checkMaxSessions(response)) return null; 
		
		// Any session already bound to the request is invalidated, so each create starts from
		// RequestCount 0 under a new id.
		session = request.getSession(false);
		
		if (session != null) {
		
			debugWrite("Session Exists, Id : " + session.getId() );
			
			session.invalidate();
			
			session = null;
		
		}
		
		session = request.getSession(true);
		
		if (session != null ) {
		
		   session.setAttribute ("RequestCount", new Integer(0));
		   
		   setBrowserType(request, response, session);
		   
		} else {
			
			// DEBUG
			
			String sErrMsg = "Issued \"create\" command, but Session can't be created";
		
			debugWrite(sErrMsg);
		
			respXML( response, null, sErrMsg);
		}
		
		return (session);
		
	}

	private HttpSession processEcho(HttpServletRequest request, HttpServletResponse response, HttpSession session ) 		throws IOException {

		// The session parameter is ignored and only an existing session is counted. A missing
		// session gets an error reply and a null return, which ends doGet.
		session = request.getSession(false);
		
		if (session == null) {
			// DEBUG
			
			String sErrMsg = "Issued \"echo\" command, but HTTP Session is null.";
		
			debugWrite(sErrMsg);
					
			respXML( response, session, sErrMsg);
		
			return null;
		}

		Integer oldRequestCount = (Integer)session.getAttribute("RequestCount");
		
		session.setAttribute ("RequestCount", new Integer(oldRequestCount.intValue()+1)); 							// increment the request count
		
		return session;
	
	}

	private boolean processDestroySession(HttpServletRequest request, HttpServletResponse response, HttpSession session ) 		throws IOException {

		// Returns false after writing an error reply when no session exists, which makes doGet
		// stop.
		session = request.getSession(false);
		
		if( session != null) {
		
			debugWrite("Session Exists, Id : " + session.getId() + " destroying now" );
	
			session.invalidate();
			
			session=null;
			
			return true;
		}
		else {
		
			// DEBUG
			
			String sErrMsg = "Issued \"destroy\" command, but Session with  Doesn't Exists";
		
			debugWrite(sErrMsg);
					
			respXML( response, session, sErrMsg);
		
			return false;
		}
	}

	private void loadHTML(HttpServletResponse response)
			throws IOException {
		
		String HTMLFileName = null;
		
		// The resource URL's path is opened as a local file. A missing resource also sets
		// m_bError, so later requests get only the error text.
		if ((HTMLFileName = findFilePath("/WEB-INF/ServerId.html", "HTML-file")) == null ) {

			m_bError = true;
			
			sendErrorMsgToBrowser( response );
			
			return;
			
		}
		
		//DEBUG
		debugWrite("loadHTML.filePath=" + HTMLFileName);
		
		response.setContentType(HTML_CONTENT_TYPE);
		
	    CacheControlNoCache(response, null);

		PrintWriter resp=response.getWriter();

		File htmlFile = new File(HTMLFileName);
		
		// A missing or unreadable file is only logged, which leaves the response with headers set
		// and an empty body.
		if(!htmlFile.exists()) {

			System.out.println ("File " + HTMLFileName + " doesn't exist" );
			
			return;
		
		}
		 
		if (!htmlFile.canRead()) { 

			System.out.println ("File " + HTMLFileName + " exist, but this servlet can't read it");
			
			return;
		
		}
		

	    BufferedReader inp = null;

	    try {
			
	        inp = new BufferedReader (new FileReader(htmlFile));

			String sText;
			
			while ((sText = inp.readLine()) != null)
			{
				resp.println(sText);
			}
			
			resp.close();
			
		} catch ( IOException ioExp) {
		
			System.out.println ("IOException when process ServerId.html. But file " + HTMLFileName + " exist and readable.");
			System.out.println (ioExp.getMessage());
		
		} finally {
		
			if (inp != null) {
				inp.close();
			}
		
		}
		
	}

	private static String escapeXml(String text) {
		
		// Replaces & first so the ampersands in the entities added after it are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	
	}

	/**
	 * Writes one complete reply and closes the writer, so nothing more can be added to the body
	 * afterwards. ReqStatus is False exactly when errMessage is given. RequestCount shows 0 when
	 * there is no session or no count attribute.
	 */
	private void respXML(HttpServletResponse response, HttpSession session, String errMessage ) throws IOException {
		response.setContentType(XML_CONTENT_TYPE);

	    CacheControlNoCache(response, session);

		PrintWriter out = response.getWriter();
		
		out.println("<?xml version=\"1.0\"?>");
		
		out.println("<ServerInformation>");
		
		//Output Reqest Status
		out.println("  <ReqStatus>");
		if ( errMessage != null ) {
		
			out.println("  False");
		
		} else {
		
			out.println("  True");
		
		}
	    out.println("  </ReqStatus>\n");

		//Output Error Message
		if ( errMessage != null ) {
		
			out.println("  <ErrMessage>");
			out.println(escapeXml(errMessage));
			out.println("  </ErrMessage>\n");
		
		}

		
		//Output SessionId
		out.println("  <SessionId>");
		
		Integer reqCount = null;
		
		if ( session != null ) {
		
			out.println("  " + session.getId());
			
			//Read current request count;
			debugWrite("Session Id : " + session.getId() );
			reqCount = (Integer)session.getAttribute("RequestCount");
			debugWrite("New Request Count=" + reqCount);
		
		} else {
			
			out.println("  Session had not created");
	
		}  
		
	    out.println("  </SessionId>\n");

	    //Output ServerId
		out.println("  <ServerId>");
	    out.println("  " + getServerId());
	    out.println("  </ServerId>\n");
	    
	    //Output HostName
		out.println("  <HostName>");
	    out.println("  " + getHostName());
	    out.println("  </HostName>\n");
	    
		//Output RequestCount
		out.println("  <RequestCount>");
		if (reqCount != null) {
		
			out.println("  " + reqCount.intValue());
		
		} else {
		
			out.println("  0");
		
		}
		
	    out.println("  </RequestCount>\n");
	    
		out.println("</ServerInformation>\n");
	    
		out.close();
	
	}
	
	
	
	void getCfgParameters() {
		
		// Defaults are set first, so any early return leaves both limits at 0, that is, off.
		m_cfgHostName = "";

		m_maxRequestsPerMinute = 0;
		
		m_maxSessions = 0;
		
		String filePath = null;
			    
		if ((filePath = findFilePath("/WEB-INF/config.ini", "configuration file")) == null) {
	
	    	m_bError = true;
	    	
	    	return;	   
	    
	    } 

		//DEBUG    
	    debugWrite("getCfgParameters.filePath=" + filePath);
	
	    File cfgFile = null;
	    
	    try { 
	    
	    	cfgFile = new File(filePath);
	    	
		    FileInputStream is = new FileInputStream( cfgFile);

		    //DEBUG
		    debugWrite("getCfgParameters.InputStream = " + is);
		    
		    Properties prop = new Properties();
		    
		    prop.load(is);
		    
		    m_cfgHostName = prop.getProperty("hostName");
		    
			try {
				
				// " -" marks a configured host name, " +" a computed one
				if( m_cfgHostName != null && m_cfgHostName.length() > 0) 
					m_cfgHostName = " -" + m_cfgHostName;
				 else {
				 
					 // Used only when hostName is absent or empty. If the lookup fails, the method
					 // returns before reading either limit.
					 String computedHostName = InetAddress.getLocalHost().getCanonicalHostName();
					 		 
					 m_cfgHostName = " +" + computedHostName;
					 
				 }
		    } catch (UnknownHostException e) {
		    
		    	System.out.println("UnknownHostException occured in the getCfgParameters()" );
		    	System.out.println(e.getMessage());
		    	
		    	return;
			
		    }
		    
		    
		    String swProp = prop.getProperty("maxRequestsPerMinute");
		    
		    if (swProp != null) {
		    
		    	// A non-numeric value throws NumberFormatException, which the IOException handler
		    	// below does not catch, so it propagates out of init.
		    	m_maxRequestsPerMinute = Integer.valueOf( swProp ).intValue(); 
		    
		    } else {
		    	
		    	m_maxRequestsPerMinute = 0;
		    
		    } 
		    								    	    	
			swProp = prop.getProperty("maxSessions");
			
			if (swProp != null) {
			
				m_maxSessions = Integer.valueOf( swProp ).intValue(); 
			
			} else {
			
				m_maxSessions = 0;
		
			} 
			
		    is.close();

	    } catch (IOException ex) {
	    
	    	// Existence and readability are checked again here only to choose the log message.
	    	if(!cfgFile.exists()) {

	    		System.out.println ("File " + cfgFile + " doesn't exist" );
	    		
	    		return;
	    	
	    	}
	    	
	    	if(!cfgFile.canRead()) { 

	    		System.out.println ("File " + cfgFile + " exist, but this servlet can't read it");
	    		
	    		return;
	    	
	    	}
	    	
	    	System.out.println(ex.getMessage());

			ex.printStackTrace();
	    
	    }	
	}
    
	void debugWrite( String prtStr ) {
		
		if(DEBUG_STICKY != null) 
		
			System.out.println(prtStr);
	}
	
	/**
	 * Resolves a web-application resource to its URL path. It returns null, with m_errorMsg filled
	 * in, when the resource is malformed or absent; sendErrorMsgToBrowser later shows that
	 * message.
	 */
	String findFilePath( String resource, String resName ) {

		String filePath = null;
		
		URL url = null;
		
		try {
		
			url = getServletContext().getResource( resource );
		
		} catch (MalformedURLException e) {
			
			m_errorMsg = "Thrown java.net.MalformedURLException. Session Sticky Tool can't run. There is some problem with " + resName + ". An Error message is: " + e.getMessage();
	        
	        System.out.println(m_errorMsg);
			
			return null;
			
		}
		
		if (url == null) {
		
			m_errorMsg = "Can't find the resource " + resName + ".  Session Sticky Tool can't run.";
	
			System.out.println(m_errorMsg);

			return null;
			
		}
		
		filePath = url.getPath();

		return filePath;

	}
	
	/**
	 * Sends m_errorMsg as the whole HTML body; it holds whichever findFilePath failure was
	 * recorded last.
	 */
	void sendErrorMsgToBrowser(HttpServletResponse response) throws IOException {
		
		response.setContentType(HTML_CONTENT_TYPE);

	    CacheControlNoCache(response, null);

		PrintWriter out = response.getWriter();
		
		out.println( m_errorMsg );
		
		out.close();
		
	}

}
