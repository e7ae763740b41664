/*
 * Parses portlet URLs whose next-to-last path segment is jsr, splitting the last segment into a
 * portlet name and dot-separated W_, I_, U_ and M_ options. It can then rewrite such a URL to
 * carry a per-session window instance id. The constructor checks the form first, and only then
 * does parseURL fill the public fields that getRegisteredURL and the adjustState methods read.
 * adjustState(HttpSession) keeps a table in the session that maps each full URL to the id it was
 * given, plus the last id issued.
 */
package psft.pt8.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;

public class JSR168URL {
  static final String JSR="jsr";
  static final String WINDOWID_MAP = "javax.portlet.window-ids";  // map of url to instanceId
  static final String COUNTER = "javax.portlet.window-id-counter";
  public String url;
  public String portletName = null;
  public String registeredURL = null;
  public String windowState = null;
  public String mode       = null;
  public String urlType    = null;
  public String instanceId = null;

  public String before     = null;
  public String query      = null;

  public JSR168URL(String url) throws MalformedURLException {
    if (!isJSR168URL(url)) {
      throw new InvalidJSR168URLException("Invalid JSR168 Portlet URL "+url);
    }
    this.url=url;
    parseURL();
  }
  public static boolean isJSR168URL(String url){
    if (url == null) return false;
    String iden = "/";
    int i = url.lastIndexOf(iden);
    if (i == -1) return false;

    String s = url.substring(0,i);
    i = s.lastIndexOf(iden);
    s = s.substring(i+1);
    if (s.equals(JSR))
      return true;
    else
      return false;
  }

  /**
   * Inserts .I_ and the id right after the portlet name and keeps the rest of the URL. With id 1,
   * Hello%20World.W_normal?x=y becomes Hello%20World.I_1.W_normal?x=y. Returns null if before plus
   * the name is not found in the URL.
   */
  private String adjustState(String instanceId) {
    String b = new StringBuffer(before).append("/").append(portletName).toString(); //rebuild the before portion
    int i    = url.indexOf(b);         //locate the portlet name
    if (i == -1) return null;
    return new StringBuffer(b).append(".I_").append(instanceId).append(url.substring(i+b.length())).toString();
  }

  public String adjustState(HttpSession session) {
    // A URL that already names an instance keeps it and is returned unchanged.
    if (instanceId != null) {
      return url;
    }
    Hashtable map = (Hashtable) session.getAttribute(WINDOWID_MAP);
    if (map == null) {
       map = new Hashtable(1);  //key= url value=instance-id
       session.setAttribute(WINDOWID_MAP,map);
    }
    String rtn = null;
    String id = (String) map.get(url);         // get the instance-id for this window
    if (id == null) {
      // if no instance-id create next id and assign it to this window,
      // then store the instance-id for next use
      Integer counter = (Integer) map.get(COUNTER);   //generate next instance-id
      // The counter holds the last id issued, so the first new URL in a session gets 0 and the
      // next gets 1. Later calls with the same URL reuse the stored id.
      if (counter == null) {
        counter = new Integer(0);
      } else {
        counter = new Integer(counter.intValue()+1);
      }
      map.put(COUNTER,counter);
      map.put(url,counter.toString());                    // store the instance-id for later use
      rtn = adjustState(counter.toString());
    } else {
      // if we have instance-id continue with it
      rtn = adjustState(id);
    }
    return rtn;
  }
  public String getRegisteredURL(){
    return registeredURL;
  }
  private void parseURL() throws MalformedURLException {
    URL u = null;
    u = new URL(url);
    query = u.getQuery();
    // URL.getQuery omits the question mark, so it is added back here. An absent query becomes
    // empty, so registeredURL gets no trailing part.
    if (query == null) query = "";
    if (query.length() != 0 && !query.startsWith("?")) {
      query = new StringBuffer("?").append(query).toString();
    }

    int i     = url.lastIndexOf("/");
    before    = url.substring(0,i);
    String p  = url.substring(i+1);
    // Only the text before any question mark in the last segment is split on dots, and its first
    // piece is the portlet name.
    StringTokenizer tokens = new StringTokenizer(p,"?");          // discard query
    StringTokenizer st = new StringTokenizer(tokens.nextToken(), "."); //portlet name and [parms]
    portletName = st.nextToken();
    // build registered url
    registeredURL = new StringBuffer(before).append("/").append(portletName).append(query).toString();
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      // Pieces shorter than three characters cannot hold a two-character prefix plus a value, so
      // they are skipped. Values are lowercased, so W_Normal gives normal.
      if (s.length() < 3) continue;
      String maybe = s.substring(2).toLowerCase();
      if (s.startsWith("W_")) {
        windowState = maybe;
      } else if (s.startsWith("I_")) {
        instanceId = maybe;
      } else if (s.startsWith("U_")) {
        urlType = maybe;
      } else if (s.startsWith("M_")) {
        mode = maybe;
      }
    }
  }

  /**
   * Unchecked, so the constructor only declares the MalformedURLException that parseURL can throw
   * from java.net.URL.
   */
  public static class InvalidJSR168URLException extends RuntimeException {
    public InvalidJSR168URLException(String msg) {
      super(msg);
    }
  }

  public static void main(String [] argv) throws MalformedURLException {
    JSR168URL url;
    url = new JSR168URL("http://portal-host.example:8081/jsr/Hello%20World.W_normal.M_view.U_render?test=test");
    System.out.println("REG="+url.getRegisteredURL());
    System.out.println("ADJUST to 1:::"+url.adjustState("1"));
    System.out.println("ADJUST to 2:::"+url.adjustState("2"));

    System.out.println("portletName="+url.portletName);
    System.out.println("instanceId="+url.instanceId);
    System.out.println("query="+url.query);
  }
}
