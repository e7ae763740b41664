package bea.jolt;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Layouts and accessors for the data portions of the Jolt handshake messages.
 */
final class MsgData
{
	/** Connection mode value <CODE>0x00000001</CODE>: connected.	*/
	static final int J_CONNECTED = 0x00000001;
	/** Connection mode value <CODE>0x00000002</CODE>: transient. */
	static final int J_TRANSIENT = 0x00000002;
	/** Encryption flag value <CODE>0x00000001</CODE>.	*/
	static final int J_ENCRYPT = 0x00000001;


	/* DEFINES USED TO EXTRACT DATA FROM DATA BUFFERS */

	static private final int HDLRCHALLENGE_LEN = 4;

	/**
	 * Four-byte field width; reused as the generic size of every int field in these layouts, not
	 * only timestamps.
	 */
	static private final int TIMESTAMP_LEN = 4;
	static private final int ENCRYPTEDBITS_LEN = 4;

	/** <CODE>WSADDR_LEN</CODE> is <CODE>0x00000044</CODE>.	*/
	static final int WSADDR_LEN = 68;
	/** <CODE>WSADDR_PORT_OFFSET</CODE> is <CODE>0x00000006</CODE>.	*/
	static final int WSADDR_PORT_OFFSET = 6;
	/** <CODE>WSADDR_IP_OFFSET</CODE> is <CODE>0x00000008</CODE>.	*/
	static final int WSADDR_IP_OFFSET = 8;

	/* 156 - Connect Data Portion */
	/** <CODE>ESTCON_DATA_LEN</CODE> is <CODE>0x000009c</CODE>.	*/
	static final int ESTCON_DATA_LEN = WSADDR_LEN + WSADDR_LEN + TIMESTAMP_LEN + 16;

	/** The hexadecimal value <CODE>0x00000000</CODE> is the offset to 
	    <CODE>CLIENT_WSADDR</CODE> in the <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_CLIENT_WSADDR_OFFSET = 0;
	/** The hexadecimal value <CODE>0x00000044</CODE> is the offset to 
	    <CODE>HANDLER_WSADDR</CODE> in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_HANDLER_WSADDR_OFFSET = ESTCON_CLIENT_WSADDR_OFFSET + WSADDR_LEN;
	/** The hexadecimal value <CODE>0x00000088</CODE> is the offset to 
	    <CODE>TIMESTAMP</CODE> in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_TIMESTAMP_OFFSET = ESTCON_HANDLER_WSADDR_OFFSET + WSADDR_LEN;
	/** The hexadecimal value <CODE>0x0000008c</CODE> is the offset to 
	    <CODE>HANDLER_PID</CODE> in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_HDLR_PID_OFFSET = ESTCON_TIMESTAMP_OFFSET + TIMESTAMP_LEN;
	/** The hexadecimal value <CODE>0x00000090</CODE> is the offset to 
	    <CODE>OPTIONS</CODE> in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_OPTIONS_OFFSET = ESTCON_HDLR_PID_OFFSET + 4;
	/** The hexadecimal value <CODE>0x00000094</CODE> is the offset to 
	    <CODE>NOTIFICATION</CODE> in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_NOTIFY_OFFSET =  ESTCON_OPTIONS_OFFSET + 4;
	/** The hexadecimal value <CODE>0x00000096</CODE> is the offset to 
	    <CODE>USER_SIGNAL</CODE> in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_USIGNAL_OFFSET =  ESTCON_NOTIFY_OFFSET + 2;
	/** The hexadecimal value <CODE>0x00000098</CODE> is the offset to 
	    <CODE>AUTHORIZATION_TYPE</CODE> in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_AUTH_TYPE_OFFSET = ESTCON_USIGNAL_OFFSET + 2;
	/** The hexadecimal value <CODE>0x0000009a</CODE> is the offset to <CODE>ENCRYPTION_TYPE</CODE> 
	    in an <CODE>ESTCON</CODE> data buffer.	*/
	static final int ESTCON_ENCRYPT_OFFSET = ESTCON_AUTH_TYPE_OFFSET + 2;


	/* 64 - Check Authorization Data Portion */
	/** The hexadecimal value <CODE>0x00000040</CODE> is the <CODE>CHECKAUTH_DATA_LEN</CODE>.	*/
	static final int CHECKAUTH_DATA_LEN =  TIMESTAMP_LEN + TIMESTAMP_LEN + TIMESTAMP_LEN + TIMESTAMP_LEN +
												HDLRCHALLENGE_LEN + 44;

