/*
 * Lists the 16-bit operation codes used in message headers: JoOutMsg writes one right after the
 * session ID, and JoInMsg reads it back as an int. The hundreds digit groups the commands: 1 for
 * transactions, 2 for services, 3 for events, 4 for logon and configuration, and 5 for the
 * repository. Within a group each request has an even code and its response is the next odd code,
 * so S_CALL_RQST 200 pairs with S_CALL_RESP 201.
 */
package bea.jolt;

//------------------------------------------------------------------------------
// Interface: JOpCode
// Purpose: Operation codes for Client/Server Communication
//------------------------------------------------------------------------------

interface JOpCode {

    // -------------------------------------
    // Transaction commands.
    // -------------------------------------

    short T_BEGIN_RQST      = 100;
    short T_BEGIN_RESP      = 101;
    short T_COMMIT_RQST     = 102;
    short T_COMMIT_RESP     = 103;
    short T_ROLLBACK_RQST   = 104;
    short T_ROLLBACK_RESP   = 105;
    short T_SUSPEND_RQST    = 106;
    short T_SUSPEND_RESP    = 107;
    short T_RESUME_RQST     = 108;
    /**
     * The transaction group ends at 109, so codes 110 to 199 are not assigned here.
     */
    short T_RESUME_RESP     = 109;

    // -------------------------------------
    // Service commands.
    // -------------------------------------

    short S_CALL_RQST       = 200;
    short S_CALL_RESP       = 201;
    short S_ENQUEUE_RQST    = 202;
    short S_ENQUEUE_RESP    = 203;
    short S_DEQUEUE_RQST    = 204;
    short S_DEQUEUE_RESP    = 205;
    short S_CONNECT_RQST    = 206;
    short S_CONNECT_RESP    = 207;
    short S_SEND_RQST       = 208;
    short S_SEND_RESP       = 209;
    short S_RECV_RQST       = 210;
    short S_RECV_RESP       = 211;
    short S_DISCONNECT_RQST = 212;
    /**
     * S_DISCONNECT_RESP 213 is the highest service code, and every service pair keeps the rule of
     * even request, odd response.
     */
    short S_DISCONNECT_RESP = 213;

    // -------------------------------------
    // Event commands.
    // -------------------------------------

    short E_SUBSCRIBE_RQST  = 300;
    short E_SUBSCRIBE_RESP  = 301;
    short E_UNSUBSCRIBE_RQST= 302;
    short E_UNSUBSCRIBE_RESP= 303;
    short E_NOTIFY_RQST     = 304;
    short E_NOTIFY_RESP     = 305;
    short E_POST_RQST       = 306;
    short E_POST_RESP       = 307;
    short E_UNSOL_RQST      = 308;
    /**
     * E_UNSOL_RQST and E_UNSOL_RESP end the event group at 309.
     */
    short E_UNSOL_RESP      = 309;

    // -------------------------------------
    // Logon/configuration commands.
    // -------------------------------------

    short L_GETCONFIG_RQST  = 400;
    short L_GETCONFIG_RESP  = 401;
    short L_LOGON_RQST      = 402;
    short L_LOGON_RESP      = 403;
    short L_LOGOFF_RQST     = 404;
    /**
     * The logon group has three request/response pairs, 400 to 405.
     */
    short L_LOGOFF_RESP     = 405;   

    // -------------------------------------
    // Repository (retriever) commands.
    // -------------------------------------

    short R_GETDEF_RQST     = 500;
    short R_GETDEF_RESP     = 501;
    short R_GETREC_RQST     = 502;
    /**
     * The highest code is 503, well within the range of a short.
     */
    short R_GETREC_RESP     = 503;  
}
