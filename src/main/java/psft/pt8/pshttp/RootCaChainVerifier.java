/*
 * Trusts a peer chain by delegating to the platform's default trust manager, which is built over a
 * fresh in-memory key store holding only the given roots. Because of this, no system trust store
 * is consulted.
 */
package psft.pt8.pshttp;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain only when it verifies up to one of the given root certificates.
 */
public class RootCaChainVerifier implements X509TrustManager {
	private X509TrustManager m_tm;

	public RootCaChainVerifier(Vector<X509Certificate> rootCerts) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream creates an empty store; setting entries before any load
		// throws KeyStoreException.
		ks.load(null, null);
		for (int i = 0; i < rootCerts.size(); i++)
			ks.setCertificateEntry("root" + i, rootCerts.get(i));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		// The cast relies on the default factory returning an X509 trust manager first.
		m_tm = (X509TrustManager) tmf.getTrustManagers()[0];
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		m_tm.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		m_tm.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return m_tm.getAcceptedIssuers();
	}
}
