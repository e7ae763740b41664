/*
 * Filters handler output: WARNING and SEVERE records always pass, while other levels pass only for
 * a LoggerRecord whose logging group is TRACE_MAX or shares a bit with this filter's mask. With
 * mask 0x3, group 2 is written and group 4 is dropped.
 */
package psft.pt8.logger;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LoggerFilter implements Filter, LoggerConstants {
	private int trace = TRACE_UNKNOWN;

/**
 * @param trace Determines what logger records to log. The trace is a bit mask.
 */
	public LoggerFilter(int trace) {
		setTrace(trace); 
	}	
	
	/**
	 * An invalid value leaves the current mask in place and returns false.
	 */
	public boolean setTrace(int trace) {
		boolean bTraceSet = false;
		if (isTraceValid(trace)) {
			this.trace = trace;
			bTraceSet = true;
		}
		return bTraceSet;
	}

	public int getTrace() {
		return trace;
	}

	/**
	 * 
	 * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord)
	 */
	public boolean isLoggable(LogRecord record) {
		boolean loggable = false;
		
			int level = record.getLevel().intValue();
		
		if ((level == Level.WARNING.intValue()) || (level == Level.SEVERE.intValue())){
			loggable = true;
		} else {
			int traceFlag = TRACE_UNKNOWN;
			record.getClass().getName(); 
			if (record instanceof LoggerRecord) {
				traceFlag = ((LoggerRecord)record).getTrace();

				if (traceFlag == TRACE_MAX) {
					loggable = true;
				} else if ((this.trace & traceFlag) != 0) {
						loggable = true;
				}	
			} 
		}	
		return loggable;

	}

	public boolean isTraceValid(int trace) {
		boolean bValidTrace = false; 
		// Accepts every int except Integer.MIN_VALUE, whose only set bit lies outside TRACE_MAX.
		if (((trace & LoggerConstants.TRACE_MAX) != 0) || (trace == LoggerConstants.TRACE_UNKNOWN)) {
			bValidTrace = true;
		}
		return bValidTrace;
	}
}
