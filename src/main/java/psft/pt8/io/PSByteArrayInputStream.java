package psft.pt8.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Allows external access to buf[]
 */
public class PSByteArrayInputStream extends ByteArrayInputStream implements FragmentHandler, Externalizable, Cloneable
{ 
	public PSByteArrayInputStream()
	{ super(new byte[0]);  }
	
	public PSByteArrayInputStream(byte[] b)
	{ super(b); }
   
	public PSByteArrayInputStream(byte[] b, int offset, int len)
	{ super(b, offset, len); }
   
	/**
	 * Shares other's array without copying it; reading resumes at other's pos, and mark is set to
	 * that pos.
	 */
	public PSByteArrayInputStream(PSByteArrayInputStream other)
	{ super(other.buf, other.pos, other.count - other.pos); }
   
	//	Move the read position back by len bytes.
	public synchronized void jumpBack(int len)
	{ pos-= len; }
   
	//	Returns the current read position in the buffer.
	public int getPos()
	{ return pos; }
   
	// Swap 2 bytes that start at pos, leave pos unchanged.
	public void swapUnsignedShort() 
	{ byte   tmp;
		// Changes the array in place, so every stream sharing buf sees the swapped bytes.
		tmp      = buf[pos]; 
		buf[pos] = buf[pos+1];
		buf[pos+1] = tmp;
	}
	
	// Swap 4 bytes that start at pos, leave pos unchanged.
	public void swapInt() 
	{ byte   tmp;
		tmp      = buf[pos]; 
		buf[pos] = buf[pos+3];
		buf[pos+3] = tmp;
		tmp = buf[pos+1];
		buf[pos+1] = buf[pos+2];
		buf[pos+2] = tmp;
	}

	/*
	 * Supports subsetting "off" bytes from the mark.  If the mark is moved,
	 * then the substream needs to know that.
	 */
	public PSByteArrayInputStream getSubStream(int off, int len)
	{ return new PSByteArrayInputStream(buf, mark + off, len); }
	
	/**
	 * Starts at the current read position, not at mark, and shares buf.
	 */
	public PSByteArrayInputStream getSubStream(int len)
	{ return new PSByteArrayInputStream(buf, pos, len); }
	
	//  implement FragmentHandler
	public int copyToSize()
	{ return count - mark; }    
	
	//  implements FragmentHandler
	public int copyTo(byte dstBuf[], int dstOffset)
	{ System.arraycopy(buf, mark, dstBuf, dstOffset, count - mark); 
		// Same extent as copyToSize(): bytes from mark to count, whatever pos is, so reading does
		// not shrink the fragment.
		return count - mark;
	}
	
	
	/**
	 * This will create a new stream over a private copy of the whole
	 * underlying byte array.
	 */
	public Object clone() throws CloneNotSupportedException
	{ 
		// The copy constructor shares buf; replacing it below gives the clone its own array with
		// the same pos, mark and count.
		PSByteArrayInputStream byteInputStream = new PSByteArrayInputStream(this);
		byte[] bytes = null;
		if (byteInputStream.buf != null)
		{
			bytes = new byte[byteInputStream.buf.length];
			for (int i = 0; i < byteInputStream.buf.length; i++)
			{
				bytes[i] = byteInputStream.buf[i];
			}
			byteInputStream.buf = bytes;
		}
		return byteInputStream;
	}
 	
	/// externalizable (read/writeObject)
	public void writeExternal(ObjectOutput stream) throws IOException {
		// Only mark..count is written; readExternal rebuilds with mark and pos at 0.
		stream.writeInt(count-mark);
		stream.write(buf, mark, count-mark);
		stream.flush();
	}
	
	public void readExternal(ObjectInput stream) throws IOException {
		int len = stream.readInt();
		if (len < 0)
			throw new IOException("Invalid buffer length: " + len);
		// Capped at 8192 so a large declared length allocates nothing up front; storage grows only
		// as bytes arrive, and readFully throws EOFException on a short stream.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			stream.readFully(chunk, 0, n);
			bytes.write(chunk, 0, n);
			remaining -= n;
		}
		// Fields change only after every byte was read, so a failed read leaves the old contents
		// intact.
		mark = 0;
		pos  = 0;
		buf = bytes.toByteArray();
		count = buf.length;
	}    
}
