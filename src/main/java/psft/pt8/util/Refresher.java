package psft.pt8.util;

import java.io.Serializable;
import java.util.Properties;

import javax.servlet.http.Cookie;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;

// This class maintains a list of URLs in a cookie.
public class Refresher implements Serializable
{
  // For debugging
  private static boolean DEBUG = false;

  public static final String REFRESH = "Refresh";

  private String m_refreshList = null;
  private String m_strCookieName = null;
  private boolean m_bChanged = false;

  // The request and response need to be member variables, so that they can be used
  // by this object in resetRefreshCookie().  This method needs the PSHttpServletRequest
  // and has no access to it if that request just isn't passed in.
  private PSHttpServletRequest m_request;
  private PSHttpServletResponse m_response;
  private Properties m_pSessionProps;

  /**
  * Constructor, with an HttpServletResponse.
  */
  public Refresher (PSHttpServletRequest request, PSHttpServletResponse response, Properties pSessionProps, String sSimpleURLStart)
  {
    m_request = request;
    m_response = response;
    m_pSessionProps = pSessionProps;

    // we need to escape the cookie name (which is merely the URL)
    Escaper escaper = new Escaper(Escaper.URL);
    StringBuffer buf = new StringBuffer (128) ;
       buf.append(PIAURL.getURLNoNewWin(sSimpleURLStart))
          .append(REFRESH);
    PIAURL refresh_url = null;
    // The cookie name is the lower-cased, URL-escaped start URL with "Refresh" appended, so every
    // Refresher built from the same start URL reads and writes the same cookie.
    if (PIAURL.isPSCURL(buf.toString())) {
       refresh_url = new PIAURL(buf.toString());
       m_strCookieName = escaper.escape(refresh_url.toOtherURL().toString().
                                                    toLowerCase()) ;
    } else {
       m_strCookieName = escaper.escape(buf.toString().toLowerCase());
    }

    Cookie oldCookie = PSHttpUtil.getCookie(request, m_strCookieName);

    if (oldCookie != null){
      // clear the Refresh Cookie if the length exceeds the limit
      int cookieLimit = 500;
      // A stored value longer than 500 characters is dropped rather than loaded, which marks the
      // list changed so the next resetRefreshCookie() writes back just "list: ".
      if(oldCookie.getValue().length() > cookieLimit)
        clearRefreshCookie();
      else
        m_refreshList = oldCookie.getValue().toLowerCase();
    }
  }


  // an InList test.
  // takes an escaped url.
  public boolean isInList(String strURL)
  {
    if (m_refreshList == null)
    {
      // no list == no
      return false;
    }
    else
    {
      boolean bReturn = false;

      Escaper escaper = new Escaper(Escaper.URL);
      String strUnEscURL = escaper.unescape(strURL);
      String strUnEscRefreshList = escaper.unescape(m_refreshList);

      int cchURL = strUnEscURL.length();
      int cchList = strUnEscRefreshList.length();
      // indexOf finds the first textual occurrence only; the check below accepts it only when it
      // ends the list or is followed by '|', so "a/b" is not matched inside "a/bc|".
      int nStart = strUnEscRefreshList.indexOf(strUnEscURL);

      if (nStart != -1)
      {
        // be careful to get it by URL,
        // not by substring...
        if ( (cchList == (nStart + cchURL)) ||
             (strUnEscRefreshList.charAt((nStart + cchURL)) == '|'))
        {
          bReturn = true;
        }
      }
      return bReturn;
    }
  }

  // resets the URL list to an empty one.
  public synchronized void clearRefreshCookie()
  {
    // Set the new value to be just the "list: " string.
    m_refreshList = "list: ";
    m_bChanged = true;
  }

