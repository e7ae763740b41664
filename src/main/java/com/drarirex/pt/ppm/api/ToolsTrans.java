/*
 * Defines the numeric vocabulary for transaction records: an ID per transaction type and, for each
 * type, a nested constant group giving its set ID, transaction ID, filter level and the slot
 * positions of its context fields (C_ names) and metrics entries (M_ names). Every field of an
 * interface is implicitly public static final, so these values are compile-time constants copied
 * into the code that uses them, and changing one means recompiling that code as well.
 */
package com.drarirex.pt.ppm.api;

public interface ToolsTrans
{
	/**
	 * Each nested group below repeats this same set ID of 1.
	 */
	public int SETID        		= 1;

	/**
	 * Most nested groups carry one of these values as their TRANSID; for example,
	 * PortalRequest.TRANSID and PORTAL_REQUEST are both 0x64 (100), so keep the pair in step when
	 * changing either.
	 */
	public int PORTAL_REQUEST   	= 0x64;
	public int PIA_REQUEST   		= 0x65;
	public int COMPRESSION_REQUEST 	= 0x66;
	public int REPORT_REQUEST		= 0x67;
	public int SCHEDTRANS_GET_REQUEST	= 0x68;
	public int SCHEDTRANS_POST_REQUEST	= 0x69;
	public int PIADIRECT				= 0x6a;
	/**
	 * SESSION_TIMEOUT shares 0x6c with SessionEnd.TRANSID, so the group for this ID goes by a
	 * different name.
	 */
	public int SESSION_TIMEOUT			= 0x6c;
	public int AUTHENTICATE				= 0x71;
	public int ATTACHFILE				= 0x72;
	public int JOLT						= 0x73;
	public int REDIRECT_FROM_LOGIN      = 0x74;
	public int PORTAL_GETCONTENT		= 0x75;

	public interface PortalRequest
	{
	    public int SETID        = 1;
	    public int TRANSID      = 0x64;
	    public int FILTERLEVEL  = 20;



	    // Indexes for context fields
	    public int C_SESSIONID = 0;
	    public int C_CLIENTIP  = 1;
	    public int C_ACTION    = 2;

	    // Indexes for metrics array fields
	    public int M_RESPONSE_CODE = 0;
	    /**
	     * C_ and M_ constants are positions in two separate arrays, which is why C_SESSIONID and
	     * M_RESPONSE_CODE can both be 0.
	     */
	    public int M_PAGELET_COUNT = 1;

	    /**
	     * The target CREF skips from slot 1 to slot 6, the same slot other groups here use for a
	     * text value such as M_USER_ID or M_TARGET_URL.
	     */
	    public int M_TARGET_CREF    = 6;

	}

	public interface PiaRequest
	{

	    public int SETID        = 1;
	    public int TRANSID      = 0x65;
	    public int FILTERLEVEL  = 20;



	    // Indexes for context fields
	    public int C_SESSIONID = 0;
	    public int C_CLIENTIP  = 1;
	    public int C_ACTION    = 2;

	    // Indexes for metrics array fields
	    public int M_RESPONSE_SIZE = 0;
	    /**
	     * Here the response code sits at slot 1, not at slot 0 as in PortalRequest, so an index
	     * must always be taken from the group that matches the transaction.
	     */
	    public int M_RESPONSE_CODE = 1;
	    public int M_STATIC_CONTENT = 2;
	    public int M_IS_PAGELET = 3;

	}

	public interface CompressionRequest
	{

	    public int SETID        = 1;
	    public int TRANSID      = 0x66;
	    /**
	     * This filter level is 21, while the other request groups in this file use 20.
	     */
	    public int FILTERLEVEL  = 21;



	    // Indexes for context fields
	    public int C_SESSIONID = 0;
	    public int C_CLIENTIP  = 1;
	    public int C_CONTENT_TYPE = 2;

	    // Indexes for metrics array fields
	    public int M_RESPONSE_SIZE = 0;
	    public int M_RESPONSE_CODE = 1;
	    public int M_COMPRESSION_RATIO = 2;
	    public int M_IS_COMPRESSED  = 3;

	}

	public interface PiaDirect
	{

	    public int SETID        = 1;
	    public int TRANSID      = 0x6a;
	    public int FILTERLEVEL  = 20;



	    // Indexes for context fields
	    public int C_SESSIONID = 0;
	    /**
	     * PiaDirect keeps the same metric slots as PiaRequest but has no C_ACTION context slot.
	     */
	    public int C_CLIENTIP  = 1;

	    // Indexes for metrics array fields
	    public int M_RESPONSE_SIZE = 0;
	    public int M_RESPONSE_CODE = 1;
	    public int M_STATIC_CONTENT = 2;
	    public int M_IS_PAGELET = 3;

	}


	public interface SessionEnd
	{

