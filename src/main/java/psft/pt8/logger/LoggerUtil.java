/*
 * Builds the space-separated prefix that identifies a request in log lines: user id, client
 * address, full URL with query string, HTTP method, a digest of the PS_TOKEN cookie and the
 * session id. Both msgPrefix variants fill the same six fields from different request types and
 * fall back to UNKNOWN for any field they cannot obtain. The cookie helpers pass the matching
 * cookie value through tokenDigest, so the prefix carries a short SHA-256 fragment rather than the
 * token.
 */
package psft.pt8.logger;

import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.IPSReadCookieAdapter;
import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.util.ICRequestInfo;

public class LoggerUtil implements LoggerConstants {

	public static final String USERID = "USERID";
	public static final String CLIENTIP = "CLIENTIP";
	public static final String URL = "URL";
	public static final String REQUEST_METHOD = "REQUESTMETHOD";
	public static final String PSTOKEN = "PS_TOKEN";
	public static final String SESSIONID = "SESSIONID";

	/**
	 * Returns a digest of the PSToken from browser cookie.
	 * 
	 * @param Cookie[]
	 * @return String.
	 */
	private static String getPSToken(Cookie cookies[]) {
		boolean bFound = false;
		String psToken = "UNKNOWN";
		if (cookies != null) {
			for (int i = 0; (i < cookies.length) && (bFound == false); i++) {
				String cookieName = cookies[i].getName();
				// Matches a name that both starts and ends with PS_TOKEN, such as PS_TOKEN itself.
				// Only the first match counts, an empty value yields the text null, and no match
				// leaves UNKNOWN.
				if (cookieName.startsWith(PSTOKEN) && cookieName.endsWith(PSTOKEN)) {
					bFound = true;
					psToken = cookies[i].getValue();
					if (psToken.length() == 0) {
						psToken = "null";
					} else {
						psToken = tokenDigest(psToken);
					}
				}
			}
		}	
		return psToken;
	}
	
	/**
	 * Returns a digest of the PSToken from browser cookie.
	 * 
	 * @param Enumeration
	 * @return String.
	 */
	private static String getPSToken(Enumeration e) {
		boolean bFound = false;
		String psToken = "UNKNOWN";
		while (e.hasMoreElements() && (bFound == false)) {
			// Elements are cast to IPSReadCookieAdapter, so an Enumeration holding any other type
			// throws ClassCastException here.
			IPSReadCookieAdapter cookie = (IPSReadCookieAdapter)(e.nextElement());
			String cookieName = cookie.getName();
			if (cookieName.startsWith(PSTOKEN) && cookieName.endsWith(PSTOKEN)) {
				bFound = true;
				psToken = cookie.getValue();
				if (psToken.length() == 0) {
					psToken = "null";
				} else {
					psToken = tokenDigest(psToken);
				}
			}
		}	
		return psToken;
	}	

	/**
	 * Returns a short hexadecimal SHA-256 digest of the token value, so that
	 * log entries can be correlated without recording the token itself.
	 * 
	 * @param String
	 * @return String.
	 */
	private static String tokenDigest(String token) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(token.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			// Keeps only the first 8 of the 32 digest bytes, giving 16 hex characters. ORing with
			// 0x100 forces three hex digits so that substring(1) keeps a leading zero: 0x0a
			// becomes 10a and then 0a.
			for (int i = 0; i < 8; i++) {
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, such as a missing algorithm or encoding, yields a fixed string of
			// asterisks instead of an exception.
			return "********";
		}
	}
	
	/**
	 * Returns log message prefix.
	 * 
	 * @param ICRequestInfo
	 * @return String.
	 */
	public static String msgPrefix(ICRequestInfo requestInfo) {
		String msgPrefix = null;
		String strUserID = UNKNOWN;
		String strClientIP = UNKNOWN;
		String strURL = UNKNOWN;
		String strRequestMethod = UNKNOWN;
		String strPSToken = UNKNOWN;
		String strSessionId = UNKNOWN;

		if (requestInfo != null) {
			IPSRequestAdapter adrequest = requestInfo.getRequestObj();
			if ((requestInfo != null) && (adrequest != null)) {
				strUserID = requestInfo.getUserId();
				strClientIP = adrequest.getRemoteAddr();
				// String concatenation turns a null part into the text null, so a request without
				// a query string ends in ?null.
				strURL = adrequest.getScheme() + "://" +
					 adrequest.getServerName() + ":" +
					 adrequest.getServerPort() + adrequest.getRequestURI() + "?" +
					 adrequest.getQueryString();
				strRequestMethod = adrequest.getMethod();
				strPSToken = getPSToken(adrequest.getCookies());
				// This variant has no session source, so the session id always stays UNKNOWN.
				strSessionId = UNKNOWN;
			}
		}	
		msgPrefix = strUserID + " " +
					strClientIP + " " +
					strURL + " " +
					strRequestMethod + " " +
					strPSToken + " " +
					strSessionId + " ";
		return msgPrefix;
	}	
	
	/**
	 * Returns log message prefix.
	 * 
	 * @param PSHttpServletRequest
	 * @param Properties
	 * @return String.
	 */
	public static String msgPrefix(PSHttpServletRequest psrequest, Properties sessionProp) {
	    HttpSession session = null;
		String msgPrefix = null;
		String strUserID = UNKNOWN;
		String strClientIP = UNKNOWN;
		String strURL = UNKNOWN;
		String strRequestMethod = UNKNOWN;
		String strPSToken = UNKNOWN;
		String strSessionId = UNKNOWN;

		if (psrequest != null) {
	        // Get the current session, but do not create a new session.
	         session = psrequest.getSession(false);
	        // Get the userid (from the Portal session).
		    if (sessionProp != null) {
		    	strUserID = (String)sessionProp.get(USERID);
		    }	 
			strClientIP = psrequest.getRemoteAddr();
			strURL = psrequest.getScheme() + "://" +
				 psrequest.getServerName() + ":" +
				 psrequest.getServerPort() + psrequest.getRequestURI() + "?" +
				 psrequest.getQueryString();
			strRequestMethod = psrequest.getMethod();
			strPSToken = getPSToken(psrequest.getCookies());
		}
	     // The container session takes precedence and is tagged when new. Without one, the
	     // sessionId property is used, which also covers a null request; with neither, the id
	     // stays UNKNOWN.
	     if (session != null) {
	    	// Session is not null. It already exists.
	    	if (session.isNew()) {
	    		strSessionId = session.getId() + SPACE_DELIMITER + 
	    					   "[NEW SESSION]";
	    	} else {
	    		strSessionId = session.getId();
	    	}
	     } else {
			if (sessionProp != null) {
				strSessionId = sessionProp.getProperty("sessionId");
			}
		} 			
		// Each field is followed by a space, so the message text can be appended directly. With no
		// inputs, the prefix is six UNKNOWN words and a trailing space.
		msgPrefix = strUserID + " " +
					strClientIP + " " +
					strURL + " " +
					strRequestMethod + " " +
					strPSToken + " " +
					strSessionId + " ";
		return msgPrefix;
	}	
}
