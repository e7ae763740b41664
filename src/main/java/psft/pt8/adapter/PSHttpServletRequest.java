package psft.pt8.adapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.JSR168URL;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.Param;
import psft.pt8.util.Params;
import psft.pt8.util.RPSSettings;

/**
 * This class wraps the request made when reverse proxying a PT 8 URL to 
 * the PIA.
 * <p>It delegates to the original request, allows some of its values to be
 * overridden, and exposes the original request.
 * </p><p>
 * To create an instance of this class, one just needs an existing
 * {@link javax.servlet.http.HttpServletRequest}.
 * </p>
 */
public class PSHttpServletRequest implements Serializable 
{
   private static final boolean DEBUG = false;
   
   /**
    * parameter holding the params to ignore when parsing the request query string.
    */
   public static final String IGNOREPARAMTEMPL = "IgnoreParamTempl";
   
   /**
    * Transient, so a deserialized instance has it null; every method that delegates to it needs a
    * live request.
    */
   private transient HttpServletRequest m_httpRequest;
   /**
    * Null until parseParams runs; afterwards each value is a String or a String[], and setting it
    * back to null forces a reparse on next access.
    */
   protected Hashtable params = null;
   private byte[] postedBytes = null;
   /**
    * -1 whenever no raw body is kept in postedBytes.
    */
   private int postedDataLen = -1;
   private String m_strScheme = null;
   private String m_strServerName = null;
   /**
    * -1 means no override; getServerPort then falls back to the delegate.
    */
   private int m_nPort = -1;
   private String defaultContentType = "text/html";
   private String m_queryString = null;
   private String m_pathInfo = null;
   private String m_requestURI = null;
   /**
    * Extra pseudo-headers keyed by lower-cased name. header_keys and header_values are an indexed
    * snapshot of it, rebuilt lazily by parseExtraHeader.
    */
   private Hashtable headers_out = new Hashtable(15, 0.9f);
   private String[] header_keys = null;
   private String[] header_values = null;
   /**
    * Null means the body was not parsed, was kept only as raw bytes, or was discarded by
    * setMethod("GET") or clearPostParams.
    */
   Hashtable postParameters = null;
   private String m_method = null;
   boolean m_bUseRPS = false;
   private String m_charSet = "UTF-8";
   /**
    * Once clearPostParams sets this false, parseParams never reads the body again for this
    * instance.
    */
   boolean m_bTargetContent = true;

   String authType;
   String ctxPath;
   String servletPath;
   transient HttpSession session;
   String remoteAddr;
   String remoteHost;
   
   private boolean m_isPerfTestPage = false;
   private Date m_ptp_B1Timer = null;
   private Date m_ptp_B2Timer = null;
   private String m_ptp_StrC1Timer = null;
   private String m_ptp_StrC2Timer = null;
   /**
    * instance of logger
    */
   private static Logger logger = Logger.getLogger();
  /**
   * Constructor 
   * 
   * @param httpRequest a reference to an http servlet request
   */
  public PSHttpServletRequest(HttpServletRequest httpRequest) 
    throws UnsupportedEncodingException 
  {
    // Guarded so the message is built only when FINER logging is on.
    if (Logger.isLoggable(PSLevel.FINER)) {
    	 StringBuffer msg = new StringBuffer();   	
    	 msg.append("CTOR Request @ ").append(System.identityHashCode(this));
    	 msg.append(", with delegate @ ").append(System.identityHashCode(httpRequest));
    	 logger.finer(msg.toString(), 1);
    }
    m_httpRequest = httpRequest;
	Cookie[] myCookie = httpRequest.getCookies();
	String charset = "UTF-8";
	// The first cookie named ProcessingCharSet, matched ignoring case, wins; without one the
	// charset stays UTF-8.
	for(int i=0; myCookie != null && i<myCookie.length; i++){
		if(myCookie[i].getName().equalsIgnoreCase("ProcessingCharSet")){
			charset = myCookie[i].getValue();
			break;
		}
	}
	m_charSet = charset;
    authType = m_httpRequest.getAuthType();
    ctxPath = m_httpRequest.getContextPath();
    servletPath = m_httpRequest.getServletPath();
    // store the pathInfo of a m_httpRequest
    m_pathInfo = m_httpRequest.getPathInfo();
    // false records an existing session only and never creates one; the field is null when none
    // exists.
    session = m_httpRequest.getSession(false);
    remoteAddr = m_httpRequest.getRemoteAddr();
    remoteHost = m_httpRequest.getRemoteHost();
  }
  
