package bea.jolt;

/**
 * This class is used to construct and to interpret the 64 byte header of a Jolt message.
 */
abstract class MsgHdr
{
	/*  header field values  */
	static final  int MAGIC = 0x4A4F4C54;	//  magic value, in tag
	/**
	 * Always written into outgoing headers by setVersion; not read back from replies here.
	 */
	static final  int VERSION = 0x0000000f;  //  version value
	static final  int SESSION_UNKNOWN = -1;  //  session id unknown in setup
	static final  int HANDLER_UNKNOWN = -1;  //  handler id unknown in setup
	static final  int MSGID_SETUP = 0;

	/**
	 * 0x0b is 11 bytes (88 bits) and 0x05 is 5 bytes (40 bits), matching the clear and encrypted
	 * key-length names.
	 */
	static final  int CLEAR_88BITS = 0x0b;
	static final  int ENCRYPTED_40BITS = 0x05;

	/**
	 * The value <CODE>0x00000040</CODE> represents the length of the Jolt message header in bytes.
	 */
    static final int HDR_LEN = 64;

	/**
	 * The value <CODE>0x00000020</CODE> represents the length of the Jolt message header in bytes which 
	 * is not encrypted.
	 */
    static final int CLEAR_HDR_LEN = HDR_LEN / 2;		//  64 / 2

	/**
	 * The value <CODE>0x00000020</CODE> represents the length of the Jolt message header in bytes which 
	 * is encrypted. Note that <CODE>CLEAR_HDR_LEN</CODE> is one half bytes of clear text, while 
	 * <CODE>ENCRYPTED_HDR_LEN</CODE> is the other half bytes of text.
	 */
    static final int ENCRYPTED_HDR_LEN = HDR_LEN / 2;

	static final int MAGIC_LEN = 0x00000004;
	static final int MAGIC_OFFSET = 0x00000000;
	static final int VERSION_OFFSET = MAGIC_OFFSET + MAGIC_LEN;

	static final int LENGTH_OFFSET = VERSION_OFFSET + 4;

	/**
	 * The value <CODE>0x0000000c</CODE> represents the offset in bytes into the Jolt message header 
	 * where the flags field begins.
	 */
	static final int FLAGS_OFFSET = LENGTH_OFFSET + 4;

	static final int MSG_CODE_OFFSET = FLAGS_OFFSET + 4;

	/**
	 * The value <CODE>0x00000014</CODE> represents the offset in bytes into the Jolt message header 
	 * where the final data length field begins.
	 */
	static final int FINAL_LEN_OFFSET = MSG_CODE_OFFSET + 4;

	//  other header fields
	static final int SESSION_ID_OFFSET = FINAL_LEN_OFFSET + 4;
	static final int HDLR_ID_OFFSET = SESSION_ID_OFFSET + 4;
	static final int MSG_ID_OFFSET = HDLR_ID_OFFSET + 4;

	//  uncompressed size offset
	static final int UNCMPRSZ_OFFSET = MSG_ID_OFFSET + 4;

	static final int CHECKSUM_OFFSET = UNCMPRSZ_OFFSET + 4;
	/**
	 * The second 32 header bytes start here; fields up to the checksum at 36 lie in this half.
	 */
	static final int ENCRYPTED_HDR_OFFSET = CLEAR_HDR_LEN;

	/*
	 * defines for MSGS and their corresponding REPLYS
	 */
	// The value <CODE>0x00000032</CODE> represents a request to check the client's authorization.
	// MSG_CODE_OFFSET must be set to this value to signify an checkauth message.
	static final  int J_CHECKAUTH  = 50;
	static final  int J_DH		   = 80;
	static final  int J_ESTCON	   = 100;
	static final  int J_CHALLENGE  = 110;
	static final  int J_TICKET	   = 120;

	// The value <CODE>0x00000082</CODE> represents a reconnect request.
	// MSG_CODE_OFFSET must be set to this code to signify a reconnect message.
	static final  int J_RECONNECT  = 130;
	// The value <CODE>0x0000008c</CODE> represents a data transfer message.
	// MSG_CODE_OFFSET must be set to this value to signify a data transfer message.
	static final  int J_DATAXFER   = 140;
	static final  int J_CLOSE	   = 150;

	static final  int J_ERROR = 900;
	/**
	 * The value <CODE>0x00000001</CODE> is the bit set in the message code of a reply.
	 */
	static final  int J_REPLY = 0x00000001;

	/*
	 * Request and reply msg hdr manipulation
	 */
	static byte[] addHdr(int msgCode, int sessId, int hdlrId, int msgId, byte[] data) {
		return(addHdr(msgCode, sessId, hdlrId, msgId, 0, data));
	}

	static byte[] addHdr(int msgCode, int sessId, int hdlrId, int msgId, int uncmprsz, byte[] data) {
		// Output is always data length plus 64; callers pass only the payload.
		byte[] buf = new byte[data.length + HDR_LEN];
		//  data goes in after first HDR_LEN bytes are left blank
		System.arraycopy(data, 0, buf, HDR_LEN, data.length);
		setMagic(buf);
		setVersion(buf);
		// The length field counts the header too, while the final length holds only the payload:
		// 10 data bytes give 74 and 10.
		setLength(buf, buf.length);
		setMsgCode(buf, msgCode);
		setFinalLen(buf, data.length);
		setSessionId(buf, sessId);
		setHandlerId(buf, hdlrId);
		setMsgId(buf, msgId);
		setUnCmprSz(buf, uncmprsz);
		// The checksum field is always written as zero; no sum is computed.
		setChecksum(buf);
		return(buf);
	}

