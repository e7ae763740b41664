package psft.pt8.logger;

import java.util.logging.Level;

/**
 * This class extends java.util.logging.Level to expose the standard logging
 * levels as integer values. It also provides a method to parse these
 * integer level values. 
 *
 */
public class PSLevel extends Level {

	/**
	 * PSLevel constructor.
	 * 
	 * @see java.util.logging.Level(String,int)
	 */
	protected PSLevel(String name, int level) {
		super(name, level);
	}
	
	
	/**
	 * Default Level constructor. Level is not constructed correctly when using
	 * the default constructor: it has no name and the value 0.
	 */
	public PSLevel() {
		// The JDK Level constructor rejects a null name, so "no name" is the empty one.
		this("", 0);
	}
	
	/**
	 * Level enumeration values
	 */
	public static final int ALL     =    java.util.logging.Level.ALL.intValue();
	public static final int CONFIG  =    java.util.logging.Level.CONFIG.intValue();
	public static final int FINE    =    java.util.logging.Level.FINE.intValue();
	public static final int FINER   =    java.util.logging.Level.FINER.intValue();
	public static final int FINEST  =    java.util.logging.Level.FINEST.intValue();
	public static final int INFO    =    java.util.logging.Level.INFO.intValue();
	public static final int OFF     =    java.util.logging.Level.OFF.intValue();
	public static final int SEVERE  =    java.util.logging.Level.SEVERE.intValue();
	public static final int WARNING =    java.util.logging.Level.WARNING.intValue();


	/**
	 * Parse the integer level and return corresponding level (ALL, CONFIG, FINE,
	 * FINER, FINEST, INFO, OFF, SEVERE, WARNING).
	 * 
	 * @see java.util.logging.Level#parse(String)
	 */
	public static Level parse(int level) {
		// Goes through the string form so standard values map to the shared JDK instances, e.g.
		// 800 gives Level.INFO.
		return Level.parse(Integer.toString(level));
	}
}