  /**
   * Copy Constructor
   */
  public PSHttpServletRequest(PSHttpServletRequest psRequest)
  {
     if (Logger.isLoggable(PSLevel.FINER)) {
     	 StringBuffer msg = new StringBuffer();   	
     	 msg.append("CCTOR Request @ ").append(System.identityHashCode(this));
     	 msg.append(", with delegate @ ").append(System.identityHashCode(psRequest.m_httpRequest));
     	 logger.finer(msg.toString(), 1);
     }
     // shallow member copy
     this.m_httpRequest = psRequest.m_httpRequest;
     // params, the raw body, the charset, the session, m_bUseRPS, m_bTargetContent and the timer
     // fields are not copied and keep their field defaults, so the copy reparses on first use and
     // reports UTF-8.
     this.m_strScheme = psRequest.m_strScheme;
     this.m_strServerName = psRequest.m_strServerName;
     this.m_nPort = psRequest.m_nPort;
     this.defaultContentType = psRequest.defaultContentType;
     this.m_queryString = psRequest.m_queryString;
     this.m_pathInfo = psRequest.m_pathInfo;
     this.m_requestURI = psRequest.m_requestURI;
     // we actually make shallow copy of Hashtable
     this.headers_out = psRequest.headers_out;
     // headers_out is shared, so setHeader on either instance adds to both, but it rebuilds the
     // snapshot arrays only on the instance it is called on; the other keeps its old arrays.
     this.header_keys = psRequest.header_keys;
     this.header_values = psRequest.header_values;
     this.postParameters = psRequest.postParameters;
     this.m_method = psRequest.m_method;
     this.authType = psRequest.authType;
     this.ctxPath = psRequest.ctxPath;
     this.servletPath = psRequest.servletPath;
     this.remoteAddr = psRequest.remoteAddr;
     this.remoteHost = psRequest.remoteHost;
   }

  /**
   * Initializes this instance
   * @param pSessionProps properties of the pia session
   * @param settings the reverse proxy settings, may be null
   */
  public void init(Properties pSessionProps, RPSSettings settings)
  {       
     // The reverse proxy lookup uses the remote host lower-cased; a null or empty host skips it.
     if (null != settings)
     {
         String strRemoteHost = m_httpRequest.getRemoteHost();
         if ((null != strRemoteHost) && (0 != strRemoteHost.length())) 
         {         
           strRemoteHost = strRemoteHost.toLowerCase();
           RPSSettings.RPSInfo info = settings.getRPSInfo(strRemoteHost);
           if (null != info)
           {
             setServerName(info.getServerName());         
             //
             // If the client talked to us with https, let us talk to the 
             //   portal with https instead of just http
             //
             if ("https".equalsIgnoreCase(m_httpRequest.getScheme()))
                setServerPort(info.getServerHttpsPort());         
             else
                setServerPort(info.getServerHttpPort());			 
        
			 // Set only when an RPS entry matched; it also skips the session-property fallback
			 // below.
			 m_bUseRPS = true;
           }
         }
     }      
        
     if (! m_bUseRPS)
     {  
         //First try to get from the session properties.
         String strServerName = PSHttpUtil.getFieldValue(pSessionProps, "pswebservername");
         // The port property may be "host:port"; setServerPort keeps only the part after the
         // colon.
         String strServerPort = PSHttpUtil.getFieldValue(pSessionProps, "port");	
	     if ((null != strServerName) && (0 != strServerName.length()))
	     {
	       setServerName(strServerName);	 
         }
	     if ((null != strServerPort) && (0  != strServerPort.length()))
	     {
	       setServerPort(strServerPort);	 
         }
       }
    
    // Taken again so a session created since construction is picked up.
    this.session = m_httpRequest.getSession(false);
  }
  
  public boolean getIsThroughRPS()
  {
     return m_bUseRPS;
  }

  /**
   * Returns the original {@link javax.servlet.http.HttpServletRequest a servlet m_httpRequest}
   * 
   * @return HttpServletRequest
   */
  public HttpServletRequest getOriginalRequest()
  {
    return m_httpRequest;
  }
  
  /**
   * Returns the value for the given parameter within the query string.
   * 
   * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
   * 
   * @param name the name of the parameter to return.
   * @return the value for the given parameter within the query string, or the
   * first value if there are several. The value may be null if the parameter
   * is not present.
   */
  public String getParameter(String name)
  {
     // With several values only the first is returned, so a query value wins over a post value of
     // the same name.
     parseParams();
     
     Object val = params.get(name);
     if (val == null)
     {            
       return null;
     }
     else
     {
       if (val instanceof String[])
       {
         return ((String[])val)[0];
       }
       else
       {
         return (String)val;
       }
     }            
  }
  

 /**
  * Sets value for the given parameter within the query string.
  * @param name Name of the parameter to modify
  * @param value New value for the parameter
  */
  public void setParameter(String name, String value) {
    parseParams();
    
    if (params != null) {
      // Replaces all values of name with this single String.
      params.put(name,value);
    }
  }

