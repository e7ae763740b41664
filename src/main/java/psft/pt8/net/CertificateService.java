package psft.pt8.net;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;

import psft.pt8.gen.Constants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PCGlobalRequestService;
import psft.pt8.util.PIAPerfEnv;

// Client request consists of a service that asks for a certificate.
// LoginInfo contains the necessary information to establish a
// connection to the server.

class CertificateService extends PCGlobalRequestService implements Constants {
    protected LoginInfo loginInfo;
    protected byte externalConnectBlob[];
    protected byte cert[] = null;
    protected String m_clientName = null;
    protected String m_webServerName = "";
    protected boolean m_bLoggingOut = false;
    protected boolean m_bSwitchingUser = false;
    protected String m_SwitchID = "";
    protected String m_SwitchPswd = "";
    protected String m_SwitchToken = "";
    protected String m_SwitchInfo = "";
    protected String m_SwitchLang = "";
    protected String m_sUniqueStreamId = "";
    static int lastSize = 128;

    // State object to keep track of ICRequestInfo.      
    private ICRequestInfo requestInfo = null;

    // Logger.
    private static Logger logger = Logger.getLogger();

    // Constructor, caches parms.
    public CertificateService( NetSession sess, LoginInfo loginInfo,
                               String clientName, String webServerName,
                               byte[] externalConnectBlob,
                               JBStatusBlockList listGlobalBlocks,
                               ICRequestInfo requestInfo,
                               IPSPerf perf, PIAPerfEnv perfenv)
        throws IOException {
        super( sess, requestInfo, listGlobalBlocks, "GetCertificate", perf, perfenv );
        m_clientName = clientName;
        m_webServerName = webServerName;
        this.loginInfo = loginInfo;
        this.externalConnectBlob = externalConnectBlob;
        this.requestInfo = requestInfo;
    }

    public CertificateService( NetSession sess, LoginInfo loginInfo,
                               String clientName,
                               byte[] externalConnectBlob,
                               JBStatusBlockList listGlobalBlocks,
                               ICRequestInfo requestInfo,
                               IPSPerf perf, PIAPerfEnv perfenv)
        throws IOException {
        super( sess, requestInfo, listGlobalBlocks, "GetCertificate", perf, perfenv );
        m_clientName = clientName;
        this.loginInfo = loginInfo;
        this.externalConnectBlob = externalConnectBlob;
        this.requestInfo = requestInfo;
    }

    /**
     * Null until a reply has been deserialized.
     */
    public byte[] getCert() {
        return cert;
    }

    /**
     * Sends the certificate request with the logout flag set; the flag is never reset on this
     * instance.
     */
    public void doLogOut() throws IOException {
        m_bLoggingOut = true;
        try {
            requestService();
        } catch ( IOException e ) {
            new Throwable().printStackTrace();
            throw e;
        }
    }

    /**
     * Stores the new identity, then sends the request with the switch flag set so serializeRequest
     * appends these fields.
     */
    public void SwitchUser( String szID, String szPswd, String szToken, String szConnect, String szLangCd, String szUniqueStreamId) throws IOException {
        m_bSwitchingUser = true;
        m_SwitchID = szID;
        m_SwitchPswd = szPswd;
        m_SwitchToken = szToken;
        m_SwitchInfo = szConnect;
        m_SwitchLang = szLangCd;
        m_sUniqueStreamId = szUniqueStreamId;
        try {
            requestService();
        } catch ( IOException e ) {
            new Throwable().printStackTrace();
            throw e;
        }
    }
   
