package psft.pt8.auth;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
* Class to read the WebLogic server configuration for the information required to redirect back to the applications.
*/
public class WebLogicDiscovery implements WebProfileDiscovery, WebProfileConstants
{ 
  
  static final boolean DEBUG = false;

  MBeanServer mbeanServer = null;

  String maxInactiveInterval  = null;

  static final String PS_LOGINLIST         = "PS_LOGINLIST=";
  static final String PS_TOKENEXPIRE       = "PS_TOKENEXPIRE=";

  public WebLogicDiscovery()
  {
    super();

    try
    {
      InitialContext ic = new InitialContext();
      // Without the runtime MBean server no discovery is possible, so construction fails outright.
      mbeanServer  =  (MBeanServer)ic.lookup("java:comp/env/jmx/runtime");
    }
    catch (NamingException e)
    {
      System.err.println("Exception while retrieving MBeanServer : " + e.getMessage());
      throw new RuntimeException("Exception while retrieving MBeanServer", e);
    }
  }
  
  Properties cfgProps = null;

  public boolean getServerProperties(HttpServletRequest request, ServletContext context,
                                    Properties cfgProps, HashMap discoveryItems)
  {
    this.cfgProps = cfgProps;

    Properties sysProps = System.getProperties();

    try
    {
      ObjectName rt = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
      ObjectName dominfo = (ObjectName) mbeanServer.getAttribute(rt, "DomainConfiguration");
      String domainName = (String)safeGetAttribute(dominfo, "Name");
      ObjectName sc = (ObjectName) mbeanServer.getAttribute(rt, "ServerConfiguration");
      Object listenPortEnabled = getBoolString(safeGetAttribute(sc, "ListenPortEnabled"));
      Object listenPort = safeGetAttribute(sc, "ListenPort");

      // Missing ports fall back to the standard HTTP and HTTPS ports, 80 here and 443 below.
      if (listenPort == null || listenPort.toString().length() < 1)
        listenPort = "80";

      String[] listenHosts = getTokens( mbeanServer.getAttribute(sc, "ListenAddress") );
      ObjectName ssl = (ObjectName)mbeanServer.getAttribute( sc, "SSL" );

      Object sslListenPortEnabled = getBoolString(safeGetAttribute(ssl, "Enabled"));
      Object sslListenPort = safeGetAttribute(ssl, "ListenPort");

      if (sslListenPort == null || sslListenPort.toString().length() < 1)
        sslListenPort = "443";

      discoveryItems.put("ps.discovery.domainName", domainName);

      discoveryItems.put("ps.discovery.listenHost",   listenHosts[0]);
      discoveryItems.put("ps.discovery.listenAddress",listenHosts[1]);
      discoveryItems.put("ps.discovery.listenPort", listenPort.toString());
      discoveryItems.put("ps.discovery.listenPortEnabled", listenPortEnabled.toString());
      discoveryItems.put("PortalHTTPPort",listenPort.toString());

      discoveryItems.put("ps.discovery.sslListenHost",   listenHosts[0]);
      discoveryItems.put("ps.discovery.sslListenAddress",listenHosts[1]);
      discoveryItems.put("ps.discovery.sslListenPort", sslListenPort.toString());
      discoveryItems.put("ps.discovery.sslListenPortEnabled", sslListenPortEnabled.toString());
      discoveryItems.put("PortalHTTPSPort",sslListenPort.toString());

      // getSession(false) reports the timeout without creating a session.
      if (request.getSession(false) != null)
      {
        discoveryItems.put("ps.discovery.maxInactiveInterval", "" + request.getSession(false).getMaxInactiveInterval());
      }

      // The cookie settings in weblogic.xml are preferred; the HTTP probe of this server runs only
      // when they cannot be read.
      Cookie cookie = readInternalXml();

      if (cookie == null)
      {
        cookie = getSessionCookie(listenHosts[0],getNumber(listenPort), request);
        // maxInactiveInterval is set only by a PS_DISCOVERY cookie seen during the probe, and then
        // replaces the session's own value.
        if (maxInactiveInterval != null)
        {
          discoveryItems.put("ps.discovery.maxInactiveInterval", maxInactiveInterval);
        }
      }
      if (cookie != null)
      {

        String domain = cookie.getDomain();
        if (domain != null)
          domain = domain.toLowerCase();
        else
          domain = "";

        discoveryItems.put("ps.discovery.sessionCookieDomain", domain);
        discoveryItems.put("AuthTokenDomain", domain);

        discoveryItems.put("ps.discovery.sessionCookieName", cookie.getName());
        discoveryItems.put("portalServletSessionCookieName", cookie.getName());
        // Discovery is marked complete only when a session cookie was found; every other path
        // returns false with ps.discovery.error set.
        discoveryItems.put("ps.discovery.complete","true");

        return true;
      }
      else
      {
        discoveryItems.put("ps.discovery.error", "<html><title>WebLogic configuration issue found</title>" +
                            "<body><h3>Not able to determine the session cookie settings. Login cannot continue.</h3>" +
                            "<h5>Solution: Check the web server log files for more details. If they aren't helpfull then reinstall WebLogic.</h5>" +
                            "</body></html>");
      }                                                            
    }
    catch (Exception x)
    {
       System.err.println( x );
       x.printStackTrace( System.err );  // Log rather than throw this exception
       // Any failure while reading MBeans is reported through discoveryItems instead of reaching
       // the caller.
       discoveryItems.put("ps.discovery.error", x.toString());
    }

    return false;
  }

