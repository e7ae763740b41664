package com.drarirex.pt.ppm.api;

/**
 * Event IDs and, for each event, the slot layout of its metrics array. Every field is implicitly
 * public static final, so these values are compiled into code that uses them.
 */
public interface ToolsEvents
{
	/**
	 * Every nested interface below repeats this set ID of 1.
	 */
	public int SETID = 1;

	// JVM    Memory Info
	public int JVM_STATUS 		    = 0x96;
	// Network Traffic Info
	public int NETWORK_STATUS   	    = 0x97;
	// Website Info
	public int WEBSITE_STATUS   	    = 0x98;
	// Servlet Request Info
	public int WEBSERVLET_STATUS   	= 0x99;
	/**
	 * This is written in decimal, unlike its neighbours, and equals 0xc8. The nested ProcResources
	 * carries it as TRANSID, not EVENTID.
	 */
	public int PROC_RESOURCES		= 200;

	// Ping PSAPPSRV
	public int PSPING          		= 0x258;
	// Named trace started
	public int NAMED_TRACE_STARTED      	= 0x259;
	/*
	** PPMI Related Events
	*/
	//A Client registers an Interest in a PPM Agent
	public int PPMI_NOTIFY_INTEREST     		= 0x2bd;
	public int PPMI_NOTIFY_LISTENER 		= 0x2be;
	public int PPMI_CANCEL_INTEREST	    		= 0x2bf;
	public int PPMI_NOTIFY_AGENT_STATE_CHANGE 	= 0x2c0;
	public int PPMI_NOTIFY_MONITOR_STATE_CHANGE	= 0x2c1;

	public int MONITOR_DROPPED			= 0x321;
	public int MONITOR_CLIENT_LOST			= 0x322;

	/*
	** AGENT RELATED EVENTS
	*/
	//The Agent was Dropped
	public int AGENT_DROPPED			= 0x384;
	//Agent Attempting to send the Init command to the Monitor
	public int AGENT_INIT                   	= 0x385;
	//Agent configured acknowledgement
	public int AGENT_CONFIG_ACK             	= 0x386;
	//Agent attempting to re-contact the monitor
	public int AGENT_CONTACT                	= 0x387;

	/**
	 * Each nested EVENTID must equal its top-level constant; here it is JVM_STATUS, 0x96. Change
	 * both together.
	 */
	public interface JVMStatus
	{

	     public int SETID        = 1;
	     public int EVENTID      = 0x96;
	     public int FILTERLEVEL  = 4;
	     // Index for metrics array
	     public int M_MEMORYINUSE = 0;
	     public int M_MAXMBYTESAVAIL = 1;
	     public int M_SESSIONINWEBAPP = 2 ;
	     public int M_NUMEXECUTETHREAD = 3;
	     public int M_NUMBUSYTHREADS = 4;
	     public int M_DOMAINCOUNT = 5;

	}

	public interface NetworkStatus
	{

	     public int SETID        = 1;
	     public int EVENTID      = 0x97;
	     public int FILTERLEVEL  = 4;
	     // Index for metrics array
	     public int M_TIME_WAIT_SOCK = 0;
	     public int M_CLOSE_WAIT_SOCK = 1;
	     public int M_ESTABLISHED_SOCK = 2;
	     public int M_JOLT_TRAFFIC = 3;
	     public int M_HTTP_TRAFFIC = 4 ;

	}

	public interface WebSiteStatus
	{

	     public int SETID        = 1;
	     public int EVENTID      = 0x98;
	     public int FILTERLEVEL  = 4;
	     // Index for metrics array
	     public int M_REQ_ALL_SERVLET = 0;
	     public int M_SERVLET_REQ_1M  = 1;
	     public int M_AVG_REQ_1M   = 2;
	     public int M_TIME_ALL_SERVLET = 3;
	     public int M_CURR_SESSIONS = 4 ;
         // Indexes for context fields
         public int M_SITE_PATH = 6;

	}

	public interface WebServletStatus
	{

	     public int SETID        = 1;
	     public int EVENTID      = 0x99;
	     public int FILTERLEVEL  = 4;
	     // Index for metrics array
	     public int M_REQ_SERVLET = 0;
	     public int M_SERVLET_REQ_1M  = 1;
	     public int M_AVG_REQ_1M   = 2;
	     public int M_TIME_SERVLET = 3;

         // Indexes for context fields
         public int M_SERVLET_NAME = 6;

	}

	public interface ProcResources
	{

		public static final int SETID = 1;
		public static final int TRANSID = 200; // Transaction ID

		public final int FILTERLEVEL  = 4;

		// Index for metrics array
		public int M_PCNTCPU = 0;
		public int M_USERTIME = 1;
		public int M_VIRMEM  = 2;
		public int M_WORKINGSET = 3;

	}

	// PSP Event
	public interface PsPing
	{

	     public static final int SETID        = 1;
	     public static final int EVENTID	  = 0x258;

	     public static final int FILTERLEVEL  = 4;

