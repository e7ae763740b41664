package psft.pt8.util;

import psft.pt8.logger.Logger;

public class BrowserUtil implements BrowserCheckerConstants {

	private static Logger logger = Logger.getLogger();

	/**
	 * Best effort to detect the OS
	 * 
	 * @param String userAgentHdr
	 * @return String
	 */
	public static String detectOS(String userAgentHdr) {
		if (userAgentHdr == null){
			return UNKNOWN;
		}
		
	    if (userAgentHdr.indexOf(WINXP_ID) >= 0) {
		    return WINXP_ID;		  
		}

		if (userAgentHdr.indexOf(WIN2K3_ID) >= 0) {
		    return WIN2K3_ID;
		}
		
		if (userAgentHdr.indexOf(WINVISTA_ID) >= 0) {
		    return WINVISTA_ID;
		}
		
		if (userAgentHdr.indexOf(SUSE9_ID) >= 0) {
		    return SUSE9_ID;
		}
		
		if (userAgentHdr.indexOf(IMAC_PANTHER_ID) >= 0) {
		    return IMAC_PANTHER_ID;
		}
		
		// Must stay after the Panther test, because "PPC Mac OS X" is also contained in the
		// Panther ID.
		if (userAgentHdr.indexOf(IMAC_TIGER_ID) >= 0) {
		    return IMAC_TIGER_ID;
		}
		
		if (userAgentHdr.indexOf(IMAC_LEOPARD_ID) >= 0) {
		    return IMAC_LEOPARD_ID;
		}
		
		return UNKNOWN;
	}

	/**
	 * Detect the browser
	 * 
	 * @param String
	 * @return String
	 */
	public static String detectUserAgent(String userAgentHdr) {
		if (userAgentHdr == null) return UNKNOWN;
		// Order is important, test for navigator first, then netscape, ...
		if (userAgentHdr.indexOf(NAVIGATOR) >= 0)
			return NAVIGATOR;
		
		if (userAgentHdr.indexOf(NETSCAPE) >= 0)
			return NETSCAPE;
				
		if (userAgentHdr.indexOf(MSIE) >= 0)
			return MSIE;
		
		if (userAgentHdr.indexOf(FIREFOX) >= 0)
			return FIREFOX;
		
		if (userAgentHdr.indexOf(SAFARI) >= 0)
			return SAFARI;
	
		return UNKNOWN;
	}
	
	/**
	 * Convert the webkit build number to the Safari
	 * Convert the webkit build number from 412 to 419.3 to the Safari version 2
	 * 	
	 * @param double
	 * @return double
	 */
    private static double ConvertWebkitBuildToSafariVersion(double webkitBuild) {
		// For now Safari version 2.0 coincides perfectly to 
		// WebkitBuild 412 to 419.3. No need for detailed search
    	double safariVersion = 0.0;
    	double WEBKITBUILD412 = 412.0;
    	double WEBKITBUILD419DOT3 = 419.3;
		if (webkitBuild >= WEBKITBUILD412 &&
			webkitBuild <= WEBKITBUILD419DOT3)
			safariVersion = 2.0;
		return safariVersion;
    }
    
	/**
	 * Best effort based on UA header to determine the browser version
	 * 
	 * @param String
	 * @return double
	 */
    public static double browserVersion(String userAgentHdr) {
		double version = 0.0;
		boolean bSafari2x = false;
		String browser = detectUserAgent(userAgentHdr);
		if (browser.compareToIgnoreCase(UNKNOWN)==0) return version;
		int bStartPos = -1; 
		int vStartPos = -1;
		
		if (browser.compareToIgnoreCase(SAFARI) != 0) {
			bStartPos = userAgentHdr.indexOf(browser);
		} else {
			// For Safari, need to check if the 'Version' key is available in the UA header
			// If it is, then will get the version from there
			// Otherwise, this is probably Safari 2.0.x and we need to extract the 
			// Safari 2.0 version from the webkit build in the UA header
			bStartPos = userAgentHdr.indexOf(SAFARI_VERSION);
			if (bStartPos == -1) {
				bSafari2x = true;
				bStartPos = userAgentHdr.indexOf(browser);
			}
		}
		
		// Should always find the browser in user header
		if (bStartPos != -1) {
			// Skip none-digit
			for (vStartPos = bStartPos + browser.length(); vStartPos < userAgentHdr.length(); vStartPos++) {
				if (Character.isDigit(userAgentHdr.charAt(vStartPos)))
					break;
			}
			
			// When no digit follows, vStartPos equals the length, the substring is empty and
			// getVersion logs and returns 0.0.
			version = getVersion(userAgentHdr.substring(vStartPos));
			
			// Need to convert the webkit build number from 412 to 419.3 to the Safari version 2.0
            if (bSafari2x) {
				version = ConvertWebkitBuildToSafariVersion(version);			
			}
		}
		
		return version;
	}

