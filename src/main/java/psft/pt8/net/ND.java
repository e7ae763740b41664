package psft.pt8.net;

/**  
 * Defines all constant values used throughout the net package. Includes ones used by the
 * protocol/marshalling classes (e.g. BYTE_ORDER, CURRENT_VERSION and those used for exception
 * handling (e.g. IOERROR).
 */
public interface ND {
    // set to an illegal return_code by default
    public static final int DEFAULT_RC = -1;
    
    // byte order value.  On writes we must use this value to determine what,
    // if any conversion needs to occur.
    public static final int BYTE_ORDER = 0x01020304;

    // the version and codepage object value bits for the client hdr
    public static final int CLNT_TYPE_AND_CODEPAGE = 0;
    
    // current protocol outputVersion
    public static final int CUR_VERSION = 700;
    
    // position of the return code
    public static final int RC_POS = 16;
    
    /**
     * An empty ID is the default; nothing in this interface sets a non-empty one.
     */
    public static final String DEFAULT_ID = "";
    /**
     * IOERROR shares -1 with DEFAULT_RC, so a return code of -1 alone cannot tell "never set" from
     * an I/O error.
     */
    public static final int    IOERROR = -1;
    
    /**
     * Each byte tag has a one-letter String twin below, so change each pair together.
     */
    public static final byte   Stream_TYPE = 'S';
    public static final byte   FRAME_TYPE = 'F';
    public static final String FRAME_TYPE_STR = "F";
    public static final String Stream_TYPE_STR = "S";
    
    // position of buffer length (always first)
    public static final int BUF_LEN_POS = 0;
    
    // position of frame length (relative to offset of frame)
    public static final int FRAME_LEN_POS = 0;
    
    // client type
    public static final int CLIENT_TYPE = 2;

    // common header lengths
    public static final int NETBUF_HDR_LEN    = 20;
    public static final int Stream_HDR_LEN     = 4;
    public static final int FRAME_HDR_LEN     = 4;
    public static final int UTF_HDR_LEN 	  = 2;
    public static final int UTF32_HDR_LEN 	  = 4;
    
    // JOLT Service Input Parameter Name
    public static final String SERVICE_INPUT_PARAMETER = "PURCHASE";
    /**
     * Input and output share the name "PURCHASE"; NetReqRepSvc reads the reply under that literal
     * rather than this constant, so a rename must update both.
     */
    public static final String SERVICE_OUTPUT_PARAMETER = "PURCHASE";
    
    // Session timeout constants (minutes), value of 0 indicates no timeout...
    public static final int DEFAULT_IDLE_TIMEOUT = 0;
    // default request-reply service timeout - the time to wait (s) after sending
    // the request before failing.  120s
    public static final int DEFAULT_RECEIVE_TIMEOUT = 120;
    // default send timeout - time to wait (s) before timing out connect and send.
    public static final int DEFAULT_SEND_TIMEOUT = 10;
    
    // General strings/constants
    public static final String DOUBLE_SLASH = "//";
    public static final String COLON_DELIMITER = ":";
    public static final String COMMA_DELIMITER = ",";
    /**
     * Kept as Strings, unlike the int protocol constants, so they can be joined with
     * COLON_DELIMITER without conversion.
     */
    public static final String DEFAULT_PORT = "9000";
    public static final String DEFAULT_HOST = "localhost";
    
    // Generic return code
    public static final int NET_OK = 0;
    
    // ServiceException ApplicationCode values for appserver errors
    public static final int NET_URCODE_RECYCLED    = 601;
    /**
     * NetReqRepSvc.sendRequest carries on after NET_URCODE_RECYCLED and ends the session on any
     * other application code.
     */
    public static final int NET_URCODE_TERMINATED   = 602;
    public static final int NET_URCODE_RETRY        = 603;

    // MAXTIDENT used by Appserver
    public static final int MAXTIDENT = 30;
    
    // PeopleTools Certificate Service for supporting SSL
    public static final String CERT_SERVICE_NAME = "GetCertificate";
    public static final String CERT_REQUEST_NAME = "CertReq";
    
    // the maximum acceptable field lengths defined and enforced by the protocol
    public static final int ID_LEN = 9;
    public static final int REL_LEN = 20;
    
    public static final String JC_MACHINE_NAME = "JavaClient";
    public static final String JC_APP_PASSWORD = "PS";

    // Protocol Buffer Trailer List Fields
    public static final String TOOLS_REL_PARAM_KEY = "tools_rel";
    /**
     * This is the value paired with TOOLS_REL_PARAM_KEY in the trailer list, so keep the two
     * together.
     */
    public static final String TOOLS_REL = "8.50";
}
