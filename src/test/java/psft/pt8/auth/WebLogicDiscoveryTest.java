/*
 * Runs WebLogicDiscovery against the JNDI context factory named in a system property for this
 * class's tests, and checks the properties it puts into the map it is given. The discover helper
 * sets the server MBean's ListenPort on the platform MBean server and fakes a request whose URI is
 * /psp/ps/. It stores the boolean result under "returned", next to the discovered keys. One test
 * reads the settings from a weblogic.xml under the configPath's WEB-INF. The tests with an empty
 * configPath get them from a loopback request to the listen port, whose Set-Cookie headers give
 * the session cookie.
 */
package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Discovery of the container's settings from its runtime MBeans (stand-in found through JNDI). */
public class WebLogicDiscoveryTest {

	@BeforeClass
	public static void containerJndi() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "container.runtime.RuntimeContextFactory");
	}

	@AfterClass
	public static void noContainerJndi() {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	static HashMap discover(String configPath, int listenPort) throws Exception {
		// Created through its no-argument constructor and used only through the
		// WebProfileDiscovery interface.
		WebProfileDiscovery discovery = (WebProfileDiscovery)Class.forName("psft.pt8.auth.WebLogicDiscovery").newInstance();
		// Discovery reads this port back as PortalHTTPPort and uses it for the loopback probe.
		// Every test sets its own port, so the order in which tests run does not matter.
		ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName("com.bea:Name=myserver,Type=Server"),
				new Attribute("ListenPort", listenPort));
		// Every method except getRequestURI returns null, so the request gives discovery nothing
		// but the URI "/psp/ps/".
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getRequestURI") ? "/psp/ps/" : null);
		Properties cfg = new Properties();
		cfg.setProperty("configPath", configPath);
		HashMap map = new HashMap();
		// The discovered properties and the return value end up in the same map, so a failing
		// assertion can print everything with map.toString().
		map.put("returned", discovery.getServerProperties(request, null, cfg, map));
		return map;
	}

	@Test
	public void listenSettingsAndCookieFromWeblogicXml() throws Exception {
		// Only weblogic.xml is written. The configuration.properties path handed to discover sits
		// two levels below WEB-INF and is never created.
		File webInf = Files.createTempDirectory("site").resolve("PORTAL/WEB-INF").toFile();
		webInf.mkdirs();
		Files.writeString(new File(webInf, "weblogic.xml").toPath(), "<weblogic-web-app><session-descriptor>\n"
				+ "<session-param><param-name>CookieName</param-name><param-value>PORTAL-JSESSIONID</param-value></session-param>\n"
				+ "<session-param><param-name>CookieDomain</param-name><param-value>.Example.COM</param-value></session-param>\n"
				+ "</session-descriptor></weblogic-web-app>");
		HashMap map = discover(webInf + "/psftdocs/ps/configuration.properties", 8080);
		assertEquals(map.toString(), Boolean.TRUE, map.get("returned"));
		assertEquals("mydomain", map.get("ps.discovery.domainName"));
		assertEquals("localhost", map.get("ps.discovery.listenHost"));
		assertEquals("127.0.0.1", map.get("ps.discovery.listenAddress"));
		assertEquals("8080", map.get("PortalHTTPPort"));
		assertEquals("true", map.get("ps.discovery.listenPortEnabled"));
		assertEquals("8443", map.get("ps.discovery.sslListenPort"));
		assertEquals("false", map.get("ps.discovery.sslListenPortEnabled"));
		assertEquals("PORTAL-JSESSIONID", map.get("ps.discovery.sessionCookieName"));
		// The CookieDomain ".Example.COM" is expected back lower-cased, as ".example.com" under
		// AuthTokenDomain.
		assertEquals(".example.com", map.get("AuthTokenDomain"));
		assertEquals("true", map.get("ps.discovery.complete"));
	}

	@Test
	public void sessionCookieFromTheLoopbackProbe() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// server.getURI().getPort().
		Server server = new Server(0);
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) {
				// Only the probe query gets cookies. PS_DISCOVERY=1800 is expected as
				// maxInactiveInterval and JSESSIONID as the cookie name. Every other request is
				// marked handled with an empty answer.
				if ("cmd=PS_DISCOVERY".equals(req.getQueryString())) {
					res.addHeader("Set-Cookie", "PS_DISCOVERY=1800");
					res.addHeader("Set-Cookie", "JSESSIONID=abc; Path=/");
				}
				base.setHandled(true);
			}
		});
		server.start();
		try {
			HashMap map = discover("", server.getURI().getPort());
			assertEquals(map.toString(), Boolean.TRUE, map.get("returned"));
			assertEquals("JSESSIONID", map.get("ps.discovery.sessionCookieName"));
			assertEquals("1800", map.get("ps.discovery.maxInactiveInterval"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void noSessionCookieIsAnError() throws Exception {
		int closed;
		// The socket is opened and closed just to get a port nothing listens on, so the probe's
		// connection fails and no cookie name is found.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		HashMap map = discover("", closed);
		assertEquals(Boolean.FALSE, map.get("returned"));
		assertTrue(map.get("ps.discovery.error").toString().contains("Not able to determine the session cookie settings"));
	}
}
