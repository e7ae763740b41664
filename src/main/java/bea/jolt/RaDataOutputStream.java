/*
 * Serializes values into a RaByteArrayOutputStream and can overwrite bytes already written, so a
 * length can be reserved first and filled in after the data. writeUTF4 relies on this to back-fill
 * its 4-byte length prefix. The writeString variants emit a one-byte type tag (0 for the UTF-8
 * form, 1 for UTF-16 chars, 2 for SBuffer bytes), then a 4-byte length and the data, and return
 * the total bytes added.
 */
package bea.jolt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AccessControlException;

//
//	RaDataOutputStream class inherits DataOutputStream.
//	This class access the inherited data attributes directly.
//

class RaDataOutputStream extends DataOutputStream {
	
	/**
	 * Flush threshold for the encode buffer; one char adds at most 6 bytes, so starting from at
	 * most 511 bytes it never passes BUFSIZ+5.
	 */
	private final int BUFSIZ = 512;
	private static boolean utf8fix=false;
	private static boolean utf8all=false;

	static {
		// A 'Y' or 'y' prefix turns a flag on; a denied property read leaves it false.
		try {
			String f = System.getProperty("tuxedo.jolt.utf8fix");
			if (f != null && f.length() > 0)
				if (f.charAt(0)=='Y' || f.charAt(0)=='y')
					utf8fix=true;
		} catch (AccessControlException e) {}
		try {
			String f = System.getProperty("tuxedo.jolt.utf8");
			if (f != null && f.length() > 0)
				if (f.charAt(0)=='Y' || f.charAt(0)=='y') {
					// utf8 overrides utf8fix, so at most one of the two modes is on.
					utf8all=true;
					utf8fix=false;
				}
		} catch (AccessControlException e) {}
	}

	/**
		Constructor
	*/
	public RaDataOutputStream(RaByteArrayOutputStream out) {super(out);}
	
	/**
		writeInt method writes an integer to the internal buffer.
		Optimization is used so that bytes are accessed directly.
	*/
	public final void writeInt(int pos, int v) throws IOException {
		RaByteArrayOutputStream out= (RaByteArrayOutputStream) super.out;

		// Big-endian; each write throws IOException unless the offset is already written, and the
		// written counter is unchanged.
		out.write(pos+0, (v >>> 24) & 0xFF);
		out.write(pos+1, (v >>> 16) & 0xFF);
		out.write(pos+2, (v >>>  8) & 0xFF);
		out.write(pos+3, (v >>>  0) & 0xFF);
		return;
		}
		
	/**
		writeShort method writes a short to the internal buffer.
		Optimization is used so that bytes are accessed directly.
	*/
	public final void writeShort(int pos, int v) throws IOException {
		RaByteArrayOutputStream out= (RaByteArrayOutputStream) super.out;
		out.write(pos+0, (v >>>  8) & 0xFF);
		out.write(pos+1, (v >>>  0) & 0xFF);
		return;
		}

