package psft.pt8.pshttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * One HTTP exchange: set the method and headers, send the body, then read the response. The
 * PSTimeout header (milliseconds) is also the connect and read timeout.
 */
public class PSHttp {
	private HttpURLConnection m_conn;
	private PrintStream m_debug;

	PSHttp(URL url, Proxy proxy, SSLContext ssl, PrintStream debug) throws IOException {
		// With no proxy, the platform's default proxy selection applies.
		m_conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		// The context is applied to https connections only; plain http ignores it.
		if (ssl != null && m_conn instanceof HttpsURLConnection)
			((HttpsURLConnection) m_conn).setSSLSocketFactory(ssl.getSocketFactory());
		m_debug = debug;
	}

	public void setRequestMethod(String method) throws IOException {
		m_conn.setRequestMethod(method);
	}

	public void setRequestProperty(String name, String value) {
		m_conn.setRequestProperty(name, value);
		if ("PSTimeout".equals(name)) {
			// The value must be an int number of milliseconds, or this throws after the header is
			// already set. "30000" gives 30 s for both the connect and read timeouts; 0 means no
			// timeout.
			m_conn.setConnectTimeout(Integer.parseInt(value));
			m_conn.setReadTimeout(Integer.parseInt(value));
		}
	}

	/** A body without a Content-Type goes as octet-stream, so that no server parses it as a form. */
	public void send(byte[] data) throws IOException {
		// Only filled in when the caller set no Content-Type before send.
		if (m_conn.getRequestProperty("Content-Type") == null)
			m_conn.setRequestProperty("Content-Type", "application/octet-stream");
		// Needed before getOutputStream. With output on, a GET goes out as POST.
		m_conn.setDoOutput(true);
		OutputStream os = m_conn.getOutputStream();
		os.write(data);
		// Closing ends the body; read the response only after this.
		os.close();
	}

	public int getResponseCode() throws IOException {
		// Sends the request if it has not gone yet.
		int code = m_conn.getResponseCode();
		if (m_debug != null)
			m_debug.println("PSHttp: " + m_conn.getRequestMethod() + " " + m_conn.getURL() + " -> " + code + " " + m_conn.getResponseMessage());
		return code;
	}

	public String getResponseMessage() throws IOException {
		return m_conn.getResponseMessage();
	}

	/** The response body, also for an error status. */
	public InputStream getCurrentInputStream() throws IOException {
		// getInputStream throws for these codes, so the error stream is used; when it is absent,
		// an empty stream is used.
		if (m_conn.getResponseCode() >= 400) {
			InputStream err = m_conn.getErrorStream();
			return (err != null) ? err : InputStream.nullInputStream();
		}
		return m_conn.getInputStream();
	}

	public byte[] getContent() throws IOException {
		InputStream in = getCurrentInputStream();
		try {
			return in.readAllBytes();
		} finally {
			// Closed even when reading fails.
			in.close();
		}
	}

	public void disconnect() {
		// No reads from this connection after this.
		m_conn.disconnect();
	}
}
