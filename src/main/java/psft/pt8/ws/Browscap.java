/*
 * Derives a browser type, version, platform and IE Trident version from a request's User-Agent
 * header. processBrowscap first sets the platform by substring tests on the lowercased agent. It
 * then reads a browscap table, kept as bytes in the authenticator's cache under a key built from
 * psHome, line by line; the first line whose key occurs in the agent decides the type and version.
 * Results live in fields read by the getters, so values from an earlier call stay when a later
 * call matches nothing. The returned string is empty on success or holds an error text.
 */
package psft.pt8.ws;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Properties;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.jb.JBConstants;
import psft.pt8.util.PSHttpUtil;

public class Browscap implements JBConstants, BuildConstants
{
    /**
     * These defaults are what the getters return when nothing matches: type "Others", version "0",
     * platform "WIN" and an empty Trident version.
     */
    private String browserType = "Others";
    private String browserVersion = "0";
    private String browserPlatform = "WIN";
    private String ieTridentVersion = "";

    /**
     * process browscap and updates member variables
     */
    public String processBrowscap(Properties sessionProp, String userAgent, String browscapFile)
    {
        // A missing header returns this message before any field is touched, so all four values
        // keep their current state.
        if(userAgent == null)
            return "<b>Missing User-Agent header in request.";

        //Update browser platform
        checkPlatform(userAgent.toLowerCase());
        
        try
        {
            // The cache key is the psHome prefix from the session properties followed by
            // "_browscap"; a null sessionProp throws here and ends in the error message below.
            String filename = PSHttpUtil.getPSHomePrefixNS( sessionProp.getProperty("psHome") ) + "_browscap";
              
            // If the cache has no entry for the key, fb is null and new String(fb) throws
            // NullPointerException, which the catch turns into the missing-file message.
            byte[] fb = (byte[]) PSAuthenticator.getPSCacheHashTable().get(filename);
                
            String output = new String(fb);
   
            StringReader cis = new StringReader(output);
            LineNumberReader bis = new LineNumberReader (cis);

            String searchStr = new String();
            String line;
            int pos1 = -1;
            int pos2 = -1;
                    
            boolean found = false;
            // Lines are tried in table order and the loop ends at the first match, so an earlier
            // key that the agent contains wins over any later, more specific one.
            while ((line = bis.readLine ()) != null && !found)
            {
                pos1 = line.indexOf("=");
                // Lines without '=', such as blank lines, are skipped.
                if(pos1 < 0)
                    continue;
                        
                // The key drops the line's first character and the character just before '='. An
                // '=' at index 0 or 1 makes substring throw into the catch, and an '=' at index 2
                // gives an empty key, which indexOf finds at 0 in every agent. Matching is
                // case-sensitive, unlike the platform tests.
                searchStr = line.substring(1, pos1-1);  
                pos2 = userAgent.indexOf(searchStr);
                if( pos2 != -1)
                {
                    // The type is everything after the first '='.
                    browserType = line.substring(pos1+1);
                        
                    // Example: agent "Test (compatible; MSIE 8.0; X)" with key "MSIE" starts at
                    // the space after the key, skips to '8', and the next loop stops at ';',
                    // giving version "8.0".
                    int startpos = pos2 + searchStr.length();
                        
                    while(startpos < userAgent.length())
                    {
                        if(Character.isDigit(userAgent.charAt(startpos)))
                            break;
                        startpos++; 
                    }

                    int endpos = startpos;

                    // Digits, dots and commas all belong to the version, so "8,0" is kept as
                    // written.
                    while(endpos < userAgent.length())
                    {
                        char c = userAgent.charAt(endpos);
                        if(Character.isDigit(c) || (c == '.') || (c == ','))
                        {
                            endpos++;
                            continue;
                        }
                        break;
                    }
                    
                    // When no digit follows the key, startpos reaches the end and the version is
                    // left unchanged.
                    if(startpos < userAgent.length())
                    {   
			// Any agent containing "Firefox/" gets the fixed version "7.0" whatever key matched,
			// and the Trident check is skipped for it.
			if (userAgent.indexOf("Firefox/") != -1) {
				browserVersion = "7.0";
			} else
			{
                       	  browserVersion = userAgent.substring(startpos, endpos);
			  ieTridentTokenCheck(userAgent);
			}
                    }
                    found = true;
                }
            }
        }
        catch(Exception ex)
        {
            // Every exception in the lookup, not only a missing table, produces this one message;
            // fields already set before the exception keep their new values.
            return "Browscap.properties file does not exist";
        }
        
        // An empty string means the table was read, whether or not a line matched.
        return "";
    }