    protected void serializeRequest() throws IOException {
        if( Logger.isLoggable( PSLevel.FINER ) )
            logger.finer( "CertificateService.serializeRequest() is called." , 512 );
        try {
            getSession().set_IsCertSvc( true );
          
            // The base request header is written only when logging out or switching user; a plain
            // certificate request starts directly with the CertReq stream.
            if ( m_bSwitchingUser || m_bLoggingOut ) {
                super.serializeRequest();
            }
            // The initial capacity is twice the size of the last request written, so a repeat of a
            // similar request fits without growing the buffer.
            WriteStream strm = createWriteStream( "CertReq", lastSize * 2 );
            strm.putString( loginInfo.getOprId().trim() ); // userId
            strm.putString( loginInfo.getOprPwd() ); // pswd
            strm.putString( m_clientName ); // client name
            if(m_listGlobalBlocks!=null && requestInfo!=null) {
              serializeRequestObject();
            }
            // The field order here is the wire format: id, password, client name, globals, connect
            // blob, tools release, web server, then the two flags.
            strm.putBin( externalConnectBlob );
            strm.putString( loginInfo.getToolsRel() );
            strm.putString( m_webServerName );
            strm.putBoolean( m_bLoggingOut );
            strm.putBoolean( m_bSwitchingUser );
            // The switch fields are present only when the flag written just above is true; the
            // server reads them conditionally in the same order.
            if ( m_bSwitchingUser ) {
                strm.putString( m_SwitchID.trim() ); // userId
                strm.putString( m_SwitchPswd ); // pswd
                strm.putString( m_SwitchToken );
                strm.putString( m_SwitchInfo );
                strm.putString( m_SwitchLang );
                strm.putString( m_sUniqueStreamId );
            }
               
            // A null sign-on time is sent as an empty string so the stream always carries this
            // field and the reply parser stays aligned.
            String signonDttm = ssnView.getSignonDttm();
            strm.putString( signonDttm == null ? "" : signonDttm );
            // Remember this request's size for the next buffer estimate, with a floor of 64 so the
            // next allocation is never below 128 bytes.
            lastSize = strm.getSize();
            if ( lastSize < 64 )  lastSize = 64;
            strm.commitToParent();
            serializePerfMonStream();
        } catch ( IOException e ) {
            new Throwable().printStackTrace();
            throw e;
        }
    }
            
    protected void deserializeReply() throws IOException {
        if( Logger.isLoggable( PSLevel.FINER ) )
            logger.finer( "CertificateService.deserializeReply() is called." , 512 );
        try {
            ReadStream strm = getFirstStream();
            cert = strm.getBin();
           
            // The reply has Web Glbl vals
            if(m_listGlobalBlocks!=null) {
              deserializePCGlobals();
            }
            // Deserialize the User Context delta received from the server
            // to keep PSNdUserContext up-to-date
            ICRequestInfo origNetSessionRequestInfo = null;
            // The CTX stream is optional; an EOFException from getFirstStream means the reply has
            // no user context and is ignored.
            try {
                ReadStream userCtxStream = getFirstStream( "CTX" );
                // The session's request info is swapped for this request only and restored in
                // finally, so cached node values are not reused by a later request.
                origNetSessionRequestInfo = this.getSession().setCurrentRequestInfo(requestInfo);
                // Indicate that the user is switched
                if ( m_bSwitchingUser ) {
                    this.getSession().setReactivePortalSwitchUser( true );
                }               
                this.getSession().deserializeUserContextDelta( userCtxStream );
            } catch ( EOFException e ) {
                // No UserContext node in the reply, therefore nothing to do
            }
            finally {
                // Clear the requestInfo in the session. The request info is valid only for the duration
                // of the current request (i.e. for the current message).Leaving it onthe session can cause
	        // it to get reused for a different future request causing the cached node values to be passed.
                this.getSession().setCurrentRequestInfo(origNetSessionRequestInfo);  
                // Indicate that the user is done switching, regardless of whether the
		// User Context did or did not change.
                this.getSession().setReactivePortalSwitchUser( false );
            }
           
           // Cleared only on success; if deserializing fails with an IOException the session stays
           // marked as a certificate service call.
           getSession().set_IsCertSvc( false );
        } catch ( IOException e ) {
            new Throwable().printStackTrace();
            throw e;
        }
    }
}
