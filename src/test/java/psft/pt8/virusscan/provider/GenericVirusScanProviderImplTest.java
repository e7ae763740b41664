/*
 * Runs GenericVirusScanProviderImpl's main in a separate JVM with the same class path and a fresh
 * temporary folder as its working directory. Before that, it starts VirusScanProviderManagerTest's
 * ICAP service and writes that test's infected sample text to the file main reads. The child's
 * standard output must be exactly one line with the infected result; its error output is
 * discarded.
 */
package psft.pt8.virusscan.provider;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import psft.pt8.virusscan.VirusScanProviderManagerTest;

public class GenericVirusScanProviderImplTest {

	/** main scans the file named c:\scan-test.log in its working directory. */
	@Test
	public void mainPrintsTheScanResult() throws Exception {
		VirusScanProviderManagerTest.startIcap();
		File dir = Files.createTempDirectory("t10").toFile();
		// Where backslash is not a path separator, this name is one plain file inside dir, which
		// the child opens relative to its working directory.
		File file = new File(dir, "c:\\scan-test.log");
		Files.write(file.toPath(), VirusScanProviderManagerTest.INFECTED_TEXT.getBytes());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), GenericVirusScanProviderImpl.class.getName())
				.directory(dir).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Standard output is read to its end before waitFor, so the child can't block on a full
		// pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		file.delete();
		dir.delete();
		assertEquals("Can connect = INFECTED\n", out);
	}
}