  /**
    * Returns the values for the given parameter within the query string.
    * 
    * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
    * 
    * @param name the name of the parameter to return
    * 
    * @return the values for the given parameter within the query string. It may
    * be null if the parameter is not present.
    */
  public String[] getParameterValues(String name)
  {
    parseParams();
    
    Object val = params.get(name);
    if (val == null)
    {
      return null;
    }
    else if (val instanceof String)
    {
      String[] va =
      {
        (String)val
      };
      return va;
    }
    else
    {
      // Returns the stored array itself; changing its elements changes the parameters.
      return (String[])val;
    }
    
  }

  /**
   * Returns the parameters names within the query string.
   * 
   * @see javax.servlet.ServletRequest#getParameterNames()
   * 
   * @return names of the parameters
   */
  public Enumeration getParameterNames()
  {
    parseParams();
    
    return params.keys();
  }
  
  /**
   * Builds params once from the query string plus either the form-encoded POST body or, with
   * POSTDATABIN=Y, the raw body. Returns at once while params is set; callers null params to force
   * a reparse.
   */
  protected void parseParams()
  {
	  boolean bSavePostBin = false;
      
      // Read before the early return and upper-cased below only for flag checks; parseQueryString
      // receives the query string in its original case.
      String queryString = getQueryString();

	  if (params != null)
	  {
		  return;
	  }
      
	  if (Logger.isLoggable(PSLevel.FINER)) {
		    StringBuffer msg = new StringBuffer();   	
	    	msg.append("Parsing Request @ ").append(System.identityHashCode(this));
	    	msg.append(", with delegate @ ").append(System.identityHashCode(m_httpRequest));
		    logger.finer(msg.toString(), 1);
	  }
      
      Hashtable queryParameters = null;

      try {
         queryParameters = PSHttpUtil.parseQueryString(getQueryString());
      }
      catch (IllegalArgumentException e) {
          // A query string that cannot be parsed counts as having no query parameters.
          queryParameters = null;
      }
      
      if (queryString != null) {
    	  // Flags are matched case-insensitively as substrings of the whole query string.
    	  queryString = queryString.toUpperCase();
    	  if(queryString.indexOf("POSTDATABIN=Y") != -1) {
    		  bSavePostBin = true;
    	  }
      }
      
	  // the posted body is read only if it has not been parsed yet
	  // and clearPostParams() has not been called
      if (postParameters == null && m_bTargetContent) {
    	  String contentType = m_httpRequest.getContentType();
    	  // only POST is read: either with POSTDATABIN=Y or with a form urlencoded content type
	      if("POST".equals( getMethod() ) && 
	    		  (bSavePostBin || (contentType !=null && contentType.startsWith("application/x-www-form-urlencoded")))){ 
	          try {
	        		ServletInputStream is = m_httpRequest.getInputStream();
	        		postedDataLen = m_httpRequest.getContentLength();
	        		// The whole body is read into memory here, consuming the delegate's input
	        		// stream.
	        		postedBytes = PSHttpUtil.getPostDataBin(postedDataLen,is);

	        		// if postdataBin is not y we need to parse the values
	        		if (!bSavePostBin)
		            {
		               // After parsing, the raw bytes are dropped, so getPostDataBin returns null
		               // and getPostDataLen returns -1.
		               postParameters = PSHttpUtil.parsePostData(m_httpRequest.getContentLength(),
		                                                         postedBytes);
		               // we do not need anymore the posted bytes
		               // clean up the stream memory
		               postedBytes = null;
		               postedDataLen = -1;
		            }
	        		else{
	        			// queryString is non-null here because bSavePostBin required it. Without
	        			// DISCONNECT=Y the body is kept only as raw bytes and contributes no
	        			// parameters.
	        			if (queryString.indexOf("DISCONNECT=Y") != -1) {
	        				postParameters = PSHttpUtil.parsePostData(m_httpRequest.getContentLength(), postedBytes);
	        				String[] opridarray = (String[]) postParameters.get("userid");
	        				String[] pwdarray = (String[]) postParameters.get("pwd");
	        				if (opridarray != null && pwdarray != null && null != opridarray[0] && null != pwdarray[0] && 
	        						opridarray[0].length() > 0 && pwdarray[0].length() > 0) {
	        					// blank out the trailing userid and pwd fields of the saved post data
	        					int reducesize = 13;
	        					// Example: userid "ab" and pwd "xyz" give 13 + 2 + 3 = 18 bytes at
	        					// the end of the body set to spaces.
	        					reducesize += opridarray[0].length() + pwdarray[0].length();
	        					for(int i = 1; i <= reducesize; i ++){
	        						// 32 is the ASCII space; the buffer keeps its length.
	        						postedBytes[postedDataLen - i] = 32; 
	        					}
	        					// The reported length shrinks by the same count, so getPostDataLen
	        					// excludes the blanked tail; a length of 100 becomes 82 in the
	        					// example above.
	        					postedDataLen -= reducesize; 
	        				}
	        			} else
	        				postParameters = null;        			
	        		}
	          }
	          catch(IllegalArgumentException e) {
	              // A body that cannot be read or parsed counts as no post parameters; the query
	              // parameters still apply.
	              postParameters = null;    	  
	          }
	          catch (IOException e) {
				  postParameters = null;
	          }	         	          
	      }
      }

      // Both null still yields an empty table, so params is never null after this method.
      if (queryParameters == null && postParameters == null) {
         params = new Hashtable();
      }
      else if (queryParameters == null) {
         params = postParameters;
      }
      else if (postParameters == null) {
         params = queryParameters;
      }
      else {
          // grab post keys & value: if same key exists in query
          // array is concatenated with query elements first, then post elements
          // add post value when key does not exist in query
          Enumeration postKeys = postParameters.keys();
          // The merge writes into queryParameters in place. Example: query a=1 and post a=2 give a
          // = {"1", "2"}; a post-only key b=3 is added as parsed.
          while (postKeys.hasMoreElements()) {
	          String postKey = (String) postKeys.nextElement();
	          Object postValue = postParameters.get(postKey);
	          Object queryValue = queryParameters.get(postKey);
	          if (queryValue == null) {
	              queryParameters.put(postKey, postValue);
	          }
	          else {
	            Vector queryValues = new Vector();
	             if (queryValue instanceof String) {
		            queryValues.addElement(queryValue);
		         }
		         else if (queryValue instanceof String[]) {
		            String[] queryArray = (String[]) queryValue;
		            for (int i = 0; i < queryArray.length; i++) {
		                queryValues.addElement(queryArray[i]);
		            }
		         }
	             if (postValue instanceof String) {
		            queryValues.addElement(postValue);
		         }
	             else if (postValue instanceof String[]) {
		            String[] postArray = (String[]) postValue;
		            for (int i = 0; i < postArray.length; i++) {
		               queryValues.addElement(postArray[i]);
		            }
		         }
		         String[] queryArray = new String[queryValues.size()];
	             for (int i = 0; i < queryArray.length; i++) {
		            queryArray[i] = (String) queryValues.elementAt(i);
		         }
		         queryParameters.put(postKey, queryArray);
		      }
		  }
          params = queryParameters;			
       }
  }

