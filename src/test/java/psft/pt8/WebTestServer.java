package psft.pt8;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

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

	public int port() {
		return connector.getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + connector.getLocalPort() + path;
	}

	public void stop() throws Exception {
		server.stop();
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
}
