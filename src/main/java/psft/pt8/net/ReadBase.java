/*
 * Parses a buffer of length-prefixed records. Each record is a 4-byte length counting the whole
 * record, then a UTF string whose first character is a type and whose rest is a name. Subclasses
 * read or skip their own header through initHdr and skipHdr. getFirstStream rewinds and skips that
 * header, then getStream scans forward for the next record typed 'S', optionally matching its
 * name, and returns it as a ReadStream.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.io.PSDataInputStream;

public abstract class ReadBase {
	protected PSByteArrayInputStream m_bin;

	protected PSDataInputStream m_din;

	protected int m_nLen;

	protected byte m_cType;

	protected int byteOrder;

	public ReadBase(PSByteArrayInputStream buf) throws IOException {
		byteOrder = 16909060;
		m_nLen = 0;
		m_bin = buf;
		m_din = new PSDataInputStream(m_bin);
		initHdr();
	}

	protected abstract void initHdr() throws IOException;

	protected abstract void skipHdr() throws IOException;

	/**
	 * Reverses the four bytes by masking, shifting each to its mirrored position and summing:
	 * 0x11223344 becomes 0x44332211.
	 */
	public int convInt(int intIn) {
		int[] ints = new int[4];

		ints[0] = (intIn & 0xFF000000) >>> 24;
		ints[1] = (intIn & 0x00FF0000) >>> 8;
		ints[2] = (intIn & 0x0000FF00) << 8;
		ints[3] = (intIn & 0x000000FF) << 24;

		int ret = ints[0] + ints[1] + ints[2] + ints[3];

		return ret;
	}

	public boolean isJavaOrder() {
		return (16909060 == byteOrder);
	}

	// get next sub-stream
	private ReadStream getStream(String id) throws IOException {
		int len = 0;
		String cName;
		String stmp;
		int hdr_len;
		byte cType;

		// Leaves only by returning a matching stream or through an exception from a read.
		while (true) {
			if (16909060 != byteOrder) {
				// Toggle the byte order
				m_bin.swapInt();
				len = m_din.readInt();
				m_bin.swapUnsignedShort();
			} else {
				len = m_din.readInt();
			}

			stmp = m_din.readUTF();
			hdr_len = stmp.length();
			cType = (byte) stmp.charAt(0);
			cName = stmp.substring(1);

			// 'S' marks a stream
			if (83 == cType) {
				if (null == id) {
					// Rewinds to the record's start so the sub-stream keeps the header that
					// ReadStream.initHdr parses; for header "SAb" that is 4 + 3 + 2 = 9 bytes.
					m_bin.jumpBack(4 + hdr_len + 2);
				} else {
					if (0 == id.compareTo(cName)) {
						m_bin.jumpBack(4 + hdr_len + 2);
					} else {
						len -= 4 + hdr_len + 2;
						m_bin.skip(len);
						continue;
					}
				}

				// Generate a sub-stream
				ReadStream rf = new ReadStream(m_bin.getSubStream(len));
				m_bin.skip(len);
				return rf;
			} else {
				len -= 4 + hdr_len + 2;
				m_bin.skip(len);
			}
		}
	}

	public ReadStream getFirstStream(String id) throws IOException {
		m_bin.reset();
		skipHdr();
		return getStream(id);
	}

	public ReadStream getFirstStream() throws IOException {
		m_bin.reset();
		skipHdr();
		return getStream(null);
	}

	public ReadStream getNextStream(String id) throws IOException {
		return getStream(id);
	}

	public ReadStream getNextStream() throws IOException {
		return getStream(null);
	}

	public PSByteArrayInputStream toByteStream() throws IOException {
		m_bin.reset();
		skipHdr();
		return new PSByteArrayInputStream(m_bin);
	}
}