   /**
    * Non-null only when the body was saved with POSTDATABIN=Y; this is the internal buffer itself.
    */
   public byte[] getPostDataBin()
   {
   	return postedBytes;
   }

   public int getPostDataLen()
   {
   	return postedDataLen;
   }

  /**
   * Returns the authentication scheme.
   * 
   * @see javax.servlet.http.HttpServletRequest#getAuthType()
   * 
   * @return the authentication scheme
   * @see javax.servlet.http.HttpServletRequest#getAuthType()
   */
  public String getAuthType()
  {
    return authType;
  }

  /**
   * Returns the context path.
   * 
   * @see javax.servlet.http.HttpServletRequest#getContextPath()
   * 
   * @return the context path
   * @see javax.servlet.http.HttpServletRequest#getContextPath()
   */
  public String getContextPath()
  {
	  // an empty context path is returned when running under Apache JServ
	  if (PSHttpUtil.getFieldValue(null, "serverInfo") != null &&
	PSHttpUtil.getFieldValue(null, "serverInfo").toLowerCase().startsWith("apachejserv"))
	{
	  return "";
	} else return ctxPath;
  }

  /**
   * Returns the cookies.
   * 
   * @see javax.servlet.http.HttpServletRequest#getCookies()
   * 
   * @return the cookies
   * @see javax.servlet.http.HttpServletRequest#getCookies()
   */
  public Cookie[] getCookies()
  {
    return m_httpRequest.getCookies();
  }

  /**
   * Returns the date header.
   * 
   * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
   * 
   * @param name the name of the date header
   * 
   * @return the date header
   * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
   */
  public long getDateHeader(String name)
  {
    return m_httpRequest.getDateHeader(name);
  }

  /**
   * Returns the header.  First try "real" headers and then 
   * the psoft "pseudo headers"
   * 
   * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
   * 
   * @param name the name of the header.
   * 
   * @return the header
   * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
   */
  public String getHeader(String name)
  {
      // A real header hides an extra header set with the same name.
      String s =  m_httpRequest.getHeader(name);        
      if (s != null)
        return s;      
      return getExtraHeader(name);
  }

  /**
   * Returns the header names.
   * 
   * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
   * 
   * @return the header names
   * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
   */
  public Enumeration getHeaderNames()
  {
    // Only real headers; names added with setHeader are not listed.
    return m_httpRequest.getHeaderNames();
  }

  /**
   * Returns the int header.
   * 
   * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
   * 
   * @param name the name of the header
   * 
   * @return the int header
   * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
   */
  public int getIntHeader(String name)
  {
    return m_httpRequest.getIntHeader(name);
  }
  
