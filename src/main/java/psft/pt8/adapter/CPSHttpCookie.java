/*
 * Wraps one servlet Cookie and passes every getter and setter straight through to it, so values
 * set through the write adapter land on the cookie that is later added to the response.
 */
package psft.pt8.adapter;

import javax.servlet.http.Cookie;

/**
 * Adapts a servlet cookie to the read and write cookie adapters.
 */
public class CPSHttpCookie implements IPSReadCookieAdapter, IPSWriteCookieAdapter
{
	/**
	 * Package-private so that CPSHttpResponse.addCookie can unwrap the servlet cookie and add it
	 * to the response.
	 */
	Cookie cookie;

	public CPSHttpCookie(Cookie cookie)
	{
		this.cookie = cookie;
	}

	public String getName() { return cookie.getName(); }

	public String getValue() { return cookie.getValue(); }

	public void setValue(String value) { cookie.setValue(value); }

	public void setDomain(String domain) { cookie.setDomain(domain); }

	public void setPath(String path) { cookie.setPath(path); }

	public void setMaxAge(int maxAge) { cookie.setMaxAge(maxAge); }

	public void setSecure(boolean secure) { cookie.setSecure(secure); }
}