	/** The hexadecimal value <CODE>0x00000000</CODE> is the offset to 
	    <CODE>IDLE_TIMEOUT</CODE> in an <CODE>CHECKAUTH</CODE> data buffer.	*/
	static final int CHECKAUTH_IDLE_TIMEOUT_OFFSET = 0;
	/** The hexadecimal value <CODE>0x00000004</CODE> is the offset to 
	    <CODE>JOLT_VERSION</CODE> in an <CODE>CHECKAUTH</CODE> data buffer.	*/
	static final int CHECKAUTH_JOLT_VERSION_OFFSET = CHECKAUTH_IDLE_TIMEOUT_OFFSET + TIMESTAMP_LEN;
	/** The hexadecimal value <CODE>0x00000008</CODE> is the offset to <CODE>TUXEDO_VERSION</CODE> 
	    in an <CODE>CHECKAUTH</CODE> data buffer	*/
	static final int CHECKAUTH_Tuxedo_VERSION_OFFSET = CHECKAUTH_JOLT_VERSION_OFFSET + TIMESTAMP_LEN;
	/** The hexadecimal value <CODE>0x0000000c</CODE> is the offset to <CODE>AUTHORIZATION_TYPE</CODE> 
	    in an <CODE>CHECKAUTH</CODE> data buffer	*/
	static final int CHECKAUTH_AUTH_TYPE_OFFSET = CHECKAUTH_Tuxedo_VERSION_OFFSET + TIMESTAMP_LEN;
	/** The hexadecimal value <CODE>0x0000000e</CODE> is the offset to <CODE>MODE</CODE> in an
	    <CODE>CHECKAUTH</CODE> data buffer.	*/
	static final int CHECKAUTH_MODE_OFFSET = CHECKAUTH_AUTH_TYPE_OFFSET + 2;
	/** The hexadecimal value <CODE>0x00000010</CODE> is the offset to <CODE>CMPLIMIT</CODE> in an 
	    <CODE>CHECKAUTH</CODE> data buffer.	*/
	static final int CHECKAUTH_CMPLIMIT_OFFSET = CHECKAUTH_MODE_OFFSET + 2;
	/** The hexadecimal value <CODE>0x00000014</CODE> is the offset to the padding in an 
	    <CODE>CHECKAUTH</CODE> data buffer.	*/
	static final int CHECKAUTH_PAD_OFFSET = CHECKAUTH_CMPLIMIT_OFFSET + TIMESTAMP_LEN;


	/* 2008 - DH Send Data Portion */
	static final int Y1_LENGTH_LEN = TIMESTAMP_LEN;
	/**
	 * Fixed 1000-byte slot; the actual Y1 size travels in the preceding length field, so y1len
	 * must not exceed this.
	 */
	static final int Y1_LEN = 1000;
	static final int PARMS_LENGTH_LEN = TIMESTAMP_LEN;
	static final int PARMS_LEN = 1000;
	/**
	 * Example: 4 + 1000 + 4 + 1000 = 2008 bytes.
	 */
	static final int DH_SEND_DATA_LEN = Y1_LENGTH_LEN + Y1_LEN + PARMS_LENGTH_LEN + PARMS_LEN;
	static final int Y1_LENGTH_OFFSET = 0;
	static final int  Y1_OFFSET = Y1_LENGTH_OFFSET + Y1_LENGTH_LEN;
	static final int PARMS_LENGTH_OFFSET = Y1_OFFSET + Y1_LEN;
	static final int PARMS_OFFSET = PARMS_LENGTH_OFFSET + PARMS_LENGTH_LEN;

	/* 1036 - DH Receive Data Portion */
	static final int Y2_LENGTH_LEN = TIMESTAMP_LEN;
	static final int Y2_LEN = 1000;
	static final int R_LEN_LEN = TIMESTAMP_LEN;
	static final int DISCLOSURE_R_LEN = 12;
	static final int S_LEN_LEN = TIMESTAMP_LEN;
	static final int DISCLOSURE_S_LEN = 12;
	/**
	 * Example: 4 + 1000 + 4 + 12 + 4 + 12 = 1036 bytes.
	 */
	static final int DH_RECV_DATA_LEN = Y2_LENGTH_LEN + Y2_LEN + R_LEN_LEN + DISCLOSURE_R_LEN +
											   S_LEN_LEN + DISCLOSURE_S_LEN;
	static final int Y2_LENGTH_OFFSET = 0;
	static final int Y2_OFFSET = TIMESTAMP_LEN;

