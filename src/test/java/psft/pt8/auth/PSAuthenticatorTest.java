package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppServer;
import psft.pt8.WebTestServer;

/**
 * Sign-on and sign-off through psc, and the site's web profile, through the webapp in
 * Jetty (as a WebLogic container, so discovery runs) against the application-server stand-in on
 * 127.0.0.1:9000, where the site "ps" points.
 */
public class PSAuthenticatorTest {
	private static AppServer appServer;
	private static WebTestServer web;
	private CookieManager cookies;

	@BeforeClass
	public static void start() throws Exception {
		appServer = WebTestServer.startAppServer();
		web = WebTestServer.startWebLogic();
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stopWebLogic(appServer);
	}

	@Before
	public void newBrowser() {
		// A new store for each test, made the process-wide default, so a PS_TOKEN from one test
		// cannot sign on the next. hasCookie reads this store.
		cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookies);
	}

	private static String[] get(String pathAndQuery) throws Exception {
		return send(pathAndQuery, null);
	}

	/** The answer's code, Location and body; a POST of the form when there is one. */
	private static String[] send(String pathAndQuery, String form) throws Exception {
		// Location values are absolute and are sent as they are. Anything else is taken relative
		// to /psc/ps/.
		return WebTestServer.send(pathAndQuery.startsWith("http") ? pathAndQuery : web.url("/psc/ps/" + pathAndQuery),
			"application/x-www-form-urlencoded", form == null ? null : form.getBytes("UTF-8"));
	}

	private boolean hasCookie(String name) {
		return cookies.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals(name));
	}

	/** The sign-on form posted. */
	private String[] signOn(String user, String pwd) throws Exception {
		// The values go into the form unencoded, so they must hold no &, = or other character that
		// needs URL encoding.
		return send("?cmd=login", "userid=" + user + "&pwd=" + pwd);
	}

	@Test
	public void signOnLandsOnTheStartPage() throws Exception {
		String[] login = signOn("VP1", "VP1");
		assertEquals(login[2], "302", login[0]);
		assertTrue(login[1], login[1].contains("/psc/ps/?cmd=start"));
		assertTrue("auth token cookie", hasCookie("PS_TOKEN"));
		// The redirect is followed by hand, with the cookies from the sign-on.
		String[] start = get(login[1]);
		assertEquals("200", start[0]);
		assertTrue(start[2], start[2].contains("You are signed in as VP1"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String[] login = signOn("VP1", "nope");
		assertEquals("200", login[0]);
		assertTrue(login[2], login[2].contains("Your User ID and/or Password are invalid."));
		assertFalse(hasCookie("PS_TOKEN"));
		// still not signed on: the start page asks for the sign-on again
		assertFalse(get("?cmd=start")[2].contains("signed in as"));
	}

	/** The password state of the sign-on reply: near expiry gives the warning page, expired the expired page. */
	@Test
	public void passwordNearExpiryWarnsAndExpiredPasswordStops() throws Exception {
		String[] warn = signOn("PWDWARN", "PWDWARN");
		assertEquals(warn[2], "200", warn[0]);
		assertTrue(warn[2], warn[2].contains("Your password expires in 5 day(s)."));
		// Drops the PWDWARN sign-on's cookies, so the second sign-on starts with no session.
		newBrowser();
		String[] expired = signOn("PWDEXPIRED", "PWDEXPIRED");
		assertEquals(expired[2], "200", expired[0]);
		assertTrue(expired[2], expired[2].contains("Your password has expired."));
	}

	@Test
	public void signOffEndsTheSession() throws Exception {
		assertEquals("302", signOn("VP1", "VP1")[0]);
		assertTrue(get("?cmd=start")[2].contains("signed in as VP1"));
		String[] logout = get("?cmd=logout");
		assertEquals("200", logout[0]);
		// Sign-off answers with the sign-on form, not a redirect.
		assertTrue(logout[2], logout[2].contains("name=\"userid\""));
		assertFalse("auth token cookie removed", hasCookie("PS_TOKEN"));
		String[] start = get("?cmd=start");
		assertFalse(start[2], start[2].contains("signed in as"));
	}

	@Test
	public void theSitesWebProfileIsLoaded() throws Exception {
		String config = get("?cmd=viewconfig")[2];
		// DEV's session timeout from the application server, over the internal default 1200
		assertTrue(config, config.contains("sessionTimeout=1500"));
		// A failed discovery would leave ps.discovery.error in the configuration shown.
		assertFalse(config, config.contains("ps.discovery.error"));
	}
}
