/*
 * Sends page requests through the /psc/ps/ path of the web server that WebTestServer starts, with
 * an AppServer started alongside as its back end. The class setup starts both servers once and
 * installs a JVM-wide cookie manager, so the session cookie from the login request is sent on
 * every later request. Teardown passes the AppServer to stopWebLogic. Each test signs in first,
 * then fetches pages with get, which returns the status, content type and body as strings.
 */
package psft.pt8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppServer;

/**
 * Page requests through psc: the webapp in Jetty against the application-server stand-in on
 * 127.0.0.1:9000, where the site "ps" points.
 */
public class pscTest {
	private static AppServer appServer;
	private static WebTestServer web;

	@BeforeClass
	public static void start() throws Exception {
		appServer = WebTestServer.startAppServer();
		web = WebTestServer.startWebLogic();
		// ACCEPT_ALL with a null store keeps cookies in memory for the whole JVM; without it the
		// cookie set by the login reply would not be sent on the page requests that follow.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stopWebLogic(appServer);
	}

	/** The answer's code, content type and body. */
	private static String[] get(String pathAndQuery) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(web.url("/psc/ps/" + pathAndQuery)).openConnection();
		// Redirects are not followed, so a 3xx reply is seen as its own code rather than as the
		// page it points to.
		con.setInstanceFollowRedirects(false);
		int code = con.getResponseCode();
		// For codes from 400 up, getInputStream throws, so the body is read from the error stream.
		// That stream can be null when there is no body, which is why an empty string is used in
		// that case.
		java.io.InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
		return new String[] { String.valueOf(code), con.getContentType(), body };
	}

	@Test
	public void pagesComeFromTheApplicationServer() throws Exception {
		String[] login = get("?cmd=login&userid=VP1&pwd=VP1");
		assertTrue(login[2], login[2].contains("signed in as VP1"));
		String[] first = get("EMPLOYEE/HRMS/c/MAINTAIN_SECURITY.USERMAINT.GBL?Page=USER_GENERAL");
		assertEquals(first[2], "200", first[0]);
		assertTrue(first[1], first[1].startsWith("text/html"));
		assertTrue(first[2], first[2].contains("<h1>MAINTAIN_SECURITY.USERMAINT.GBL</h1>"));
		assertTrue(first[2], first[2].contains("<p>Page=USER_GENERAL</p>"));
		// The second page is fetched on the same session, so each component request must carry its
		// own query through to the reply.
		String[] second = get("EMPLOYEE/HRMS/c/ROLE_MAINT.ROLEDEFN.GBL?ICStateNum=1");
		assertEquals(second[2], "200", second[0]);
		assertTrue(second[2], second[2].contains("<h1>ROLE_MAINT.ROLEDEFN.GBL</h1>"));
		assertTrue(second[2], second[2].contains("<p>ICStateNum=1</p>"));
	}

	/** Text written through the response's writer, never flushed, still reaches the browser. */
	@Test
	public void writerOutputIsSent() throws Exception {
		get("?cmd=login&userid=VP1&pwd=VP1");
		// The login comes first so that resettimeout runs in a signed-in session; the whole body
		// must equal this markup exactly.
		assertEquals("<html><body></body></html>", get("?cmd=resettimeout")[2]);
	}
}
