package psft.pt8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import appserver.AppServer;
import container.runtime.RuntimeBean;
import container.runtime.RuntimeContextFactory;
import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.SiteCacheManager;
import psft.pt8.clearlist.MgrRepository;

/**
 * The other psc commands (W4-W10) from a browser's requests, through the webapp in Jetty
 * against the application-server stand-in on 127.0.0.1:9000.
 */
public class pscCommandsTest {
	private static AppServer appServer;
	private static WebTestServer web;

	@BeforeClass
	public static void start() throws Exception {
		for (int i = 0; appServer == null; i++) {
			try {
				appServer = new AppServer(9000, Paths.get("stubs/appserver")).start();
			} catch (java.net.BindException e) {
				if (i == 60)
					throw e;
				Thread.sleep(1000);
			}
		}
		System.setProperty("java.naming.factory.initial", RuntimeContextFactory.class.getName());
		web = new WebTestServer("WebLogic Server 12.2.1");
		new RuntimeContextFactory().getInitialContext(null);
		ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName(RuntimeBean.SERVER),
			new Attribute("ListenPort", web.port()));
	}

	@AfterClass
	public static void stop() throws Exception {
		CookieHandler.setDefault(null);
		System.clearProperty("java.naming.factory.initial");
		web.stop();
		appServer.close();
	}

	@Before
	public void newBrowser() {
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	/** The answer's code, content type, body (Latin-1, byte for byte) and Location. */
	private static String[] get(String pathAndQuery) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(web.url("/psc/ps/" + pathAndQuery)).openConnection();
		con.setInstanceFollowRedirects(false);
		int code = con.getResponseCode();
		java.io.InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1");
		return new String[] { String.valueOf(code), con.getContentType(), body, con.getHeaderField("Location") };
	}

	private static void signOn(String user) throws Exception {
		String start = get("?cmd=login&userid=" + user + "&pwd=" + user)[2];
		assertTrue(start, start.contains("signed in as " + user));
	}

	@Test
	public void W4_startAndProfilePagesLinkEachOther() throws Exception {
		signOn("VP1");
		String start = get("?cmd=start")[2];
		assertTrue(start, start.contains("href=\"" + web.url("/psc/ps/?cmd=userprofile") + "\""));
		String profile = get("?cmd=userprofile")[2];
		assertTrue(profile, profile.contains("User ID: VP1"));
		assertTrue(profile, profile.contains("href=\"" + web.url("/psc/ps/?cmd=start") + "\""));
	}

	@Test
	public void W5_sessionTimeoutResetAndExpiry() throws Exception {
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
	public void W6_configurationAndLogCommands() throws Exception {
		signOn("VP1");
		String sprop = get("?cmd=viewsprop")[2];
		assertTrue(sprop, sprop.contains("USERID=VP1"));
		assertTrue(get("?cmd=viewconfig")[2].contains("sessionTimeout=1500"));
		String reload = get("?cmd=reloadconfig")[2];
		assertTrue(reload, reload.startsWith("Reload configuration in progress"));
		// the next request loads the site again, and the session goes on
		assertTrue(get("?cmd=start")[2].contains("signed in as VP1"));
		assertTrue(get("?cmd=resetLog")[2].startsWith("Log reset: level"));
	}

	@Test
	public void W7_switchUser() throws Exception {
		signOn("VP1");
		String[] blank = get("?cmd=switchuser&su=PS&sp=PS");
		assertTrue(blank[2], blank[2].contains("This space left blank intentionally"));
		assertTrue(get("?cmd=start")[2].contains("signed in as PS"));
		String[] back = get("?cmd=switchuser&su=VP1&sp=VP1&ruri=%3Fcmd%3Dstart");
		assertEquals("302", back[0]);
		assertTrue(get("?cmd=start")[2].contains("signed in as VP1"));
	}

	@Test
	public void W8_errorPage() throws Exception {
		signOn("VP1");
		String error = get("?cmd=error&crashServerInfo=Server+gone")[2];
		assertTrue(error, error.contains("<p>Server gone</p>"));
	}

	@Test
	public void W9_pingAnswersWithOnePixel() throws Exception {
		signOn("VP1");
		get("EMPLOYEE/HRMS/c/MAINTAIN_SECURITY.USERMAINT.GBL");
		String[] gif = get("psping_result.gif?tot=0.5&brt=0.1&wbt=0.1&apt=0.2&dbt=0.1&PpmStateNum=0");
		assertEquals("image/gif", gif[1]);
		assertTrue(gif[2].startsWith("GIF89a\u0001\u0000\u0001\u0000"));
	}

	@Test
	public void W10_cacheablePagesComeFromTheCache() throws Exception {
		signOn("VP1");
		String script = "EMPLOYEE/HRMS/s/WEBLIB_MENU.ISCRIPT1.FieldFormula.IScript_Menu?menu=1";
		String[] first = get(script), second = get(script);
		assertTrue(first[2], first[2].contains("<p>menu=1</p>"));
		assertEquals(first[2], second[2]);
		assertEquals(first[1], second[1]);
		String page = "EMPLOYEE/HRMS/c/ROLE_MAINT.ROLEDEFN.GBL";
		assertFalse(get(page)[2].equals(get(page)[2]));
		String[] blob = get(page + "?cmd=createblob");
		assertEquals("302", blob[0]);
		assertTrue(blob[3], blob[3].endsWith("?cmd=sendOriginalRequest"));
	}

	@Test
	public void W10_clearListDropsTheSitesCache() throws Exception {
		signOn("VP1");
		// the web server's versions as at its start (the repository of NetSession.getCurrentAppServer)
		MgrRepository.getMgrRepository("//127.0.0.1_9000").resteManagerversions();
		SiteCacheManager site = new SiteCacheManager("ps");
		StringCacheId id = new StringCacheId("W10");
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
