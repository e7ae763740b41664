/*
 * Parses a reply. The constructor reads a 20-byte header of five ints: length, byte-order marker,
 * application id, version and return code. Frames follow the header.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;

public class RecvBuf extends ReadBaseFrame {
	private int m_nVersion;

	private int m_nRC;

	private String m_sClassName;

	public RecvBuf(byte[] buf) throws IOException {
		super(new PSByteArrayInputStream(buf));
	}

	protected void initHdr() throws IOException {
		m_nLen = m_din.readInt(); // length
		byteOrder = m_din.readInt(); // byte order marker
		m_din.readInt(); // Application id
		m_nVersion = m_din.readInt(); // protocol ver
		m_nRC = m_din.readInt(); // internal RC

		// When the marker differs, length, version and return code are byte-reversed with convInt.
		if (16909060 != byteOrder) {
			m_nLen = convInt(m_nLen);
			m_nVersion = convInt(m_nVersion);
			m_nRC = convInt(m_nRC);
		}
	}

	protected void skipHdr() throws IOException {
		m_bin.skip(5 * 4);
	}

	public int getReturnCode() {
		return m_nRC;
	}

	public int getVersion() {
		return m_nVersion;
	}
}
