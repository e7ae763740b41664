package psft.pt8.gen;

/** Thrown when one session makes a second request while its app server is still reserved. */
public class PsftAppServerReservationException extends Exception {
	public PsftAppServerReservationException(String message) {
		// Checked, so every caller must handle a rejected second request.
		super(message);
	}
}
