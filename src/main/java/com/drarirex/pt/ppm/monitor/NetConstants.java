package com.drarirex.pt.ppm.monitor;

/**
 * Names of the HTTP headers and the cookie that monitors and PPMI clients exchange.
 */
public interface NetConstants
{
	/** the unique prefix (id) of the monitor that forwards a message to its peers */
	public static final String MEMBER_HEADER	= "PSMEMID";
	/** the system GUID of the forwarding monitor */
	public static final String SYSTEM_HEADER	= "PSSYSID";
	/** the PPMI client session */
	public static final String SESSION_COOKIE	= "pscolid";
	/** request timeout in milliseconds */
	public static final String TIMEOUT_HEADER	= "PSTimeout";
}