  // takes one URL
  public synchronized void setRefreshCookie (
    String strURL,  // an un-escaped URL
    boolean bSet    // include/exclude
  )
  {
    Escaper escaper = new Escaper(Escaper.URL);
    strURL = strURL.toLowerCase(); // this is to avoid any duplicate url when comparing it later on
    String strNewValue = null;
    String strOldValue = m_refreshList;

    // URLs are escaped for storing in a Cookie.
    String strEscapedURL = escaper.escape(strURL);

    // clear the Refresh Cookie if the length exceeds the limit
    int cookieLimit = 500;
    // An escaped URL over 500 characters is not stored; instead the whole list is reset, so one
    // oversized URL empties every other entry too.
    if(strEscapedURL.length() > cookieLimit){
      clearRefreshCookie();
      return;
    }

    if (bSet)
    {
      // cookie setting...
      if (!isInList(strEscapedURL))
      {
        if (strEscapedURL.length() > 0) {
           // A URL containing "refresh_all_tabs" replaces the whole list instead of being
           // appended, as does the first URL added.
           if ((strOldValue == null) || strOldValue.equals("") || strURL.indexOf("refresh_all_tabs") != -1)
           {
             // this is the case for adding the first one.
           strNewValue = "list: " + strEscapedURL;
           }
           else
           {
             // this makes sure every string is separated....
             strNewValue = strOldValue + "|" + strEscapedURL;
           }
               m_refreshList = strNewValue;
               m_bChanged = true;
        }
      }
    }
    else
    {
      // cookie removing...
      if (strOldValue != null)
      {
          String strRemoveValue = strEscapedURL;
          strNewValue = removeSubstring(strOldValue, strRemoveValue);
          m_refreshList = strNewValue;
          m_bChanged = true;
        }
    }

  }

  // outputs the Refresh Cookie from the modified
  // List attribute if it changed, and does nothing
  // if it didn't.
  public void resetRefreshCookie ()
  {
    // Nothing is written unless the list changed since construction or the last write.
    if (!m_bChanged)
    {
      return;
    }

    String strNewValue = m_refreshList;
    Cookie cookie  = new Cookie(m_strCookieName, "");

    if (strNewValue != null)
    {
      cookie.setValue(strNewValue);
    }

    cookie.setPath("/");

	String strAuthTokenDomain = PSHttpUtil.getFieldValue(m_pSessionProps, "AuthTokenDomain");
   	if (strAuthTokenDomain != null && !strAuthTokenDomain.equals("")) {
        cookie.setDomain(strAuthTokenDomain);
  	}
    // The Secure flag follows the session's auth-token cookie rule for this request's scheme,
    // keeping the two cookies consistent.
    if (PSAuthenticator.isAuthTokenCookieSecure(m_pSessionProps, m_request.getScheme())) {
         cookie.setSecure(true);
    } else {
         cookie.setSecure(false);
    }

    // The cookie lives 1200 seconds unless PortalHomepageStaleInterval parses as a number; an
    // unparsable value falls back to 1200.
    int nExpiresSecs = 1200;
    // We should allow to override the default
    String strStale = PSHttpUtil.getFieldValue(m_pSessionProps, "PortalHomepageStaleInterval");
    if (strStale != null)
    {
        try {
            nExpiresSecs = (new Long(strStale.trim())).intValue();
        }
        catch (NumberFormatException e){
            nExpiresSecs = 1200;
        }
    }

    cookie.setMaxAge(nExpiresSecs);
    m_response.addCookie(cookie);
    PSHttpUtil.setCacheControl(m_response);
    // Clearing the flag here makes a second call without further changes a no-op.
    m_bChanged=false;
  }

  // Return a string with the first occurrence
  // of strRemove removed from str, checking
  // after it to make sure that it is delimited
  // properly.
  private static String removeSubstring(String str, String strRemove)
  {
    if (str == null)
    {
      return "";
    }

    int nStart = -1, nEnd = -1;
    String strReturn = "";
    boolean bFound = false;

    // Each later occurrence is tried until one ends the string or is followed by '|' or '%'; if
    // none qualifies, str comes back unchanged.
    if ((nStart = str.indexOf(strRemove)) == -1)
    {
      bFound  = false;
    }
    else do
    {
      strReturn = str.substring(0,nStart);
      nEnd = strRemove.length() + nStart;

      if (nEnd >= str.length())
      {
        // the case that it is the end of the string
        bFound = true;
        break;
      }

      if( (str.charAt(nEnd)=='|') ||
          (str.charAt(nEnd)=='%') )
      {
        // found a following delimiter
        bFound = true;
        // The delimiter after the removed entry is dropped with it, so "list: a|b" minus "a" ...
        // actually leaves "list: b"; removing the last entry keeps the '|' before it.
        strReturn += str.substring(nEnd+1);
        break;
      }
    } while ((nStart =
                str.indexOf(strRemove, nStart + 1)) != -1);

    if (!bFound)
    {
      strReturn = str;
    }
    return strReturn;
  }
}
