package psft.pt8.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import psft.pt8.gen.BuildConstants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 * Wraps a servlet response and holds cookies back until output, an error or a redirect begins, so
 * a cookie set twice in one request reaches the client only once, with its last value.
 */
public class PSHttpServletResponse
        implements HttpServletResponse, BuildConstants, Serializable
{
	/**
	 * Transient like the cookie table, so neither survives serialization and both are null
	 * afterwards.
	 */
	transient HttpServletResponse delegate = null;

	// Repository of the cookies built up during the servicing of a request,
	// keyed by cookie name so that a later cookie replaces an earlier one
	// with the same name. When output starts, they are added to the delegate.
	transient Hashtable cookies = new Hashtable();

	private static Logger logger = Logger.getLogger();

	public PSHttpServletResponse(HttpServletResponse delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Throws ClassCastException unless the wrapped response is a PIAPerfMonResponseWrapper.
	 */
	public PIAPerfMonResponseWrapper getPerfMonResponse()
	{
		return (PIAPerfMonResponseWrapper) delegate;
	}

	public int getCookieCount()
	{
		return cookies.size();
	}

	/**
	 * Cookies are not removed after being added, so each call to this method sends every held
	 * cookie to the delegate again; calling getWriter and then sendError repeats them.
	 */
	private void commitCookies()
	{
		for (Enumeration cookieEnum = cookies.elements(); cookieEnum.hasMoreElements(); )
			delegate.addCookie((Cookie) cookieEnum.nextElement());
	}

	public Cookie getCookie(String name)
	{
		// Returns only cookies added through this wrapper, never ones already on the delegate;
		// null when the name is unknown.
		Cookie retCookie = (Cookie) cookies.get(name);
		if (Logger.isLoggable(PSLevel.FINER))
		{
			StringBuffer msg = new StringBuffer("Response.getCookie( ");
			msg.append(name).append(" ) returning: ");
			msg.append(retCookie == null ? "<null>" : retCookie.getValue());
			logger.finer(msg.toString(), 1);
		}
		return retCookie;
	}

	/**
	 * Order follows Hashtable enumeration, not insertion; an empty table gives an empty string.
	 */
	public String getCookieDump()
	{
		StringBuffer msg = new StringBuffer(4096);
		for (Enumeration cookieEnum = cookies.elements(); cookieEnum.hasMoreElements(); )
		{
			Cookie cookie = (Cookie)cookieEnum.nextElement();
			msg.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
		}
		return msg.toString();
	}

	public void addCookie(Cookie cookie)
	{
		String cookieName = cookie.getName();
		// Replaces any cookie of the same name, so the one added last wins.
		Cookie oldCookie = (Cookie) cookies.put(cookieName, cookie);
		if (Logger.isLoggable(PSLevel.FINER))
		{
			logger.finer(new StringBuffer().append("Response.addCookie( ").append(cookieName).append(" ) with: ").append(cookie.getValue()).toString(), 1);
			if (oldCookie != null)
				logger.finer(new StringBuffer().append("Old cookie: ").append(oldCookie.getName()).append("=").append(oldCookie.getValue()).toString(),1);
		}
	}

	public boolean containsHeader(String name)
	{
		return delegate.containsHeader(name);
	}

	public void setStatus(int sc, String sm)
	{
		delegate.setStatus(sc,sm);
	}

	public void setStatus(int sc)
	{
		delegate.setStatus(sc);
	}

	public void setHeader(String name, String value)
	{
		delegate.setHeader(name,value);
	}

	public void setIntHeader(String name, int value)
	{
		delegate.setIntHeader(name, value);
	}

	public void setDateHeader(String name, long date)
	{
		delegate.setDateHeader(name, date);
	}

	/**
	 * Cookies must reach the delegate before the error is sent; once the response is committed,
	 * cookies added to it are no longer sent.
	 */
	public void sendError(int sc, String msg) throws IOException
	{
		// Need to commit cookies that have accumulated... Other methods that
		// actually send content/headers are defined in HttpServletResponse as:
		//
		//		void sendError(int sc) throws IOException;
		//		void sendError(int sc, String msg) throws IOException;
		//		void sendRedirect(String location) throws IOException;

		commitCookies();
		delegate.sendError(sc, msg);
	}

	public void sendError(int sc) throws IOException
	{
		commitCookies();
		delegate.sendError(sc);
	}

	public void sendRedirect(String location) throws IOException
	{
		commitCookies();
		delegate.sendRedirect(location);
	}

	public String encodeUrl(String url)
	{
		return delegate.encodeUrl(url);
	}

	public String encodeRedirectUrl(String url)
	{
		return delegate.encodeRedirectUrl(url);
	}

	////////////////////////////////////////////////////////////
	//
	//  Implements the JSDK methods on interface ServletResponse
	//
	////////////////////////////////////////////////////////////

	public String getCharacterEncoding()
	{
		return delegate.getCharacterEncoding();
	}

	/**
	 * The first write can happen as soon as the stream is handed out, so cookies are committed
	 * before returning it.
	 */
	public ServletOutputStream getOutputStream() throws IOException
	{
		// Can't presume where characters start... Could be headers, html or javascript.
		// Best strategy is to commit the keepers with the send of the first character bytes.
		//
		commitCookies();
		return delegate.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException
	{
		// Writing chars is as close to writing content as you can get.
		// It's probably better to close out the cookie issue and get
		// them committed right away.
		//
		commitCookies();
		return delegate.getWriter();
	}

	public void flushBuffer() throws IOException
	{
		delegate.flushBuffer();
	}

	public int getBufferSize()
	{
		return delegate.getBufferSize();
	}

	public void setBufferSize(int size)
	{
		delegate.setBufferSize(size);
	}

	public Locale getLocale()
	{
		return delegate.getLocale();
	}

	public void setLocale(Locale locale)
	{
		delegate.setLocale(locale);
	}

	public boolean isCommitted()
	{
		return delegate.isCommitted();
	}

	public void reset()
	{
		delegate.reset();
	}

	public void setContentLength(int len)
	{
		delegate.setContentLength(len);
	}

	public void setContentType(String typeStr)
	{
		delegate.setContentType(typeStr);
	}

	public void addDateHeader(String name, long dt)
	{
		delegate.addDateHeader(name,dt);
	}

	public void addHeader(String name, String value)
	{
		delegate.addHeader(name,value);
	}

	public void addIntHeader(String name, int value)
	{
		delegate.addIntHeader(name,value);
	}

	public String encodeRedirectURL(String url)
	{
		return delegate.encodeRedirectURL(url);
	}

	public String encodeURL(String url)
	{
		return delegate.encodeURL(url);
	}

	public void resetBuffer()
	{
		delegate.resetBuffer();
	}

	// When psft.ThreadLocals is set, each thread keeps its byte stream
	// for re-use.
	private static ThreadLocal tlByteStream = new ThreadLocal();
	/**
	 * With the property unset, each call gets a new 4096-byte stream. With it set, a thread always
	 * gets back the same 16384-byte stream, emptied, so a buffer from an earlier call on that
	 * thread must not still be in use.
	 */
	public ByteArrayOutputStream getTLByteStream()
	{
		if (System.getProperty("psft.ThreadLocals") == null)
			return new ByteArrayOutputStream(4096);
		
		Object o = tlByteStream.get();
		if (o == null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
			tlByteStream.set(baos);
			return baos;
		}
		else
		{
			ByteArrayOutputStream baos = (ByteArrayOutputStream)o;
			baos.reset();
			return baos;
		}
	}
	
	private static ThreadLocal tlAuxStream = new ThreadLocal();
	/**
	 * Same rule as getTLByteStream, with sizes 16384 when not reused and 65536 when reused.
	 */
	public ByteArrayOutputStream getTLAuxStream()
	{
		if (System.getProperty("psft.ThreadLocals") == null)
			return new ByteArrayOutputStream(16384);
		
		Object o = tlAuxStream.get();
		if (o == null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
			tlAuxStream.set(baos);
			return baos;
		}
		else
		{
			ByteArrayOutputStream baos = (ByteArrayOutputStream)o;
			baos.reset();
			return baos;
		}
	}

	public void sendPSError(String errormsg) throws IOException
	{
		// Writes the message as an HTML response; getWriter commits the
		// accumulated cookies.
		//
		setContentType("text/html; charset=UTF-8");
		// getWriter commits the held cookies before the body is written.
		PrintWriter pw = getWriter();
		pw.println(errormsg);
		pw.flush();
		pw.close();
	}
}