    /**
     * Extract version from string starting with a digit, terminates at first
     * non-numeric char
     * 
     * @param String
     * @return double
     */
    public static double getVersion(String versionStr) {
        double version = 0.0;
        boolean bFoundDot = false;
        int i = 0 ;
        for (i = 0 ; i < versionStr.length(); i++) {
            char c = versionStr.charAt(i); 
        	if (!Character.isDigit(c)) {
        		if (c == '.' && !bFoundDot) {
        			bFoundDot = true;
        			continue;
        		} else {
        			break;
        		}
        	}
        }
        try{
            version = Double.valueOf(versionStr.substring(0, i)).doubleValue();
        } catch (Exception e) {
    		logger.error("Exception on BrowserUtil::getVersion versionStr = " + versionStr,1);
        }
		
        return version;
    }
    
	/**
	 * Best effort based on UA header to determine the OS version
	 * 
	 * @param String
	 * @return double
	 */
    public static double osVersion(String userAgentHdr) {
		double version = 0.0;

		return version;
	}
    
	public static void main(String[] args) {
		String userAgent = null;

		userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1; .NET CLR 2.0.50727)";
		
		System.out.println("OS [" + WINXP_ID + " (Windows XP)" + "] = " + detectOS(userAgent));
		System.out.println("Browser version [" +MSIE + " 6.0] = " + browserVersion(userAgent));
		System.out.println("OS version [" + WINXP_ID + " (Not supported)] = " + osVersion(userAgent));
		
		userAgent = "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.1)";
		System.out.println("OS [" + WIN2K3_ID + " (" + WIN2K3 + ")" + "] = " + detectOS(userAgent));
		System.out.println("Browser version [" +MSIE + " 7.0] = " + browserVersion(userAgent));
		
		userAgent = "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SLCC1; .NET CLR 2.0.50727; .NET CLR 3.0.04506; InfoPath.2)";
		System.out.println("OS [" + WINVISTA_ID + " (" + WINVISTA + ")" + "] = " + detectOS(userAgent));
		
		userAgent = "User-Agent: Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.9) Gecko/20071025 Firefox/2.0.0.9";
		System.out.println("OS [" + SUSE9_ID + " 6.0 (" + SUSE9 + ")" + "] = " + detectOS(userAgent));
		System.out.println("Browser version [" +FIREFOX+ "/2.0.0.9] = " + browserVersion(userAgent));
		
		userAgent = "Mozilla/5.0 (Macintosh; U; PPC Mac OS X Mach-O; en-US; rv:1.8.1.3) Gecko/20070309 Firefox/2.0.0.3";
		System.out.println("OS [" + IMAC_PANTHER_ID + " (" + IMAC_PANTHER + ")" + "] = " + detectOS(userAgent));
		
		userAgent = "Mozilla/5.0 (Macintosh; U; PPC Mac OS X; en) AppleWebKit/523.12 (KHTML, like Gecko) Version/3.0.4 Safari/523.12";
		System.out.println("OS [" + IMAC_TIGER_ID + " (" + IMAC_TIGER + ")" + "] = " + detectOS(userAgent));
		System.out.println("Browser version [" +SAFARI+ " 3.0.4] = " + browserVersion(userAgent));

	}
}
