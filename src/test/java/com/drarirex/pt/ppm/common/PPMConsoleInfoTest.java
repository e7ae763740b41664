/*
 * Stores a password that contains a non-ASCII character, then checks that comparePassword accepts
 * the exact text and rejects the spelling without the accent.
 */
package com.drarirex.pt.ppm.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class PPMConsoleInfoTest {
	@Test
	public void passwordIsKeptEncodedAndComparedDecoded() {
		PPMConsoleInfo info = new PPMConsoleInfo();
		info.setPassword("s3cr\u00e9t");
		assertTrue(info.comparePassword("s3cr\u00e9t"));
		assertFalse(info.comparePassword("s3cret"));
	}
}
