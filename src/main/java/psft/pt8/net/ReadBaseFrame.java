/*
 * Adds frame lookup to ReadBase. getFrame scans records like getStream, without the byte-order
 * toggle, and returns the next one typed 'F' as a ReadFrame. A frame matches if no class name is
 * given, if its name equals the class name, or if its name extends the class name with a dot.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.io.PSByteArrayInputStream;

public abstract class ReadBaseFrame extends ReadBase {
	protected String m_sSubClass;

	public ReadBaseFrame(PSByteArrayInputStream buf) throws IOException {
		super(buf);
		m_sSubClass = null;
	}

	// get next frame
	private ReadFrame getFrame(String clsName) throws IOException {
		int len = 0;
		String cName;

		while (true) {
			String stmp;
			int hdr_len;
			byte cType;

			len = m_din.readInt();
			stmp = m_din.readUTF();
			hdr_len = stmp.length();
			cType = (byte) stmp.charAt(0);
			cName = stmp.substring(1);

			// 'F' marks a frame
			if (70 == cType) {
				if (null == clsName) {
					m_bin.jumpBack(4 + hdr_len + 2);
				} else if (0 == clsName.compareTo(cName)) {
					m_bin.jumpBack(4 + hdr_len + 2);
				} else if (0 == cName.indexOf(clsName)
						&& '.' == cName.charAt(clsName.length())) {
					m_bin.jumpBack(4 + hdr_len + 2);
					// For clsName "Msg" and name "Msg.Err", the frame is taken and m_sSubClass
					// becomes "Err". The exact-match case above keeps charAt within range.
					m_sSubClass = cName.substring(clsName.length() + 1);
				} else {
					len -= 4 + hdr_len + 2;
					m_bin.skip(len);
					continue;
				}

				// Generate a frame
				ReadFrame rf = new ReadFrame(m_bin.getSubStream(len));
				m_bin.skip(len);
				return rf;
			} else {
				len -= 4 + hdr_len + 2;
				m_bin.skip(len);
			}
		}
	}

	public String subClassName() {
		return m_sSubClass;
	}

	public ReadFrame getFirstFrame(String clsName) throws IOException {
		m_bin.reset();
		skipHdr();
		return getFrame(clsName);
	}

	/**
	 * Unlike the named form, this reads from the current position without rewinding.
	 */
	public ReadFrame getFirstFrame() throws IOException {
		return getFrame(null);
	}

	public ReadFrame getNextFrame(String clsName) throws IOException {
		return getFrame(clsName);
	}

	public ReadFrame getNextFrame() throws IOException {
		return getFrame(null);
	}
}
