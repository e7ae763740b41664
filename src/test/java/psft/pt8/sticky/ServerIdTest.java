/*
 * Exercises the ServerId endpoint of one WebTestServer shared by the whole class. The create
 * command starts a session and reports its id, echo counts requests on it, and delete ends it; a
 * request with no command returns the page itself. WebTestServer.get returns the status, body and
 * Set-Cookie value at indexes 0, 1 and 2.
 */
package psft.pt8.sticky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import psft.pt8.WebTestServer;

public class ServerIdTest {
	private static WebTestServer web;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebTestServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	@Test
	public void createEchoDeleteTrackOneSession() throws Exception {
		String[] created = WebTestServer.get(web.url("/ServerId?cmd=create"), null);
		assertTrue(created[1], created[1].contains("<ReqStatus>\n  True"));
		// Keeps only name=value from Set-Cookie and drops attributes such as Path, so the value
		// can be sent back as a Cookie header.
		String cookie = created[2].split(";")[0];
		// The id is the cookie value up to its first dot; for example, a value abc.node1 gives
		// abc, and that must appear in the create reply.
		String sessionId = cookie.substring(cookie.indexOf('=') + 1).split("\\.")[0];
		assertTrue(created[1].contains(sessionId));

		String[] echoed = WebTestServer.get(web.url("/ServerId?cmd=echo"), cookie);
		// (?s) lets .* cross line breaks, because the count sits on its own line in the XML; one
		// echo after create must give a count of 1.
		assertTrue(echoed[1], echoed[1].matches("(?s).*<RequestCount>\\s*1\\s*</RequestCount>.*"));

		String[] deleted = WebTestServer.get(web.url("/ServerId?cmd=delete"), cookie);
		assertTrue(deleted[1].contains("Session had not created"));
		// Sending the cookie of the deleted session shows that the session is gone and is not
		// recreated.
		String[] lost = WebTestServer.get(web.url("/ServerId?cmd=echo"), cookie);
		assertTrue(lost[1], lost[1].contains("HTTP Session is null"));
	}

	@Test
	public void noCommandServesThePage() throws Exception {
		String[] page = WebTestServer.get(web.url("/ServerId"), null);
		assertEquals("200", page[0]);
		assertTrue(page[1].contains("cmd=create"));
	}
}
