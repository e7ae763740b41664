package psft.pt8;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import appserver.AppServer;
import container.runtime.RuntimeBean;
import container.runtime.RuntimeContextFactory;

/** Runs src/main/webapp in an embedded Jetty on a free loopback port, as `mvn jetty:run` does. */
public class WebTestServer {
	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);

	public WebTestServer() throws Exception {
		this(null);
	}

	/** With serverInfo, the webapp sees that container name (as discovery reads it). */
	public WebTestServer(final String serverInfo) throws Exception {
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext app = (serverInfo == null) ? new WebAppContext("src/main/webapp", "/")
			: new WebAppContext("src/main/webapp", "/") {
				{
					_scontext = new Context() {
						public String getServerInfo() {
							return serverInfo;
						}
					};
				}
			};
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
	}

	/** The application-server stand-in on 127.0.0.1:9000, where the site "ps" points; another run may hold the port for a while. */
	public static AppServer startAppServer() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new AppServer(9000, Paths.get("stubs/appserver")).start();
			} catch (java.net.BindException e) {
				if (i == 60)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	/** The webapp as a WebLogic container, so discovery runs, with the naming stand-in that tells its port. */
	public static WebTestServer startWebLogic() throws Exception {
		System.setProperty("java.naming.factory.initial", RuntimeContextFactory.class.getName());
		WebTestServer web = new WebTestServer("WebLogic Server 12.2.1");
		new RuntimeContextFactory().getInitialContext(null);
		ManagementFactory.getPlatformMBeanServer().setAttribute(new ObjectName(RuntimeBean.SERVER),
			new Attribute("ListenPort", web.port()));
		return web;
	}

	public int port() {
		return connector.getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + connector.getLocalPort() + path;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Undoes startWebLogic and the tests' cookie handler, and closes the stand-in. */
	public void stopWebLogic(AppServer appServer) throws Exception {
		java.net.CookieHandler.setDefault(null);
		System.clearProperty("java.naming.factory.initial");
		stop();
		appServer.close();
	}

	/** A GET with an optional Cookie header; the answer is the status line's code and the body. */
	public static String[] get(String url, String cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0");
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(body);
		String setCookie = con.getHeaderField("Set-Cookie");
		return new String[] { String.valueOf(code), body.toString("UTF-8"), setCookie };
	}

	/** A request that follows no redirect, a POST of body when there is one; the answer is the code, Location, body and Content-Disposition. */
	public static String[] send(String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setInstanceFollowRedirects(false);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			con.getOutputStream().write(body);
		}
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
		return new String[] { String.valueOf(code), con.getHeaderField("Location"), text,
			con.getHeaderField("Content-Disposition") };
	}
}
