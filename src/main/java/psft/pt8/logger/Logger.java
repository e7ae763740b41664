package psft.pt8.logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * This Logger class is a facade interface emulating the java.util.logging.Logger
 * logging API.
 *
 */
public class Logger implements LoggerConstants, Serializable {

	/**
	 * Singleton state is static, and the private constructor overwrites jdkLogger, so every Logger
	 * instance shares one JDK logger.
	 */
	private static Logger _instance = null;
	private static java.util.logging.Logger jdkLogger = null;
	// LOGGER_CLS_NAME is the classname of this facade class. Used for the inferCaller method.
	private static final String LOGGER_CLS_NAME = "psft.pt8.logger.Logger";
	/**
	 * Integer.MAX_VALUE equals TRACE_MAX, which LoggerFilter always logs, so calls without a group
	 * bypass the trace mask.
	 */
	private int defaultLoggingGroup = Integer.MAX_VALUE;
	private transient Handler handler = null;
	private static FileHandler fileHandle = null;
	private static Formatter formatter = null;
    private static LoggerFilter loggerFilter = null;
    private static String _level = null;

	private final String ENTRY = "ENTRY ";
	private final String EXIT = "RETURN ";
		
	/*
	 * Factory method to initialize the jdk logger.
	 * 
	 * @param String Name of the logger.
	 * @return Instance of psft.pt8.logger.Logger.
	 */
	private static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}
	
	/*
	 * Constructor.
	 * 
	 * @param Logger instance of JDK logger.
	 */
	private Logger (java.util.logging.Logger logger) {
		jdkLogger = logger;
	}	
	
	/*
	 * Factory method to initialize the jdk logger.
	 * 
	 * @param Class The class whose name will be used as the logger name.
	 * @return Instance of psft.pt8.logger.Logger.
	 */
	private static Logger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}	
	
	/**
	 * Returns the singleton instance of psft.pt8.logger.Logger. 
	 * 
	 * @param none.
	 * @return Logger.
	 */			
	public static synchronized Logger getLogger() {
		// Handler, formatter and filter are set up once, on the first call; the synchronized
		// method keeps two threads from attaching two FileHandlers.
		if (_instance == null) {
			_instance = getLogger(LOGGER_CLS_NAME);
			formatter = new SingleLineFormatter();
			// Touching the LogManager first loads logging properties before the FileHandler reads
			// its pattern and limits from them.
			LogManager.getLogManager();
			try {
				fileHandle = new FileHandler();
				fileHandle.setFormatter(formatter);
				// TRACE_MIN starts with no trace bits set, so only WARNING, SEVERE and records
				// with group TRACE_MAX pass until setTrace is called.
				loggerFilter = new LoggerFilter(Logger.TRACE_MIN);
				fileHandle.setFilter(loggerFilter);
				_instance.addHandler(fileHandle);	
			} catch (IOException e) {
				System.err.println("Unable to initialize " + Logger.LOGGER_CLS_NAME + " due to the following:");
				e.printStackTrace();
			}
		} 
		return _instance;
	}	

	/**
	 * Add a logging Handler to the Logger object. 
	 * 
	 * @param Handler a logging handler.
	 * @return none.
	 */		
	private void addHandler(Handler handler) {
		// Only the last handler added is kept here, and setTrace and getTrace act on its filter
		// alone.
		this.handler = handler;
		jdkLogger.addHandler(handler);
	}	

	/**
	 * Debug method. If the Logger is at logging level CONFIG (configuration 
	 * information), then the given message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */	
	private void config(String msg) {
		log(PSLevel.CONFIG, msg, null);
	}

	/**
	 * Debug method. If the Logger is at logging level CONFIG (configuration 
	 * information), then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param Object a parameter to the message.
	 * @return none.
	 */		
	private void config(String msg, Object param) {
		log(PSLevel.CONFIG, msg, param);
	}

	/**
	 * Debug method. If the Logger is at logging level FINE, then the given
	 * message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */		
	private void debug(String msg) {
		fine(msg);
	}
	
	/**
	 * Entering method. 
	 * 
	 * @param String The name of the class being entered.
	 * @param String The name of the method being entered.
	 * @return none.
	 */		
	public void entering(String source, String method) {
		entering(source, method, defaultLoggingGroup);
	}

	/**
	 * Entering method. 
	 * 
	 * @param String The name of the class being entered.
	 * @param String The name of the method being entered.
	 * @param int A Logging group.
	 * @return none.
	 */	
	public void entering(String source, String method, int loggingGroup) {
		// The int group is boxed so it lands in params[0], where LoggerRecord.getTrace reads it
		// back as the trace flag.
		entering(source, method, new Integer(loggingGroup));
	}

	/**
	 * Entering method. 
	 * 
	 * @param String The name of the class being entered.
	 * @param String The name of the method being entered.
	 * @param Object The object being entered.
	 * @return none.
	 */		
	public void entering(String source, String method, Object param) {
		finer(ENTRY + source + " " + method, param);
	}

	/**
	 * Error Logger method. If the Logger is at logging levels (configuration and 
	 * below) WARNING and SEVERE, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */		
	public void error(String msg) {
		severe(msg);
	}

	/**
	 * Error Logger method. If the Logger is at logging levels (configuration and 
	 * below) WARNING and SEVERE, then the given message is logged. 
	 * 
	 * @param int a logging group.
	 * @param String a message.
	 * @return none.
	 */			
	public void error(String msg, int loggingGroup) {
		severe(msg, loggingGroup);
	}

	/**
	 * Error Logger method. If the Logger is at logging levels (configuration and below) 
	 * WARNING and SEVERE, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param Object a parameter.
	 * @return none.
	 */	
	public void error(String msg, Object param) {
		severe(msg, param);
	}
	
	/**
	 * Exiting method. 
	 * 
	 * @param String The name of the class being exited.
	 * @param String The name of the method being exited.
	 * @return none.
	 */		
	public void exiting(String source, String method) {
		exiting(source, method, defaultLoggingGroup);
	}

	/**
	 * Exiting method. 
	 * 
	 * @param String The name of the class being exited.
	 * @param String The name of the method being exited.
	 * @param int a logging group.
	 * @return none.
	 */		
	public void exiting(String source, String method, int loggingGroup) {
		exiting(source, method, new Integer(loggingGroup));
	}

	/**
	 * Exiting method. 
	 * 
	 * @param String The name of the class being exited.
	 * @param String The name of the method being exited.
	 * @param Object a parameter.
	 * @return none.
	 */		
	public void exiting(String source, String method, Object param) {
		finer(EXIT + source + " " + method, param);
	}
	
	/**
	 * Debug method. 
	 * 
	 * @param String a message.
	 * @return none.
	 */		
	private void fine(String msg) {
		fine(msg, null);
	}

	/**
	 * Debug method. 
	 * 
	 * @param String a message.
	 * @param int a logging group.
	 * @return none.
	 */			
	public void fine(String msg, int loggingGroup) {
		fine(msg, new Integer(loggingGroup));
	}

	/**
	 * Debug method. 
	 * 
	 * @param String a message.
	 * @param Object a parameter.
	 * @return none.
	 */		
	public void fine(String msg, Object param) {
		log(PSLevel.FINE, msg, param);
	}

	/**
	 * Debug method. If the Logger is at logging level FINER (fine debugging), 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param int a logging group.
	 * @return none.
	 */			
	public void finer(String msg, int loggingGroup) {
		finer(msg, new Integer(loggingGroup));
	}
	
	/**
	 * Debug method. If the Logger is at logging level FINER (fine debugging), 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */		
	private void finer(String msg) {
		finer(msg, null);
	}

	/**
	 * Debug method. If the Logger is at logging level FINER (fine debugging), 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param Object An object passed in as a parameter.
	 * @return none.
	 */			
	public void finer(String msg, Object param) {
		log(PSLevel.FINER, msg, param);
	}
	
	/**
	 * Debug method. If the Logger is at logging level FINEST (fine debugging), 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */		
	private void finest(String msg) {
		finest(msg, null);
	}

	/**
	 * Debug method. If the Logger is at logging level FINEST (fine debugging), 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param int a logging group.
	 * @return none.
	 */		
	public void finest(String msg, int loggingGroup) {
		finest(msg, new Integer(loggingGroup));
	}
	
	/**
	 * Debug method. If the Logger is at logging level FINEST (fine debugging), 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param Object a parameter related to the message.
	 * @return none.
	 */		
	public void finest(String msg, Object param) {
		log(PSLevel.FINEST, msg, param);
	}
	
	/**
	 * Information method. If logging is at level INFO (informational messages) or 
	 * below, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */		
	public void info(String msg) {
		info(msg, defaultLoggingGroup);
	}

	/**
	 * Information method. If logging is at level INFO (informational messages) or 
	 * below, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param int a logging group.
	 * @return none.
	 */		
	public void info(String msg, int loggingGroup) {
		info(msg, new Integer(loggingGroup));
	}

	/**
	 * Information method. If logging is at level INFO (informational messages) or 
	 * below, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param Object a parameter related to the message.
	 * @return none.
	 */		
	public void info(String msg, Object param) {
		log(PSLevel.INFO, msg, param);
	}	

	/**
	 * Debug method. If logging is at level WARNING (possible problems) or 
	 * below, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */			
	public void warning(String msg) {
		warning(msg, defaultLoggingGroup);
	}

	/**
	 * Debug method. If logging is at level WARNING (possible problems) or 
	 * below, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param int a logging group.
	 * @return none.
	 */		
	public void warning(String msg, int logginggroup) {
		warning(msg, new Integer(logginggroup));
	}

	/**
	 * Debug method. If logging is at level WARNING (possible problems) or 
	 * below, then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param Object a parameter related to the message.
	 * @return none.
	 */		
	public void warning(String msg, Object param) {
		log(PSLevel.WARNING, msg, param);
	}


    /**
     * Returns false when there is no handler, no filter, or the mask is rejected by
     * LoggerFilter.isTraceValid.
     */
    public boolean setTrace(int trace) {
        boolean bTraceSet = false;
        if (handler != null) {
        	LoggerFilter loggerFilter = (LoggerFilter)handler.getFilter();
        	if (loggerFilter != null) {
        		bTraceSet = loggerFilter.setTrace(trace);
        	} 
        } else {
        	System.err.println("Unable to set logger trace: Logger has no handle.");
        }  
   	
        return bTraceSet;
    }

	/**
	 * Returns 0 (TRACE_UNKNOWN) when no handler or filter is present, the same as an empty mask.
	 */
	public int getTrace() {
		int trace = 0;
		if (handler != null) {
        	LoggerFilter loggerFilter = (LoggerFilter)handler.getFilter();
        	if (loggerFilter != null) {
        		trace = loggerFilter.getTrace();
        	} 
		}	
		return trace;
	}
	    
	/**
	 * Severe method. If logging is at level SEVERE (severe errors) or below, 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @return none.
	 */	
	public void severe(String msg) {
		severe(msg, defaultLoggingGroup);
	}

	/**
	 * Severe method. If logging is at level SEVERE (severe errors) or below, 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param int a logging group.
	 * @return none.
	 */		
	public void severe(String msg, int loggingGroup) {
		severe(msg, new Integer(loggingGroup));
	}

	/**
	 * Severe method. If logging is at level SEVERE (severe errors) or below, 
	 * then the given message is logged. 
	 * 
	 * @param String a message.
	 * @param Object a parameter related to the message.
	 * @return none.
	 */		
	public void severe(String msg, Object param) {
		log(PSLevel.SEVERE, msg, param);
	}
	
	/**
	 * Logging action method. 
	 * 
	 * @param int Logging level of the message.
	 * @param String a message.
	 * @param Object a parameter related to the message.
	 * @return none.
	 */		
	public void log(int level, String msg, Object param1) {
		// Null or empty messages are dropped before any record is built.
		if ((msg == null) || (msg.length() == 0)) {
			return;
		}
		// Slot 0 carries the logging group for trace filtering; slot 1 is left null.
		Object[] params = new Object[2];
		params[0] = param1;
		params[1] = null;
		// PSLevel.parse maps the int through Level.parse, so an int that is not a known level
		// value makes the JDK create a custom level for it.
		LoggerRecord lr = new LoggerRecord(PSLevel.parse(level), msg, params);
		inferCaller(lr);
		jdkLogger.log(lr);
	}	
		
	/* 
	 * Infers the source class and method of the calling method. Assumes the known
	 * framework logging class is:
	 * 	 psft.pt8.logger.Logger
	 */	
	private void inferCaller(LogRecord lr) {
		// Walks the stack: first skip frames until this class appears, then skip its own frames;
		// the first frame after that is the caller.
		String cname = "Unknown";
		String methodName = "Unknown";
		StackTraceElement frame = null;
		
		StackTraceElement[ ] stack = (new Throwable( )).getStackTrace( );
		boolean bFoundLogger = false;
		int ix = 0;
		
		while ((ix < stack.length) && !bFoundLogger) {
			frame = stack[ix];
			cname = frame.getClassName();
			if (cname.equals(Logger.LOGGER_CLS_NAME) == true){
				bFoundLogger = true;
			} 
			ix++;
		}
		// If every remaining frame belongs to this class, cname holds the last class seen and
		// methodName stays "Unknown".
		while (ix < stack.length) {
			frame = stack[ix];
			cname = frame.getClassName();
			if (cname.equals(Logger.LOGGER_CLS_NAME) == true){
				ix++;
			} else {
				methodName = frame.getMethodName( );
				break;
			}	
		}
		
		lr.setSourceClassName(cname);
		lr.setSourceMethodName(methodName);
	}
	
	/**
	 * Provides the level of logging being performed by logger.
	 * 
	 * @param none.
	 * @return String the level of logging.
	 */		    
    public static String getLevel() {
    	// Cached after the first call, so later changes to the ".level" property are not seen.
    	if (_level == null) {
    		LogManager logMgr = LogManager.getLogManager();
        	_level = logMgr.getProperty(".level");
        	// A missing or empty ".level" falls back to INFO.
        	if ((_level == null) || (_level.equals(""))) {
        		_level = PSLevel.parse(PSLevel.INFO).getName();
        	}
    	}
    	return _level;
    } 
    
	/**
	 * Determines whether the given logging level will be logged by
	 * the logger.
	 * 
	 * @param int a logging level.
	 * @return boolean whether loggable for given logging level.
	 */		
    public static boolean isLoggable(int pslevel) {
    	// Throws if called before getLogger() has set jdkLogger.
    	return jdkLogger.isLoggable(PSLevel.parse(pslevel));
    }
}
