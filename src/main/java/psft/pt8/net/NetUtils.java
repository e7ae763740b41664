/*
 * Process-wide static holder for the last request time, set by NetService.requestService, and a
 * timeout message.
 */
package psft.pt8.net;

import java.util.Date;

public class NetUtils {
	public static String authorizedTimeOutMsg = null;

	public static Date lastAccessTime = null;

	public static Date getLastAccessTime() {
		return lastAccessTime;
	}

	public static void setLastAccessTime() {
		lastAccessTime = new Date();
	}
}
