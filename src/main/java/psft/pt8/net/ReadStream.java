/*
 * Reads typed values in sequence from one 'S' record. Construction parses the record header into
 * m_nLen, m_cType and the id, and each getter then consumes its bytes from the current position.
 * Integers and binary lengths use a compact one-byte form.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

public class ReadStream extends ReadBase {
	private String m_sId;

	private Logger logger = Logger.getLogger();

	public ReadStream(PSByteArrayInputStream buf) throws IOException {
		super(buf);
	}

	protected void initHdr() throws IOException {
		m_nLen = m_din.readInt();
		String stmp = m_din.readUTF();
		m_cType = (byte) stmp.charAt(0);
		m_sId = stmp.substring(1);
	}

	/**
	 * Does nothing, so after a rewind scanning starts at this record's own header.
	 */
	protected void skipHdr() throws IOException {
	}

	public String getId() {
		return m_sId;
	}

	public byte getByte() throws IOException {
		return m_din.readByte();
	}

	public boolean getBoolean() throws IOException {
		// Only the lowest bit counts: 0x03 gives true, 0x02 false.
		return (1 == (m_din.readByte() & 0x01));
	}

	public short getShort() throws IOException {
		return m_din.readShort();
	}

	public int getInt() throws IOException {
		// A byte below 0xff is the value itself; 0xff means a 4-byte int follows, so ff 00 00 01
		// 00 yields 256.
		int n = m_din.readUnsignedByte();
		if (n == 0xff) {
			n = m_din.readInt();
		}
		return n;
	}

	public long getLong() throws IOException {
		return m_din.readLong();
	}

	public char getChar() throws IOException {
		return (char) m_din.readByte();
	}

	public String getString() throws IOException {
		return m_din.readUCS2();
	}

	public String getStringSpecial() throws IOException {
		return m_din.readUCS2Special();
	}

	public synchronized int getLength() {
		// Payload size: m_nLen 30 with id "Name" gives 30 - (4 + 4 + 2) = 20.
		return (m_nLen - (4 + m_sId.length() + 2));
	}

	public synchronized byte[] getBin() throws IOException {
		int len = getInt();

		if (Logger.isLoggable(PSLevel.FINEST)) {
			logger.finest("ReadStream.getBin() on " + len + " bytes", 512);
		}

		// Rejects a negative or oversized length before allocating, so corrupt data raises
		// IOException.
		if (len < 0 || len > m_bin.available()) {
			throw new IOException("Invalid binary length " + len
					+ " in stream, " + m_bin.available() + " bytes available");
		}

		byte[] newbuf = new byte[len];
		if (len > 0) {
			len = m_bin.read(newbuf, 0, len);
		}
		return newbuf;
	}

	public synchronized byte[] getBin(int len) {
		if (Logger.isLoggable(PSLevel.FINEST)) {
			logger.finest("ReadStream.getBin( " + len + " ) bytes", 512);
		}
		// Unlike getBin(), the length isn't checked here, and a negative one throws
		// NegativeArraySizeException.
		byte[] newbuf = new byte[len];
		if (len > 0) {
			m_bin.read(newbuf, 0, len);
		}
		return newbuf;
	}

	/**
	 * Pass a previously allocated byte-array to be filled with the current
	 * stream's contents
	 * 
	 * @param dataBuf
	 *            - Byte array to fill
	 * @return Modified byte array (or null)
	 */
	public synchronized byte[] getBin(byte[] dataBuf) {
		if (dataBuf == null)
			return null;
		if (Logger.isLoggable(PSLevel.FINEST)) {
			logger.finest("ReadStream.getBin( " + dataBuf.length + " ) bytes",
					512);
		}
		m_bin.read(dataBuf, 0, dataBuf.length);
		return dataBuf;
	}

	public synchronized int getAvailable() {
		return m_bin.available();
	}

	public synchronized PSByteArrayInputStream getStream() {
		return m_bin.getSubStream(getLength());
	}
}