  private Object safeGetAttribute(ObjectName rt, String name)
  {
    try {
      // Missing attributes, and a null ObjectName from a failed lookup, both give null here
      // instead of an exception.
      return mbeanServer.getAttribute(rt, name);
    }
    catch (Throwable t) {
      // Attribute not available.
    }
    return null;
  }

  // Fallback host name and IP address; replaced by the local host's when ListenAddress is empty.
  static String [] defaultAddress = { "localhost",  "127.0.0.1" };

  /**
   * Put the ListenAddress value into an array of strings:
   *  [0] => hostname
   *  [1] => IP address
   *
   * The possible cases handled here are:
   *   (1) a null or 0 length object: the local host is used
   *   (2) a value containing "/", split into host name and address
   *   (3) any other value, resolved as a host name
   */
  private String [] getTokens(Object o)
  {
    String ips = null;
    String host = "";
    String addr = "";
    if (o != null)
    {
      ips = o.toString();
    }
 
    if (ips == null || ips.length() == 0)
    {
      try {
        host = InetAddress.getLocalHost().getCanonicalHostName();
        addr = InetAddress.getLocalHost().getHostAddress();
        if (host.indexOf(".") != -1)
        {
            // Only the first label of a fully qualified name is kept, e.g. "web1.example.com"
            // becomes "web1".
            host = host.substring(0, host.indexOf("."));
        }      
        // defaultAddress is a shared static array, so this overwrites the fallback for every later
        // call and for every instance.
        defaultAddress [0] = host;
        defaultAddress [1] = addr;
      } catch (UnknownHostException e) {
        System.err.println("Localhost is unknown :" + e);
        e.printStackTrace(System.err);
      }
  
      // The shared static array itself is returned, not a copy.
      return defaultAddress;
    }

    String [] tokens = new String[2];
    // Starting from the defaults means an unresolvable host still yields a host name and address
    // pair.
    System.arraycopy(defaultAddress, 0, tokens, 0 , 2);

    if (ips.indexOf("/") != -1)
    {
      StringTokenizer st = new StringTokenizer(ips, "/");
  
      // A value of "host/addr" yields both parts in lower case; a value with only one token after
      // splitting keeps the default for the missing part.
      for ( int i=0; i<2 && i<tokens.length && st.hasMoreTokens(); i++ )
      {
        tokens[i] = st.nextToken().toLowerCase();
      }
    }
    else
    {
      try {
        InetAddress id = InetAddress.getByName(o.toString());
        host = id.getHostName();
        addr = id.getHostAddress();
        if (host.indexOf(".") != -1)
        {
            host = host.substring(0, host.indexOf("."));
        }  
        tokens[0] = host;
        tokens[1] = addr;
      } catch (UnknownHostException e) {
        System.err.println("Hostname is unknown :" + e);
        e.printStackTrace(System.err);
      }
    }  
    return tokens;
  }

  private String getBoolString(Object o)
  {
    // Anything other than a case-insensitive "true", including null, counts as false.
    String ret = "false";
    if (o != null)
    {
      if (o.toString().equalsIgnoreCase( "true" ))
        ret = "true";
    }
    return ret;
  }

/**
 * Parses a port number, returning -1 if it is missing or not a number.
 */
  private int getNumber(Object value)
  {
    if (value == null)
      return -1;

    try {
      return Integer.parseInt(value.toString());
    }
    catch (NumberFormatException x) {}

    return -1;
  }

