/*
 * Runs Network against a local HTTP server that records the PSTimeout request header and sends the
 * posted bytes back only for /monitor/9, answering 404 with no body on any other path. The one
 * test checks a round trip, the timeout header, refusal of a reply whose class lies outside the
 * allowed names, and the error raised on a 404.
 */
package com.drarirex.pt.ppm.agent;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.drarirex.pt.ppm.api.IPSPerfTest;
import com.drarirex.pt.ppm.common.ConfigState;
import com.sun.net.httpserver.HttpServer;

public class NetworkTest {
	HttpServer server;
	String base;
	String timeoutHeader;

	@Before
	public void startMonitor() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes the posted object on /monitor/9, 404 elsewhere
		server.createContext("/", x -> {
			timeoutHeader = x.getRequestHeaders().getFirst("PSTimeout");
			byte[] body = x.getRequestBody().readAllBytes();
			boolean ok = x.getRequestURI().getPath().equals("/monitor/9");
			// A length of -1 tells HttpServer that no body follows.
			x.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
			if (ok)
				try (OutputStream os = x.getResponseBody()) {
					os.write(body);
				}
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/monitor";
	}

	@After
	public void stopMonitor() {
		server.stop(0);
	}

	@Test
	public void postsSerializedObjectsAndReadsTheReply() throws Exception {
		Network n = new Network(base, 30000, null, null, null, IPSPerfTest.LOG, null, -1);
		n.setUrl(base + "/9");
		ConfigState c = new ConfigState();
		c.m_nFilter = 5;
		assertEquals(c, n.sendObject(c));
		assertEquals("30000", timeoutHeader);

		try {
			// "javax.management" does not start with "java.", so the echoed reply is expected to
			// be refused.
			n.sendObject(new javax.management.ObjectName("other:type=reply"));
			fail("a reply of a class that is not the monitor's is read");
		} catch (java.io.InvalidClassException x) {
		}

		n.setUrl(base + "/10");
		try {
			n.sendObject(c);
			fail();
		} catch (IOException x) {
			assertTrue(x.getMessage(), x.getMessage().contains("404"));
		}
	}
}
