/*
 * Runs IBMDiscovery through the WebProfileDiscovery interface against the profiles under stubs/was
 * and checks what it writes into the map. Before each test ConfigRepository is reset and
 * was.install.root is set. discover then sets or clears profile.name, loads the class by name, and
 * stores the boolean from getServerProperties under "returned" beside the discovered keys.
 */
package psft.pt8.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.management.configservice.ConfigRepository;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.junit.Before;
import org.junit.Test;

/** Discovery of the container's settings through the admin client stand-in, or its local config service. */
public class IBMDiscoveryTest {

	@Before
	public void freshConfiguration() {
		ConfigRepository.reset();
		System.setProperty("was.install.root", "stubs/was");
	}

	/** A servlet context that names its server and application as the container does. */
	static ServletContext context(String server) {
		// The proxy answers only getAttribute: the host attribute gives the server name, the
		// application-name attribute gives "PORTAL", and every other call returns null.
		return (ServletContext)Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class[] {ServletContext.class},
				(proxy, method, args) -> !method.getName().equals("getAttribute") ? null
						: args[0].equals("com.ibm.websphere.servlet.application.host") ? server
						: args[0].equals("com.ibm.websphere.servlet.enterprise.application.name") ? "PORTAL" : null);
	}

	static HashMap discover(String profile, String server) throws Exception {
		// A null profile clears the property, which is how errorsGoToTheMap reaches the
		// "profile.name ... not set" error.
		if (profile == null)
			System.clearProperty("profile.name");
		else
			System.setProperty("profile.name", profile);
		HashMap map = new HashMap();
		// as WebProfile loads it: "psft.pt8.auth." + the first token of the server info + "Discovery"
		WebProfileDiscovery discovery = (WebProfileDiscovery)Class.forName("psft.pt8.auth.IBMDiscovery").newInstance();
		map.put("returned", discovery.getServerProperties(null, context(server), new Properties(), map));
		return map;
	}

	static void assertDiscovered(HashMap map) {
		// The map's text is the failure message, so a miss shows every key that discovery wrote.
		assertEquals(map.toString(), Boolean.TRUE, map.get("returned"));
		assertEquals("true", map.get("ps.discovery.complete"));
		assertEquals("server1", map.get("ps.discovery.JVMID"));
		assertEquals("DefaultCell01", map.get("ps.discovery.domainName"));
		assertEquals("9080", map.get("ps.discovery.listenPort"));
		assertEquals("9080", map.get("PortalHTTPPort"));
		assertEquals("9443", map.get("ps.discovery.sslListenPort"));
		assertEquals("JSESSIONID", map.get("ps.discovery.sessionCookieName"));
		assertEquals("", map.get("AuthTokenDomain"));
		assertEquals("1800", map.get("ps.discovery.maxInactiveInterval"));
	}

	@Test
	public void throughTheAdminClient() throws Exception {
		assertDiscovered(discover("AppSrv01", "server1"));
	}

	@Test
	public void throughTheLocalConfigServiceWhenNoConnectorAnswers() throws Exception {
		// AppSrv02's wsadmin.properties names a SOAP port that no server listens on
		assertDiscovered(discover("AppSrv02", "server1"));
		// After the local config service is used, com.ibm.ws.management.standalone is left as
		// "false".
		assertEquals("false", System.getProperty("com.ibm.ws.management.standalone"));
	}

	@Test
	public void errorsGoToTheMap() throws Exception {
		HashMap map = discover(null, "server1");
		assertEquals(Boolean.FALSE, map.get("returned"));
		assertTrue(map.get("ps.discovery.error").toString().contains("profile.name Java System Property not set"));
		// AppSrv02 with the unknown server9 makes the local lookup fail: false is returned, no
		// complete key is written, and the error text is stored.
		map = discover("AppSrv02", "server9");
		assertEquals(Boolean.FALSE, map.get("returned"));
		assertFalse(map.containsKey("ps.discovery.complete"));
		assertEquals("IBMDiscovery: Exception retrieving server configurations using ConfigServiceProxy in local JVM mode",
				map.get("ps.discovery.error"));
	}
}