  static final String setCookieHdr = "Set-Cookie";

/**
 * Requests the current URI with "?cmd=PS_DISCOVERY" from the listen host and port to fetch all the cookies
 *  which may be related to the app server session cookie. On a "Not Authorized" response the request is
 *  retried once with the client's Authorization header. The selection is:
 *  1. If there is one cookie then that is the one.
 *  2. If there are multiple cookies then each one is scored and the highest scoring one is used,
 *     provided its score is above 25.
 *
 * Returns null if no session cookie could be determined.
 */
  private Cookie getSessionCookie(String host, int http_port, HttpServletRequest request )
  {
    URL url                  = null;
    HttpURLConnection conn   = null;
    URLStreamHandler handler = null;
    int rc                   = HttpURLConnection.HTTP_OK;
    boolean retried          = false;
    String authStr           = null;
    ArrayList retList        = null;

    try
    {
      do
      {
        url   = new URL("http",
                        host,
                        http_port,
                        request.getRequestURI()+"?cmd="+"PS_DISCOVERY"  );

          conn  = (HttpURLConnection) url.openConnection() ;
          conn.setRequestMethod("GET");
          if (authStr != null)
            conn.setRequestProperty("Authorization", authStr);

          // This is a static setting and affects redirect following for every HttpURLConnection in
          // the JVM, not only this one.
          HttpURLConnection.setFollowRedirects(false);
          conn.setDoInput(true);
          conn.connect();

          rc = conn.getResponseCode();

          // A 401 is retried at most once, and only when the server sent WWW-Authenticate and the
          // client request has an Authorization header; otherwise the loop stops with conn still
          // holding the 401 response.
          if (rc == HttpURLConnection.HTTP_UNAUTHORIZED)
          {
            if (retried)
            {
              System.err.println("ERROR: PS_DISCOVERY \"Not Authorized\" retry failed!");
              break;
            }
            else
              retried = true;

            String authHdr = conn.getHeaderField("WWW-Authenticate");

            if (authHdr == null || authHdr.length() <= 0)
            {
              System.err.println("ERROR: PS_DISCOVERY got a \"Not Authorized\" response but couldn't find \"Basic\" header!");
              break;
            }

        // Retry with the client's credentials.
            authStr = request.getHeader("Authorization");

            if (authStr == null || authStr.length() <= 0)
            {
              System.err.println("ERROR: PS_DISCOVERY got a \"Not Authorized\" response but client didn't have a header!");
              break;
            }
            // The failed connection is closed before the loop opens a new one with the
            // credentials.
            conn.disconnect();
            conn = null;
          }
        }
        while (rc == HttpURLConnection.HTTP_UNAUTHORIZED);
        
    // Return all the Cookies that may be the session cookie
        ArrayList al = getCookieHeaders(conn);

    // If there is only one cookie then that is the one we need to use.
        int len = al.size();
        if (len == 1)
        { 
          return parseCookie((String)al.get(0));
        }

    // There isn't just one... If there are no cookies then there is no session (yet?).
        else if (len == 0)
        { 
        }

    // There are multiple cookies. Examine each one to see if it looks like the application session cookie.

        else
        {
          Cookie candidate = null;
          int maxScore = 0;

          for (int i=0; i<len; i++)
          {
            String cookieStr = (String)al.get(i);
            Cookie c = parseCookie(cookieStr);
            int score = scoreCookie(c);

            // On equal scores the earlier cookie is kept.
            if (score > maxScore)
            {
              maxScore = score;
              candidate = c;
            }
          }
          // A cookie needs more than the name-only points to win: jsessionid or -portal- alone
          // give 25 and fail, both give 50, and a local host name or address match gives 50 per
          // address.
          if (maxScore > 25)
          {
            return candidate;
          }
        }
      }
      catch (ConnectException x)
      {
        System.err.println("The connection attempt failed. Message: " + x.getMessage() + "\n" +
                           "The host is probably down.");
        x.printStackTrace(System.err);
      }
      catch (Throwable t)
      {
        System.err.println( "WebLogicDiscovery: url connection caught: " + t ); 
        t.printStackTrace(System.err);
      }
      finally
      {
        if (conn !=null)
        {
          conn.disconnect();
          conn = null;
        }
      }
      return null;
    }
  