    /**
     * processes the user agent string to get the platform information
     */
     
    private void checkPlatform(String agt)
    {
        // check For windows XP
        if (agt.indexOf("windows nt 5.1") != -1)
        {
                // Tests run top to bottom and the first hit returns, so order sets precedence:
                // "windows nt 5.1" must be checked before the general "windows nt" test, or it
                // would be reported as WINNT.
                browserPlatform = "WINXP";
                return;
        }
        // check For Windows NT
        if ((agt.indexOf("winnt") != -1) || (agt.indexOf("windows nt") != -1))
        {
                browserPlatform = "WINNT";
                return;
        }
        // check for Windows 95
        if ((agt.indexOf("win95") != -1) || (agt.indexOf("window 95") != -1))
        {
                browserPlatform = "WIN95";
                return;
        }
        // check For Windows 98
        if ((agt.indexOf("win98") != -1) ||	(agt.indexOf("windows 98") != -1))
        {
                browserPlatform = "WIN98";
                return;
        }
        // check For Windows 3.1
        if ((agt.indexOf("windows 3.1") != -1) || (agt.indexOf("win16") != -1) || (agt.indexOf("windows 16-bit") != -1))
        {
                browserPlatform = "WIN31";
                return;
        }
        // just WIN
        if (agt.indexOf("win") != -1)
        {
                // Any remaining agent containing "win" lands here, so every later test sees only
                // agents without "win".
                browserPlatform = "WIN";
                return;
        }
        // check For OS2
        if ((agt.indexOf("os/2") != -1) || (agt.indexOf("ibm-webexplorer") != -1))
        {
                browserPlatform = "OS2";
                return;
        }
        // check For Mac 68k
        if (agt.indexOf("mac") != -1)
        {
            // The three mac tests share one "mac" condition; 68k is checked before PPC, and a mac
            // agent with neither falls through to plain MAC.
            if ((agt.indexOf("68k") != -1) || (agt.indexOf("68000") != -1))
            {
                browserPlatform = "MAC68K";
                return;
            }
        }
        // check For Mac PPC
        if (agt.indexOf("mac") != -1)
        {
            if ((agt.indexOf("ppc") != -1) || (agt.indexOf("powerpc") != -1))
            {
                browserPlatform = "MACPPC";
                return;
            }
        }
        // just MAC
        if (agt.indexOf("mac") != -1)
        {
            browserPlatform = "MAC";
            return;
        }
        // check Unix versions,
        // first Sun
        if (agt.indexOf("sunos 4") != -1)
        {
            browserPlatform = "UX_SUN4";
            return;
        }
        if (agt.indexOf("sunos 5") != -1)
        {
            browserPlatform = "UX_SUN5";
            return;
        }
        if (agt.indexOf("sunos 4") != -1)
        {
            browserPlatform = "UX_SUN4";
            return;
        }
        // A SunOS agent mentioning "i86" without a 4 or 5 release is also reported as UX_SUN4.
        if (agt.indexOf("sunos") != -1 && agt.indexOf("i86") != -1)
        {
            browserPlatform = "UX_SUN4";
            return;
        }
        if (agt.indexOf("sunos") != -1)
        {
            browserPlatform = "UX_SUN";
            return;
        }
        // Next Iris
        if (agt.indexOf("irix 5") != -1)
        {
            browserPlatform = "UX_IRIS5";
            return;
        }
        if ((agt.indexOf("irix 6") != -1) || (agt.indexOf("irix6") != -1))
        {
            browserPlatform = "UX_IRIS6";
            return;
        }
        if (agt.indexOf("irix") != -1)
        {
            browserPlatform = "UX_IRIS";
            return;
        }
        // Next HP
        if (agt.indexOf("hp-ux") != -1)
        {
            // The HP-UX release is taken from "09." or "10." anywhere in the agent, checked in
            // that order.
            if (agt.indexOf("09.") != -1)
            {
                browserPlatform = "UX_HPUX9";
                return;
            }
            if (agt.indexOf("10.") != -1)
            {
                browserPlatform = " UX_HPUX10";
                return;
            }
            // and if overall
            browserPlatform = "UX_HPUX";
            return;
        }
        // Next AIX
        if (agt.indexOf("aix 4") != -1)
        { // IBM
            browserPlatform = "UX_AIX4";
            return;
        }
        if (agt.indexOf("aix 3") != -1)
        { // IBM
            browserPlatform = "UX_AIX3";
            return;
        }
        if (agt.indexOf("aix 2") != -1)
        { // IBM
            browserPlatform = "UX_AIX2";
            return;
        }
        if (agt.indexOf("aix 1") != -1)
        { // IBM
            browserPlatform = "UX_AIX1";
            return;
        }
        if (agt.indexOf("aix") != -1)
        { // IBM
            browserPlatform = "UX_AIX";
            return;
        }
        // Linux
        if (agt.indexOf("inux") != -1)
        {
            browserPlatform = "UX_LINUX";
            return;
        }
        // Next SCO
        if ((agt.indexOf("sco") != -1) || (agt.indexOf("unix_sv") != -1))
        {
            browserPlatform = "UX_SCO";
            return;
        }
        if (agt.indexOf("unix_system_v") != -1)
        { // UnixWare
            browserPlatform = "UX_UNIXWARE";
            return;
        }
        if (agt.indexOf("ncr") != -1)
        { // MPRAS
            browserPlatform = "UX_MPRAS";
            return;
        }
        if (agt.indexOf("reliantunix") != -1)
        { // RELAINT
            browserPlatform = "UX_RELAINT";
            return;
        }
        if ((agt.indexOf("dec") != -1) || (agt.indexOf("osf1") != -1) 
        || (agt.indexOf("dec_alpha") != -1) || (agt.indexOf("alphaserver") != -1) 
        || (agt.indexOf("ultrix") != -1) || (agt.indexOf("alphastation") != -1))
        { // DEC
            browserPlatform = "UX_DEC";
            return;
        }
        if (agt.indexOf("sinix") != -1)
        {
            browserPlatform = "UX_SINIX";
            return;
        }
        if (agt.indexOf("freebsd") != -1)
        {
            browserPlatform = "UX_FREEBSD";
            return;
        }
        if (agt.indexOf("bsd") != -1)
        {
            browserPlatform = "UX_BSD";
            return;
        }
        if (agt.indexOf("bsd") != -1)
        {
            browserPlatform = "UX_BSD";
            return;
        }
        // With no match at all, browserPlatform keeps its current value, which is "WIN" on a fresh
        // instance.
        if ((agt.indexOf("vax") != -1) || (agt.indexOf("openvms") != -1))
        {
            browserPlatform = "VMS";
            return;
        }
    }