  /**
   *  Returns the value of the method of the request.
   *  
   *  @see javax.servlet.http.HttpServletRequest#getMethod() 
   *  
   *  @return m_method if not null
   *  		m_httpRequest.getMethod() otherwise
   */
  public String getMethod()
  {
	  if (m_method != null)
		  return m_method;
	  return m_httpRequest.getMethod();
  }
  
  /**
   *  Sets the method.
   *  Setting GET discards the parsed post parameters.
   *
   *	@param method value of the method, such as GET or POST
   *  
   */
  public void setMethod(String method)
  {
	  // method must not be null. Only GET discards parsed values; after GET the body is not read
	  // again because getMethod then reports GET.
	  m_method = method;
	  // values may have been parsed already.
	  if (method.equalsIgnoreCase("GET"))
	  {
	  	// need to reparse params        		
		postParameters = null;	
		params = null;
	  }
  }

  /**
   * Returns the path info.
   * 
   * @see javax.servlet.http.HttpServletRequest#getPathInfo()
   * 
   * @return the path info
   * @see javax.servlet.http.HttpServletRequest#getPathInfo()
   */
  public String getPathInfo()
  {
    return m_pathInfo;
  }
  
  /**
   * Clears the post parameters and reparses the parameters from the query string only.
   */   
  public void clearPostParams()
  {
	if (Logger.isLoggable(PSLevel.FINER)) {
    	 StringBuffer msg = new StringBuffer();   	
    	 msg.append("Clearing post params of delegate @ ").append(System.identityHashCode(m_httpRequest));
   	     logger.finer(msg.toString(), 1);
    }

	// Permanent for this instance; later reparses from setQueryString or setMethod also skip the
	// body.
	m_bTargetContent = false; 
    // force reparse for params
    // this will retrieve only the parameters in the query string
	params = null;
	postParameters = null;
	parseParams();
  }

  /**
   * Sets the path info
   * 
   * @param pathInfo the path info
   */
  public void setPathInfo(String pathInfo)
  {
      m_pathInfo = pathInfo;
  }

  /**
   * Returns the path translated.
   * 
   * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
   * 
   * @return the path translated
   * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
   */
  public String getPathTranslated()
  {
    return m_httpRequest.getPathTranslated();
  }

  /**
   * Returns the query string.
   * 
   * @see javax.servlet.http.HttpServletRequest#getQueryString()
   * 
   * @return the query string
   * @see javax.servlet.http.HttpServletRequest#getQueryString()
   */
  public String getQueryString()
  {
    // If the m_queryString had been set by a previous call return the query string from
    // internal variable else return directly from m_httpRequest
    if (m_queryString != null)
    {
      return m_queryString;
    }
    else
    {
      return m_httpRequest.getQueryString();
    }
  }
  
  /**
   * Removes from strURL every parameter named in the comma-separated IgnoreParamTempl value, and
   * IgnoreParamTempl itself; ?a=1&b=2&c=3&IgnoreParamTempl=a,c leaves only b. JSR168 URLs are
   * first mapped to their registered URL.
   */
  public static String getURLForFindCrefByURL(String strURL) throws MalformedURLException
  {
    String _strURL = strURL;
  
    if (JSR168URL.isJSR168URL(strURL)) {      
      _strURL = (new JSR168URL(strURL)).getRegisteredURL ();      
    }
    
    int index = _strURL.indexOf("?");
    if (index == -1) {
      return _strURL;
    }
    
    // query keeps its leading "?" when passed to Params.parseParams.
    String query = _strURL.substring(index);
  
    if ("".equals(query)) {
      return _strURL;
    }
  
    Params  parms = Params.parseParams(query);
    
    if (parms == null) {
      return _strURL;
    }
  
    Param   ignoreParams = parms.getParam(IGNOREPARAMTEMPL);
      
    if (ignoreParams == null) {
      return _strURL;
    }
          
    // Names are not trimmed: "a, c" removes a and " c".
    StringTokenizer st = new StringTokenizer(ignoreParams.getValue(), ",");
  
    while (st.hasMoreTokens()) {
      parms.remove(st.nextToken());
    }
  
    parms.remove(IGNOREPARAMTEMPL);

    query = parms.toString();
              
    // When every parameter was removed, the "?" is dropped as well.
    if (!"".equals(query)) {
      query = new StringBuffer("?").append(query).toString();
    }
  
    return new StringBuffer(_strURL.substring(0, index)).append(query).toString();
  }

  
  /**
    *Sets the query string.
    *Resets the parameters
    *
    *@param queryString the new query string
    */
  public void setQueryString(String queryString)
  {
    // A null argument is ignored, so the override cannot be cleared back to the delegate's query
    // string. postParameters is kept, so the reparse does not read the body again.
    if (queryString != null)
    {
      m_queryString = queryString;
    
      // For reeparse the parameters because the query stings have changed
      //
      params = null;
      parseParams();
    }
  }

