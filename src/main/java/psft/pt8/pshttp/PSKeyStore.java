package psft.pt8.pshttp;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Certificates for SSL connections: the trusted root certificates and the client certificate keys,
 * kept by type (e.g. "NODE") and alias.
 */
public interface PSKeyStore {
	/**
	 * The trust managers made from the trusted root certificates; they check the chain the peer
	 * sends.
	 */
	TrustManager[] getTrustManagers() throws Exception;

	/** the key managers for the client certificate key type/alias, or null when there is none */
	KeyManager[] getKeyManagers(String type, String alias) throws Exception;
}
