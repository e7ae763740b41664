package psft.pt8.adapter;

import java.util.Enumeration;

/**
 * The request as the application-server services read it.
 */
public interface IPSRequestAdapter
{
	public String getMethod();

	public String getProtocol();

	public String getScheme();

	/**
	 * CPSHttpRequest may return the configured web server name instead of the request's.
	 */
	public String getServerName();

	public int getServerPort();

	public String getRequestURI();

	public String getPathInfo();

	public String getQueryString();

	public String getServletPath();

	/** scheme://server[:port] followed by the request URI */
	public String getFullURI();

	public String getPortalURI();

	public String getContentURI();

	public String getCharSet();

	public String getDefaultContentType();

	public String getRemoteHost();

	public String getRemoteAddr();

	public String getRemoteUser();

	public String getAuthType();

	public String getHeader(String name);

	public Enumeration getHeaderNames();

	public int extraHeaderCount();

	public String getExtraHeaderName(int i);

	public String getExtraHeader(int i);

	public Enumeration getParameterNames();

	public String[] getParameterValues(String name);

	/** an Enumeration of IPSReadCookieAdapter */
	public Enumeration getCookies();

	/** -1 when the request has no body */
	public int getPostDataLen();

	/**
	 * CPSHttpRequestFilter returns null here, and -1 for the length, after an upload read the
	 * body.
	 */
	public byte[] getPostDataBin();
}
