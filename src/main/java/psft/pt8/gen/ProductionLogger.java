package psft.pt8.gen;

import java.util.logging.Level;

/**
 * The production log of requests and app server services, written to the java.util.logging
 * logger "psft.pt8.gen.ProductionLogger". It is on when that logger lets FINE through; capture
 * (the service request dump files) is on when it lets FINEST through. A change of the capture
 * state is reported until resetStateChange is called.
 */
public class ProductionLogger {
	private static final ProductionLogger singleton = new ProductionLogger();
	private final java.util.logging.Logger out =
		java.util.logging.Logger.getLogger(ProductionLogger.class.getName());
	/**
	 * The capture state at the last reset. It starts false, so capture on at startup counts as a
	 * change.
	 */
	private boolean captureOn = false;

	public static ProductionLogger getSingleton() {
		return singleton;
	}

	public boolean isEnabled() {
		return out.isLoggable(Level.FINE);
	}

	public boolean isCaptureOn() {
		return out.isLoggable(Level.FINEST);
	}

	public synchronized boolean isCaptureStateChanged() {
		// Synchronized with resetStateChange, so captureOn is read and written under one lock.
		return isCaptureOn() != captureOn;
	}

	public synchronized void resetStateChange() {
		// Takes the logger's current level; a later level change shows as a change again.
		captureOn = isCaptureOn();
	}

	public void log(String message) {
		// Logged at FINE, so it is dropped unless isEnabled is true.
		out.fine(message);
	}
}
