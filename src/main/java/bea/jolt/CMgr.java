/*
 * Maps integer connection ids to network handlers and message ids to the connection that owns
 * them, so send, recv and cancel reach the right handler. A caller first gets a connid from
 * createHdlr, then connects and sends. send allocates a positive message id and records its
 * connection before handing the buffer over. recv looks that id up and forgets it after the reply.
 * bind records ids the server initiates, which count down from -1. The table helpers synchronize
 * on this instance, and every new handler receives the stored session attributes and compression
 * limit.
 */
package bea.jolt;

import java.security.AccessControlException;
import java.util.Hashtable;

final class CMgr {

    private static final int DEFAULT_MESSAGE_TABLE_SIZE = 31;

    /**
     * Returned by msgids_get_conn_id for an unmapped message id; recv and cancel turn it into a
     * JoltException.
     */
    private static final int NO_CONN_ID = -1;

    private int next_msgid; // = 0 for client-initiated ids
    private int next_rsvmsgid; // = 0 for server-initiated ids
    private int next_connid = 0;
    
    private JoltSessionAttributes attr = null;
    private Hashtable nwhdlrs = new Hashtable();
    /**
     * Keys are Integer message ids and values are Integer connection ids; entries come from send
     * and bind.
     */
    private Hashtable msgids = new Hashtable(DEFAULT_MESSAGE_TABLE_SIZE);
    /**
     * Copied from a handler in getInfo and stamped onto each handler added afterwards by
     * nwhdlrs_add.
     */
    private int session_cmplimit = 0;

// Creates a new NwHdlr, bound to the JOLT_BINDADDR address when that
// property is set, applies the attr instance variable to it and returns
// its connid.
    int createHdlr(String addr, int conn_index)
    {
        NwHdlr nwhdlr;
	
	String bindAddr = null;
	// Without permission to read the property, bindAddr stays null and the handler is created
	// without a local bind address.
	try {
	    bindAddr = System.getProperty("JOLT_BINDADDR");
        } 
	catch (AccessControlException e) {
	}
	if (bindAddr == null) {
            nwhdlr = new NwHdlr(addr, conn_index);
            nwhdlr.setAttributes(attr);
            return nwhdlrs_add(nwhdlr);
	}
	else {
    	    String bindMinPort = null;
	    try {
	        bindMinPort = System.getProperty("JOLT_BINDMINPORT");
	    }
            catch (AccessControlException e) {
		System.out.println("No permission to read enviornment variable JOLT_BINDMINPORT.");
	    }
	    // Stays 0 when JOLT_BINDMINPORT is unset or unreadable; a non-numeric value such as "abc"
	    // becomes a JoltException.
	    int minPort = 0;
	    try {
                if( bindMinPort != null ) minPort = Integer.parseInt(bindMinPort);
	    } catch (NumberFormatException nfe) { throw new JoltException("JOLT_BINDMINPORT format not correct."); }
            nwhdlr = new NwHdlr(addr, conn_index, bindAddr, minPort);
            nwhdlr.setAttributes(attr);
            return nwhdlrs_add(nwhdlr);
	}
    }

    void deleteHdlr(int connid)
    {
        nwhdlrs_delete(connid);
    }

    void setAttributes(JoltSessionAttributes attr)
    {
        this.attr = attr;
    }
    
    void connect(int connid, String addr, long oplimit)
    {
        // nwhdlrs_get throws JoltException for an unknown connid, so connecting before createHdlr
        // fails here.
        Hdlr hdlr = (Hdlr)nwhdlrs_get( connid );
         
        hdlr.openConnection(addr, oplimit);
    }

    void disconnect(int connid)
    {
        Hdlr hdlr = (Hdlr)nwhdlrs_get(connid);

        if (hdlr instanceof NwHdlr) {
            /*
            ** If the Hdlr is a NwHdlr, close the connection while
            ** synchronized on h_nwstate.
            */
            synchronized (((NwHdlr)hdlr).h_nwstate) {
                hdlr.closeConnection(Hdlr.SESSION_CLOSE);
            }
        }
        else {
            hdlr.closeConnection(Hdlr.SESSION_CLOSE);
        }
        
        // Removed only after closing, so later calls with this connid fail in nwhdlrs_get.
        nwhdlrs_delete(connid);
    }

    int send(int connid, byte[] buf, int len, long oplimit)
    {
        String cname = "CMgr.send():";
        int msgid = get_next_msg_id();
        
        // Recorded before the handler sends, so recv or cancel on this id can find its connection
        // even if a reply arrives at once.
        msgids_add( msgid, connid );
        
        Hdlr hdlr = (Hdlr)nwhdlrs_get( connid );
        
        hdlr.send( msgid, buf, len, oplimit );
        
        return msgid;
    }

