package psft.pt8.adapter;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The counting output stream for performance monitoring.
 */

public class PIAPerfMonServletOutputStream extends ServletOutputStream
{
	private ServletOutputStream m_inner = null;
	
	/**
	 * Byte count of all writes since construction; write(byte[]) reaches it through write(byte[],
	 * int, int), which OutputStream calls. As an int it wraps past Integer.MAX_VALUE.
	 */
	private int m_nCount = 0;

	/**
	 * Constructor
	 * 
	 * @param inner The inner output stream
	 * 
	 * @exception IOException when there is an error
	 */
	public PIAPerfMonServletOutputStream(ServletOutputStream inner) 
		throws IOException
	{
		m_inner = inner;
	}

	/**
	 * closes the output stream
	 * 
	 * @exception IOException
	 */
	public void close() throws IOException
	{
		m_inner.close();
	}

	/**
	 * flushes the stream
	 * 
	 * @exception IOException
	 */
	public void flush() throws IOException
	{
		m_inner.flush();
	}

	/**
	 * writes the specified byte
	 * 
	 * @exception IOException
	 */
	public void write(int b) throws IOException
	{	
		// Counted before delegating, so a write that throws is still counted.
		m_nCount += 1;
		m_inner.write(b);
	}

	/**
	 * writes the specified bytes
	 * 
	 * @exception IOException
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{	
		// count the number of bytes written
		m_nCount += len;
		m_inner.write(b, off, len);
	}

	/**
	 * Returns the counted output size
	 * 
	 * @return int
	 */
	public int getOutputSize()
	{
		return m_nCount;
	}

}
