package bea.jolt;

/**
 * A collection of static operations on binary data
 */
final class ByteArrayUtil {

    private static final int SIZEOF_INT = 4;
    
    /**
     * @return <tt>true</tt> iff the two arrays have the same value at the same record offset
     * @throws NullPointerException if either array is <tt>null</tt>
     */
	static boolean equalBytes(final byte left[], final int leftRecOffset, 
							  final byte right[], final int rightRecOffset,
							  final int recLength) {
		// An offset past either array's end counts as a mismatch rather than an error; a null
		// array still throws.
		try { 
			for (int i = recLength; --i >= 0; ) 
				if (left[i+leftRecOffset] != right[i+rightRecOffset]) return false; 
		} catch (ArrayIndexOutOfBoundsException e) { return false; }
		
		return true;
	}
	
	/**
	 * Set the in-bound value to the 4 bytes of the given data in network byte order (big endian).
	 * @return The number of bytes consumed
	 */
	static int stuff(
				int data, 
				final byte[] inBoundBuf, final int inOffset) { 
        // network byte order is big-endian
		inBoundBuf[inOffset + 3] = (byte)data;	data>>= 8; 
		// The lowest byte goes to the highest address, so 0x01020304 is stored as 01 02 03 04.
		inBoundBuf[inOffset + 2] = (byte)data;	data>>= 8; 
		inBoundBuf[inOffset + 1] = (byte)data;	data>>= 8; 
		inBoundBuf[inOffset + 0] = (byte)data; 
		return SIZEOF_INT;
	}

	/**
	 * Set the byte-by-byte value of the given buffer to the in-bound buffer
	 * @return The number of bytes consumed in the inBoundBuf [=length of the txBytesToStuff]
	 */
	static int stuff(
				final byte[] txBytesToStuff,
				final byte[] inBoundBuf, final int inOffset) { 
		System.arraycopy(txBytesToStuff, 0                                 , 
						 inBoundBuf, /*destOffset*/ inOffset, txBytesToStuff.length);
		return txBytesToStuff.length;
	}
	
	
	/**
	 * Returns the <tt>int</tt> value represented by the four bytes starting at <tt>pos</tt> in 
	 * <tt>buf</tt>.  The most significant byte is at the lowest address.
	 */
	static int getInt(final byte[] buf, int pos) { 
	    // Big-endian read: bytes 01 02 03 04 give 0x01020304. Four bytes must exist from pos.
	    return (( (( (( (buf[pos++]&0xff) 
                          << 8) | (buf[pos++]&0xff) ) 
                      << 8) | (buf[pos++]&0xff) ) 
                  << 8) | (buf[pos++]&0xff) );
    }

    
    /**
     * Returns the <tt>short</tt> value represented by the two bytes starting at <tt>pos</tt> in 
     * <tt>buf</tt>.  The most significant byte is at the lowest address.
     */
    static short getShort(final byte[] buf, int pos) { 
        // Masking stops each byte sign-extending before the shift; bytes FF FE give (short)0xFFFE,
        // which is -2.
        return (short)(((((short)(buf[pos++]&0xff)) << 8) | ((short)(buf[pos++]&0xff)) ) );
    }
}
