/*
 * Keeps one process-wide list of Runnable cleanup tasks and runs them on request, the most
 * recently registered first. The list is created on the first registration.
 */
package psft.pt8.util;

import java.util.Enumeration;
import java.util.Vector;

import psft.pt8.gen.BuildConstants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

public class CleanupHandler implements BuildConstants {

    private static Vector cleanupQueue = null;
	private static Logger   logger = Logger.getLogger();
	
	public static boolean registerCleanup(Runnable runnable)
	{
		if (cleanupQueue == null) {
			cleanupQueue = new Vector();
			if (Logger.isLoggable(PSLevel.FINEST)) {
				logger.finest("Created cleanupQueue",1);
			}
		}
		// Inserting at index 0 makes cleanup run tasks in reverse order of registration. The
		// method always returns true.
		cleanupQueue.insertElementAt(runnable,0);
		return true;
	}

	/**
	 * A task that throws an Exception is logged at FINE and the remaining tasks still run. The
	 * queue is never cleared, so calling this again reruns every task.
	 */
	public static void cleanup()
	{
		if (cleanupQueue != null) {
			Enumeration cleanups = cleanupQueue.elements();

			while (cleanups.hasMoreElements()) {
				try {
					((Runnable)cleanups.nextElement()).run();
				}
				catch (Exception x) {
					if (Logger.isLoggable(PSLevel.FINE)) {
						logger.fine("Applet.cleanupQueue.run() caught " + x.getMessage(),1);
					}
				}
			}
			if (Logger.isLoggable(PSLevel.FINEST)) {
				logger.finest("CleanupHandler.cleanup complete",1);
			}
		}
	}

}
