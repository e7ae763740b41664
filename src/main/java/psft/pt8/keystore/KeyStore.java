package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.NetSession;

/**
 * Class to access a collection of certificates, both root certificates and client certs,
 * retrieved through a NetSession.
 *
 */
public class KeyStore implements KeyStoreConstants {

	private NetSession m_session = null;
	private X509CertificateCollection m_certificates = null;
	
	public KeyStore(NetSession session) {
		m_session = session;
		// Created once; every root certificate request refills this same collection, so
		// getCertificates() always returns the same object.
		m_certificates = new X509CertificateCollection();

	}
	
	/**
	 * Returns the certificate collection held by this keystore.
	 * @return collection of X509Certificate objects as retrieved from the Application Server.
	 */
	public X509CertificateCollection getCertificates() {
		return m_certificates;
	}
	
	/**
	 * Retrieve all (if any) root certificates.
	 * @return collection of X509Certificate objects as retrieved from the Application Server.
	 */
	public X509CertificateCollection getRootCertificates(){
		if (m_session == null) return null;
		try{
			// The service writes the root certificates straight into this keystore's collection in
			// deserializeReply.
			KeyStoreSvc svc 
				= new KeyStoreSvc(m_session, SERVICE_KEYSTORE_GETROOTCERTIFICATES, this);
			svc.requestService();		
		}
		catch(IOException ioe){
			// A network failure returns null, which callers can tell apart from an empty
			// collection.
			return null;
		}

		return getCertificates();
	}
	
	/**
	 * Returns a ClientCert object containing the client certificate and client private key.
	 * If no readily available client certificate and client private key can be found, this
	 * method will always returns null.
	 * @return a ClientCert object or null.
	 */
	public ClientCert getClientCertificate() {

		ClientCert ret = null;
		if (m_session == null) 
			return ret;
		try {
			KeyStoreSvc svc 
			= new KeyStoreSvc(m_session, SERVICE_KEYSTORE_GETCLIENTCERTIFICATE, this);
			svc.requestService();		
			// The certificate and key are taken only when the server marked a client certificate
			// as found.
			if(svc.m_bFoundClientCert){
				ret = new ClientCert(svc.m_clientCert, svc.m_clientPK);
			}
		}
		catch(IOException ioe){
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Simple class container to wrap a binary encoding
	 * of a certificate and a binary encoding of the
	 * private key associated with the certificate.
	 *
	 */
	public class ClientCert {
		public ClientCert(byte[] c, byte[] pk) {
			clientCert = c;
			clientPK = pk;
		}
		public byte[] clientCert = null;
		public byte[] clientPK = null;
	}
}