  private void printRequestHeaders(HttpServletRequest request, PrintWriter out)
  {
    Enumeration e = request.getHeaderNames();

    while (e.hasMoreElements())
    {
      String nm = e.nextElement().toString();

      out.println(nm + ": " + request.getHeader(nm));
    }
  }

  /**
   * Return any cookies which are set which are NOT portal cookies.
   * The value of a PS_DISCOVERY cookie is kept as the max inactive interval.
   */
  private ArrayList getCookieHeaders(URLConnection conn)
  {
    String cookieStr = null;
    ArrayList al = new ArrayList(5);

    // Header fields are walked by index until getHeaderField returns null, so every Set-Cookie
    // line is seen, not just the last one.
    for (int j = 0; null != (cookieStr = conn.getHeaderField(j)); j++)
    {
      if (setCookieHdr.equalsIgnoreCase(conn.getHeaderFieldKey(j)))
      {
        // PS_TOKENEXPIRE and PS_LOGINLIST cookies are never session cookie candidates.
        if (!cookieStr.startsWith(PS_TOKENEXPIRE) &&
            !cookieStr.startsWith(PS_LOGINLIST) )
        {
          // PS_DISCOVERY carries the session timeout rather than a cookie, so its first value
          // token is stored in maxInactiveInterval and it is left out of the list.
          if (cookieStr.startsWith("PS_DISCOVERY="))
          {
            int equalsIndex = cookieStr.indexOf('=');
            StringTokenizer st = new StringTokenizer( cookieStr.substring( equalsIndex+1 ), ";," );

            if (st.hasMoreTokens())
            {
              maxInactiveInterval = st.nextToken();
            }
          }
          else
          {
            al.add(cookieStr);
          }
        }
      }
    }
    return al;
  }

  private Cookie parseCookie(String cookieStr)
  {
  Cookie c = null;
  String nam;
  String val;

    StringTokenizer st = new StringTokenizer( cookieStr, ";," );

    while (st.hasMoreTokens())
    {
      nam = null;
      val = null;

      StringTokenizer st2 = new StringTokenizer( st.nextToken(), "=" );

      if (st2.hasMoreTokens())
        nam = st2.nextToken().trim();

      if (st2.hasMoreTokens())
        val = st2.nextToken().trim();

      // Pairs without a value, such as Secure or HttpOnly, are skipped.
      if (val != null)
      {
        if (nam.equalsIgnoreCase( "Expires" ))
        {
          // An Expires date contains a comma, which the outer tokenizer also splits on; the next
          // token is appended so the date part is not read as a separate attribute. If Expires is
          // the last token, nextToken throws and the whole cookie lookup fails.
          val += st.nextToken().trim();
        }
        else
        {
          // The first name=value pair is the cookie's own name and value; later pairs are only
          // checked for Domain and Path, and any other attribute is dropped.
          if (c == null)
          {
            c = new Cookie(nam, val);
          }
          else 
          if (nam.equalsIgnoreCase( "Domain" ))
          {
            c.setDomain(val);
          }
          else if (nam.equalsIgnoreCase( "Path" ))
          {
            c.setPath(val) ;
          }
        }
      }
    }
    return c;
  }

  private int scoreCookie(Cookie c)
  {
    if (c == null)
      return 0;

    int score = 0;
    String nameLow = c.getName().toLowerCase();

    try {
      InetAddress ia = InetAddress.getLocalHost();

      // Check all the addresses of the local host name.
      InetAddress[] ias = InetAddress.getAllByName(ia.getHostName());

      for (int i=0; i<ias.length; i++)
      {
        String alias = ias[i].getHostAddress();
        String alias2 = alias.replace('.','-');

        if (nameLow.indexOf(ias[i].getHostName().toLowerCase()) != -1 ||
            nameLow.indexOf(alias) != -1 ||
            nameLow.indexOf(alias2) != -1)
        {
          score += 50;
        }
      }
    }
    catch (UnknownHostException x)
    {
      // Score by the name only.
    }

    if (nameLow.indexOf("jsessionid") != -1)
    {
      score += 25;
    }

    if (nameLow.indexOf("-portal-") != -1)
    {
      score += 25;
    }
    return score;
  }


  public static class ParseState
  {
    String prev         = "";
    String tok          = "";
    StringTokenizer st;
    String [] ids  = {"param-name", "param-value"};
    int id              = 0; // next param id.

