/*
 * Almost every method passes straight through to the wrapped PSHttpServletRequest. The setters can
 * override only the server name and port, and getServerName, getServerPort and getFullURI use
 * those overrides when they are set. getFullURI shows an override only once it has been set, so
 * values read before the setter call still use the request's own host and port. getCookies wraps
 * each servlet cookie in a CPSHttpCookie, so callers receive cookie adapters rather than servlet
 * cookies.
 */
package psft.pt8.adapter;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.Cookie;

/**
 * Hands a PSHttpServletRequest to the application-server services, with the web server name and
 * port that the site is reached through.
 */
public class CPSHttpRequest implements IPSRequestAdapter
{
	protected PSHttpServletRequest request;

	private String webServerName = null;

	/**
	 * -1 means no override; getServerPort then falls back to the request's own port.
	 */
	private int serverPort = -1;

	/**
	 * @param jrun true on a JRun server
	 * @param customHeaders name-value pairs for the response header; kept for the caller, unused
	 */
	public CPSHttpRequest(PSHttpServletRequest request, boolean jrun, String[] customHeaders)
	{
		this.request = request;
	}

	public void setWebServerName(String name)
	{
		webServerName = name;
	}

	/**
	 * An empty or null port falls back to the request's own port.
	 */
	public void setServerPort(String port)
	{
		// A port that isn't numeric makes Integer.parseInt throw NumberFormatException; an
		// explicit "-1" counts the same as no override.
		serverPort = (port == null || port.length() == 0) ? -1 : Integer.parseInt(port);
	}

	public String getMethod() { return request.getMethod(); }

	public String getProtocol() { return request.getProtocol(); }

	public String getScheme() { return request.getScheme(); }

	public String getServerName()
	{
		// Null, which is also the initial value, falls back to the host the request itself names.
		return (webServerName != null) ? webServerName : request.getServerName();
	}

	public int getServerPort()
	{
		return (serverPort != -1) ? serverPort : request.getServerPort();
	}

	public String getRequestURI() { return request.getRequestURI(); }

	public String getPathInfo() { return request.getPathInfo(); }

	public String getQueryString() { return request.getQueryString(); }

	public String getServletPath() { return request.getServletPath(); }

	public String getFullURI()
	{
		StringBuffer uri = new StringBuffer(getScheme()).append("://").append(getServerName());
		if (getServerPort() != 80 && getServerPort() != 443)
			uri.append(':').append(getServerPort());
		return uri.append(getRequestURI()).toString();
	}

	public String getPortalURI() { return request.getPortalURI(); }

	public String getContentURI() { return request.getContentURI(); }

	public String getCharSet() { return request.getCharset(); }

	public String getDefaultContentType() { return request.getDefaultContentType(); }

	public String getRemoteHost() { return request.getRemoteHost(); }

	public String getRemoteAddr() { return request.getRemoteAddr(); }

	public String getRemoteUser() { return request.getRemoteUser(); }

	public String getAuthType() { return request.getAuthType(); }

	public String getHeader(String name) { return request.getHeader(name); }

	public Enumeration getHeaderNames() { return request.getHeaderNames(); }

	public int extraHeaderCount() { return request.extraHeaderCount(); }

	public String getExtraHeaderName(int i) { return request.getExtraHeaderName(i); }

	public String getExtraHeader(int i) { return request.getExtraHeader(i); }

	public Enumeration getParameterNames() { return request.getParameterNames(); }

	public String[] getParameterValues(String name) { return request.getParameterValues(name); }

	public Enumeration getCookies()
	{
		Vector cookies = new Vector();
		Cookie[] c = request.getCookies();
		// A request with no cookies can give a null array; the null check then yields an empty
		// enumeration.
		for (int i = 0; c != null && i < c.length; i++)
			cookies.addElement(new CPSHttpCookie(c[i]));
		// Each element is a CPSHttpCookie, so getAuthTokenFromRequest can cast it to
		// IPSReadCookieAdapter.
		return cookies.elements();
	}

	public int getPostDataLen() { return request.getPostDataLen(); }

	public byte[] getPostDataBin() { return request.getPostDataBin(); }
}
