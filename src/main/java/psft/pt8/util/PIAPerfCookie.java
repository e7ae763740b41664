/*
 * Holds a performance-trace name and filter level and converts them to and from the value of a
 * cookie. The value is written as pipe-separated tokens "VER|1|PSTN|<URL-encoded
 * name>|PSTLEV|<level>|". fromCookie and fromCookieValue parse that layout strictly, and any
 * mismatch is logged and resets the object to an empty name and level 0. toCookie wraps
 * toCookieValue in a Cookie carrying the constructor's name, the domain if it is non-empty, and
 * path "/".
 */
package psft.pt8.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

import psft.pt8.logger.Logger;

////////////////////////////////////////////////////////////////////////////////
// Performance cookie object
// Reads/writes a cookie with the following settings:
//   Domain --  user provided
//   CookieName -- user provided
//   Version -- 1
//   Path -- "/"
////////////////////////////////////////////////////////////////////////////////
public class PIAPerfCookie
{

    /**
     * The only version value accepted when parsing. A cookie carrying any other value after VER is
     * rejected and the state reset.
     */
    private static final String VER = "1";
    private static final String VERSION = "VER";
    private static final String TRACENAME = "PSTN";
    private static final String LEVEL = "PSTLEV";
    /**
     * StringTokenizer treats each character of DELIM as a separator and yields no empty tokens for
     * adjacent separators.
     */
    static private final String DELIM = "|";

    private String m_sCookieName = null;
    private String m_sDomain = null;
    private String m_sPath = "/";
    private String m_sTraceName = "";
    private int m_nLevel = 0;


	private Logger logger;
		
	/**
	 * Its values are what getURLList returns, and clear() empties it on every parse.
	 */
	private HashMap m_listURLs = new HashMap();

    public String getTraceName()
    {
        return m_sTraceName;
    }

    public int getFilterLevel()
    {
        return m_nLevel;
    }

    public List getURLList()
    {
    	// Copies the values into a fresh list, so callers cannot change the map through it. The
    	// order follows HashMap iteration.
    	List ret = new LinkedList();
        Iterator i = m_listURLs.values().iterator();
        while (i.hasNext())
        	ret.add(i.next());
        return ret;
    }

    public void setTraceName(String name)
    {
        m_sTraceName = name;
    }

    public void setFilterLevel(int level)
    {
        m_nLevel = level;
    }

    public PIAPerfCookie(String name, String domain) {
        // store the constructor args
        m_sCookieName = name;
        m_sDomain = domain;
        
        logger = Logger.getLogger();

        // Starts from the defaults: empty trace name and level 0.
        clear();
    }

    public void fromCookie(Cookie c)
    {
        if (c == null) {
            // A missing cookie is treated like an empty value and simply resets the state.
            fromCookieValue(null);
            return;
        }

        String sVal = c.getValue();
        fromCookieValue(sVal);        
    }

    public Cookie toCookie()
    {
        Cookie c = new Cookie(m_sCookieName, toCookieValue());

        // The domain is left unset when empty, so the cookie then applies only to the host that
        // set it.
        if(m_sDomain != null && m_sDomain.length() > 0) {
            c.setDomain(m_sDomain);
        }
        c.setPath(m_sPath);
        return c;
    }

    private void clear()
    {
        m_sTraceName = "";
        m_nLevel = 0;
        m_listURLs.clear();
    }

    public void fromCookieValue(String sVal)
    {
        // Resets before parsing. Fields assigned during a parse that later fails are cleared again
        // by the catch below.
        clear();
        
        if (sVal == null || sVal.length() == 0)
        {
            clear();
            return;
        }

        // sVal is non-empty
        String tmp = null;

        StringTokenizer tok = null;
        try {
            // Example: "VER|1|PSTN|my+trace|PSTLEV|3|" gives tokens VER, 1, PSTN, my+trace,
            // PSTLEV, 3, so the name becomes "my trace" and the level 3. Tokens after the level
            // are ignored.
            tok = new StringTokenizer(sVal, DELIM);

            if (!tok.hasMoreTokens())
                throw (new Exception("cookie incomplete"));
            tmp = tok.nextToken();

            if (!tmp.equals(VERSION))
                throw (new Exception("unexpected token: " + tmp + " expected + " + VERSION));

            if (!tok.hasMoreTokens())
                throw (new Exception("cookie incomplete, missing version"));
            tmp = tok.nextToken();

            if (!tmp.equals(VER))
                throw (new Exception("incorrect version"));

            if (!tok.hasMoreTokens())
                throw (new Exception("cookie incomplete"));
            tmp = tok.nextToken();

            if (!tmp.equals(TRACENAME))
                throw (new Exception("unexpected token: " + tmp + " expected " + TRACENAME));

            if (!tok.hasMoreTokens())
                throw (new Exception("cookie incomplete, missing trace name"));
            try
            {
				m_sTraceName = URLDecoder.decode(tok.nextToken(),"UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				m_sTraceName = tok.nextToken();
			}

            if (!tok.hasMoreTokens())
                throw (new Exception("cookie incomplete"));
            tmp = tok.nextToken();

            if (!tmp.equals(LEVEL))
                throw (new Exception("unexpected token: " + tmp + " expected " + LEVEL));

            if (!tok.hasMoreTokens())
                throw (new Exception("cookie incomplete, missing level"));
            tmp = tok.nextToken();
            try {
                m_nLevel = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                // Rethrown as a plain Exception so that a bad level such as "abc" goes through the
                // same log-and-reset path as a layout error.
                throw (new Exception("cannot parse filter level - unexpected value: " + tmp));
            }

        }
        catch (Exception e)
        {
        
            // A NullPointerException from logging is swallowed so that the reset below still runs.
            try
            {
                logger.error( "PerfNamedTrace Cookie bad format: " + e.getMessage(), 
                              128 );
                logger.error( "Got cookie value " + sVal, 128 );                
            }
            catch (NullPointerException npe)
            {
            }

            // Calling with null only clears and returns, so this recursion stops after one level.
            fromCookieValue(null);
        }
    }
    
    public String toCookieValue() {
        StringBuffer buf = new StringBuffer();

        // The output always ends with a DELIM, which the tokenizer skips when the value is read
        // back.
        buf.append(VERSION).append(DELIM).append(VER).append(DELIM);

		try
		{
        	// URL-encoding keeps a "|" inside the name from splitting the token; for example "a|b"
        	// is written as "a%7Cb".
        	buf.append(TRACENAME).append(DELIM).append(URLEncoder.encode(m_sTraceName,"UTF-8")).append(DELIM);
		}
		catch(UnsupportedEncodingException e)
		{
        	buf.append(TRACENAME).append(DELIM).append(m_sTraceName).append(DELIM);
		}

        buf.append(LEVEL).append(DELIM).append(m_nLevel).append(DELIM);

        return buf.toString();
    }

    /**
     * Sets both fields at once and leaves the URL map untouched.
     */
    public void startTrace(String name, int level) {
        m_sTraceName = name;
        m_nLevel = level;
    }
	
	
/*-----------end of implementation----------------------*/
}
