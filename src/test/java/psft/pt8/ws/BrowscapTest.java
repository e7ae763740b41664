/*
 * Checks Browscap's user-agent lookup for each site. Before the tests run,
 * PSAuthenticator.initConfiguration is given dynamic proxies for ServletConfig and ServletContext.
 * With them, getRealPath resolves against src/main/webapp, the configDir parameter is
 * WEB-INF/psftdocs, and other calls return null. Each test builds site properties holding only
 * psHome, then calls processBrowscap and reads the detected type, version, platform and Trident
 * version. processBrowscap returns an empty string on success and a message otherwise.
 */
package psft.pt8.ws;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Properties;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import org.junit.BeforeClass;
import org.junit.Test;
import psft.pt8.auth.PSAuthenticator;

/** Browscap reads the site's browscap table (WEB-INF/psftdocs/ps/browscap) from the site cache. */
public class BrowscapTest {

	/**
	 * The site cache read as psc's init reads it (the same sites, as the cache is shared), from the
	 * configDir of web.xml in the webapp's folder.
	 */
	@BeforeClass
	public static void loadSites() {
		// Only getRealPath is answered, with the absolute path of the file under src/main/webapp;
		// every other context method returns null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
			new Class[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getRealPath")
				? new File("src/main/webapp", (String) args[0]).getAbsolutePath() : null);
		// Apart from getServletContext, each call is answered by its first argument: configDir
		// maps to WEB-INF/psftdocs and any other name maps to null.
		PSAuthenticator.initConfiguration((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
			new Class[] { ServletConfig.class }, (proxy, method, args) -> method.getName().equals("getServletContext")
				? context : "configDir".equals(args[0]) ? "WEB-INF/psftdocs" : null));
	}

	private static Properties site(String psHome) {
		Properties p = new Properties();
		p.setProperty("psHome", psHome);
		return p;
	}

	@Test
	public void browserFromTheTable() {
		Browscap b = new Browscap();
		// The empty return marks a match in the /ps_1 table; the getters below then hold what was
		// read from the agent.
		assertEquals("", b.processBrowscap(site("/ps_1"),
			"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)", null));
		assertEquals("IE", b.getBrowserType());
		assertEquals("8.0", b.getBrowserVersion());
		assertEquals("WINNT", b.getBrowserPlatform());
		assertEquals("4.0", b.getIETridentVersion());
		// A fresh Browscap for each agent keeps values from the previous lookup out of the next
		// checks.
		b = new Browscap();
		b.processBrowscap(site("/ps"), "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0", null);
		assertEquals("FIREFOX", b.getBrowserType());
		assertEquals("UX_LINUX", b.getBrowserPlatform());
	}

	@Test
	public void siteWithoutTableAndAgentMissing() {
		Browscap b = new Browscap();
		// A psHome without a table yields this message and leaves the type at Others; a null agent
		// gets its own message.
		assertEquals("Browscap.properties file does not exist", b.processBrowscap(site("/nosite"), "Mozilla/5.0 (Windows)", null));
		assertEquals("Others", b.getBrowserType());
		assertEquals("<b>Missing User-Agent header in request.", b.processBrowscap(site("/ps"), null, null));
	}
}
