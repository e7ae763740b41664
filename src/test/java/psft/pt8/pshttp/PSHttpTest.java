/*
 * Checks that a PSHttp built by PSHttpFactory presents the client certificate and trusts only the
 * roots of the PSKeyStore it is given. A JDK HttpsServer on a free loopback port demands client
 * authentication and answers every request with 503 and a four-byte body. keyPair makes fresh
 * self-signed keys with keytool in a temporary folder. The first request trusts the server's own
 * certificate and must complete. The second uses a store whose only root is an unrelated
 * certificate, and it must fail with an SSLException.
 */
package psft.pt8.pshttp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class PSHttpTest {
	/**
	 * TemporaryFolder deletes the generated keystore files after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a self-signed key pair for 127.0.0.1, made by the JDK's keytool */
	KeyStore keyPair(String name) throws Exception {
		File f = new File(tmp.getRoot(), name + ".p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k", "-keyalg", "EC",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", f.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// keytool exits with 0 only when it has written the keystore, so any other code stops the
		// test here instead of at load.
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(f), "secret".toCharArray());
		return ks;
	}

	@Test
	public void httpsTrustsOnlyTheGivenRootsAndSendsTheNodeCertificate() throws Exception {
		KeyStore ks = keyPair("node");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The one self-signed key pair is both the server identity and its only trust anchor, so
		// the only client certificate the server can accept is this same one.
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// the server needs a client certificate signed by its own key
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters p) {
				// Starting from the context defaults keeps its protocols and cipher suites;
				// needClientAuth makes the handshake fail if the client sends no certificate.
				SSLParameters sp = ctx.getDefaultSSLParameters();
				sp.setNeedClientAuth(true);
				p.setSSLParameters(sp);
			}
		});
		server.createContext("/", x -> {
			// The request body is drained before the reply. The length of 4 matches the four bytes
			// written after it.
			x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(503, 4);
			x.getResponseBody().write("busy".getBytes());
			x.close();
		});
		server.start();
		// Port 0 at creation lets the system choose a free port, which is read back here.
		String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/monitor";
		X509Certificate cert = (X509Certificate) ks.getCertificate("k");
		try {
			PSHttpFactory fac = new PSHttpFactory();
			fac.setKeyStore(keyStore(cert, cert, (PrivateKey) ks.getKey("k", "secret".toCharArray())));
			// Called after each setKeyStore, with the same names that keyStore registered the
			// certificate and key under.
			fac.setCertificateKey("NODE", "PerfMon", null);
			PSHttp http = fac.create(url);
			http.setRequestMethod("POST");
			http.send(new byte[] { 1 });
			// A 503 reply still ends the exchange normally: the code and body are expected to be
			// readable, not to raise an exception.
			assertEquals(503, http.getResponseCode());
			assertEquals("busy", new String(http.getContent()));

			KeyStore other = keyPair("other");
			// The client certificate and key are unchanged, but the only trusted root is now the
			// other key pair's certificate, which did not issue the server's certificate.
			fac.setKeyStore(keyStore((X509Certificate) other.getCertificate("k"), cert, (PrivateKey) ks.getKey("k", "secret".toCharArray())));
			fac.setCertificateKey("NODE", "PerfMon", null);
			try {
				fac.create(url).send(new byte[] { 1 });
				fail("server certificate from an unknown root was trusted");
			} catch (javax.net.ssl.SSLException x) {
			}
		} finally {
			// Stopping in finally releases the port even after a failed assertion; a delay of 0
			// stops at once.
			server.stop(0);
		}
	}

	/**
	 * Builds a DisconnectedKeyStoreImpl that trusts just root and holds cert with key under
	 * NODE/PerfMon, both passed as their getEncoded byte forms.
	 */
	static PSKeyStore keyStore(X509Certificate root, X509Certificate cert, PrivateKey key) throws Exception {
		Vector<X509Certificate> roots = new Vector<X509Certificate>();
		roots.add(root);
		DisconnectedKeyStoreImpl ks = new DisconnectedKeyStoreImpl(roots);
		ks.addCertificateKey("NODE", "PerfMon", cert.getEncoded(), key.getEncoded());
		return ks;
	}
}
