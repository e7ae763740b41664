/*
 * Holds the certificates from a keystore reply, read as a count followed by that many binary
 * certificate fields.
 */
package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class X509CertificateCollection
{
    private X509Certificate[] m_items = null;

    public X509CertificateCollection()
    {

    }

    public void serialize(WriteStream stream)
    throws IOException
	{
		
	}

	public void deserialize(ReadStream stream) 
	throws IOException
	{
		int nItems = stream.getInt();
		// A negative count leaves the earlier items, or null, unchanged.
		if (nItems == 0)
		{
		    m_items = new X509Certificate[0];
		}
		else if (nItems > 0)
		{
		    m_items = new X509Certificate[nItems];
		    for (int i = 0; i < nItems; i++)
		    {
				m_items[i] = new X509Certificate();
				m_items[i].deserialize(stream);
		    }
		}
	}

	public int getCount()
	{
        if(m_items == null) 
        {
            return 0;
        }
        else
        {
            return m_items.length;
        }
    }

	public X509Certificate[] getCertificates()
	{
		// This returns null before any deserialize, where getCount reports zero instead.
		return m_items;
    }

}
