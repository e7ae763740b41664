/*
 * A frame record whose header, a length then a type-and-class-name string, is read at construction
 * by initHdr and read again by skipHdr after a rewind.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;

public class ReadFrame extends ReadBaseFrame {
	private String m_sClassName;

	public ReadFrame(PSByteArrayInputStream buf) throws IOException {
		super(buf);
	}

	protected void initHdr() throws IOException {
		m_nLen = m_din.readInt();
		String stmp = m_din.readUTF();
		m_cType = (byte) stmp.charAt(0);
		m_sClassName = stmp.substring(1);
	}

	protected void skipHdr() throws IOException {
		m_nLen = m_din.readInt();
		String stmp = m_din.readUTF();
		m_cType = (byte) stmp.charAt(0);
		m_sClassName = stmp.substring(1);
	}
}
