package psft.pt8.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * LogRecord subclass whose first parameter carries the logging group used as the trace flag.
 */
public class LoggerRecord extends LogRecord implements LoggerConstants  {
	
	/**
	 * Constructs a LoggerRecord object. 
	 * 
	 * The Level provided is used to support trace filtering in isLoggable in 
	 * LoggerFilter. The first element of the parameter(s) array holds the
	 * logging group.
	 * 
	 * @param Level The logging level.
	 * @param String The log message.
	 * @param Object[] The parameters to the log message. 
	 */
	public LoggerRecord(Level level, String msg, Object[] parameters) {
		super(level, msg);
		super.setParameters(parameters);
	}

	/**
	 * Returns the trace level (a bit value) of this record.
	 * 
	 * @return int The trace level (a bit value).
	 */
	public int getTrace() {
		// A missing or null first parameter yields TRACE_UNKNOWN (0), which never matches a
		// non-MAX filter mask; a non-Integer there throws ClassCastException.
		int trace = TRACE_UNKNOWN;
		Object[] obj = getParameters();
		
		// Checking for an empty object.
		if ((obj != null) && (obj.length > 0) && (obj[0] != null)){
			// The first parameter of the array held in the obj[] should be the logging group.
			trace = ((Integer)(obj[0])).intValue();
		}	
		return trace;
	}
}
