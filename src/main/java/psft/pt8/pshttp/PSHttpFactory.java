package psft.pt8.pshttp;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

/**
 * Makes PSHttp connections with the settings given once: an HTTP proxy, and for https the trusted
 * roots of a PSKeyStore and one of its client certificates.
 */
public class PSHttpFactory {
	/**
	 * Static, so it is shared by every factory and affects all connections created later.
	 */
	private static PrintStream g_debug = null;

	private Proxy m_proxy = null;
	private PSKeyStore m_keystore = null;
	private KeyManager[] m_keyManagers = null;
	private SSLContext m_ssl = null;

	/** Where each connection reports its request and response line; null for none. */
	public static void setDebugStream(PrintStream debug) {
		g_debug = debug;
	}

	public void setProxy(String host, int port) {
		m_proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	public synchronized void setKeyStore(PSKeyStore keystore) {
		m_keystore = keystore;
		// Cleared so that the next create builds a context from the new store.
		m_ssl = null;
	}

	/** Sends the client certificate kept under type and alias; the password is not needed for keys held in memory. */
	public synchronized void setCertificateKey(String type, String alias, String password) throws Exception {
		// setKeyStore must have been called first. An unknown type or alias gives null, which
		// sends no client certificate of its own.
		m_keyManagers = m_keystore.getKeyManagers(type, alias);
		m_ssl = null;
	}

	public PSHttp create(String url) throws IOException {
		// A new proxy or store applies only to connections created after it is set.
		return new PSHttp(new URL(url), m_proxy, getSSLContext(), g_debug);
	}

	private synchronized SSLContext getSSLContext() throws IOException {
		// Without a key store the context is null, and PSHttp keeps the default socket factory.
		if (m_ssl == null && m_keystore != null) {
			try {
				SSLContext ssl = SSLContext.getInstance("TLS");
				// A null random source means the default one.
				ssl.init(m_keyManagers, m_keystore.getTrustManagers(), null);
				// Kept only after init succeeds, so a failure is retried on the next create.
				m_ssl = ssl;
			} catch (Exception x) {
				throw new IOException("SSL setup failed: " + x.getMessage(), x);
			}
		}
		return m_ssl;
	}
}
