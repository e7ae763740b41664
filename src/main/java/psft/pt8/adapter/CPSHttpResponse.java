package psft.pt8.adapter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.Cookie;

/**
 * Hands a PSHttpServletResponse to the application-server services. Headers and the content type
 * are kept for the cache and the caller; unless the page is rendered directly for a portal
 * (PIA direct), they also go to the servlet response, as the cookies always do.
 */
public class CPSHttpResponse implements IPSResponseAdapter
{
	private PSHttpServletResponse response;

	/**
	 * Every header is kept, even for PIA direct, so the caller can read them back.
	 */
	private Hashtable headers = new Hashtable();

	private String contentType = null;

	private boolean piaDirect = false;

	public CPSHttpResponse(PSHttpServletResponse response)
	{
		this.response = response;
	}

	public void setPIADirect(boolean piaDirect)
	{
		this.piaDirect = piaDirect;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
		// A null type is recorded but never passed to the servlet response.
		if (!piaDirect && contentType != null)
			response.setContentType(contentType);
	}

	public String getHeader(String name)
	{
		return (String) headers.get(name);
	}

	public void setHeader(String name, String value)
	{
		// A null name or value throws, because Hashtable rejects nulls.
		headers.put(name, value);
		if (!piaDirect)
			response.setHeader(name, value);
	}

	public Hashtable getHeaderHashtable()
	{
		return headers;
	}

	public void setHeaderHashtable(Hashtable headerTable)
	{
		if (headerTable == null)
			return;
		for (Enumeration e = headerTable.keys(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			// Through setHeader, so the PIA direct rule holds for copied tables too.
			setHeader(name, (String) headerTable.get(name));
		}
	}

	public IPSWriteCookieAdapter createCookie(String name)
	{
		// Empty value until setValue is called.
		return new CPSHttpCookie(new Cookie(name, ""));
	}

	public void addCookie(IPSWriteCookieAdapter cookie)
	{
		// Only cookies made by createCookie work; any other adapter fails the cast.
		response.addCookie(((CPSHttpCookie) cookie).cookie);
	}
}