    /**
     * fetches the TridentVersion from userAgent for this browser type of IE
     */ 
    private void ieTridentTokenCheck(String ua) {
        // Runs only when the matched table entry set the type to "IE" in any case; for other types
        // the Trident version is left as it was.
        if (browserType.equalsIgnoreCase("IE")) {
                // The offset is found in a lowercased copy but applied to the original string; for
                // ASCII agents both have the same length.
                int startPos = ua.toLowerCase().indexOf("; trident/");
                if (startPos != -1) {
                        startPos += "; trident/".length();
                        // Example: "...; Trident/4.0; ..." puts startPos at '4' and endPos at the
                        // next ';', so the version is "4.0".
                        int endPos = ua.indexOf(";", startPos);
                        // the token may be the last one before the closing parenthesis
                        if (endPos == -1) {
                                endPos = ua.indexOf(")", startPos);
                        }
                        // If neither ';' nor ')' follows the token, the Trident version is left
                        // unchanged.
                        if (endPos != -1) {
                                ieTridentVersion = ua.substring(startPos, endPos);
                        }
                }
        }
    }
    
    public String getBrowserType()
    {
        return browserType;
    }

    public String getBrowserVersion()
    {
        return browserVersion;
    }

    public String getBrowserPlatform()
    {
        return browserPlatform;
    }
    
    public String getIETridentVersion(){
    	return ieTridentVersion;
    }
}
