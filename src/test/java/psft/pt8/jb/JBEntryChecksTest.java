/*
 * Signs one JBEntry on once as VP1 against an application server started from stubs/appserver and
 * shares it across the tests, which check attachment, report and BOE access, role membership,
 * named-bind replacement and locale building. A second session is opened only to show that
 * disconnecting it leaves the process-wide certificate handler in place.
 */
package psft.pt8.jb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import psft.pt8.net.NetSession;
import psft.pt8.net.ServiceMessageHandler;
import psft.pt8.util.PSProperties;

/** The report and role checks of a directly connected JBEntry, against the stand-in's access.txt and component.txt. */
public class JBEntryChecksTest {

	private static AppServer server;
	private static JBEntry entry;

	@BeforeClass
	public static void signOn() throws Exception {
		// Port 0 picks a free port; getPort gives the one actually in use.
		server = new AppServer(0, Paths.get("stubs/appserver")).start();
		// a direct connect, with no browser request behind it
		entry = new JBEntry();
		JBResult result = entry.connect("127.0.0.1:" + server.getPort(), false, "VP1", "VP1", null, null);
		// On failure the assertion message is the first error item's text.
		assertTrue(result.getSucceeded() ? "" : result.getErrorItems()[0].getText(), result.getSucceeded());
	}

	@AfterClass
	public static void signOff() throws Exception {
		entry.disconnect(true);
		server.close();
	}

	@Test
	public void endingOneSessionKeepsTheSharedCertificateHandler() throws Exception {
		JBEntry other = new JBEntry();
		assertTrue(other.connect("127.0.0.1:" + server.getPort(), false, "PS", "PS", null, null).getSucceeded());
		// Setting null returns the current handler, which is put straight back so the probe
		// changes nothing.
		ServiceMessageHandler handler = NetSession.setCertHandler(null);
		NetSession.setCertHandler(handler);
		assertNotNull(handler);
		other.disconnect(true);
		// The setter returns the previous handler, so getting the same one back shows the other
		// session's disconnect neither replaced nor cleared it.
		assertSame(handler, NetSession.setCertHandler(handler));
	}

	@Test
	public void attachmentAccess() {
		assertEquals("/psreports/att/ATT1001", entry.canAccessAtt("VP1", "ATT1001"));
		assertNull(entry.canAccessAtt("VP1", "ATT1002"));
	}

	@Test
	public void reportAccessAndFormat() throws Exception {
		assertEquals("/psreports/1001", entry.CanViewRpt("VP1", "1001"));
		// The format is read right after the CanViewRpt call that succeeded.
		assertEquals("PDF", entry.getOutFileFormat());
		assertNull(entry.CanViewRpt("PS", "1001"));
	}

	@Test
	public void boeReport() throws Exception {
		String token = entry.GetBOEReport("VP1", "BOE2001");
		assertTrue(token, token.length() > 20);
		assertEquals(token, entry.getBOEDetails());
		assertEquals("2001", entry.getBOERptInst());
		assertEquals("cms1:6400", entry.getBOECMS());
		assertEquals("psdomain", entry.getBOEDomain());
		// A failed lookup is expected to leave the details of the last successful one, as the next
		// line checks.
		assertNull(entry.GetBOEReport("VP1", "BOE2002"));
		assertEquals("cms1:6400", entry.getBOECMS());
	}

	@Test
	public void namedBindKeepsOtherPercentText() {
		// Only the named %B% is replaced; %A% and the bare 50% survive untouched.
		assertEquals("%A% at 50% x", entry.replaceNamedBindString("%A% at 50% %B%", "B", "x"));
	}

	@Test
	public void localeOfABareLanguageCodeHasNoCountry() {
		Properties saved = PSProperties.getProperties();
		Properties props = new Properties();
		props.setProperty("FRA", "fr");
		PSProperties.loadProperties(props);
		try {
			assertEquals(new Locale("fr"), new HtmlUtil().CreateLocalObj("FRA", "fr-ca"));
		} finally {
			// Restoring in finally keeps the swapped properties from leaking into other tests.
			PSProperties.loadProperties(saved);
		}
	}

	@Test
	public void userRole() throws Exception {
		assertEquals("Y", entry.IsUserRole("VP1", "Manager"));
		assertEquals("N", entry.IsUserRole("VP1", "Administrator"));
	}
}
