/*
 * Exposes the JDK's global logging configuration through a lazily created singleton. The first
 * getLogManager call runs the private constructor, which stores the JDK manager in a static field
 * that getProperty then reads; getProperty returns null only while that field is unset.
 */
package psft.pt8.logger;

public class LogManager {

	private static LogManager _instance = null;
	private static java.util.logging.LogManager jdkLogManager = null;

	/**
	 * Constructor.
	 *
	 */
	private LogManager() {
		jdkLogManager = java.util.logging.LogManager.getLogManager();
	}

	/**
	 * Returns the singleton instance of LogManager.
	 *
	 */
	public static synchronized LogManager getLogManager() {
		if (_instance == null) {
			_instance = new LogManager();
		}
		return _instance;
	}

	/**
	 * Return the property value corresonding to the property key
	 *
	 */
	public String getProperty(String name) {
		if (jdkLogManager != null) {
			return jdkLogManager.getProperty(name);
		}
		return null;
	}

	public static void main(String[] args) {
		LogManager logManager = LogManager.getLogManager();
		String level = logManager.getProperty(".level");
		System.out.println(".level = " + level);
	}

}