    byte[] recv(int msgid, long oplimit)
    {
        CRqueueElement qel = null;
        byte[] buf;
        int connid = msgids_get_conn_id(msgid);

        if (connid == NO_CONN_ID)
        {
            throw new JoltException("CMgr:recv()"
                + Jolt.getString("CMgr_throw_new_JoltException"));
        }

        Hdlr hdlr = (Hdlr)nwhdlrs_get(connid);
        
        buf = hdlr.recv(msgid, oplimit);
                
        // Only positive, client-initiated ids are dropped after a reply; negative ids from bind
        // stay mapped, so recv can be called on them repeatedly, e.g. bind(c, 0) gives -1 and
        // recv(-1, t) leaves -1 registered.
        if( msgid > 0)
        {
          msgids_delete( msgid );
        }

        return buf;
    }

    void cancel(int msgid)
    {
        int connid = msgids_get_conn_id(msgid);

        if (connid == NO_CONN_ID)
        {
            throw new JoltException("CMgr: cancel:"
                + Jolt.getString("CMgr_throw_new_JoltException"));
        }

        // The mapping is removed before the handler cancels, so a later recv on this id throws
        // JoltException.
        msgids_delete(msgid);
        
        Hdlr hdlr = (Hdlr)nwhdlrs_get(connid);
        
        hdlr.cancel(msgid);
    }

    int bind(int connid, int msgid)
    {
        // A msgid of 0 requests a fresh server-initiated id: -1 first, then -2 and so on. A
        // nonzero id is recorded as given and replaces any earlier mapping for it.
        if (msgid == 0)
        {
            msgid = get_next_rsvmsg_id();
        }

        msgids_add(msgid, connid);

        return msgid;
    }

    // Checks the authentication status through the handler of the given
    // connection and returns the information it reports.
    // If retain == false the handler is removed afterwards.
    // The handler's compression limit is kept for handlers created later.
    Object[] getInfo( int connid, boolean retain ) 
    {
    	Hdlr hdlr = (Hdlr)nwhdlrs_get( connid );
	Object obj[] =  hdlr.checkAuth( retain );
	
	// The handler object stays in hand after removal, so its compression limit can still be read
	// below.
	if( retain == false )
	nwhdlrs_delete( connid );
	session_cmplimit = ((NwHdlr)hdlr).get_h_cmplimit();
	
    	return obj;
    }
    
    boolean isAlive(int connid) {
        return ((Hdlr)nwhdlrs_get(connid)).isAlive();
    }
    
    void setIdleTimeout(int connid, long idleTimeout) {
        ((Hdlr)nwhdlrs_get(connid)).setIdleTimeout(idleTimeout);
    }

// helper methods

    private synchronized void msgids_add(int msgid, int connid)
    {
        msgids.put( new Integer(msgid), new Integer(connid) );
    }

    private synchronized int msgids_get_conn_id(int msgid)
    {
        Integer connid = (Integer) msgids.get(new Integer(msgid));

        if (connid == null)
        {
            return NO_CONN_ID;
        }

        return connid.intValue();
    }

    private synchronized void msgids_delete(int msgid)
    {
        msgids.remove( new Integer(msgid) );
    }

    private synchronized int nwhdlrs_add( Object obj )
    {
        // Connection ids start at 1 and only increase, so a deleted id is never handed out again
        // by this instance.
        ++next_connid;                              
        ((NwHdlr)obj).set_h_cmplimit(session_cmplimit);
        nwhdlrs.put( new Integer(next_connid), obj );

        return next_connid;
    }

    private synchronized void nwhdlrs_delete(int connid)
    {
        nwhdlrs.remove( new Integer(connid) );
    }

    private synchronized Object nwhdlrs_get( int connid )
    {
        Object obj;

        if( (obj = nwhdlrs.get( new Integer(connid) )) != null ) 
	{
            return obj;
        }
	else
	{
            throw new JoltException( "nwhdlrs_get(id) : " + Jolt.getString("CMgr_No_such_connection_for_id") + connid );
        }
    }

    private synchronized int get_next_msg_id()
    {
        // Pre-increment makes the first client-initiated id 1, keeping positive ids apart from
        // bind's negative ones.
        return ++next_msgid;
    }

    private int get_next_rsvmsg_id()
    {
        return --next_rsvmsgid;
    }

    void setDisconnectCallback(int connid, SessionState sessionState) {
        ((Hdlr)nwhdlrs_get(connid)).setDisconnectCallback(sessionState);
    }

}
