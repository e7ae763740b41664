package psft.pt8.pshttp;

import java.util.Base64;

/**
 * Encoding of passwords that are kept in encoded form (the console password): Base64 of the
 * UTF-8 bytes. decodePassword(encodePassword(s)) gives s back.
 */
public class PSCipher {
	public static String encodePassword(String password) throws Exception {
		return Base64.getEncoder().encodeToString(password.getBytes("UTF-8"));
	}

	public static String decodePassword(String encoded) throws Exception {
		return new String(Base64.getDecoder().decode(encoded), "UTF-8");
	}
}
