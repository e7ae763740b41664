/*
 * Shared constants for browser and OS detection. They hold the substrings that BrowserUtil's
 * detectOS and detectUserAgent look for in a user-agent header, the UNKNOWN and zero-version
 * defaults used by BrowserInfo and BrowserUtil, display names, and text fragments. Classes that
 * implement this interface, such as BrowserInfo and BrowserUtil, use the names without
 * qualification.
 */
package psft.pt8.util;

public interface BrowserCheckerConstants {

	public static final String BROWSER_CONFIG = "browser.xml";
	public static final String ROOT_TAG = "platforms";
	public static final String OS_TAG = "os";
	public static final String BROWSER_TAG = "browser";
	public static final String NAME_TAG = "name";
	public static final String DESCRIPTION_TAG = "description";
	public static final String SUPPORTED_TAG = "supported";
	public static final String MIN_VERSION_TAG = "min";
	public static final String MAX_VERSION_TAG = "max";
	public static final String IMAGE_TAG = "image";
	public static final String URL_TAG = "url";
	
	public static final String BNAME_TAG = "browser_name";
	public static final String BDESCRIPTION_TAG = "browser_description";
	public static final String BSUPPORTED_TAG = "browser_supported";
	public static final String BMIN_VERSION_TAG = "browser_min";
	public static final String BMAX_VERSION_TAG = "browser_max";
	public static final String BIMAGE_TAG = "browser_image";
	public static final String BURL_TAG = "browser_url";

	/**
	 * Detection methods return this when nothing matches, and it is the default for every
	 * BrowserInfo string field. It is already uppercase, so BrowserInfo.setBrowser leaves it
	 * unchanged.
	 */
	public static final String UNKNOWN = "UNKNOWN";
	public static final String SUPPORTED_YES = "yes";
	public static final String SUPPORTED_Y = "y";
	/**
	 * As a BrowserInfo min or max, this value turns off that bound in isSupported. browserVersion
	 * and getVersion also return 0.0 when no version can be read.
	 */
	public static final double UNKNOWN_VERSION = 0.0;

	/**
	 * Display names. Only WINXP and IMAC_LEOPARD equal their _ID counterparts; WIN2K3, for
	 * example, differs from WIN2K3_ID. detectOS returns the _ID value, not these.
	 */
	public static final String WINXP = "Windows NT 5.1";
	public static final String WIN2K3 = "Windows 2003";
	public static final String WINVISTA = "Windows Vista";
	public static final String SUSE9 = "Suse 9";
	public static final String IMAC_PANTHER = "iMAC OS10 Panther";
	public static final String IMAC_TIGER = "iMAC OS10 Tiger";
	public static final String IMAC_LEOPARD = "Intel Mac OS X";

	/**
	 * detectOS tests these substrings in declaration order and returns the first match.
	 * IMAC_TIGER_ID's text is a prefix of IMAC_PANTHER_ID's, so IMAC_PANTHER_ID must be tested
	 * first; otherwise a header with the longer text would be reported as IMAC_TIGER_ID.
	 */
	public static final String WINXP_ID = "Windows NT 5.1";
	public static final String WIN2K3_ID = "Windows NT 5.2";
	public static final String WINVISTA_ID = "Windows NT 6.0";
	public static final String SUSE9_ID = "Linux i686";
	public static final String IMAC_PANTHER_ID = "PPC Mac OS X Mach-O";
	public static final String IMAC_TIGER_ID = "PPC Mac OS X";
	public static final String IMAC_LEOPARD_ID = "Intel Mac OS X";
	
	public static final String MSIE = "MSIE";
	public static final String FIREFOX = "Firefox";
	public static final String SAFARI = "Safari";
	public static final String MOZILLA = "Mozilla";
	public static final String NETSCAPE = "Netscape";
	public static final String NAVIGATOR = "Navigator";
	/**
	 * When the detected browser is SAFARI, browserVersion first searches for this token and reads
	 * the number after it. If the token is absent, it reads the build number after the SAFARI
	 * token instead. Unlike VERSION, this token has no trailing space.
	 */
	public static final String SAFARI_VERSION = "Version";
	
	public static final String VERSION = "Version ";
	public static final String AND_ABOVE = " and above";
	public static final String UP_TO = " and up to ";
	public static final String NONE_SPECIFIED = " None specified in ";

	public static final String BROWSERCHECKTAG = "browserCheck";
	public static final String BROWSERCFGERRTAG = "browserConfigError";
	public static final String BROWSERCFGERR = "<%=157%>";
	public static final String BROWSERCHKWARNING = "<%=158%>";
	public static final String BROWSERCHKOSWARNING = "<%=159%>";
	
}
