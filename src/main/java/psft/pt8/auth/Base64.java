package psft.pt8.auth;

/** Base64 decoding of cookie values. */
public class Base64 {
	public static byte[] decode(String s) {
		// The MIME decoder skips line breaks and other characters outside the alphabet. Bad
		// padding throws IllegalArgumentException.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