	     // Indexes for metrics array fields
	     public int M_NETWORK_LATENCY = 0;
	     public int M_WEBSRV_LATENCY  = 1;
	     public int M_APPSRV_LATENCY  = 2;
	     public int M_DB_LATENCY      = 3;

	     // Indexes for context fields
	     public int M_HOST_ADDRESS = 6;
	}

	public interface AgentDropped
	{
		public static final int SETID        = 1;
		public static final int EVENTID	  = 0x384;

		/**
		 * Level 3 makes this event non-droppable, because EventData.isDroppable() is true only
		 * above 3. Buffer keeps it even when full, and it is written with severity "warning".
		 */
		public static final int FILTERLEVEL  = 3;

		// Indexes for metrics array fields
		public int M_NUM_DROPPED  = 0;
		public int M_BUFFER_SIZE  = 1;

		// Indexes for context fields
		public static final int M_MONITOR_URL = 6;
	}

	public interface NamedTraceStarted
	{
		public static final int SETID        = 1;
		public static final int EVENTID	  = 0x259;

		public static final int FILTERLEVEL  = 4;

		// Indexes for metrics array fields
		public int M_FILTER_MASK  = 0;

		// Indexes for context fields
		public static final int M_TRACE_NAME = 6;
	}
	public interface PPMIRegisterInterest
	{
	     public static final int SETID        = 1;
	     public static final int EVENTID	  = 0x2bd;
	     public static final int FILTERLEVEL  = 4;
	}

	public interface PPMIRegisterListener
	{
	     public static final int SETID        = 1;
	     public static final int EVENTID	  = 0x2be;
	     public static final int FILTERLEVEL  = 4;

	     // Indexes for context fields
	     public int M_GROUPNAME = 6;
	}

	public interface PPMICancelInterest
	{
	     public static final int SETID        = 1;
	     public static final int EVENTID	  = 0x2bf;
	     public static final int FILTERLEVEL  = 4;

	     public int M_GROUPNAME = 6;
	}

	public interface PPMINotifyAgentStateChange
	{
	     public static final int SETID        = 1;
	     public static final int EVENTID	  = 0x2c0;
	     public static final int FILTERLEVEL  = 4;
	}

	public interface PPMINotifyMonitorStateChange
	{
	     public static final int SETID        = 1;
	     public static final int EVENTID	  = 0x2c1;
	     public static final int FILTERLEVEL  = 4;
	}

	public interface MonitorDropped
	{
		public static final int SETID        = 1;
		public static final int EVENTID	  = 0x321;

		public static final int FILTERLEVEL  = 3;

		// Indexes for metrics array fields
		public int M_NUM_DROPPED  = 0;
		public int M_BUFFER_SIZE  = 1;

		// Indexes for context fields
		public static final int M_PPMI_URL = 6;
	}

	public interface MonitorLostPPMIClient
	{
		public static final int SETID        = 1;
		public static final int EVENTID	  = 0x322;

		public static final int FILTERLEVEL  = 3;

		// Indexes for context fields
		public static final int M_PPMI_URL = 6;
	}

	public interface MonitorLostData
	{
		public static final int SETID        = 1;
		/**
		 * This event has no top-level constant. Its ID is the next after MONITOR_CLIENT_LOST.
		 */
		public static final int EVENTID	  = 0x323;

		public static final int FILTERLEVEL  = 3;

		// Indexes for context fields
		public static final int M_PPMI_URL = 6;
	}

	public interface AgentInit
	{
		public static final int SETID        = 1;
		public static final int EVENTID	  = 0x385;

		public static final int FILTERLEVEL  = 4;

		// Indexes for metrics array fields
		public int M_CONTACT_ATMPS  = 0;
	}

	public interface AgentConfigAck
	{
		public static final int SETID        = 1;
		public static final int EVENTID	  = 0x386;

		public static final int FILTERLEVEL  = 4;

		// Indexes for metrics array fields
		public int M_MAX_SIZE  		= 0;
		public int M_SEND_INT   	= 1;
		public int M_HEART_BEAT		= 2;
		public int M_FILTER_MASK 	= 3;
		public int M_IDLE_TIME		= 4;
	}

	public interface AgentContact
	{
		public static final int SETID        = 1;
		public static final int EVENTID	  = 0x387;

		public static final int FILTERLEVEL  = 4;

		// Indexes for metrics array fields
		public int M_CONTACT_ATMPS  = 0;
	}

	public interface JoltServiceExceptionWarning
	{
		public static final int SETID        = 1;
		/**
		 * This event has no top-level constant either. 0x1f4 is decimal 500.
		 */
		public static final int EVENTID	  = 0x1f4;

		public static final int FILTERLEVEL  = 3;

		// Indexes for metrics array fields
		public int M_INSTANCE_AFFECTED  = 0;
		public int M_JOLT_ERRORNO  		= 1;
		/**
		 * This detail string sits at slot 6 of the metrics array. EventData.writePPMI writes it as
		 * metric idx 7, inside CDATA.
		 */
		public int M_JOLT_ERRORDETAIL  	= 6;
	}
}
