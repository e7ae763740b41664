/*
 * Starts a frame buffer with a header made of its length int and the name "F" plus cName. It
 * commits from offset 0, so that leading int is rewritten with the frame's final length.
 */
package psft.pt8.net;

import java.io.IOException;

public class WriteFrame 	extends WriteBaseFrame

{

	String m_className;
	
	public WriteFrame( WriteBaseFrame parent, String cName, int size )
		throws IOException
	{
		super( parent,size );
		cName = (null == cName?"":cName);
		m_className = "F"+cName;
		
		inithdr();
	}
	
	private void inithdr()
		throws IOException
	{
		// Four bytes for the int, two for the writeUTF prefix, plus the name's chars: a null cName
		// gives "F" and 7.
		m_nLen = 4 + m_className.length() + 2;
		m_dout.writeInt(m_nLen);
		m_dout.writeUTF(m_className);
		
	}
	
	public void commitToParent()
	throws IOException
	{
		super.commitToParent(0);
	}
	
}
