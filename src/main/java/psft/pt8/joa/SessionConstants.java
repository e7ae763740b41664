package psft.pt8.joa;

/**
 * Definition of main session API constants.
 */
public interface SessionConstants {
	/** 
	 * Default language code for setting up a session.
	 */
	public static final String DEFAULT_LANGUAGE_CODE = "en_US";
}
