package psft.pt8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppServer;
import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.SiteCacheManager;
import psft.pt8.clearlist.MgrRepository;

/**
 * The other psc commands from a browser's requests, through the webapp in Jetty
 * against the application-server stand-in on 127.0.0.1:9000.
 */
public class pscCommandsTest {
	private static AppServer appServer;
	private static WebTestServer web;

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
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/** The answer's code, Location, body, Content-Disposition and content type. */
	private static String[] get(String pathAndQuery) throws Exception {
		return WebTestServer.send(web.url("/psc/ps/" + pathAndQuery), null, null);
	}

	private static void signOn(String user) throws Exception {
		String start = get("?cmd=login&userid=" + user + "&pwd=" + user)[2];
		assertTrue(start, start.contains("signed in as " + user));
	}

	@Test
	public void startAndProfilePagesLinkEachOther() throws Exception {
		signOn("VP1");
		String start = get("?cmd=start")[2];
		assertTrue(start, start.contains("href=\"" + web.url("/psc/ps/?cmd=userprofile") + "\""));
		String profile = get("?cmd=userprofile")[2];
		assertTrue(profile, profile.contains("User ID: VP1"));
		assertTrue(profile, profile.contains("href=\"" + web.url("/psc/ps/?cmd=start") + "\""));
	}

	@Test
	public void sessionTimeoutResetAndExpiry() throws Exception {
		signOn("VP1");
		// VP1's 15 minutes from StmGetTimeOut, under the site's 1500 seconds
		assertTrue(get("?cmd=viewsprop")[2].contains("sessionTimeout=900"));
		String[] reset = get("?cmd=resettimeout");
		assertEquals("<html><body></body></html>", reset[2]);
		String[] expire = get("?cmd=expire");
		assertTrue(expire[2], expire[2].contains("Your session has expired."));
		assertTrue(get("?cmd=start")[2].contains("Your session has expired."));
	}

	@Test
	public void sessionPropertiesReloadAndLogCommands() throws Exception {
		signOn("VP1");
		String sprop = get("?cmd=viewsprop")[2];
		assertTrue(sprop, sprop.contains("USERID=VP1"));
		String reload = get("?cmd=reloadconfig")[2];
		assertTrue(reload, reload.startsWith("Reload configuration in progress"));
		// the next request loads the site again, and the session goes on
		assertTrue(get("?cmd=start")[2].contains("signed in as VP1"));
		assertTrue(get("?cmd=resetLog")[2].startsWith("Log reset: level"));
	}

	@Test
	public void switchUser() throws Exception {
		signOn("VP1");
		String[] blank = get("?cmd=switchuser&su=PS&sp=PS");
		assertTrue(blank[2], blank[2].contains("This space left blank intentionally"));
		assertTrue(get("?cmd=start")[2].contains("signed in as PS"));
		String[] back = get("?cmd=switchuser&su=VP1&sp=VP1&ruri=%3Fcmd%3Dstart");
		assertEquals("302", back[0]);
		assertTrue(get("?cmd=start")[2].contains("signed in as VP1"));
		// a refused switch gives the error page and keeps the user
		assertTrue(get("?cmd=switchuser&su=PS&sp=bad")[2].contains("<h1>Error</h1>"));
		assertTrue(get("?cmd=start")[2].contains("signed in as VP1"));
	}

	@Test
	public void errorPage() throws Exception {
		signOn("VP1");
		String error = get("?cmd=error&crashServerInfo=Server+gone")[2];
		assertTrue(error, error.contains("<p>Server gone</p>"));
	}

	@Test
	public void pingAnswersWithOnePixel() throws Exception {
		signOn("VP1");
		get("EMPLOYEE/HRMS/c/MAINTAIN_SECURITY.USERMAINT.GBL");
		String[] gif = get("psping_result.gif?tot=0.5&brt=0.1&wbt=0.1&apt=0.2&dbt=0.1&PpmStateNum=0");
		assertEquals("image/gif", gif[4]);
		assertTrue(gif[2].startsWith("GIF89a\u0001\u0000\u0001\u0000"));
	}

	@Test
	public void cacheablePagesComeFromTheCache() throws Exception {
		signOn("VP1");
		String script = "EMPLOYEE/HRMS/s/WEBLIB_MENU.ISCRIPT1.FieldFormula.IScript_Menu?menu=1";
		String[] first = get(script), second = get(script);
		assertTrue(first[2], first[2].contains("<p>menu=1</p>"));
		assertEquals(first[2], second[2]);
		assertTrue(second[4], second[4].startsWith("text/html"));
		String page = "EMPLOYEE/HRMS/c/ROLE_MAINT.ROLEDEFN.GBL";
		assertFalse(get(page)[2].equals(get(page)[2]));
		String[] blob = get(page + "?cmd=createblob");
		assertEquals("302", blob[0]);
		assertTrue(blob[1], blob[1].endsWith("?cmd=sendOriginalRequest"));
	}

	@Test
	public void clearListDropsTheSitesCache() throws Exception {
		signOn("VP1");
		// the web server's versions as at its start (the repository of NetSession.getCurrentAppServer)
		MgrRepository.getMgrRepository("//127.0.0.1_9000").resteManagerversions();
		SiteCacheManager site = new SiteCacheManager("ps");
		StringCacheId id = new StringCacheId("CLEARLIST");
		site.store(id, new Cache("kept"), new ApplicationStorageScope());
		get("EMPLOYEE/HRMS/c/ROLE_MAINT.ROLEDEFN.GBL");
		assertNull(site.get(id, new ApplicationStorageScope()));
		// the versions now held: no clear list again
		site.store(id, new Cache("kept"), new ApplicationStorageScope());
		get("EMPLOYEE/HRMS/c/ROLE_MAINT.ROLEDEFN.GBL");
		assertNotNull(site.get(id, new ApplicationStorageScope()));
	}

	@Test
	public void commandsWithoutASessionGetTheExpiredPage() throws Exception {
		String[] profile = get("?cmd=userprofile");
		assertEquals("200", profile[0]);
		assertTrue(profile[2], profile[2].contains("Your session has expired."));
		assertFalse(profile[2].contains("User ID"));
	}
}
