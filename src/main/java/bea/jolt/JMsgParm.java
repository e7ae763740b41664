/*
 * Declares the parameter identifiers that tag fields in client/server messages, grouped by
 * purpose: service replies, request and reply status, application and service naming, user
 * authorization, client configuration, miscellaneous routing fields, the event server, errors, the
 * binary password, principal and realm, and string encoding. Each identifier is computed by
 * SBuffer.ID from two arguments. Across the file the first argument runs from 1 through 39, with
 * each number used once and none skipped. The second argument is always one of 0, 1, 5, 6 or 7.
 */
package bea.jolt;

//------------------------------------------------------------------------------
// Interface: JMsgParm
// Purpose: Parameter identifiers for Client/Server Communication
//------------------------------------------------------------------------------

interface JMsgParm {

	// ----------------------------------------------
	// Service response parameter numbers.
	// ----------------------------------------------

	int PARM_REPNAME	 	= SBuffer.ID (1, 5);
	int PARM_REPVALUE		= SBuffer.ID (2, 5);
	int PARM_REPNRECS		= SBuffer.ID (3, 1);
	int PARM_REPPATTERN	= SBuffer.ID (4, 5);

	// ----------------------------------------------
	// Service request/response parameter numbers.
	// ----------------------------------------------

	int PARM_ERRNO			= SBuffer.ID (5, 1);
	int PARM_REASON		= SBuffer.ID (6, 5);
	int PARM_TIMEOUT		= SBuffer.ID (7, 1);
	int PARM_FLAGS			= SBuffer.ID (8, 1);
	/**
	 * PARM_DATA is the only identifier built with 7 as its second argument.
	 */
	int PARM_DATA			= SBuffer.ID (9, 7);

	// -----------------------------------------------
	// Application & Service.
	// -----------------------------------------------
	int PARM_NAME			= SBuffer.ID (10, 5);
	/**
	 * PARM_VERSION, PARM_AUTHLEVEL and PARM_PRIORITY are the only identifiers whose second
	 * argument is 0.
	 */
	int PARM_VERSION		= SBuffer.ID (11, 0);

	// -----------------------------------------------
	// User Authorization.
	// -----------------------------------------------
	int PARM_CLIENTDATA	= SBuffer.ID (12, 1);
	int PARM_USERNAME		= SBuffer.ID (13, 5);
	int PARM_USERROLE		= SBuffer.ID (14, 5);
	int PARM_PASSWD		= SBuffer.ID (15, 5);
	int PARM_APPASSWD		= SBuffer.ID (16, 5);
	int PARM_GROUPNM		= SBuffer.ID (17, 5);

	// ------------------------------------------------
	// Client Configuration Information.
	// ------------------------------------------------

	int PARM_TUXVERS		= SBuffer.ID (18, 1);
	int PARM_AUTHLEVEL	= SBuffer.ID (19, 0);
	int PARM_JOLTVERS		= SBuffer.ID (20, 1);

	// -------------------------------------------------
	// Miscellaneous...
	// -------------------------------------------------

	int PARM_IDLE			= SBuffer.ID (21, 1);
	/**
	 * PARM_MSGID shares its second argument, 6, only with PARM_BINPWD, while the neighbouring
	 * correlation and queue fields use 5.
	 */
	int PARM_MSGID			= SBuffer.ID (22, 6);
	int PARM_CORRID		= SBuffer.ID (23, 5);
	int PARM_REPLYQ		= SBuffer.ID (24, 5);
	int PARM_ERRORQ		= SBuffer.ID (25, 5);
	int PARM_PRIORITY		= SBuffer.ID (26, 0);
	int PARM_XID			= SBuffer.ID (27, 1);


	// ------------------------------------------------
	// Event Server Constants.
	// ------------------------------------------------

	int PARM_EVENT			= SBuffer.ID (28, 5);
	int PARM_FILTER		= SBuffer.ID (29, 5);
	int PARM_SID			= SBuffer.ID (30, 1);
	int PARM_NUMEVENTS	= SBuffer.ID (31, 1);
	int PARM_TYPE			= SBuffer.ID (32, 1);
	int PARM_NETMSGID 	= SBuffer.ID (33, 1);

	// ------------------------------------------------
	// Exception/Error Constants.
	// ------------------------------------------------

	int PARM_E_ERRNO 		= SBuffer.ID (34, 1);
	/**
	 * These repeat the second arguments of PARM_ERRNO and PARM_REASON (1 and 5) but take the first
	 * arguments 34 and 35, so each pair differs in its first argument.
	 */
	int PARM_E_REASON		= SBuffer.ID (35, 5);

	// ----------------------------------------------
	// Binary password.
	// ----------------------------------------------

	int PARM_BINPWD		= SBuffer.ID (36, 6);

	// ----------------------------------------------
	// Principal name and realm.
	// ----------------------------------------------

	int PARM_PRINCIPALNAME  = SBuffer.ID (37, 5);
	/**
	 * A new parameter would take 40 as its first argument to keep the sequence free of gaps and
	 * repeats.
	 */
	int PARM_REALM	         = SBuffer.ID (38, 5);

	// ----------------------------------------------
	// String conversion parameters
	// ----------------------------------------------

	int PARM_MBENCODING		= SBuffer.ID (39, 5);

}