	/**
	 * On the wire the S length and disclosure S come before R, even though the length sums list R
	 * first; the offsets, not the sum order, define the layout.
	 */
	static final int S_LEN_OFFSET = Y2_OFFSET + Y2_LEN;
	static final int DISCLOSURE_S_OFFSET = S_LEN_OFFSET + TIMESTAMP_LEN;
	static final int R_LEN_OFFSET = DISCLOSURE_S_OFFSET + DISCLOSURE_S_LEN;
	static final int DISCLOSURE_R_OFFSET = R_LEN_OFFSET + TIMESTAMP_LEN;

	/* defines for challenge/ticket  */
	static final int CHALLENGE_CHALLENGE_LEN = TIMESTAMP_LEN + TIMESTAMP_LEN;
	static final int CHALLENGE_HDLRCHALLENGE_LEN = HDLRCHALLENGE_LEN;
	static final int CHALLENGE_SESSION_KEY_LEN = 16;
	static final int CHALLENGE_ENCRYPTEDBITS_LEN = TIMESTAMP_LEN;
	static final int CHALLENGE_CLEAR_BITS_LEN = 12;
	/**
	 * Example: 8 + 16 + 4 + 4 + 12 = 44 bytes.
	 */
	static final int CHALLENGE_DATA_LEN = CHALLENGE_CHALLENGE_LEN + CHALLENGE_SESSION_KEY_LEN +
												 CHALLENGE_HDLRCHALLENGE_LEN + CHALLENGE_ENCRYPTEDBITS_LEN +
												 CHALLENGE_CLEAR_BITS_LEN;
	static final int CHALLENGE_CHALLENGE_OFFSET = 0;
	/**
	 * The handler challenge follows the 8-byte client challenge, ahead of the session key: 0, 8,
	 * 12, 28, 32.
	 */
	static final int CHALLENGE_HDLRCHALLENGE_OFFSET = CHALLENGE_CHALLENGE_LEN;
	static final int CHALLENGE_SESSION_KEY_OFFSET = CHALLENGE_HDLRCHALLENGE_OFFSET + CHALLENGE_HDLRCHALLENGE_LEN;
	static final int CHALLENGE_ENCRYPTEDBITS_OFFSET = CHALLENGE_SESSION_KEY_OFFSET + CHALLENGE_SESSION_KEY_LEN;
	static final int CHALLENGE_CLEAR_BITS_OFFSET = CHALLENGE_ENCRYPTEDBITS_OFFSET + TIMESTAMP_LEN;

	static final int TICKET_TIMESTAMP_LEN = TIMESTAMP_LEN;
	static final int TICKET_HDLRCHALLENGE_LEN = HDLRCHALLENGE_LEN;
	static final int TICKET_STATUS_LEN = TIMESTAMP_LEN;
	static final int TICKET_ENCRYPTEDBITS_LEN = TIMESTAMP_LEN;
	/**
	 * Example: 4 + 4 + 4 + 4 = 16 bytes.
	 */
	static final int TICKET_DATA_LEN = TICKET_TIMESTAMP_LEN + TICKET_HDLRCHALLENGE_LEN +
											  TICKET_STATUS_LEN + TICKET_ENCRYPTEDBITS_LEN;
	static final int TICKET_TIMESTAMP_OFFSET = 0;
	static final int TICKET_HDLRCHALLENGE_OFFSET = TICKET_TIMESTAMP_LEN;
	static final int TICKET_STATUS_OFFSET = TICKET_HDLRCHALLENGE_OFFSET + TICKET_HDLRCHALLENGE_LEN;
	static final int TICKET_ENCRYPTEDBITS_OFFSET = TICKET_STATUS_OFFSET + TICKET_STATUS_LEN;
	static final int TICKET_STATUS_OK = 0;

	/* a couple defines for Reconnect and Close data buffers */
	static final int RECONNECT_STATUS_LEN = TIMESTAMP_LEN;
	static final int RECONNECT_PAD_BYTE_LEN = TIMESTAMP_LEN;
	/**
	 * Example: 68 + 4 + 4 + 4 = 80 bytes; the last four are padding with no accessor.
	 */
	static final int RECONNECT_DATA_LEN = WSADDR_LEN + TIMESTAMP_LEN +
												 RECONNECT_STATUS_LEN + RECONNECT_PAD_BYTE_LEN;
	static final int RECONNECT_WSADDR_OFFSET = 0;
	static final int RECONNECT_TIMESTAMP_OFFSET = RECONNECT_WSADDR_OFFSET + WSADDR_LEN;
	static final int RECONNECT_STATUS_OFFSET = RECONNECT_TIMESTAMP_OFFSET + TIMESTAMP_LEN;
	static final int RECONNECT_STATUS_OK = 0;

