package psft.pt8.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a customized DataInputStream to provide the necessary byte swapping
 * when sending PS Character arrays.  Don't use this unless you really know 
 * what you are doing, it can do really bad things!!!
 */
public class PSDataInputStream extends DataInputStream
{


	/**
	 * Creates a DataInputStream that uses the specified
	 * underlying InputStream.
	 *
	 * @param      in   the specified input stream
	 */
	public PSDataInputStream(InputStream in){
		super(in);
	}
		

	/**
	 * Reads a length-prefixed UCS-2 string from this stream.  The length is a
	 * byte count: one byte, or 0xff followed by a 4 byte int.
	 *
	 * @return     the string read.
	 * @exception  EOFException  if this stream reaches the end before reading
	 *               all the bytes.
	 * @exception  IOException   if an I/O error occurs.
	 * @see        psft.pt8.io.PSDataOutputStream#writeUCS2
	 */
	public final String readUCS2() throws IOException
	{ return readUCS2(this);  }

	/**
	 * Reads the byte length from the passed in DataInput, then that many
	 * bytes of characters from this stream.
	 *
	 * @return     the string read.
	 * @exception  EOFException  if this stream reaches the end before reading
	 *               all the bytes.
	 * @exception  IOException   if an I/O error occurs.
	 * @see        psft.pt8.io.PSDataOutputStream#writeUCS2
	 */
	public final String readUCS2(DataInput in) throws IOException
	{
		 StringBuffer str;
		int ucslen = 0;
		
		// A first byte of 0..254 is the byte count itself; 0xff means a big-endian int follows.
		// Example: 0x0a means 10 bytes, that is 5 chars.
		if ((ucslen = in.readUnsignedByte()) == 0xff)
	             ucslen = in.readInt();

		// Rejects negative int lengths before anything is allocated.
		if (ucslen < 0)
			throw new IOException("Invalid UCS2 string length: " + ucslen);

      // Bytes to chars; with an odd count the last byte is left unread in the stream.
      ucslen /= 2;
			// Capacity capped at 1024 so a large declared length cannot force a big allocation
			// before the data arrives.
			str = new StringBuffer(Math.min(ucslen, 1024));
			
			for (int i=0; i < ucslen; i++)
			{ char c = readChar();
				str.append(c);
			}

			return str.toString();
	}


	/**
	 * Same as readUCS2, but each character is read with readCharSpecial.
	 * 
	 * @return the string read.
	 */
	public final String readUCS2Special() throws IOException
	{ return readUCS2Special(this);  }

	/**
	 * Same as readUCS2, but each character is read with readCharSpecial.
	 * 
	 * @return the string read.
	 */
	public final String readUCS2Special(DataInput in) throws IOException
	{ StringBuffer str;
		int ucslen = 0;
                  
		if ((ucslen = in.readUnsignedByte()) == 0xff)
	             ucslen = in.readInt();

		if (ucslen < 0)
			throw new IOException("Invalid UCS2 string length: " + ucslen);
	             
      ucslen /= 2;
			str = new StringBuffer(Math.min(ucslen, 1024));
			
			for (int i=0; i < ucslen; i++)
			{ char c = readCharSpecial();
				str.append(c);
			}

			return str.toString();
	}
         

	/**
	 * Reads a Unicode char from this stream, without converting 
	 * any of the extended characters. Just swaps the bytes, that's all.
	 * @return     the next two bytes of this stream as a Unicode char.
	 * @exception  EOFException  if this stream reaches the end before reading
	 *               all the bytes.
	 * @exception  IOException   if an I/O error occurs.
	 */
	public char readCharSpecial() throws IOException{
		InputStream in = this.in;

		// Low byte arrives first: bytes 0x41 0x00 give 'A'.
		int ch2 = in.read();
		int ch1 = in.read();
		// Either read returning -1 makes the OR negative.
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (char)((ch1 << 8) + (ch2 << 0));
	}
}
