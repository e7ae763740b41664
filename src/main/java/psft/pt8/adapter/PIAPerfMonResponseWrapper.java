package psft.pt8.adapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper for performance monitoring: counts the bytes written through a
 * PIAPerfMonServletOutputStream, remembers the status sent and carries request attributes that
 * the monitor reports when the request ends.
 */
public class PIAPerfMonResponseWrapper extends HttpServletResponseWrapper
{
	private PIAPerfMonServletOutputStream m_out = null;

	private PrintWriter m_writer = null;

	/**
	 * 200 until a status, error or redirect is sent through this wrapper.
	 */
	private int m_nStatus = SC_OK;

	/**
	 * Hashtable, so null names and values throw.
	 */
	private Hashtable m_attributes = new Hashtable();

	public PIAPerfMonResponseWrapper(HttpServletResponse inner)
	{
		super(inner);
	}

	public ServletOutputStream getOutputStream() throws IOException
	{
		// Created once. The writer writes through this same stream, so both are counted.
		if (m_out == null)
			m_out = new PIAPerfMonServletOutputStream(super.getOutputStream());
		return m_out;
	}

	/**
	 * Characters are encoded straight into the counting stream, unbuffered, so what is written
	 * reaches the response even when the writer is never flushed.
	 */
	public PrintWriter getWriter() throws IOException
	{
		if (m_writer == null) {
			final ServletOutputStream out = getOutputStream();
			m_writer = new PrintWriter(new Writer() {
				public void write(char[] cbuf, int off, int len) throws IOException
				{
					// Encoded with the encoding current at each write. A change after getWriter
					// affects later writes.
					out.write(new String(cbuf, off, len).getBytes(getCharacterEncoding()));
				}

				public void flush() throws IOException
				{
					out.flush();
				}

				public void close() throws IOException
				{
					out.close();
				}
			});
		}
		return m_writer;
	}

	public void setStatus(int sc)
	{
		m_nStatus = sc;
		super.setStatus(sc);
	}

	public void setStatus(int sc, String sm)
	{
		m_nStatus = sc;
		super.setStatus(sc, sm);
	}

	public void sendError(int sc) throws IOException
	{
		m_nStatus = sc;
		super.sendError(sc);
	}

	public void sendError(int sc, String msg) throws IOException
	{
		m_nStatus = sc;
		super.sendError(sc, msg);
	}

	public void sendRedirect(String location) throws IOException
	{
		// Recorded as 302.
		m_nStatus = SC_MOVED_TEMPORARILY;
		super.sendRedirect(location);
	}

	/**
	 * Returns the number of bytes written to the body so far.
	 */
	public int getContentLength()
	{
		// 0 when neither stream nor writer was ever opened.
		return (m_out == null) ? 0 : m_out.getOutputSize();
	}

	public int getStatus()
	{
		return m_nStatus;
	}

	public Object getAttribute(String name)
	{
		return m_attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		m_attributes.put(name, value);
	}
}