	/**
	 * Example: 68 + 4 + 4 = 76 bytes.
	 */
	static final int CLOSE_DATA_LEN = WSADDR_LEN + TIMESTAMP_LEN + TIMESTAMP_LEN;
	static final int CLOSE_WSADDR_OFFSET = 0;
	static final int CLOSE_TIMESTAMP_OFFSET = CLOSE_WSADDR_OFFSET + WSADDR_LEN;
	static final int CLOSE_STATUS_OFFSET = CLOSE_TIMESTAMP_OFFSET + TIMESTAMP_LEN;
	static final int CLOSE_STATUS_OK = 0;

	private MsgData() {}

	/*
	 * ESTCON data buffer's (156 bytes long):
	 */
	static byte[] getEstconBuf() {
		byte[] estconBuf = new byte[ESTCON_DATA_LEN];
		return (estconBuf);
	}

	/**
	 * Copies exactly 68 bytes, so otherWSADDR must be at least WSADDR_LEN long or arraycopy
	 * throws.
	 */
	static void setEstconClientWSADDR(byte[] estconBuf, byte[] otherWSADDR) {
		System.arraycopy(otherWSADDR, 0, estconBuf, ESTCON_CLIENT_WSADDR_OFFSET, WSADDR_LEN);
	}

	static int getEstconAuthType(byte[] estconBuf) {
		return(ByteArrayUtil.getShort(estconBuf, ESTCON_AUTH_TYPE_OFFSET));
	}

	static void setEstconOptions(byte[] estconBuf, int options) {
		ByteArrayUtil.stuff(options, estconBuf, ESTCON_OPTIONS_OFFSET);
	}

	/**
	 * Returns the handler's host address; version 1 carries a 16-byte IPv6 address,
	 * otherwise a dotted IPv4 address is built from the first four bytes.
	 */
	static String getEstconHostFromWSADDR(byte[] estconBuf, int joltVersion) {
		StringBuffer sb = new StringBuffer();
		// Absolute offset of the handler IP: 68 + 8 = 76 within the ESTCON buffer.
		int firstByte = ESTCON_HANDLER_WSADDR_OFFSET + WSADDR_IP_OFFSET;
		int j, i = 0;
		Inet6Address hostAddr = null;
		byte[] ip = new byte[16];

		// Version 1 reads all 16 address bytes as one address; other versions read only the first
		// four as IPv4.
		if (joltVersion == 1) {
			System.arraycopy(estconBuf, firstByte, ip, 0, 16);
			try {
				InetAddress ipAddr = InetAddress.getByAddress(ip);
				if (ipAddr instanceof Inet6Address) {
					hostAddr = (Inet6Address) ipAddr;
				} else {
					return (ipAddr.getHostAddress());
				}

			} catch (Exception e) {}
			// An IPv4-mapped address is returned above in dotted form; getByAddress does not
			// throw for a 16-byte array, so hostAddr is set when this line is reached.
			return (hostAddr.getHostAddress()) ;
		}

		for (j = 0; j < 4; j++) {
			if (j > 0) {
				sb.append(".");
			}
			// Bytes are signed; masking with 0xFF turns e.g. (byte)0xC0 = -64 into 192 for the
			// dotted form.
			i = 0 | (short) estconBuf[firstByte + j];
			i &= 0xFF;
			sb.append((short) i);
		}
		return(new String(sb)) ;
	}

	static int getEstconPortFromWSADDR(byte[] estconBuf) {
		int i = ByteArrayUtil.getShort(estconBuf,
											  ESTCON_HANDLER_WSADDR_OFFSET +
											  WSADDR_PORT_OFFSET);
		// mask off 'sign bits' on port as java has no unsigned types
		i &= 0xffff;

		// Example: a stored 0xFFFF is read as -1 and masked to 65535.
		return(i);
	}

	static int getEstconTimestamp(byte[] estconBuf) {
		return(ByteArrayUtil.getInt(estconBuf, ESTCON_TIMESTAMP_OFFSET));
	}

	static int getEstconEncrypt(byte[] estconBuf) {
		return(ByteArrayUtil.getShort(estconBuf, ESTCON_ENCRYPT_OFFSET));
	}

