/*
 * Names the keystore service, its request and reply streams, and the command codes that pick which
 * certificates a request asks for.
 */
package psft.pt8.keystore;

public interface KeyStoreConstants {

	public static final String KEYSTORE_SERVICE = "KeyStore";
	public static final String KEYSTORE_REQUEST = "KeyStoreRequest";
	public static final String KEYSTORE_REPLY = "KeyStoreReply";
	
//	Message Commands
	public static final int SERVICE_KEYSTORE_GETROOTCERTIFICATES = 0;
	public static final int SERVICE_KEYSTORE_GETCLIENTCERTIFICATE = 1;
	
}
