/*
 * Shared constants that implementing classes inherit: the trace bit flags LoggerFilter compares
 * with a record's logging group, and the delimiters used when building log lines.
 */
package psft.pt8.logger;

public interface LoggerConstants {
	// Debug flag. "True" when code is developmental.
	public final boolean bDebug = false;

	// Trace logging flags.
	public final int TRACE_MIN          	= 0x00000000;
	/**
	 * Every bit of a positive int, equal to Integer.MAX_VALUE, which Logger uses as its default
	 * logging group, so calls made without a group always pass LoggerFilter.
	 */
	public final int TRACE_MAX			    = 0x7FFFFFFF;
											// All bits off.
	public final int TRACE_UNKNOWN	    	= 0x00000000;
	/**
	 * Single-bit flags that can be ORed into one mask, e.g. TRACE_PIA | TRACE_CACHE gives 0x11.
	 */
	public final int TRACE_PIA	    		= 0x00000001;
	public final int TRACE_IB	    		= 0x00000002;
	public final int TRACE_REPORT	    	= 0x00000004;
	public final int TRACE_PORTAL	    	= 0x00000008;
	public final int TRACE_CACHE	    	= 0x00000010;
	public final int TRACE_UNUSED_32	    = 0x00000020;
	public final int TRACE_SECURITY	    	= 0x00000040;
	public final int TRACE_PPM		    	= 0x00000080;
	public final int TRACE_WSRP		    	= 0x00000100;
	public final int TRACE_JOLT		    	= 0x00000200;
	public final int TRACE_UNUSED_1024		= 0x00000400;
	public final int TRACE_UNUSED_2048		= 0x00000800;
	public final int TRACE_UNUSED_4096	    = 0x00001000;
	public final int TRACE_UNUSED_8162	    = 8162;
	public final int TRACE_UNUSED_16384	    = 0x00004000;
	public final int TRACE_SYSTEM		    = 0x7FFFFFFF;

	// Character strings.
	public final String SPACE_DELIMITER = " ";
	public final String MESSAGE_DELIMIER = ": ";
	public final String PROPERTY_DELIMIER = "=";
	public final String TAB_DELIMITER = "\t";
	public final String NEWLINE = "\n";
	public final String UNKNOWN = "UNKNOWN";				

}
