/*
 * Tests the monitor and ppmi servlets end to end. start runs the webapp as a WebLogic container,
 * copies the application-server files so they point at it, starts that server on port 9000, and
 * opens a loopback listener whose posted notificationSets pile up in received. Agents post
 * serialized objects to /monitor/ps, PPMI clients post XML envelopes to /ppmi/ps, and receive
 * polls what the listener collected. Methods run in name order and share the servers and all
 * registrations, so a later test also sees listeners and agents from earlier ones.
 */
package com.drarirex.pt.ppm.monitor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Attribute;
import javax.management.ObjectName;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.common.PPMIClientInfo;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import appserver.AppServer;
import container.runtime.RuntimeBean;
import container.runtime.RuntimeContextFactory;
import psft.pt8.WebTestServer;

/**
 * The monitor and ppmi servlets in the webapp, against the application-server stand-in (its
 * PpmMonSvc data pointed at this webapp), with a listener that PPMI clients post to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorTest {
	/**
	 * A ClassRule keeps one folder for the whole class, holding the rewritten application-server
	 * files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static WebTestServer web;
	static AppServer app;
	static HttpServer listener;
	/** the notificationSets that the listener received */
	static final List<String> received = new CopyOnWriteArrayList<String>();

	static final IPSPerfLogger LOG = new IPSPerfLogger() {
		public void log(String msg) { System.err.println(msg); }
		public void log(String msg, Exception e) { System.err.println(msg + " " + e); }
		public void trace(String msg) {}
		public boolean isTracing() { return false; }
	};

	@BeforeClass
	public static void start() throws Exception {
		// The naming factory property is set before the webapp starts, following the same steps as
		// WebTestServer.startWebLogic.
		System.setProperty("java.naming.factory.initial", RuntimeContextFactory.class.getName());
		web = new WebTestServer("WebLogic Server 12.2.1");
		new RuntimeContextFactory().getInitialContext(null);
		// The Jetty port is only known after start, so it is written into the server MBean's
		// ListenPort afterwards.
		ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName(RuntimeBean.SERVER),
			new Attribute("ListenPort", web.port()));
		Path dir = tmp.getRoot().toPath();
		for (Path f : Files.newDirectoryStream(Paths.get("stubs/appserver")))
			Files.write(dir.resolve(f.getFileName()), new String(Files.readAllBytes(f), "UTF-8")
					.replace("http://127.0.0.1:8080", web.url("")).getBytes("UTF-8"));
		app = new AppServer(9000, dir).start();
		listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each body is stored as UTF-8 and answered 200 with length -1, meaning no response body
		// follows.
		listener.createContext("/", x -> {
			received.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		listener.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Clears the naming property and stops the listener, the webapp and the application
		// server.
		System.clearProperty("java.naming.factory.initial");
		listener.stop(0);
		web.stop();
		app.close();
	}

	/** code, body, Set-Cookie */
	static String[] post(String path, byte[] body, String cookie, String... headers) throws Exception {
		// Extra headers arrive as name, value pairs, read two at a time. The result holds the
		// code, the body as ISO-8859-1 so that each byte maps to one char and can be turned back
		// into bytes, and Set-Cookie.
		HttpURLConnection con = (HttpURLConnection) new URL(web.url(path)).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		for (int i = 0; i < headers.length; i += 2)
			con.setRequestProperty(headers[i], headers[i + 1]);
		try (OutputStream os = con.getOutputStream()) {
			os.write(body);
		}
		int code = con.getResponseCode();
		// For status 400 and above, HttpURLConnection.getInputStream throws, so the body is read
		// from the error stream instead.
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return new String[] { "" + code, out.toString("ISO-8859-1"), con.getHeaderField("Set-Cookie") };
	}

	/**
	 * The user name is always PS; only the password varies, and "x" is used to provoke error 10.
	 */
	static byte[] envelope(String password, String request) throws Exception {
		return ("<?xml version=\"1.0\"?><Envelope><Header><omiHeader><version>1.0</version><user name=\"PS\" password=\""
				+ password + "\"/></omiHeader></Header><Body>" + request + "</Body></Envelope>").getBytes("UTF-8");
	}

	static String[] ppmi(String request, String cookie, String... headers) throws Exception {
		return post("/ppmi/ps", envelope("PS", request), cookie, headers);
	}

	/** a PPMI session: the pscolid cookie that getRootObject sets */
	static String session() throws Exception {
		String[] r = ppmi("<getRootObject/>", null);
		assertTrue(r[1], r[1].contains("omi.wm.Root:name=Root"));
		// Keeps the name=value part before the first ';'; the value is the client ID that
		// handlersAnswerTheirRequests looks up later.
		return r[2].split(";")[0];
	}

	static String listen(String cookie, String path) throws Exception {
		// Registers the loopback listener URL plus path, with startSerial 0, maxBatch 50 and a
		// group named after the path, so each test's registration can be told apart by path.
		return ppmi("<registerNotificationListener><listener>http://127.0.0.1:" + listener.getAddress().getPort() + path
				+ "</listener><startSerial>0</startSerial><maxBatch>50</maxBatch><loadbalance><groupName>g" + path
				+ "</groupName></loadbalance></registerNotificationListener>", cookie)[1];
	}

	/**
	 * A reply other than 200 is returned as its Integer status, so callers can compare it with a
	 * number such as 404; otherwise the reply is deserialized.
	 */
	static Object agentPost(Object o) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new ObjectOutputStream(b).writeObject(o);
		HttpURLConnection con = (HttpURLConnection) new URL(web.url("/monitor/ps")).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.getOutputStream().write(b.toByteArray());
		if (con.getResponseCode() != 200)
			return con.getResponseCode();
		return new ObjectInputStream(con.getInputStream()).readObject();
	}

	/** a notificationSet that holds the text, waiting for it up to ms; null if none came */
	static String receive(String text, long ms) throws Exception {
		// Checks every 100 ms until the deadline, scanning all sets received so far, including
		// those from earlier tests.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100))
			for (String s : received)
				if (s.contains(text))
					return s;
		return null;
	}

	@Test
	public void agentRegistersAndFlushesToTheListenerAndTheConsoleShowsIt() throws Exception {
		RegistrationInfo info = new RegistrationInfo(web.url("/monitor/ps"), "STANDIN-0001", "PSDB", "8.49", 1,
				"WEBSERVER", false, "1", "web9:80:443", "-1", "/ps");
		// An agent registration is answered 404 while no PPMI listener is registered.
		assertEquals("no listener yet", 404, agentPost(info));
		String cookie = session();
		assertTrue(listen(cookie, "/w16").contains("omiSuccess"));

		RegistrationResponse r = (RegistrationResponse) agentPost(info);
		// The reply carries a positive agent ID, echoes the system ID and holds the configuration:
		// filter 5 and user trace on.
		assertTrue(r.m_nID > 0);
		assertEquals("STANDIN-0001", r.m_sMonitorSystemID);
		assertEquals(5, r.m_config.m_nFilter);
		assertTrue(r.m_config.m_bUserTrace);

		IPSPerf perf = IPSPerf.init(web.url("/monitor/ps"), "STANDIN-0001", "PSDB", "8.49", 1, "WEBSERVER", false, "2",
				"web16:80:443", "-1", "/ps", 0, LOG, null, null, "PerfMon", null);
		// Waits at most 10 s (100 rounds of 100 ms) for the background registration to apply that
		// configuration.
		for (int i = 0; i < 100 && !perf.getTraceEnabled(); i++)
			Thread.sleep(100);           // registered: the configuration (user trace on) is applied
		IPSPerfEvent ev = perf.newEvent(1, 600, 4);
		ev.send(null, "w16 ping");
		String set = receive("w16 ping", 20000);
		assertTrue(set, set.contains("eventID=\"600\""));

		// A wrong password returns the "Invalid PPMConsole" page; the right one, posted as a form,
		// lists listener /w16 and the system, and its session cookie opens the console page.
		assertTrue(post("/monitor/ps?cmd=", "password=wrong".getBytes(), null)[1].contains("Invalid PPMConsole"));
		String[] console = post("/monitor/ps?cmd=", "password=PPMCONSOLE".getBytes(), null,
				"Content-Type", "application/x-www-form-urlencoded");
		assertTrue(console[1], console[1].contains("/w16") && console[1].contains("STANDIN-0001"));
		String page = WebTestServer.get(web.url("/monitor/ps?cmd="), console[2].split(";")[0])[1];
		assertTrue(page, page.contains("PPMConsole: site ps"));
	}

	@Test
	public void handlersAnswerTheirRequests() throws Exception {
		// A bad envelope password yields error 10, and a call without the session cookie yields
		// error 101.
		assertTrue(post("/ppmi/ps", envelope("x", "<getRootObject/>"), null)[1].contains("<error number=\"10\">"));
		String cookie = session();
		assertTrue(ppmi("<pingFromListener/>", null)[1].contains("<error number=\"101\">"));
		assertTrue(ppmi("<pingFromListener/>", cookie)[1].contains("omiSuccess"));
		assertTrue(ppmi("<registerNotificationInterest/>", cookie)[1].contains("omiSuccess"));
		// startSerial 1 is rejected with error 200, and the listener "nourl" with error 30.
		assertTrue(ppmi("<registerNotificationListener><listener>http://x</listener><startSerial>1</startSerial>"
				+ "<maxBatch>5</maxBatch></registerNotificationListener>", cookie)[1].contains("number=\"200\""));
		assertTrue(ppmi("<registerNotificationListener><listener>nourl</listener><startSerial>0</startSerial>"
				+ "<maxBatch>5</maxBatch></registerNotificationListener>", cookie)[1].contains("number=\"30\""));
		assertTrue(listen(cookie, "/w17").contains("omiSuccess"));

		// The unknown metric 99 does not keep the other transaction, event, metric and context
		// descriptions out of the answer.
		String d = ppmi("<getObjectDescriptions><transaction setID=\"1\" transID=\"101\"/><event setID=\"1\" eventID=\"600\"/>"
				+ "<metric id=\"3\"/><context id=\"6\"/><metric id=\"99\"/></getObjectDescriptions>", cookie)[1];
		assertTrue(d, d.contains("objectDescriptionSet") && d.contains("PIA Request") && d.contains("PSPing")
				&& d.contains("Duration in ms") && d.contains("Application server service name"));

		// The agentID "*" is accepted, while "x" returns error 200.
		assertTrue(ppmi("<notifyAgentStateChange><agentID>*</agentID><systemID>STANDIN-0001</systemID>"
				+ "</notifyAgentStateChange>", cookie)[1].contains("omiSuccess"));
		assertTrue(ppmi("<notifyAgentStateChange><agentID>x</agentID><systemID>STANDIN-0001</systemID>"
				+ "</notifyAgentStateChange>", cookie)[1].contains("number=\"200\""));
		assertTrue(ppmi("<notifyMonitorStateChange/>", cookie)[1].contains("omiSuccess"));
		assertEquals("200", ppmi("<enableNamedUserTrace/>", cookie)[0]);

		// a peer monitor (another prefix) of the same system
		String[] peer = { "PSMEMID", "77", "PSSYSID", "STANDIN-0001" };
		// A peer that sends PSMEMID and PSSYSID headers but no cookie gets 404 for syncRequest.
		assertEquals("404", ppmi("<syncRequest><monitorHash>0</monitorHash><clientHash>0-0</clientHash></syncRequest>",
				null, peer)[0]);
		String id = cookie.split("=")[1];
		String[] set = ppmi("<requestCollatorSet/>", null, peer);
		// The requestCollatorSet body is a serialized List of PPMIClientInfo, rebuilt from the
		// ISO-8859-1 text, and must hold this session's client with its /w17 listener.
		List clients = (List) new ObjectInputStream(new java.io.ByteArrayInputStream(set[1].getBytes("ISO-8859-1"))).readObject();
		boolean found = false;
		for (Object c : clients)
			found |= ((PPMIClientInfo) c).id.equals(id) && ((PPMIClientInfo) c).listener.endsWith("/w17");
		assertTrue(found);
		// A peer naming another system ID gets status 500.
		assertEquals("500", ppmi("<requestCollatorSet/>", null, "PSMEMID", "77", "PSSYSID", "OTHER")[0]);

		assertTrue(ppmi("<cancelNotificationInterest/>", cookie)[1].contains("omiSuccess"));
		// After cancelNotificationInterest, the "ps" client manager no longer knows the session's
		// ID.
		assertNull(PPMIClientManager.get("ps").getKnownClient(id));
	}

	/** psping_result.gif after a page sends the PSPing event (600) with the user and session. */
	@Test
	public void pscPingSendsItsEvent() throws Exception {
		assertTrue(listen(session(), "/w9").contains("omiSuccess"));
		// A cookie manager that accepts all cookies keeps the psc login session across the GETs,
		// and finally resets the default so later tests send no cookies.
		java.net.CookieHandler.setDefault(new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL));
		try {
			WebTestServer.get(web.url("/psc/ps/?cmd=login&userid=VP1&pwd=VP1"), null);
			String set = null;
			// Retries up to 40 rounds, loading a page and psping_result.gif each time, then waits
			// 500 ms for a set that contains "VP1;".
			for (int i = 0; i < 40 && set == null; i++) {
				WebTestServer.get(web.url("/psc/ps/EMPLOYEE/HRMS/c/ROLE_MAINT.ROLEDEFN.GBL"), null);
				WebTestServer.get(web.url("/psc/ps/psping_result.gif?tot=1&brt=0.25&PpmStateNum=0"), null);
				set = receive("VP1;", 500);
			}
			assertTrue(set, set != null && set.contains("eventID=\"600\""));
		} finally {
			java.net.CookieHandler.setDefault(null);
		}
	}

	@Test
	public void pscRequestsReachTheListenerThroughTheWebServersAgents() throws Exception {
		assertTrue(listen(session(), "/w18").contains("omiSuccess"));
		String set = null;
		// psc starts its agents on the first request; they register in the background, and what
		// they measure before is not reported
		for (int i = 0; i < 40 && set == null; i++) {
			// The unique query text pscw18 is what receive looks for in the forwarded transaction.
			WebTestServer.get(web.url("/psc/ps/?cmd=login&pscw18"), null);
			set = receive("pscw18", 500);
		}
		assertTrue(set, set != null && set.contains("transID=\"101\""));
		// the web server's domain monitor, started with psc's agent, reports its resources (event 150)
		assertNotNull(receive("eventID=\"150\"", 15000));
	}
}