	static byte[] getCheckauthBuf() {
		byte[] checkauthBuf = new byte[CHECKAUTH_DATA_LEN];
		return (checkauthBuf);
	}

	static int getCheckauthIdleTimeout(byte[] checkauthBuf) {
		return(ByteArrayUtil.getInt(checkauthBuf, CHECKAUTH_IDLE_TIMEOUT_OFFSET));
	}

	static int getCheckauthJoltVersion(byte[] checkauthBuf) {
		return(ByteArrayUtil.getInt(checkauthBuf, CHECKAUTH_JOLT_VERSION_OFFSET));
	}

	static int getCheckauthTuxedoVersion(byte[] checkauthBuf) {
		return(ByteArrayUtil.getInt(checkauthBuf, CHECKAUTH_Tuxedo_VERSION_OFFSET));
	}

	static int getCheckauthAuthType(byte[] checkauthBuf) {
		return(ByteArrayUtil.getShort(checkauthBuf, CHECKAUTH_AUTH_TYPE_OFFSET));
	}

	static int getCheckauthMode(byte[] checkauthBuf) {
		return(ByteArrayUtil.getShort(checkauthBuf, CHECKAUTH_MODE_OFFSET));
	}

	static byte[] getDHSendBuf() {
		byte[] dhSendBuf = new byte[DH_SEND_DATA_LEN];
		return (dhSendBuf);
	}

	static void setY1Length(byte[] dhSendBuf, int y1len) {
		ByteArrayUtil.stuff(y1len, dhSendBuf, Y1_LENGTH_OFFSET);
	}

	/**
	 * y1len bytes go into a 1000-byte slot; a longer value would overwrite the parameter length
	 * field that follows.
	 */
	static void setY1(byte[] dhSendBuf, byte[] y1, int y1len) {
		System.arraycopy(y1, 0, dhSendBuf, Y1_OFFSET, y1len);
	}

	static void setParmsLength(byte[] dhSendBuf, int parmslen) {
		ByteArrayUtil.stuff(parmslen, dhSendBuf, PARMS_LENGTH_OFFSET);
	}

	/**
	 * parmslen beyond 1000 runs past the buffer end and arraycopy throws.
	 */
	static void setParms(byte[] dhSendBuf, byte[] parms, int parmslen) {
		System.arraycopy(parms, 0, dhSendBuf, PARMS_OFFSET, parmslen);
	}

	static byte[] getDHRecvBuf() {
		byte[] dhRecvBuf = new byte[DH_RECV_DATA_LEN];
		return (dhRecvBuf);
	}

	static int getY2Length(byte[] dhRecvBuf) {
		return(ByteArrayUtil.getInt(dhRecvBuf, Y2_LENGTH_OFFSET));
	}

	/**
	 * Copies outLen bytes regardless of the received Y2 length field; the caller chooses how many
	 * are meaningful.
	 */
	static void getY2(byte[] dhRecvBuf, byte[] out, int outLen) {
		System.arraycopy(dhRecvBuf, Y2_OFFSET, out, 0, outLen);
	}

	static int getRLength(byte[] dhRecvBuf) {
		return(ByteArrayUtil.getInt(dhRecvBuf, R_LEN_OFFSET));
	}

	static void getDisclosureR(byte[] dhRecvBuf, byte[] disclosureR, int disclosureRLen) {
		System.arraycopy(dhRecvBuf, DISCLOSURE_R_OFFSET, disclosureR, 0, disclosureRLen);
	}

	static int getSLength(byte[] dhRecvBuf) {
		return(ByteArrayUtil.getInt(dhRecvBuf, S_LEN_OFFSET));
	}

	static void getDisclosureS(byte[] dhRecvBuf, byte[] disclosureS, int disclosureSLen) {
		System.arraycopy(dhRecvBuf, DISCLOSURE_S_OFFSET, disclosureS, 0, disclosureSLen);
	}

	static byte[] getChallengeBuf() {
		byte[] challengeBuf = new byte[CHALLENGE_DATA_LEN];
		return (challengeBuf);
	}

	static void setChallengeChallenge(byte[] challengeBuf, byte[] nonceToSend) {
		System.arraycopy(nonceToSend, 0, challengeBuf, CHALLENGE_CHALLENGE_OFFSET, CHALLENGE_CHALLENGE_LEN);
	}

