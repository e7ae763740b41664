package psft.pt8.gen;

/**
 * Thrown when a request's user differs from the session's user; the servlet then logs the
 * session out.
 */
public class PsftSwitchUserException extends RuntimeException {
	public PsftSwitchUserException(Exception cause) {
		// Unchecked, so it passes through methods that do not declare it; the cause carries the
		// original error.
		super(cause);
	}
}
