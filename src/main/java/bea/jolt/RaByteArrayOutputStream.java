package bea.jolt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
	
	RaByteArrayOutputStream class subclass ByteArrayOutputStream to
	provide direct access to its buffer.  This class is 
	used by RaDataOutputStream.
*/
class RaByteArrayOutputStream extends ByteArrayOutputStream {

	/**
		Constructor
	*/
	public RaByteArrayOutputStream(int size) {super(size);}

	/**
		getBuf method returns byte array storage
	*/
	public byte[] getBuf() {return buf;}

	/**
		write method writes directly into already written
		parts of its buffer at the given offset.
	*/
	public synchronized void write(int off, byte b[], int o, int len)
						throws IOException {
		// Only bytes already written may be overwritten, and count is unchanged. Example: with 10
		// bytes written, off 6 and len 4 is allowed, while off 7 and len 4 throws.
		if (off+len > count)
			throw new IOException();
		System.arraycopy(b, o, buf, off, len);
		}
	

	/**
		write method writes a single byte directly into an
		already written part of its buffer at the given offset.
	*/
	public synchronized void write(int off, int b) 
						throws IOException {
		// off must be below count.
		if (off >= count)
			throw new IOException();
		buf[off] = (byte)b;
	}
	}