  /**
   * Returns the remote user.
   * 
   * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
   * 
   * @return the remote user
   * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
   */
  public String getRemoteUser()
  {
    return m_httpRequest.getRemoteUser();
  }

  /**
    *  Returns the requested session id.
    *
    *@see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
    *
    *@return the requested session id
    *@see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
    */
  public String getRequestedSessionId()
  {
    return m_httpRequest.getRequestedSessionId();
  }

  /**
   * Sets the m_requestURI because the m_httpRequest RequestURI is read-only
   * 
   * @param uri the m_requestURI
   */
  public void setRequestURI(String uri)
  {
    m_requestURI = uri;
  }
  public String getRequestURI()
  {
    // If the m_requestURI had been set by a previous call return the RequestURI from internal variable
    // else return direectly from m_httpRequest
    if (m_requestURI != null)
    {
      return m_requestURI;
    }
    else
    {
      return m_httpRequest.getRequestURI();
    }
  }

  public String getRequestURL()
  {
    return m_httpRequest.getRequestURL().toString();
  }

  /**
   * Gets the frist part of the URI. That's all up to the psp part.
   */   
  public String getPortalURI()
  {
    return generateURI("psp");
  }

  /**
   * Gets the server portion of the URI
   */   
  public String getURIServerPath(String sServletName)
  {    
    String sURI = getScheme() + "://" + getServerName();
    // Ports 80 and 443 are omitted whatever the scheme, so http on port 443 shows no port.
    if ((getServerPort() != 80) && (getServerPort() != 443))
    {
      sURI+= ":" + getServerPort();
    }
    
    if (getContextPath() != null)
    {
		sURI+= getContextPath();
    }
    sURI+= getServletPath();
    // replace the last path segment with the given servlet name
    int servletNameStartIndex = sURI.lastIndexOf('/');
    sURI = sURI.substring(0, servletNameStartIndex);
    sURI += '/';
    sURI += sServletName;

    return sURI;
  }

  /**
   * Generates the /<something><servelt name>/<PSHome> of the URI
   */   
  private String generateURI(String sServletName)
  {
    String sURI = getURIServerPath(sServletName);    
    String sPSHome = getPathInfo();
    // pathInfo must not be null. Only its first segment is kept: /site/a/b adds /site/, while a
    // path with no second slash, such as /site, adds nothing.
    int PSHomeEndIndex = sPSHome.indexOf('/',1);
    sURI += sPSHome.substring(0, PSHomeEndIndex+1);
    
    return sURI;
  }

  /**
   * Gets the content URI.
   */
  public String getContentURI()
  {
    return generateURI("psc");  
  }

  /**
   * Gets the JSR168 URI.
   */   
  public String getJSR168URI()
  {
    return generateURI("jsr");  
  }

  /**
   * Returns the servlet path.
   * 
   * @see javax.servlet.http.HttpServletRequest#getServletPath()
   * 
   * @return the servlet path
   * @see javax.servlet.http.HttpServletRequest#getServletPath()
   */
  public String getServletPath()
  {
    return servletPath;
  }

  /**
    *  Returns the session.
    *
    *@see javax.servlet.http.HttpServletRequest#getSession(boolean)
    *
    *@param create boolean
    *@return the session
    *@see javax.servlet.http.HttpServletRequest#getSession(boolean)
    */
  public HttpSession getSession(boolean create)
  {
    // The session from construction or init is reused only while the requested session id is
    // valid; otherwise the delegate decides, creating one if create is true.
    if (session != null && isRequestedSessionIdValid()) 
    {
      return session;
    }
    else
    {
       return m_httpRequest.getSession(create);
    }
    
  }

  /**
    *  Returns the requested session id from cookie.
    *
    *@see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
    *
    *@return the requested session id
    *@see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
    */
  public boolean isRequestedSessionIdFromCookie()
  {
    // Will return true is the client have cookies enabled.
    return m_httpRequest.isRequestedSessionIdFromCookie();
  }

  /**
    *  Returns the requested session id from Url.
    *
    *@see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
    *
    *@return the requested session id
    *@see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
    */
  public boolean isRequestedSessionIdFromUrl()
  {
    // Will return true is the client don't have cookies enabled.
    return m_httpRequest.isRequestedSessionIdFromUrl();
  }

  public boolean isRequestedSessionIdFromURL()
  {
    // Will return true is the client don't have cookies enabled.
    return m_httpRequest.isRequestedSessionIdFromURL();
  }

  /**
    *  Returns the requested session id is valid.
    *
    *@see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
    *
    *@return the requested session id
    *@see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
    */
  public boolean isRequestedSessionIdValid()
  {
    return m_httpRequest.isRequestedSessionIdValid();
  }