    public ParseState(StringBuffer buf)
    {
      st = new StringTokenizer(buf.toString(), "><", true);
    }

    /**
     * Tokens that are blank after trimming are skipped; nextToken throws once the input runs out.
     */
    public String cycle()
    {
      prev = tok;
      tok = st.nextToken().trim();

      while (tok != null && tok.length() == 0)
      {
        tok = st.nextToken().trim();
      }
      return tok;
    }

    public String getIdBetweenDelims()
    {
      tok = cycle();

      while (!tok.equals("<"))
      {
        tok = cycle();
      }
      // Empty element content, as in "<x></x>", gives an empty string.
      if (prev.equals(">"))
        return "";

      return prev;
    }

    public String nextParamValue(String name)
    {
      while (st.hasMoreTokens())
      {
        String t = cycle();
        if (t.length() == 1)
        {
          char ch = t.charAt(0);
          if (ch == '>')
          {
            // A value is read only after a param-name element whose text equals name; the next
            // param-value is then returned and id is reset to 0 so a later search starts again
            // with a name.
            if (prev.equalsIgnoreCase(ids[id]))
            {
              t = getIdBetweenDelims();

              if (id == 0)
              {
                if (t.equalsIgnoreCase(name))
                {
                  id = 1;
                  // The argument is not compared while id is 1, so any string works here.
                  return nextParamValue("(the value)");
                }
              }
              else
              {
                id = 0;
                return t;
              }
            }
          }
        }
      }
      return null;
    }
  }

  /**
   * Reads the "CookieName" and "CookieDomain" params from weblogic.xml, located relative to the
   *  configPath property, and returns them as a cookie.
   *
   * Returns null if the config path or the cookie name cannot be found, or the file cannot be read.
   */
  private Cookie readInternalXml()
  {
    String cfgPath = cfgProps.getProperty("configPath","");
    BufferedReader r=null;

    if (cfgPath.length() < 1)
    {
      System.err.println("ERROR: WebLogicDiscovery couldn't find the config path property! Attempting alternate methods...");
      return null;
    }

    int lx = cfgPath.lastIndexOf("/PORTAL/WEB-INF/");

    if (lx == -1)
    {
      // Without the PORTAL/WEB-INF marker the file is looked for two directories above configPath.
      cfgPath += "/../../weblogic.xml";
    }
    else
    {
      // The offset 16 is the length of "/PORTAL/WEB-INF/", so weblogic.xml is taken from inside
      // that WEB-INF directory, e.g. "/a/PORTAL/WEB-INF/x.properties" becomes
      // "/a/PORTAL/WEB-INF/weblogic.xml".
      cfgPath = cfgPath.substring(0,lx+16)+"weblogic.xml";
    }

    StringBuffer buf = new StringBuffer(4096);

    try
    {
      r = new BufferedReader( new FileReader(cfgPath) );
      String ln = r.readLine();

      while (ln != null)
      {
        buf.append(ln);
        ln = r.readLine();
      }
      
      ParseState st = new ParseState(buf);

      // Get the CookieName
      String cName = st.nextParamValue("CookieName");

      if (cName == null)
      {
        System.err.println("ERROR: WebLogicDiscovery couldn't find the \"CookieName\" setting in:" + cfgPath + " Attempting alternate methods...");
        return null;
      }

      // Now we have a cookie :)
      Cookie c = new Cookie(cName, "internal");

      // This search resumes where CookieName was found, so it sees only params that follow it.
      String cDomain = st.nextParamValue("CookieDomain");

      if (cDomain != null)
      {
        c.setDomain(cDomain);
      }
      else // no domain found, see if there is anything else in this config
      {
        // The first search consumes the tokenizer up to and past CookieName, so a CookieDomain
        // param that appears before CookieName in the file can only be found by parsing again from
        // the start.
        st = new ParseState(buf);
        cDomain = st.nextParamValue("CookieDomain");

        // this version should return success in some cases (only the cname)
        if (cDomain != null)
          c.setDomain(cDomain);
      }

      return c;
    }
    catch (IOException x)
    {
      x.printStackTrace(System.err);
      System.err.println("ERROR: WebLogicDiscovery had an error reading the configuration! Attempting alternate methods...");

      return null;
    }
    finally {
      try {
        if (r != null)
          r.close();
      } catch (Exception x) {}  // softfail
    }
  }
}
