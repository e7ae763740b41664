/*
 * Keeps client certificates and private keys in an in-memory PKCS12 store, each under type/alias
 * with an empty password. Trust managers check server chains against the given roots, and
 * getKeyManagers copies only the named entry into a fresh store so that only that certificate is
 * offered.
 */
package psft.pt8.pshttp;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

/**
 * A PSKeyStore held in memory, filled from certificates read once from the application server.
 */
public class DisconnectedKeyStoreImpl implements PSKeyStore {
	private static final char[] NO_PASSWORD = new char[0];

	private Vector<X509Certificate> m_rootCerts;
	private KeyStore m_keys;

	public DisconnectedKeyStoreImpl(Vector<X509Certificate> rootCerts) throws Exception {
		m_rootCerts = rootCerts;
		m_keys = KeyStore.getInstance("PKCS12");
		// Loading with a null stream creates an empty store; a KeyStore must be loaded before
		// entries can be set.
		m_keys.load(null, null);
	}

	/** Adds a client certificate (DER) and its private key (PKCS#8 DER) under type and alias. */
	public void addCertificateKey(String type, String alias, byte[] cert, byte[] privKey) throws Exception {
		X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(cert));
		// The key algorithm comes from the certificate's public key, so an RSA certificate decodes
		// its private key as RSA.
		PrivateKey pk = KeyFactory.getInstance(c.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(privKey));
		m_keys.setKeyEntry(type + "/" + alias, pk, NO_PASSWORD, new Certificate[] { c });
	}

	public TrustManager[] getTrustManagers() throws Exception {
		return new TrustManager[] { new RootCaChainVerifier(m_rootCerts) };
	}

	public KeyManager[] getKeyManagers(String type, String alias) throws Exception {
		String name = type + "/" + alias;
		// An unknown type/alias yields null rather than key managers.
		if (!m_keys.isKeyEntry(name))
			return null;
		KeyStore one = KeyStore.getInstance("PKCS12");
		one.load(null, null);
		one.setKeyEntry(name, m_keys.getKey(name, NO_PASSWORD), NO_PASSWORD, m_keys.getCertificateChain(name));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(one, NO_PASSWORD);
		return kmf.getKeyManagers();
	}
}
