/*
 * Wraps a byte array in a ByteArrayInputStream, either the whole array, a slice of it, an empty
 * array, or the unread rest of another such stream.
 */
package psft.pt8.io;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream with the same constructors as PSByteArrayInputStream.
 */
public class PSSerializableByteArrayInputStream extends ByteArrayInputStream
{
	
	public PSSerializableByteArrayInputStream()
	{ super(new byte[0]);  }
	
	public PSSerializableByteArrayInputStream(byte[] b)
	{ super(b); }
	
	public PSSerializableByteArrayInputStream(byte[] b, int offset, int len)
	{ super(b, offset, len); }
	
	/**
	 * Reuses the other stream's array without copying it, and starts at that stream's read
	 * position. For example, pos 3 and count 10 give a new stream over bytes 3 to 9.
	 */
	public PSSerializableByteArrayInputStream(PSSerializableByteArrayInputStream other)
	{ super(other.buf, other.pos, other.count - other.pos); }
	
}
