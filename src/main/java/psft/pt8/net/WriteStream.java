/*
 * Starts a non-frame stream buffer with a header made of its length int and the id "S" plus an
 * optional suffix. Callers then put values and commit from offset 0 into the parent frame.
 */
package psft.pt8.net;

import java.io.IOException;

public class WriteStream extends WriteBase 
{

	String m_sId;
	
	public WriteStream( WriteBaseFrame parent, int size )
			throws IOException 
	{
		super( parent, size );

		m_sId = "S";
		initHdr();
	}
	
	public WriteStream( WriteBaseFrame parent, String id, int size )
			throws IOException 
	{
		super( parent, size );

		id = (null == id ? "" : id);
		
		m_sId = "S"+id;
		initHdr();
	}
	
	private void initHdr()
			throws IOException
	{
		// Four bytes for the int, two for the writeUTF prefix, plus the id's chars: "S" alone
		// gives 7.
		m_nLen = 4 + m_sId.length() + 2;
		m_dout.writeInt(m_nLen);
		m_dout.writeUTF(m_sId);
	}
	
	public void commitToParent()
	throws IOException
	{
		super.commitToParent(0);
	}

}
