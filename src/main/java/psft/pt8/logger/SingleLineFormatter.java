package psft.pt8.logger;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes one tab-separated line per record, with the column header and environment info at the
 * head and tail of each file.
 */
public class SingleLineFormatter extends Formatter implements LoggerConstants {

	// kLogRecordSize is the starting size of the buffer 
	// that holds the string containing the formatted
	// LogRecord. 
	private int kLogRecordSize = 1024;
	
	// seqPad is a string set to the maximum allowable
	// size in order to pad the sequence number on the
	// left. 
	private final String seqPad = "            ";
	private final String tracePIAPad = "            ";
	
	// kLogMsgFormat is the list of tokens that are printed
	// to lie out lines in the log file in columns.
	private final String kLogMsgFormat = "<Timestamp>" + TAB_DELIMITER +
									     "<Sequence number>" + TAB_DELIMITER +
									     "<Thread id>" + TAB_DELIMITER + 
									     "<Logging group>" + TAB_DELIMITER + 
									     "<Logging level>" + TAB_DELIMITER +
									     "<Source class>" + TAB_DELIMITER +
									     "<Source method>" + TAB_DELIMITER + 
									     "<Log message>";

	/**
	 * Format the given LogRecord.
	 * 
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	public String format(LogRecord rec) {
		StringBuffer buf = new StringBuffer(kLogRecordSize);
		String seq = null;
		String tracePIA = "unknown";
		buf.append(getTimestamp()); 
		buf.append(TAB_DELIMITER);
		// The counter is per formatter instance and unsynchronized, so concurrent format calls
		// could repeat or skip numbers.
		seq = Long.toString(++seqNum);
		// Right-aligns to 12 characters; a value longer than the pad makes substring throw.
		buf.append(seqPad.substring(0, seqPad.length()-seq.length()) + seq);
		buf.append(TAB_DELIMITER);
		// The thread hash code stands in for a thread id, so ids are not guaranteed unique.
		buf.append(Thread.currentThread().hashCode());
		buf.append(TAB_DELIMITER);
		if (rec instanceof LoggerRecord) {
			tracePIA = Integer.toString(((LoggerRecord) rec).getTrace());
		}	
		// Non-LoggerRecords show "unknown" in the group column; TRACE_MAX prints as 2147483647,
		// ten digits within the pad.
		buf.append(tracePIAPad.substring(0, tracePIAPad.length()-tracePIA.length()) + tracePIA);
		buf.append(TAB_DELIMITER);
		buf.append(rec.getLevel().getName());
		buf.append(TAB_DELIMITER);
		buf.append(rec.getSourceClassName());
		buf.append(TAB_DELIMITER);
		buf.append(rec.getSourceMethodName());
		buf.append(TAB_DELIMITER);
		buf.append(rec.getMessage());
		buf.append(NEWLINE);
		return buf.toString();
	}
	
	// seqNum holds the count of the number of log messages that
	// has passed through the log formatter. 
	private long seqNum = 0;
	
	/**
	 * Format the log header.
	 * 
	 * @see java.util.logging.Formatter#getHead(java.util.logging.Handler)
	 */
	public String getHead(Handler h) {
		String head = null;
			// Header: environment line plus current configuration, then the column names line.
			head = getEnvInfo() + TAB_DELIMITER + 
			   	   getLoggerConfig(h) + NEWLINE + 
			   	   getLogMsgFormat() + NEWLINE;
		return head;
	}
	
	/**
	 * Return the log format string. 
	 * 
	 * @return The logging format.
	 */
	private String getLogMsgFormat() {
		String logRecFormat = null;
		logRecFormat = kLogMsgFormat;
		return logRecFormat;
	}
	
	/**
	 * Return the system info for the logging environment. 
	 * 
	 * @return The logging environment (os, java, etc).
	 */
	private String getEnvInfo() {
		String envInfo = null;
		envInfo = getTimestamp() + "\t" +
				  "PeopleTools Release " + "8.50" + "\t" +
				  "os.name" + PROPERTY_DELIMIER + System.getProperty("os.name") + "\t" +
				  "os.version" + PROPERTY_DELIMIER + System.getProperty("os.version") + "\t" +
				  "os.arch" + PROPERTY_DELIMIER + System.getProperty("os.arch") + "\t" +
				  "java.version" + PROPERTY_DELIMIER + System.getProperty("java.version") + "\t" +
				  "java.vendor" + PROPERTY_DELIMIER + System.getProperty("java.vendor") + "\t" +
				  "java.vm.info" + PROPERTY_DELIMIER + System.getProperty("java.vm.info") + "\t" +
				  "java.vm.name" + PROPERTY_DELIMIER + System.getProperty("java.vm.name") + "\t" +
				  "java.home" + PROPERTY_DELIMIER + System.getProperty("java.home") + "\t" +
				  "user.dir" + PROPERTY_DELIMIER + System.getProperty("user.dir") + "\t" +
				  "java.class.path" + PROPERTY_DELIMIER + System.getProperty("java.class.path");
 		return envInfo;
	}	

	/**
	 * Return the logger configuration for the logging environment. 
	 * 
	 * @return The logger configuration.
	 */
	private String getLoggerConfig(Handler h) {
		String loggerConfig = null;
		String level = UNKNOWN;
		String pattern = UNKNOWN;
		int trace = LoggerConstants.TRACE_UNKNOWN;
		LogManager logManager = LogManager.getLogManager();
		level = logManager.getProperty(".level");
		pattern = logManager.getProperty("java.util.logging.FileHandler.pattern");
		// Assumes the handler's filter is a LoggerFilter; a null or other filter throws here and
		// breaks the file head.
		LoggerFilter filter = (LoggerFilter)h.getFilter();
		trace = filter.getTrace();
		loggerConfig =  ".level" + PROPERTY_DELIMIER + level  + SPACE_DELIMITER +
						"java.util.logging.FileHandler.pattern" + PROPERTY_DELIMIER + pattern + SPACE_DELIMITER +
						"Trace" + PROPERTY_DELIMIER + trace;
		return loggerConfig;
	}	


	/**
	 * Format the log tail.
	 * 
	 * @see java.util.logging.Formatter#getTail(java.util.logging.Handler)
	 */
	public String getTail(Handler h) {
		String tail = null;
		// The tail repeats environment info so the end of a rotated file can be matched to its
		// head.
		tail = getEnvInfo() + NEWLINE + "****** THIS IS THE LAST LINE OF THE LOG FILE. ******";
		return tail;
	}
	
	/**
	 * Return a timestamp.
	 * 
	 * @return get timestamp.
	 */
	private String getTimestamp() {
		String timeStamp = null;
		Date now = new Date();
		// Locale-dependent short date and long time, so the timestamp format varies by JVM locale.
		timeStamp = DateFormat.getDateInstance(DateFormat.SHORT).format(now) + 
					' ' +
                    DateFormat.getTimeInstance(DateFormat.LONG).format(now);
		return timeStamp;
	}
}