  /**
   * Returns the attribute.
   * 
   * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
   * 
   * @param name the name of the attribute
   * 
   * @return the attribute
   * @see javax.servlet.ServletRequest#getAttribute(java.lang.String)
   */
  public Object getAttribute(String name)
  {
    return m_httpRequest.getAttribute(name);
  }

  /**
   * Returns the character encoding.
   * 
   * @see javax.servlet.ServletRequest#getCharacterEncoding()
   * 
   * @return the character encoding
   * @see javax.servlet.ServletRequest#getCharacterEncoding()
   */
  public String getCharacterEncoding()
  {
    return m_httpRequest.getCharacterEncoding();
  }

  /**
   * Returns the content length.
   * 
   * @see javax.servlet.ServletRequest#getContentLength()
   * 
   * @return the content length
   * @see javax.servlet.ServletRequest#getContentLength()
   */
  public int getContentLength()
  {
    return m_httpRequest.getContentLength();
  }

  /**
   * Returns the content type.
   * 
   * @see javax.servlet.ServletRequest#getContentType()
   * 
   * @return the content type
   * @see javax.servlet.ServletRequest#getContentType()
   */
  public String getContentType()
  {
    return m_httpRequest.getContentType();
  }

  /**
   * Returns the default content type
   * @return String
   */
  public String getDefaultContentType() {
     return defaultContentType;
  }

  public void setDefaultContentType(String defaultContentType) {
     this.defaultContentType = defaultContentType;
  }

  /**
   * Returns the input stream.
   * 
   * @see javax.servlet.ServletRequest#getInputStream()
   * 
   * @return the input stream
   * @see javax.servlet.ServletRequest#getInputStream()
   */
  public ServletInputStream getInputStream() throws IOException
  {
    return m_httpRequest.getInputStream();
  }

  /**
   * Returns the protocol.
   * 
   * @see javax.servlet.ServletRequest#getProtocol()
   * 
   * @return the protocol
   * @see javax.servlet.ServletRequest#getProtocol()
   */
  public String getProtocol()
  {
    return m_httpRequest.getProtocol();
  }

  /**
   * Returns the reader.
   * 
   * @see javax.servlet.ServletRequest#getReader()
   * 
   * @return the reader
   * @see javax.servlet.ServletRequest#getReader()
   */
  public BufferedReader getReader() throws IOException
  {
    return m_httpRequest.getReader();
  }

  /**
   * Returns the real path.
   * 
   * @see javax.servlet.ServletRequest#getRealPath(java.lang.String)
   * 
   * @param path the path to find
   * 
   * @return the real path
   * @see javax.servlet.ServletRequest#getRealPath(java.lang.String)
   */
  public String getRealPath(String path)
  {
    return m_httpRequest.getRealPath(path);
  }

  /**
   * Returns the remote addr.
   * 
   * @see javax.servlet.ServletRequest#getRemoteAddr()
   * 
   * @return the remote addr
   * @see javax.servlet.ServletRequest#getRemoteAddr()
   */
  public String getRemoteAddr()
  {
    return remoteAddr;
  }

  /**
   * Returns the remote host.
   * 
   * @see javax.servlet.ServletRequest#getRemoteHost()
   * 
   * @return the remote host
   * @see javax.servlet.ServletRequest#getRemoteHost()
   */
  public String getRemoteHost()
  {
    // Read live from the delegate, unlike getRemoteAddr, which returns the value stored at
    // construction.
    return m_httpRequest.getRemoteHost();
  }

  public void setScheme(String strScheme)
  {
     m_strScheme = strScheme;
  }

  public void setServerName(String strName)
  {
    m_strServerName = strName;
  }

  /**
   * Keeps the digits after a colon, so "host:8080" and "8080" both give 8080. Null or empty resets
   * to -1 so the delegate's port is used; non-numeric text throws NumberFormatException.
   */
  public void setServerPort(String strPort)
  {
    if ((null != strPort) && (0 < strPort.length()))
    {
       int pos = strPort.indexOf(":");

       if (-1 != pos)
       {
        m_nPort = Integer.valueOf(strPort.substring(pos+1, strPort.length())).intValue();
       }
       else
       {
         m_nPort = Integer.valueOf(strPort).intValue();
       }      
    }
    else
    {
       m_nPort = -1;
    }
  }

  public String getScheme()
  {
     if (null != m_strScheme)
     {
        return m_strScheme;
     }
     return m_httpRequest.getScheme();
  }

  public String getServerName()
  {
    if (null != m_strServerName)
    {
       return m_strServerName;
    }
    else
    {
       // A PSWebServerName header is cached in m_strServerName on first hit; when the header is
       // absent the field stays null and the lookup repeats on the next call.
       if (null != (m_strServerName = m_httpRequest.getHeader("PSWebServerName")))
       {
          return m_strServerName;
       }
       return m_httpRequest.getServerName();
    }
  }

  public int getServerPort()
  {
     if (m_nPort != -1)
     {
        return m_nPort;
     }
     
     return m_httpRequest.getServerPort();
  }