	/**
	 * strip the message header, for use on the receiving end
	 */
	static byte[] stripHdr(byte[] buf) {
		// buf shorter than 64 bytes gives a negative size and NegativeArraySizeException.
		byte[] data = new byte[buf.length - HDR_LEN];
		System.arraycopy(buf, HDR_LEN, data, 0, data.length);
		return(data);
	}

	static byte[] getHdr(byte[] buf) {
		byte[] hdr = new byte[HDR_LEN];
		System.arraycopy(buf, 0, hdr, 0, HDR_LEN);
		return(hdr);
	}

	static void setMagic(byte[] buf) {
		ByteArrayUtil.stuff(MAGIC, buf, MAGIC_OFFSET);
	}

	static void setVersion(byte[] buf) {
		// stuff jolt version into outgoing message hdr
		ByteArrayUtil.stuff(VERSION, buf, VERSION_OFFSET);
	}

	/**
	 * Set full message length, including the corresponding arguments
	 */
	static void setLength(byte[] buf, int value) {
		// length of full message, including trailing data
		ByteArrayUtil.stuff(value, buf, LENGTH_OFFSET);
	}

	/**
	 * Get full message length, including the corresponding arguments
	 */
	static int getLength(byte[] buf) {
		return(ByteArrayUtil.getInt(buf, LENGTH_OFFSET));
	}

	static void setMsgCode(byte[] haddr, int msgCode) {
		ByteArrayUtil.stuff(msgCode, haddr, MSG_CODE_OFFSET);
	}

	/**
	 * Get the msg code in the message
	 */
	static int getMsgCode(byte[] haddr) {
		return(ByteArrayUtil.getInt(haddr, MSG_CODE_OFFSET));
	}

	/**
	 * Put the final data length in the message
	 */
	static void setFinalLen(byte[] header, int finalLen) {
		ByteArrayUtil.stuff(finalLen, header, FINAL_LEN_OFFSET);
	}

	/**
	 * get the final data length in the message
	 */
	static int getFinalLen(byte[] header) {
		return(ByteArrayUtil.getInt(header, FINAL_LEN_OFFSET));
	}

	/**
	 * Set the session Id in the message
	 */
	static void setSessionId(byte[] haddr, int sessId) {
		// stow client's known sessionId into msg hdr field
		ByteArrayUtil.stuff(sessId, haddr, SESSION_ID_OFFSET);
	}

	/**
	 * Get the session Id in the message
	 */
	static int getSessionId(byte[] haddr) {
		return(ByteArrayUtil.getInt(haddr, SESSION_ID_OFFSET));
	}

	/**
	 * Set the handler id in the message
	 */
	static void setHandlerId(byte[] haddr, int hId) {
		// stow handler's known (handlerId) value into msg hdr field
		ByteArrayUtil.stuff(hId, haddr, HDLR_ID_OFFSET);
	}

	/**
	 * Get the handler id from the message
	 */
	static int getHandlerId(byte[] haddr) {
		return(ByteArrayUtil.getInt(haddr, HDLR_ID_OFFSET));
	}

	/**
	 * Set the msg id in the message
	 */
	static void setMsgId(byte[] buf, int value) {
		ByteArrayUtil.stuff(value, buf, MSG_ID_OFFSET);
	}

	/**
	 * Get the msg id in the message
	 */
	static int getMsgId(byte[] buf) {
		return(ByteArrayUtil.getInt(buf, MSG_ID_OFFSET));
	}

	/**
	 * Set the checksum in the message
	 */
	static void setChecksum(byte[] msg) {
		ByteArrayUtil.stuff(0, msg, CHECKSUM_OFFSET);
	}

	/**
	 * Get the checksum from the message
	 */
	static int getChecksum(byte[] msg) {
		return(ByteArrayUtil.getInt(msg, CHECKSUM_OFFSET));
	}

	/*
	 * Check the reply messages
	 */
	/**
	 * Check if the message is valid 
	 */
	static boolean isValid(byte[] msg) {
		return(isValid(msg, 0));
	}

	/**
	 * Check if the message is valid 
	 */
	static boolean isValid(byte[] msg, int offset) {
		// Only the four-byte magic tag is compared; other header fields are not checked.
		return(ByteArrayUtil.getInt(msg, offset) == MAGIC);
	}

	/**
	 * Check whether all bits of the given code are set in the message code
	 */
	static boolean isReplyCode(byte[] msg, int msgCode) {
		// Passing J_REPLY tests the low reply bit; a code with several bits set needs all of them
		// present.
		return((ByteArrayUtil.getInt(msg, MSG_CODE_OFFSET) & msgCode) == msgCode);
	}

	// "uncompressed size" field
	static void setUnCmprSz(byte[] msg, int uncmpr) {
		ByteArrayUtil.stuff(uncmpr, msg, UNCMPRSZ_OFFSET);
	}

	static int getUnCmprSz(byte[] msg) {
		return(ByteArrayUtil.getInt(msg, UNCMPRSZ_OFFSET));
	}
}