	static byte[] getChallengeHDLRchallenge(byte[] challengeBuf) {
		// Array is sized for the 8-byte client challenge while only 4 handler-challenge bytes are
		// copied, so the last 4 stay zero.
		byte[] out = new byte[CHALLENGE_CHALLENGE_LEN];
		System.arraycopy(challengeBuf, CHALLENGE_HDLRCHALLENGE_OFFSET, out, 0,
						 CHALLENGE_HDLRCHALLENGE_LEN);
		return(out);
	}

	static byte[] getChallengeSessionKey(byte[] challengeBuf) {
		byte[] out = new byte[CHALLENGE_SESSION_KEY_LEN];
		System.arraycopy(challengeBuf, CHALLENGE_SESSION_KEY_OFFSET, out, 0,
						 CHALLENGE_SESSION_KEY_LEN);
		return(out);
	}

	static int getChallengeEncryptedbits(byte[] challengeBuf) {
		return(ByteArrayUtil.getInt(challengeBuf, CHALLENGE_ENCRYPTEDBITS_OFFSET));
	}

	/**
	 * Returns 11 bytes (88 bits) of the 12-byte clear-bits field; the twelfth byte is dropped.
	 */
	static byte[] get88BitClearSessionKey(byte[] challengeBuf) {
		byte[] out = new byte[CHALLENGE_CLEAR_BITS_LEN - 1];
		System.arraycopy(challengeBuf, CHALLENGE_CLEAR_BITS_OFFSET, out, 0,
						 CHALLENGE_CLEAR_BITS_LEN - 1);

		return(out);
	}

	static byte[] getTicketBuf() {
		byte[] ticketBuf = new byte[TICKET_DATA_LEN];
		return (ticketBuf);
	}

	static void setTicketTimestamp(byte[] ticketBuf, int ticket) {
		ByteArrayUtil.stuff(ticket, ticketBuf, TICKET_TIMESTAMP_OFFSET);
	}

	static void setTicketEncryptedbits(byte[] ticketBuf, int bits) {
		ByteArrayUtil.stuff(bits, ticketBuf, TICKET_ENCRYPTEDBITS_OFFSET);
	}

	/**
	 * handlerChallenge must hold at least 4 bytes.
	 */
	static void setTicketHDLRchallenge(byte[] ticketBuf, byte[] handlerChallenge) {
		System.arraycopy(handlerChallenge, 0, ticketBuf, TICKET_HDLRCHALLENGE_OFFSET,
						 TICKET_HDLRCHALLENGE_LEN);
	}

	static int getTicketStatus(byte[] ticketBuf) {
		return(ByteArrayUtil.getInt(ticketBuf, TICKET_STATUS_OFFSET));
	}

	static int getTicketEncryptedbits(byte[] ticketBuf) {
		return(ByteArrayUtil.getInt(ticketBuf, TICKET_ENCRYPTEDBITS_OFFSET));
	}

	static byte[] getReconnectBuf() {
		byte[] reconnectBuf = new byte[RECONNECT_DATA_LEN];
		return (reconnectBuf);
	}

	static void setReconnectClientWSADDR(byte[] reconnectBuf, byte[] clientWSADDR) {
		System.arraycopy(clientWSADDR, 0, reconnectBuf, RECONNECT_WSADDR_OFFSET, WSADDR_LEN);
	}

	static void setReconnectTimestamp(byte[] reconnectBuf, int timestamp) {
		ByteArrayUtil.stuff(timestamp, reconnectBuf,
							   RECONNECT_TIMESTAMP_OFFSET);
	}

	static int getReconnectStatus(byte[] reconnectBuf) {
		return(ByteArrayUtil.getInt(reconnectBuf, RECONNECT_STATUS_OFFSET));
	}

	static byte[] getCloseBuf() {
		byte[] closeBuf = new byte[CLOSE_DATA_LEN];
		return (closeBuf);
	}

	static void setCloseTimestamp(byte[] closeBuf, int timestamp) {
		ByteArrayUtil.stuff(timestamp, closeBuf, CLOSE_TIMESTAMP_OFFSET);
	}

	static void setCloseClientWSADDR(byte[] closeBuf, byte[] clientWSADDR) {
		System.arraycopy(clientWSADDR, 0, closeBuf, CLOSE_WSADDR_OFFSET, WSADDR_LEN);
	}

	static int getCloseStatus(byte[] closeBuf) {
		return(ByteArrayUtil.getInt(closeBuf, CLOSE_STATUS_OFFSET));
	}

	static int getCheckauthCmplimit(byte[] checkauthBuf) {
		return(ByteArrayUtil.getInt(checkauthBuf, CHECKAUTH_CMPLIMIT_OFFSET));
	}
}
