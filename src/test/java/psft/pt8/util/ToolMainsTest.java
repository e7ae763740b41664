/*
 * Runs the command-line mains of several utility classes and checks fixed strings in what they
 * print. The helper out swaps System.out for an in-memory buffer while a Main runs and restores it
 * in finally, so a main that throws can't leave output redirected. PerfDomainMonitorTest reuses
 * out for the same purpose. Two tests also create and delete a config file in the working folder
 * around the run.
 */
package psft.pt8.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** Each command-line tool run through its main, as the README runs it. */
public class ToolMainsTest {

	/**
	 * Like Runnable but allowed to throw checked exceptions, so mains declared with throws can be
	 * passed as lambdas.
	 */
	interface Main {
		void run() throws Exception;
	}

	static String out(Main main) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(saved);
		}
		// toString decodes with the platform charset, the same one the PrintStream used to encode.
		return buf.toString();
	}

	@Test
	public void primeKeyGeneratorPrintsPrimes() throws Exception {
		String s = out(() -> PrimeKeyGenerator.main(new String[0]));
		assertTrue(s.startsWith("First Run\n2\n3\n5\n7\n11\n"));
		assertTrue(s.contains("SECOND RUN"));
		// No line consists of just 9, so the composite 9 was not printed as a prime.
		assertTrue(!s.contains("\n9\n"));
	}

	@Test
	public void browserAndOsInfo() throws Exception {
		// Passing null as args works only while these mains never read their arguments.
		assertTrue(out(() -> BrowserInfo.main(null)).contains("FIREFOX FireFox Mozilla true 5.1:6.2"));
		String os = out(() -> OSInfo.main(null));
		assertTrue(os.contains("MSIE  7.0 is [supported] = supported"));
		assertTrue(os.contains("MSIE  6.0 is [not supported] = not supported"));
	}

	@Test
	public void browserUtilDetects() throws Exception {
		String s = out(() -> BrowserUtil.main(null));
		assertTrue(s.contains("OS [Windows NT 5.1 (Windows XP)] = Windows NT 5.1"));
		assertTrue(s.contains("Browser version [Safari 3.0.4] = 3.0"));
	}

	@Test
	public void versionInfoCompares() throws Exception {
		String s = out(() -> VersionInfo.main(null));
		assertTrue(s.contains("Version 2.0.0.9 = 2.0.0.9 major = 2 minor = 0 release = 0 build = 9"));
		assertTrue(s.contains("IE 6.0 [less than IE 7.0] true"));
		assertTrue(s.contains("IE 6.0 [Not supported] false"));
	}

	@Test
	public void browserCheckerReadsItsConfig() throws Exception {
		// main reads the fixed name c:\browser.xml, a plain file name in the working folder here
		File cfg = new File("c:\\browser.xml");
		Files.writeString(cfg.toPath(), "<config><os><name>Windows NT 5.1</name><supported>yes</supported>"
				+ "<browser><browser_name>Firefox</browser_name><browser_supported>yes</browser_supported>"
				+ "<browser_min>2.0</browser_min></browser></os></config>");
		try {
			String s = out(() -> BrowserChecker.main(null));
			assertTrue(s, s.contains("Firefox 2.0.0.3 is [supported]  = supported"));
			assertTrue(s.contains("Firefox 1.0.0.3 is [not supported]  = not supported"));
		} finally {
			// Deleted in finally so the file does not stay in the working folder after a failed
			// assertion.
			cfg.delete();
		}
	}

	@Test
	public void urlTools() throws Exception {
		assertTrue(out(() -> PIAURL.main(null)).contains("Test returning true"));
		String s = out(() -> JSR168URL.main(null));
		// The adjusted URL is compared as printed, with the space in the name still encoded as
		// %20.
		assertTrue(s.contains("ADJUST to 2:::http://portal-host.example:8081/jsr/Hello%20World.I_2.W_normal.M_view.U_render?test=test"));
	}

	@Test
	public void logManagerShowsLevel() throws Exception {
		assertTrue(out(() -> psft.pt8.logger.LogManager.main(null)).startsWith(".level = "));
	}

	@Test
	public void stateBlobClonesToState() throws Exception {
		// Output is split on \n, so the next checks depend on the exact positions of the lines
		// main prints.
		String[] l = out(() -> JBStateBlob.main(null)).split("\n");
		// Entries 1, 4 and 10 hold the printed state numbers: 10 once at first, then 20 at both
		// later points.
		assertTrue(l[1].equals("STATENUM=10") && l[4].equals("STATENUM=20") && l[10].equals("STATENUM=20"));
		// the clone reads a stream of its own; the first blob keeps its stream
		assertTrue(!l[5].equals(l[2]) && l[8].equals(l[2]) && l[11].equals(l[5]));
	}
}
