/*
 * Holds one certificate's raw bytes, read as a single binary field from a reply stream, while
 * serialize writes nothing.
 */
package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class X509Certificate
{

    private byte[] m_raw = null;

    public X509Certificate()
    {
    }

        public void serialize(WriteStream stream)
    	throws IOException
	{

	}

	public void deserialize(ReadStream stream)
    	throws IOException
	{
	    m_raw = stream.getBin();
	}

	public byte[] getRaw()
	{
	    return m_raw;
	}
}