	/**
		writeUTF4 method writes a UTF-8 encoded String to internal
		buffer prefixing a 4 byte integer that tells the length of
		the string.  Optimization is used so that bytes are accessed
		directly.
	*/
	public final int writeUTF4(String s) throws IOException {
		RaByteArrayOutputStream out= (RaByteArrayOutputStream) super.out;
		int len= s.length();
		// The prefix begins at this offset and is patched there once the encoded length is known.
		int incount= super.written;
		int count= 0;
		int pos=0;

		out.write(new byte[] {(byte)0,(byte)0,(byte)0,(byte)0}, 0, 4);

		byte[] buf = new byte[BUFSIZ+5];

		for (int i=0; i<len; i++) {
			char c= s.charAt(i);
			if (utf8fix) {
				// utf8fix gives standard three-byte UTF-8 for BMP chars, except that char 0
				// becomes the two bytes C0 80.
				if ((c>=0x0001) && (c<=0x007F)) {
					buf[pos++]= (byte) c;
				} else if (c>0x07FF) {
					buf[pos++]= (byte) (0xE0 | ((c >>12) & 0x0F));
					buf[pos++]= (byte) (0x80 | ((c >> 6) & 0x3F));
					buf[pos++]= (byte) (0x80 | ((c >> 0) & 0x3F));
				} else { /* >7F && <= 7FF */
					buf[pos++]= (byte) (0xC0 | ((c >> 6) & 0x1F));
					buf[pos++]= (byte) (0x80 | ((c >> 0) & 0x3F));
				}
			} else if ((c>=0x0001) && (c<=0x007F)) {
				buf[pos++]= (byte) c;
			} else if (c>0x07FF) {
				// Otherwise each byte of the three-byte form is itself encoded as two bytes,
				// giving 6 bytes per char.
				char w1 = (char) (0xE0 | ((c >>12) & 0x0F));
				buf[pos++]= (byte) (0xC0 | (byte) ((w1 >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | (byte) ((w1 >> 0) & 0x3F));
				char w2 = (char) (0x80 | ((c >> 6) & 0x3F));
				buf[pos++]= (byte) (0xC0 | (byte) ((w2 >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | (byte) ((w2 >> 0) & 0x3F));
				char w3 = (char) (0x80 | ((c >> 0) & 0x3F));
				buf[pos++]= (byte) (0xC0 | (byte) ((w3 >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | (byte) ((w3 >> 0) & 0x3F));
			} else if (c>0x00FF) {
				// For 0x100 the bytes C4 80 are re-encoded as C3 84 C2 80.
				char w1 = (char) (0xC0 | ((c >>6) & 0x1F));
				buf[pos++]= (byte) (0xC0 | (byte) ((w1 >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | (byte) ((w1 >> 0) & 0x3F));
				char w2 = (char) (0x80 | ((c >>0) & 0x3F));
				buf[pos++]= (byte) (0xC0 | (byte) ((w2 >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | (byte) ((w2 >> 0) & 0x3F));
			} else if (utf8all) {
				char w1 = (char) (0xC0 | ((c >>6) & 0x1F));
				buf[pos++]= (byte) (0xC0 | (byte) ((w1 >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | (byte) ((w1 >> 0) & 0x3F));
				char w2 = (char) (0x80 | ((c >>0) & 0x3F));
				buf[pos++]= (byte) (0xC0 | (byte) ((w2 >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | (byte) ((w2 >> 0) & 0x3F));
			} else { /* >7F && <= FF */
				// Plain two-byte form, e.g. 0xE9 becomes C3 A9; char 0 also lands here.
				buf[pos++]= (byte) (0xC0 | ((c >> 6) & 0x1F));
				buf[pos++]= (byte) (0x80 | ((c >> 0) & 0x3F));
			}
			if (pos>=BUFSIZ) {
				out.write(buf, 0, pos);
				count+=pos;
				pos=0;
			}
		}

		if (pos>0) {
			out.write(buf, 0, pos);
			count+=pos;
		}

		writeInt(incount,count);
		// out.write bypasses DataOutputStream's counter, so written is advanced by hand, including
		// the 4 prefix bytes.
		this.written+=count+4;
		return count+4;
	}

	public final int writeString(String s) throws IOException {
		return writeString(s, 0);
	}

	public final int writeString(String s, int type) throws IOException {
		int len = 0;

		writeByte(type);

		if (type == 0) {
			len = writeUTF4(s) + 1;
		}
		else if (type == 1) {
			// writeChars emits two bytes per char, so the length is twice the char count.
			int blen = s.length()*2;
			writeInt(blen);
			writeChars(s);
			len = blen + 5;
		}
		else {
			// The type byte has already been written when this is thrown.
			throw new IOException(Jolt.getString("RaDataOutputStream_throw_new_IOException"));
		}

		return len;
	}

	public final int writeStringenc(String s) throws IOException {
		int len = 0;
		byte[] bs;

		writeByte(2);
		bs = SBuffer.getBytes(s);
		len = bs.length;
		writeInt(len);
		write(bs);

		// One tag byte plus the 4-byte length.
		return len + 5;
	}

	public final int writeMBString(String s, String cs) throws IOException {
		int len = 0;
		byte[] bs;

		writeByte(2);
		bs = SBuffer.getMBBytes(s, cs);
		len = bs.length;
		writeInt(len);
		write(bs);

		return len + 5;
	}

	private boolean hasWChar(String s, int len) {
		// Scans from the end and stops at the first char outside the one-byte range.
		for (int i = len; --i >= 0; ) {
			if (s.charAt(i) >= 0x100)
				return true;
		}

		return false;
	}
}
