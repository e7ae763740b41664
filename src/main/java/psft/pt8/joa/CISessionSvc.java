/*
 * Sends session-level requests to the PSSession service and turns each reply into a result. Every
 * public request method records its op code and arguments in instance fields, then calls the
 * inherited joaRequestService. The overridden serializeRequest and deserializeReply both switch on
 * m_msgCmd, so the payload written and the result field filled always match the pending operation.
 * Since inputs and results live in fields, an instance serves one request at a time, and a result
 * field keeps its last value until a later reply overwrites it.
 */
package psft.pt8.joa;

import java.io.IOException;
import java.util.Set;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

class CISessionSvc
    extends JOAService
{
    /**
     * Op code of the pending request; it selects what serializeRequest writes and which result
     * field deserializeReply fills.
     */
    private int m_msgCmd;
    private String m_sComponentName;
    private int m_nMsgSetNum;
    private int m_nMsgNum;
    /**
     * Shared input slot: the default message text for OP_GetMessage, the namespace name for
     * OP_GetNamespace and the request body for OP_SendSyncRequest.
     */
    private String m_sDefault;
    private String[] m_args;
    private CI m_ciResult;
    private String m_sResult;
    private INamespace m_nsResult;

    /**
     * The first name identifies the remote service, and the other two name the request and reply
     * streams used in serializeRequest and deserializeReply.
     */
    static final String SESSION_SERVICE = "PSSession";
    static final String SESSION_REQUEST = "PSSessionReq";
    static final String SESSION_REPLY = "PSSessionReply";

    static final int OP_GetComponent = 2;
    static final int OP_FindComponents = 3;
    static final int OP_GetExplainText = 5;
    static final int OP_GetMessage = 6;
    static final int OP_GetNamespace = 7;
    static final int OP_SendSyncRequest = 8;

    public CISessionSvc( Session session )
        throws IOException
    {
        super( session, SESSION_SERVICE );
        return;
    } //  CISessionSvc.CISessionSvc()

    public CI getComponent( String sComponentName )
        throws IOException,
               JOAException
    {
        m_msgCmd = OP_GetComponent;
        m_sComponentName = sComponentName;

        joaRequestService();
        return m_ciResult;
    } //  CISessionSvc.getComponent()

    public CI findComponents()
        throws IOException,
               JOAException
    {
        //TODO: Implement this method
        m_msgCmd = OP_FindComponents;

        return null;
    } //  CISessionSvc.findComponents()

    public String getExplainText( int nMsgSetNum, int nMsgNum )
        throws IOException
    {
        try
        {
            m_msgCmd = OP_GetExplainText;
            m_nMsgSetNum = nMsgSetNum;
            m_nMsgNum = nMsgNum;

            joaRequestService();
        } // try
        catch ( JOAException je )
        {
            //  On failure, the result is returned as it stands.
        } // catch

        return m_sResult;
    } //  CISessionSvc.getExplainText()

    public String getMessage( int nMsgSetNum, int nMsgNum,
                              String sDefault,
                              String[] args )
        throws IOException,
               JOAException
    {
        m_msgCmd = OP_GetMessage;
        m_nMsgSetNum = nMsgSetNum;
        m_nMsgNum = nMsgNum;
        m_sDefault = sDefault;
        m_args = args;

        joaRequestService();

        return m_sResult;
    } //  CISessionSvc.getMessage()

    public INamespace getNamespace( String sNamespace )
        throws IOException,
               JOAException
    {
        try
        {
            m_msgCmd = OP_GetNamespace;
            m_sDefault = sNamespace;
            // Cleared before the request so a failed lookup returns null instead of a namespace
            // left over from an earlier call.
            m_nsResult = null;

            joaRequestService();
        } // try
        catch ( JOAException je )
        {
            //  A namespace that is not found yields null;
            //  clear the pending error state on the session.
            getJOASession().m_bErrorPending = false;
            getJOASession().m_bWarningPending = false;
        } // catch

        return m_nsResult;
    } //  CISessionSvc.getNamespace()

    public String sendSynchronizationRequest( String sRequest )
        throws IOException,
               JOAException
    {
        m_msgCmd = OP_SendSyncRequest;
        m_sDefault = sRequest;

        joaRequestService();

        return m_sResult;
    } //  CISessionSvc.sendSynchronizationRequest()

    public void serializeRequest()
        throws IOException
    {
        super.serializeRequest();

        // The buffer size is a guess of 1024 bytes unless message arguments are sent. In that case
        // it is 128 plus the length of the default and of each argument; for example, default "Err
        // %1" (6 chars) with args "A" and "BC" gives 128+6+1+2=137.
        int sizeToUse = 1024;
        if ( m_msgCmd == OP_GetMessage && m_args != null )
        {
            sizeToUse = 128 + m_sDefault.length();
            for ( int i = 0; i < m_args.length; i++ )
            {
                sizeToUse += m_args[ i ].length();
            } // for i
        } // if

        WriteStream stream = createWriteStream( SESSION_REQUEST, sizeToUse );

        stream.putInt( m_msgCmd );

        switch ( m_msgCmd )
        {
            case OP_GetComponent:
            case OP_FindComponents:
                stream.putString( m_sComponentName );
                break;
            case OP_GetExplainText:
                stream.putInt( m_nMsgSetNum );
                stream.putInt( m_nMsgNum );
                break;
            case OP_GetMessage:
                stream.putInt( m_nMsgSetNum );
                stream.putInt( m_nMsgNum );
                // The count sent includes the default text, which is written first, so two
                // arguments send a count of 3 followed by three strings.
                if ( m_args != null )
                    stream.putInt( m_args.length + 1 ); // account for default
                else
                    stream.putInt( 1 ); // account for default
                stream.putString( m_sDefault );

                if ( m_args != null )
                {
                    for ( int n = 0; n < m_args.length; n++ )
                    {
                        stream.putString( m_args[ n ] );
                    } // for n
                } // if
                break;
            case OP_GetNamespace:
            case OP_SendSyncRequest:
                stream.putString( m_sDefault );
                break;
        } // switch

        stream.commitToParent();

        return;
    } //  CISessionSvc.serializeRequest()

    public void deserializeReply()
        throws IOException
    {
        ReadStream stream = getFirstStream( SESSION_REPLY );

        // The leading int of the reply is read and discarded so the stream is positioned at the
        // op-specific data.
        stream.getInt();

        switch ( m_msgCmd )
        {
            case OP_GetComponent:
                Set setAuthorizedMethods;
                try
                {
                    // The shape name is read from the stream and passed in. Because this method
                    // may only throw IOException, a JOAException is rewrapped with its message
                    // kept.
                    setAuthorizedMethods = CI.deserializeShape( stream, getJOASession(), stream.getString() );
                } // try
                catch ( JOAException je )
                {
                    throw new IOException( je.getMessage() );
                } // catch

                // The component is named from the value stored by getComponent, not from anything
                // in the reply.
                m_ciResult = new CI( getJOASession(), m_sComponentName, setAuthorizedMethods );
                break; // OP_GetComponent
            case OP_GetNamespace:
                // The Namespace constructor reads its contents from the rest of the reply stream
                // and is labelled with the requested name held in m_sDefault.
                m_nsResult = new Namespace( getJOASession(), m_sDefault, stream );
                break; // OP_GetNamespace
            case OP_GetExplainText:
            case OP_GetMessage:
            case OP_SendSyncRequest:
                m_sResult = stream.getString();
                break;
            // No result is read for these codes, so every result field keeps its previous value.
            case OP_FindComponents:
            default:
                break;
        } // switch

        return;
    } // CISessionSvc.deserializeReply()
} // CISessionSvc
