/*
 * Sends one keystore command to the application server and reads the reply. serializeRequest
 * writes only the command code. deserializeReply reads the reply according to that same code: for
 * root certificates it fills the owning KeyStore's collection, and for a client certificate it
 * sets the found flag and the two byte arrays, which KeyStore reads after requestService returns.
 */
package psft.pt8.keystore;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class KeyStoreSvc  extends NetReqRepSvc implements KeyStoreConstants {

    private NetSession m_session = null;
    private int m_msgCmd = -1;
    private KeyStore m_ks = null; //return the certificates to here
    /**
     * Shared by every instance, this is the size of the last request written, and the next request
     * stream starts at twice that size.
     */
    static int lastSize = 128;

    boolean m_bFoundClientCert = false;
    byte[] m_clientCert = null;
    byte[] m_clientPK = null;
    
    public KeyStoreSvc(NetSession session, int msgCmd, KeyStore ks) 
    	throws IOException{
        super(session, KEYSTORE_SERVICE);
        m_session = session;
        m_msgCmd = msgCmd;
        m_ks = ks;
    }
    
    public void serializeRequest() 
    	throws IOException {
	    super.serializeRequest();

        WriteStream stream =
            super.createWriteStream(
                KEYSTORE_REQUEST,
                lastSize * 2);
        stream.putInt(m_msgCmd);	//message command

		// set data for given message id
        switch(m_msgCmd)
        {
		    case SERVICE_KEYSTORE_GETROOTCERTIFICATES:
				// no more add data
			    break;
		    case SERVICE_KEYSTORE_GETCLIENTCERTIFICATE:
				// no more add data
			    break;
	        default:
	            break;
        }
        
        // The size is floored at 64, so the next request stream starts at 128 bytes or more.
        lastSize = stream.getSize();
        if (lastSize < 64) lastSize = 64;
        stream.commitToParent();
        
    }
    
    public void deserializeReply()
    throws IOException {
        ReadStream stream = super.getFirstStream(KEYSTORE_REPLY);
        
		switch(m_msgCmd)
		{
		    case SERVICE_KEYSTORE_GETROOTCERTIFICATES:
		    	m_ks.getCertificates().deserialize(stream);
		    	break;
		    case SERVICE_KEYSTORE_GETCLIENTCERTIFICATE:
		    	// Any value other than 1 means nothing was found, and no certificate or key bytes
		    	// are read.
		    	m_bFoundClientCert = (stream.getInt() == 1) ? true : false;
		    	if(m_bFoundClientCert) {
		    		m_clientCert = stream.getBin();
		    		m_clientPK = stream.getBin();
		    	}
		    	else {
		    		m_clientCert = null;
		    		m_clientPK = null;
		    	}
		    	break;
		    default:
		    break;
		}
    }
}