  public String getCharset()
  {
    return m_charSet;
  }
  
  /**
   * Set the head in addition to the real one
   */  
  public void setHeader(String p1, String p2)
  {
    // p1 must not be null. Names are stored lower-cased, and a later value replaces an earlier
    // one. The snapshot arrays are rebuilt only if they already existed; otherwise they are built
    // on first read.
    headers_out.put(p1.toLowerCase(), p2);
    if ((header_values!=null)||(header_keys!=null))
    {
      header_values = null;
      header_keys = null;
      parseExtraHeader();
    }
  }
  
   /**
    * Index order follows Hashtable enumeration rather than insertion order, and can change after
    * any setHeader.
    */
   private void parseExtraHeader()
   {
     if ((header_values==null)||(header_keys==null))
     {
       Enumeration eNames = headers_out.keys();
       int size = headers_out.size();
       header_values = new String[size];
       header_keys = new String[size];
       int j = 0;
       while (eNames.hasMoreElements())
       {
         String name = (String)eNames.nextElement();
         header_keys[j] = name;
         header_values[j] = (String)headers_out.get(name.toLowerCase());
         j++;
       }
     }
  }
  
  public int extraHeaderCount()
  {
    parseExtraHeader();
    if ((header_values!=null)&&(header_keys!=null))
        return headers_out.size();
    return 0;
  }
  
  public String getExtraHeaderName(int i)
  {
    parseExtraHeader();
    // Indexes past the end give null; a negative index throws ArrayIndexOutOfBoundsException.
    if (i>=header_keys.length)
      return null;
    return header_keys[i];
  }
  
  public String getExtraHeader(int i)
  {
    parseExtraHeader();
    if (i>=header_values.length)
      return null;
    return header_values[i];
  }

  /* (non-Javadoc)
     Return extra header if there
     */
  public String getExtraHeader(String name)
  {
      parseExtraHeader();
      // Linear, case-insensitive scan; name must not be null when extra headers exist.
      int nNames = extraHeaderCount();

      if (nNames > 0)
      {
        for (int i=0; i < nNames; i++)
        {
           if (name.equalsIgnoreCase(getExtraHeaderName(i)))
           {
           	   return getExtraHeader(i);
           }
        }
      }
      return null;
  }

  /**
	 * @return true if this is a Performances Test Page
	 * @see #set_PerfTestPage(boolean)
	 */
	public boolean isPerfTestPage() { return m_isPerfTestPage; }
	
	/**
	 * Returns the _B1Timer.	 
	 * @return Date
	 * @see #set_B1Timer(java.util.Date)
	 */
	public java.util.Date get_B1Timer() {
		return m_ptp_B1Timer;
	}

	/**
	 * Returns the _B2Timer.
	 * @return Date
	 * @see #set_B2Timer(java.util.Date)
	 */
	public java.util.Date get_B2Timer() {
		return m_ptp_B2Timer;
	}

	/**
	 * Returns the _StrC1Timer.
	 * @return String
	 * @see #set_StrC1Timer(String)
	 */
	public String get_StrC1Timer() {
		return m_ptp_StrC1Timer;
	}
	
	/**
	 * Returns the _StrC2Timer.
	 * @return String
	 * @see #set_StrC2Timer(String)
	 */
	public String get_StrC2Timer() {
		return m_ptp_StrC2Timer;
	}

	/**
	 * Set Performances Test Page flag
	 * @param bValue - <code>true</code>: this is a Performances Test Page
	 * Default is <code>false</code>
	 */
	public void set_PerfTestPage(boolean bValue) {
		m_isPerfTestPage = bValue;
	}
	
	/**
	 * Set the B1 timer
	 * @param aB1Timestamp Date to be set as _B1Timer
	 */
	public void set_B1Timer(Date aB1Timestamp) {
		m_ptp_B1Timer = aB1Timestamp;
	}

	/**
	 * Set the B2 timer
	 * @param aB2Timestamp Date to be set as _B2Timer
	 */
	public void set_B2Timer(Date aB2Timestamp) {
		m_ptp_B2Timer = aB2Timestamp;
	}

	/**
	 * Set the C1 timer
	 * @param aStrC1Timestamp timestamp to be set as _StrC1Timer
	 */
	public void set_StrC1Timer(String aStrC1Timestamp) {
		m_ptp_StrC1Timer = aStrC1Timestamp;	}
		
	/**
	 * Set the C2 timer
	 * @param aStrC2Timestamp timestamp to be set as _StrC2Timer
	 */
	public void set_StrC2Timer(String aStrC2Timestamp) {
		m_ptp_StrC2Timer = aStrC2Timestamp;	
	}
	

  public void setAttribute(String key, Object value) {
	  // Stored on the delegate, so copies that share it see the attribute too.
	  m_httpRequest.setAttribute(key, value);
  }

}
