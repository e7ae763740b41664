/*
 * Holds the field length limits and the parameter names for sign-on settings, plus a table that
 * pairs each name with a type and a help text.
 */
package psft.pt8.signon;

/**
 * <p/>
 * The SignOnConstants interface defines a set of constants and static strings
 * used in the signon logic.
 */
public interface SignonConstants
{
	
	/**
	 * Length limits only; this interface applies no checks itself.
	 */
	public static final int     MAX_USERID_LEN = 30;
	public static final int     MAX_USERPW_LEN = 32;
	
    /**
     * Each constant holds the key string, which can differ from the constant's name: for example,
     * OPERATOR_ID is "logon_id".
     */
    public static final String  SERVER_NAME          = "server_name";
    public static final String  SERVER_PORT          = "server_port";
    public static final String  SERVER_URL           = "server_url";
    public static final String  OPERATOR_ID          = "logon_id";
    public static final String  OPERATOR_PASSWORD    = "logon_password";
    public static final String  MINIMIZE_SIGNON_PROMPTS = 
                                   "logon_prompts_minimize";
    /**
     * The three timeout keys take seconds, according to the help texts in SIGNON_PARAM_INFO.
     */
    public static final String  TUX_IDLE_TIMEOUT       = 
                               "tuxedo_network_disconnect_timeout";
    public static final String  TUX_SEND_TIMEOUT       =
                               "tuxedo_send_timeout";
    public static final String  TUX_RECEIVE_TIMEOUT    =
                               "tuxedo_receive_timeout";

    /**
     * Eight rows, one per key above. Each row holds three strings in fixed order: the key, a type
     * name ("String", "Integer" or "Boolean") and a help text. The defaults named in the texts
     * (port 9000, idle 0 meaning no disconnect, send 10 and receive 120 seconds) are only
     * described here, not applied. There is no map from key to row, so rows are found by position
     * or by matching the first column.
     */
    public static final String[][] SIGNON_PARAM_INFO = { {
            SERVER_NAME, "String",
            "DNS name or dotted decimal address of the Tuxedo application "+
            "server.  Defaults to applet host." }, {
            SERVER_PORT,
            "Integer",
            "IP port on the Tuxedo server to connect to.  Defaults to 9000."},
            {OPERATOR_ID,
             "String",
            "WARNING: Only use this parameter on a secure transport "+
            "(HTTPS, etc.) or for guest level access."},
            {OPERATOR_PASSWORD,  
             "String",
            "WARNING: Only use this parameter on a secure transport "+
            "(HTTPS, etc.) or for guest level access."},
            {MINIMIZE_SIGNON_PROMPTS,  "Boolean",
            "If true, make every attempt to use most likely data rather than "+
            "prompt the user.  Defaults to true."},
            {TUX_IDLE_TIMEOUT,   "Integer",
            "Amount of seconds of no activity before an application server "+
            "network socket is closed to minimize network resource usage.  "+
            "It will be reopened transparently on the next operation.  "+
            "Defaults to 0 which means don't disconnect."},
            {TUX_SEND_TIMEOUT,   "Integer",
            "Amount of seconds before an application server send "+
            "operation returns failure to the Java application.  "+
            "Defaults to 10."},
            {TUX_RECEIVE_TIMEOUT,   "Integer",
            "Amount of seconds before an application server receive "+
            "operation returns failure to the Java application.  "+
            "Defaults to 120."}
    };
}
