package psft.pt8.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a customized DataOutputStream to provide the necessary byte swapping
 * when sending PS Character arrays.  Don't use this unless you really know 
 * what you are doing, it can do really bad things!!!
 */
public class PSDataOutputStream extends DataOutputStream
{
		
	/**
	 * Creates a new data output stream to write data to the specified
	 * underlying output stream.
	 *
	 * @param   out   the underlying output stream, to be saved for later
	 *                use.
	 * @see     java.io.FilterOutputStream#out
	 */
	public PSDataOutputStream(OutputStream out)
	{
	   super(out);
	}

   /**
	 * Writes out a <code>String</code> to the underlying output stream as a
	 * sequence of bytes.  Each ucs2 character in the string
	 * is written out, all characters have the high byte written first.  This could 
	 * be used in place of writeChars, but writeChars does not write the length.
	 *
	 * @param      str   a <code>String</code> value to be written.
	 * @return     the number of bytes written, including the length prefix.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        psft.pt8.io.PSDataInputStream#readUCS2
	 */ 
	public final int writeUCS2(String str)   throws IOException
	{
		// Null writes nothing, not even a length prefix, and returns 0.
		if (str == null) 
		  return 0;
	    
		int      strlen = str.length();			// strlen uses a character count (length)
		int         byteLen = strlen * 2;   // we must write byte lengths (Bytes are 2x chars)
		
		// Same prefix readUCS2 expects: under 255 bytes one length byte, otherwise 0xff and a
		// 4-byte big-endian int. Example: "abc" writes 0x06 and 6 bytes, returning 7.
		if (byteLen < 0xff) 
		{	write(byteLen & 0xFF);
			byteLen   += 1;
		}
		else		       
		{	write(0xff);
			write((byteLen >>> 24) & 0xFF);
			write((byteLen >>> 16) & 0xFF);
			write((byteLen >>> 8) & 0xFF);
			write((byteLen >>> 0) & 0xFF);
			byteLen   += 5;
		}
	    writeChars(str);		// this chews up 2 bytes for each character in 's'
		return byteLen;
	}

	/**
	 * Writes out a length prefix, then the first 4 characters of
	 * <code>str</code> as ucs2 (high byte first), then the rest through
	 * writePSBytes.
	 *
	 * @param      str   a <code>String</code> value to be written.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.DataInputStream#readChar
	 */ 
	public final int writeUCS2MsgDefnKey(String str)   throws IOException
	{
		int      strlen = str.length();			// strlen uses a character count (length)
		int      byteLen = strlen + 3;          // we must write ansi bytes
		
		if (byteLen < 0xff) 
		{	write(byteLen & 0xFF);
			byteLen   += 1;
		}
		else		       
		{	write(0xff);
			write((byteLen >>> 24) & 0xFF);
			write((byteLen >>> 16) & 0xFF);
			write((byteLen >>> 8) & 0xFF);
			write((byteLen >>> 0) & 0xFF);
			byteLen   += 5;
		}
	    // Needs at least 4 characters; a shorter string throws StringIndexOutOfBoundsException
	    // after the prefix is already written.
	    writeChars(str.substring(0,4));		// this chews up 2 bytes for each character in 's'
	    String str2 = str.substring(4);
		// The remaining characters go out as one byte each, swapped in pairs.
		writePSBytes(str2);
		return byteLen;
	}


	/**
	 * Like writeChars, but writes the low byte of each character first.
	 * 
	 * @param      s        a <code>String</code> value to be written.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.DataInputStream#readChar
	 */
	public final int writePSChars(String s)   throws IOException
    {
		// Writes go straight to out, so the written counter is updated by hand below.
		OutputStream out = this.out;
		int v;
		int len = s.length();

		for (int i = 0 ; i < len ; i++) {
			v = s.charAt(i);
			out.write((v >>> 0) & 0xFF);
			out.write((v >>> 8) & 0xFF);
		}
		written += len * 2;
		return (len * 2);
   }
   

	/**
	 * Writes each character as a single byte, swapping each pair of
	 * characters.
	 * 
	 * @param      s        a <code>String</code> value to be written.
	 * @exception  IOException  if an I/O error occurs.
	 * @see        java.io.DataInputStream#readChar
	 */
	public final void writePSBytes(String s)   throws IOException
    {
		OutputStream out = this.out;
		int len = s.length();

		// Needs an even length; an odd one throws StringIndexOutOfBoundsException at the last
		// pair, after earlier bytes are sent.
		for (int i = 0 ; i < len ; i+=2) {
			// The cast keeps only the low 8 bits of each char. Example: "ABCD" goes out as B A D
			// C.
			out.write( (byte)s.charAt(i+1));
			out.write( (byte)s.charAt(i));
		}
		written += len;
   }
}
