package psft.pt8.gen;

import java.io.Serializable;

/**
 * A string kept encoded in memory under an int key: each char is xor-ed with a key stream
 * seeded by the key, so get() with the same key gives the string back.
 */
public class EncString implements Serializable {
	private final char[] data;

	public EncString(String s, int key) {
		data = code(s.toCharArray(), key);
	}

	public String get(int key) {
		// Works on a copy, so data stays encoded for later calls.
		return new String(code(data.clone(), key));
	}

	private static char[] code(char[] c, int key) {
		for (int i = 0; i < c.length; i++) {
			// Int overflow wraps. The stream depends only on the key and position, so xor-ing
			// again with the same key restores the text.
			key = key * 1103515245 + 12345;
			c[i] ^= (char) (key >>> 16);
		}
		return c;
	}
}
