/*
 * Writes a pstools.properties file into a temporary folder and loads it through PSProperties, with
 * the folder's URL as the second argument. It then checks the lookups: a present key gives its
 * value, while a missing key or a value that is not an integer gives the caller's default.
 * CleanupHandler.cleanup must empty the loaded settings, so later lookups fall back to defaults
 * again.
 */
package psft.pt8.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class PSPropertiesTest {

	@Test
	public void loadsFromCodeBaseAndFallsBackToDefaults() throws Exception {
		File dir = Files.createTempDirectory("pstools").toFile();
		try (FileWriter w = new FileWriter(new File(dir, "pstools.properties"))) {
			w.write("name=value\ncount=12\nbad=x\n");
		}
		PSProperties.loadPSProperties(new Properties(), dir.toURI().toURL());
		assertEquals("value", PSProperties.getStringParamValue("name", "d"));
		assertEquals("d", PSProperties.getStringParamValue("missing", "d"));
		assertEquals(12, PSProperties.getIntParamValue("count", 7));
		// x can't be parsed as an int, so the default 7 comes back instead of an exception.
		assertEquals(7, PSProperties.getIntParamValue("bad", 7));

		// the registered cleanup forgets the loaded settings
		CleanupHandler.cleanup();
		assertTrue(PSProperties.getProperties().isEmpty());
		assertEquals("d", PSProperties.getStringParamValue("name", "d"));
	}
}
