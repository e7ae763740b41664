package psft.pt8.adapter;

import java.util.Hashtable;

/**
 * The response as the application-server services fill it in: content type, headers and cookies.
 */
public interface IPSResponseAdapter
{
	public String getContentType();

	public void setContentType(String contentType);

	public String getHeader(String name);

	public void setHeader(String name, String value);

	public Hashtable getHeaderHashtable();

	public void setHeaderHashtable(Hashtable headers);

	/**
	 * The cookie must come back through addCookie of the same response.
	 */
	public IPSWriteCookieAdapter createCookie(String name);

	public void addCookie(IPSWriteCookieAdapter cookie);
}
