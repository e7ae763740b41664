package psft.pt8.net;

import java.io.IOException;

/**
 * The request header is five ints (20 bytes) that mirror what RecvBuf reads: length, order marker,
 * application id, version and RC.
 */
public class SendBuf extends WriteBaseFrame {
	private int m_nRC;

	public SendBuf(int size) throws IOException {
		super(null, size);
		m_nRC = -1;
		inithdr();
	}

	private void inithdr() throws IOException {
		// A placeholder; it is written now so the length slot exists in the header.
		m_nLen = 20; // filled in later
		m_dout.writeInt(m_nLen);
		m_dout.writeInt(16909060); // byte order marker
		m_dout.writeInt(0);
		m_dout.writeInt(700);
		m_dout.writeInt(m_nRC); // fill this with the RC on the other side of
								// connection
	}

	public void commit() throws IOException {
		super.commitToParent(0);
	}
}
