/*
 * Serializes primitive values, strings and length-prefixed byte arrays into a growable buffer, and
 * keeps m_nLen as a running count of the bytes written. The put methods write through m_dout into
 * m_bout and add their byte counts to m_nLen. WriteStream writes a header that begins with the
 * length int when it is built. commitToParent(ofs) writes the final m_nLen after resetting the
 * buffer to ofs, then appends the buffer to the parent as a non-frame fragment.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.FragmentHandler;
import psft.pt8.io.PSByteArrayOutputStream;
import psft.pt8.io.PSDataOutputStream;

public class WriteBase 
{

	
	PSByteArrayOutputStream m_bout;
	WriteBaseFrame 			m_parent;
	PSDataOutputStream 		m_dout;

	protected int m_nLen = 0;		//Need to update for each Fragment appended.

	public int getSize()      { 
		return m_nLen;
	}
	
	public WriteBase(WriteBaseFrame parent,int size)
	{
		m_bout = new PSByteArrayOutputStream(size);
		m_dout = new PSDataOutputStream(m_bout);
		m_parent = parent;
	}
	
	public int putByte( byte b )
			throws IOException
	{
		m_nLen++;
		m_dout.writeByte(b);
		return 1;
	}
	
	public int putBoolean( boolean b )
		throws IOException
	{
		m_nLen++;
		m_dout.writeByte(b ? 1 : 0);
		return 1;
	}
	
	public int putShort( short n )
	throws IOException
	{
		m_nLen+=2;
		m_dout.writeShort(n);
		return 2;
	}
	
	public int putChar( char c )
	throws IOException
	{
		// The cast keeps only the low eight bits of the char, so exactly one byte is counted.
		return putByte((byte)c); //Not sure if this is right
	}

	
	public int putDouble( double d )
	throws IOException
	{
		m_nLen+=8;
		m_dout.writeDouble(d);
		return 8;
	}
	
	public int putFloat( float f )
	throws IOException
	{
		// A float is written as four bytes by writeFloat, and four are counted and returned here.
		m_nLen+=4;
		m_dout.writeFloat(f);
		return 4;
	}

	
	public int putInt( int n ) 
			throws IOException 
	{
		int l;
		// Values 0 to 254 take one byte. 255 itself and every negative or larger value take five:
		// for example, 300 writes 255 and then the int 300.
		if( n < 255 && n >= 0 )
		{
			m_nLen++;
			m_dout.writeByte((byte)n);
			l = 1;
		}
		else
		{
			// 255 marks a full four-byte value following
			m_nLen+=5;
			m_dout.writeByte(255);
			m_dout.writeInt(n);
			l = 5;
		}
		return l;
	}
	
	
	public int putString( String s )
			throws IOException 
	{
		int len = m_dout.writeUCS2(s);
		m_nLen += len;
		return len;
	}
		

	public int putStringMsgDefnKey( String s )
			throws IOException 
	{
		int len = m_dout.writeUCS2MsgDefnKey(s);
		m_nLen += len;
		return len;
	}


	
	public int putStringTmp( String s )
			throws IOException 
	{
		int len = m_dout.writePSChars(s);
		m_nLen += len;
		return len;
	}
	
	public synchronized int putBin( byte[] bin )
			throws IOException 
	{
		int len;
		// The length goes first through putInt, so a 3-byte array costs 1 + 3 bytes but returns
		// only 3. A null array writes just a zero length and returns 0.
		if( bin!= null)
		{
			len = bin.length;
			putInt(len);
			m_nLen += len;
			m_dout.write(bin,0,len);
		}
		else
		{
			len = 0;
			putInt(len);
		}
		return len;
	}

	public synchronized int putBin( byte bin[], int pos, int len )
			throws IOException 
	{
		// A null array or a zero len writes only a zero length. Otherwise pos..pos+len must lie
		// inside the array: pos 2 with len 3 on a 4-byte array gives 5 > 4 and throws IOException
		// before anything is written.
		if( bin != null && len != 0 )
		{
			if( pos >= 0 && pos <= bin.length && (pos + len) >= 0 
					&& (pos + len) <= bin.length )
			{
				putInt(len);
				m_nLen += len;
				m_dout.write(bin,pos,len);
			}
			else
				throw new IOException();
		}
		else
		{
			putInt(0);
			return 0;
		}
		return len;
	}

	/**
	 * Writes the final m_nLen after m_bout.resetTo(ofs). WriteStream passes 0, the spot where its
	 * header's length int was first written holding only the header size.
	 */
	private void resetLen( int ofs)
			throws IOException
	{
		m_bout.resetTo(ofs);
		m_dout.writeInt(m_nLen);
	}
	
	/**
	 * Call this only after all puts and appends, since both the length written here and the count
	 * passed to the parent are m_nLen at that moment. With no parent the length is still
	 * rewritten, but nothing is appended.
	 */
	protected void commitToParent(int ofs)
		throws IOException
	{
		resetLen(ofs);
		
		if(m_parent != null)
			m_parent.appendFragment(m_bout,m_nLen,false);
	}
	
	/**
	 * Adds child_len to m_nLen so the length written at commit covers the appended bytes.
	 */
	public void appendFragment( FragmentHandler buf, int child_len, boolean frame )
			throws IOException 
	{
		m_nLen += child_len;
		m_bout.appendFragment( buf, frame );
	}

	/**
	 * Same as above, but the byte count comes from buf.copyToSize().
	 */
	public void appendFragment( FragmentHandler buf,  boolean frame )
	throws IOException 
{
		m_nLen += buf.copyToSize();
	
		m_bout.appendFragment( buf, frame );
}
	
	private void dumpbuf(byte buf[])
	{
		for(int i =0 ; i < buf.length; i++ )
			System.out.print(buf[i] + "_");
		System.out.println("");
	}
	
}
