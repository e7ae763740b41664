/*
 * Tests VirusScanProviderManager and the ICAP provider against a local ICAP server on port 11344,
 * starting it with a script if nothing answers there. Stream scans are expected to copy input to
 * the output stream only when it is clean. One test injects extra provider configurations through
 * reflection to check that a failing provider and a repeated provider each see the whole stream.
 */
package psft.pt8.virusscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import psft.pt8.virusscan.VirusScanResult.Result;
import psft.pt8.virusscan.provider.GenericVirusScanProviderImpl;

/**
 * Scans through the ICAP server of stubs/icap (started here if it is not running), whose only
 * signature matches INFECTED_TEXT.
 */
public class VirusScanProviderManagerTest {

	public static final String INFECTED_TEXT = "upload PT-VIRUSSCAN-TEST-SIGNATURE end\n";

	@BeforeClass
	public static void startIcap() throws Exception {
		// A successful connect means the server is up; the socket closes as the try block returns.
		try (Socket s = new Socket("127.0.0.1", 11344)) {
			return;
		} catch (java.io.IOException notRunning) {
			Process p = new ProcessBuilder("stubs/icap/start-icap.sh").inheritIO().start();
			// A nonzero exit of the start script fails every test in the class.
			assertEquals("start-icap.sh", 0, p.waitFor());
		}
	}

	private static VirusScanProviderManager manager() {
		// Each call fetches the manager and runs initialize again before it is used.
		VirusScanProviderManager m = VirusScanProviderManager.getProviderManager();
		m.initialize();
		return m;
	}

	@Test
	public void scanFileTellsCleanFromInfected() throws Exception {
		File f = File.createTempFile("scan", ".txt");
		try {
			Files.write(f.toPath(), "a clean upload\n".getBytes());
			assertEquals(Result.CLEAN, manager().scanFile(f).getResult());
			Files.write(f.toPath(), INFECTED_TEXT.getBytes());
			assertEquals(Result.INFECTED, manager().scanFile(f).getResult());
		} finally {
			// The temporary file is deleted even when an assertion fails.
			f.delete();
		}
	}

	/** A clean stream comes back whole, over several chunks; an infected one is not copied. */
	@Test
	public void scanStreamCopiesOnlyCleanData() {
		byte[] data = new byte[300000];
		// 300000 bytes of repeating a to z, with no signature in them.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ('a' + i % 26);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(Result.CLEAN, manager().scanStream(new ByteArrayInputStream(data), "big.txt", null, out).getResult());
		assertArrayEquals(data, out.toByteArray());

		// The output is emptied so the size check sees only what the infected scan wrote.
		out.reset();
		VirusScanResult r = manager().scanStream(new ByteArrayInputStream(INFECTED_TEXT.getBytes()), "bad.txt", null, out);
		assertEquals(Result.INFECTED, r.getResult());
		assertEquals(0, out.size());
	}

	/** A scan engine that reads the whole stream and then fails. */
	public static class ReadsThenFails implements VirusScanProvider {
		public void init(ProviderConfiguration config) {}
		public void scanFile(File file) {}
		public void scanStream(InputStream in, String inputFileName, OutputStream out, String outFile) {
			try {
				// Reading to the end leaves nothing in the stream it was given; the ICAP providers
				// after it still find the signature only if the manager feeds each provider the
				// full data.
				in.readAllBytes();
			} catch (IOException e) {
			}
		}
		public VirusScanResult getResult() {
			return new VirusScanResult(Result.SCANERROR);
		}
	}

	/** With a failing provider first and the ICAP one twice after it, each scans the whole stream, and clean data is copied once. */
	@Test
	@SuppressWarnings("unchecked")
	public void everyProviderScansTheWholeStream() throws Exception {
		VirusScanProviderManager m = manager();
		// providersConfs is private, so the test reaches it by reflection and edits the live list.
		Field f = VirusScanProviderManager.class.getDeclaredField("providersConfs");
		f.setAccessible(true);
		Vector<ProviderConfiguration> confs = (Vector<ProviderConfiguration>) f.get(m);
		ProviderConfiguration failing = new ProviderConfiguration();
		failing.setProviderClass(ReadsThenFails.class);
		confs.add(0, failing);
		// The failing provider sits at 0, so the first ICAP entry has moved to 1 and is appended
		// again at the end.
		confs.add(confs.get(1));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(Result.INFECTED, m.scanStream(new ByteArrayInputStream(INFECTED_TEXT.getBytes()), "bad.txt", null, out).getResult());
			byte[] clean = "a clean upload\n".getBytes();
			assertEquals(Result.CLEAN, m.scanStream(new ByteArrayInputStream(clean), "good.txt", null, out).getResult());
			// out is shared by both scans, so matching clean exactly shows the infected scan wrote
			// nothing and the clean data was written once, not once per provider.
			assertArrayEquals(clean, out.toByteArray());
		} finally {
			// Index 2 goes before index 0 so that removing the front entry cannot shift the one
			// still to be removed.
			confs.remove(2);
			confs.remove(0);
		}
	}

	@Test
	public void providerWithNoServerGivesConnectError() throws Exception {
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			// The socket is closed before use, so nothing listens on this free port.
			port = free.getLocalPort();
		}
		String xml = "<Provider><name>none</name><service-name>/avscan</service-name><policycommand>?mode=simple</policycommand>"
				+ "<icapversion>ICAP/1.0</icapversion><address>127.0.0.1</address><port>" + port + "</port></Provider>";
		Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new java.io.StringReader(xml))).getDocumentElement();
		ProviderConfiguration conf = new ProviderConfiguration();
		conf.parse(node);
		GenericVirusScanProviderImpl provider = new GenericVirusScanProviderImpl();
		provider.init(conf);
		// The file is never created; a refused connection is expected to end the scan with
		// CONNECTERROR.
		provider.scanFile(new File("unused.txt"));
		assertEquals(Result.CONNECTERROR, provider.getResult().getResult());
	}
}
