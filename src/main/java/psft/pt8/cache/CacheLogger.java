package psft.pt8.cache;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 * Log lines of the cache, in logging group 16: "<class> <tag> id=<id>: message". Errors and
 * exceptions always go out; deletions and timings only at the FINE and FINER levels.
 */
public class CacheLogger
{
	private static Logger logger = Logger.getLogger();

	private static String line(Class c, Object id, String msg, String tag)
	{
		// A null class or tag becomes empty, e.g. "X [DELETE] id=7: removed".
		return new StringBuffer(c == null ? "" : c.getName()).append(' ')
				.append(tag == null ? "" : tag).append(" id=").append(id).append(": ").append(msg).toString();
	}

	public static void logException(Class c, Object id, String msg, String tag, Exception e)
	{
		logger.error(line(c, id, msg, tag) + " " + e, 16);
	}

	public static void logError(Class c, Object id, String msg, String tag)
	{
		logger.error(line(c, id, msg, tag), 16);
	}

	public static void logDeletion(Class c, Object id, String msg)
	{
		// Checked first so the line is not built when it would not be logged.
		if (Logger.isLoggable(PSLevel.FINE))
			logger.fine(line(c, id, msg, "[DELETE]"), 16);
	}

	public static void logTimeStatistic(Class c, Object key, long start, long end, String tag)
	{
		if (Logger.isLoggable(PSLevel.FINER))
			logger.finer(line(c, key, (end - start) + " ms", tag), 16);
	}
}