	     public int SETID        = 1;
	     public int TRANSID      = 0x6c;
	     public int FILTERLEVEL  = 4;

	     // Indexes for context fields
	     public int C_SESSIONID = 0;
	     public int C_CLIENTIP  = 1;

	     // Indexes for metrics array fields
	     public int M_REASON = 0;

	     public int M_USER_ID = 6;

	     /**
	      * The REASON_ constants form their own code range 0 to 3, separate from the slot indexes
	      * above, so their overlap with those numbers carries no meaning.
	      */
	     public int REASON_UNKNOWN 	 = 0;
	     public int REASON_SESSION_LOGGEDOUT = 1;
	     public int REASON_SESSION_EXPIRED = 2;
	     public int REASON_SESSION_EXCEPTION = 3;

	}

	public interface SessionLoggedOn
	{

	     public int SETID        = 1;
	     /**
	      * 0x6d follows SessionEnd's 0x6c and is not among the top-level ID constants of this
	      * interface.
	      */
	     public int TRANSID      = 0x6d;
	     public int FILTERLEVEL  = 4;

	     // Indexes for context fields
	     public int C_SESSIONID = 0;
	     public int C_CLIENTIP  = 1;

	     public int M_USER_ID = 6;
	}

	public interface Authenticate
	{
	   public int SETID        = 1;
	   public int TRANSID      = 0x71;
	   public int FILTERLEVEL  = 20;



	   // Indexes for context fields
	   public int C_SESSIONID = 0;
	   public int C_CLIENTIP  = 1;

	   // Indexes for metrics array fields
	   public int M_SIGNON_BYPASS = 0;
	   public int M_AUTHTKN_COOKIE = 1;
	   /**
	    * The user ID takes slot 6 after the two flag slots 0 and 1, so slots 2 to 5 have no name
	    * in this group.
	    */
	   public int M_USER_ID = 6;

	}

	public interface AttachFile
	{

	    public int SETID        = 1;
	    public int TRANSID      = 0x72;
	    public int FILTERLEVEL  = 20;



	    // Indexes for context fields
	    public int C_SESSIONID = 0;
	    public int C_CLIENTIP  = 1;
	    public int C_FILE_NAME = 2;

	    // Indexes for metrics array fields
	    public int M_FILE_SIZE = 0;
	    public int M_FILE_COUNT = 1;
	}

	public interface Jolt
	{

	    public int SETID        	= 1;
	    public int TRANSID      	= 0x73;
	    public int FILTERLEVEL  	= 20;



	    // Indexes for context fields
	    public int C_SESSIONID = 0;
	    public int C_CLIENTIP  = 1;
	    public int C_TUXSERVICE = 2;

	    // Indexes for metrics array fields
	    public int M_SENDBUFSIZE 	= 0;
	    public int M_RECBUFSIZE 	= 1;
	    public int M_RETCODE 		= 2;
	    public int M_RETRIED        = 3;


	}

	public interface RedirectFromLogin
	{

	     public int SETID        = 1;
	     public int TRANSID      = 0x74;
	     public int FILTERLEVEL  = 4;

	     // Indexes for context fields
	     public int C_SESSIONID = 0;
	     public int C_CLIENTIP  = 1;
	     public int C_REDIR_URL = 2;

	     public int M_USER_AGENT = 6;

	}

	public interface PortalGetContent
	{

	     public int SETID        = 1;
	     public int TRANSID      = 0x75;
	     public int FILTERLEVEL  = 20;

	     // Indexes for context fields
	     public int C_SESSIONID = 0;
	     public int C_CLIENTIP  = 1;
	     public int C_CREFID = 2;

	     public int M_RESPONSE_SIZE = 0;
	     public int M_ISPAGELET = 1;
	     public int M_COOKIECOUNT = 2;
	     /**
	      * Slot positions differ between groups: M_ISPAGELET is 1 here, but M_IS_PAGELET is 3 in
	      * PiaRequest and PiaDirect.
	      */
	     public int M_TARGET_URL    = 6;

	}


	//
	//	Context IDs
	//
	public interface Contexts
	{

		/**
		 * Context IDs are a different numbering from the C_ slot indexes; for example, the session
		 * ID has context ID 3 but sits in slot C_SESSIONID = 0.
		 */
		public static final int ACTION = 1;
		public static final int CLIENT_IP_ADDRESS = 2;
		public static final int SESSIONID = 3;

		public static final int CONTENT_TYPE = 4;
		public static final int FILE_NAME = 5;
		public static final int TUX_SERVICE = 6;
		public static final int CREF_ID = 7;

        public static final int AGENTID = 8;
        public static final int PORTAL_NAME = 9;

        public static final int REDIR_URL = 29;

	    // there is no Trace Name at transaction level

		public static final int TRACE_NAME = 40;

	}

}
