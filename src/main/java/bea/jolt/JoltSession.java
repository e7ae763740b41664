package bea.jolt;

import java.io.IOException;
import java.util.Vector;

/**
 * A session over one connection: it connects, logs on, and carries the requests, the repository
 * and the event subscriptions of the session until endSession logs off.
 */
public class JoltSession extends Session
{
    private CMgr s_cmgr;
    private int s_connid;
    private int s_sessionid;
    private boolean s_valid;
    private long s_sndtimeout;
    private long s_rcvtimeout;
    private JoltRepository s_repository;
    private LockMonitor s_monitor = new LockMonitor();
    private SessionState s_state = new SessionState();
    private Vector s_events = new Vector();
    private EventDispatcher s_dispatcher;

    protected JoltSession()
    {
    }

    /**
     * Logs on with no flags and as a non-admin session.
     */
    public JoltSession(JoltSessionAttributes attr, String user, String role, String pwd, String appPwd)
        throws SessionException
    {
        logon(attr, user, pwd, appPwd, 0, role, false);
    }

    /**
     * Connects to the APPADDRESS of attr and logs on; role is the user's role or group. An admin
     * session's repository also gives out the definitions kept from others.
     */
    void logon(JoltSessionAttributes attr, String user, String pwd, String appPwd,
        int flags, String role, boolean admin) throws SessionException
    {
        String addr = attr.getString("APPADDRESS");
        // The settings are in seconds and are kept here in milliseconds; 0 means no limit.
        s_sndtimeout = attr.getInt("SENDTIMEOUT", 0) * 1000L;
        s_rcvtimeout = attr.getInt("RECVTIMEOUT", 0) * 1000L;
        s_cmgr = new CMgr();
        s_cmgr.setAttributes(attr);
        s_connid = s_cmgr.createHdlr(addr, 0);
        try {
            s_cmgr.connect(s_connid, addr, s_sndtimeout);
            // s_state is told when the connection drops, and isAlive reads it.
            s_cmgr.setDisconnectCallback(s_connid, s_state);
            s_cmgr.setIdleTimeout(s_connid, attr.getInt("IDLETIMEOUT", 0) * 1000L);
            // The first element is the session id, which every later message header carries.
            s_sessionid = ((Integer) s_cmgr.getInfo(s_connid, true)[0]).intValue();

            JoOutMsg out = new JoOutMsg(s_sessionid, JOpCode.L_LOGON_RQST);
            out.add(JMsgParm.PARM_USERNAME, user, 0);
            out.add(JMsgParm.PARM_USERROLE, role, 0);
            out.add(JMsgParm.PARM_PASSWD, pwd, 0);
            out.add(JMsgParm.PARM_APPASSWD, appPwd, 0);
            out.add(JMsgParm.PARM_FLAGS, flags);
            // send returns the message id, and recv waits for the reply to that id.
            JoInMsg in = new JoInMsg(s_cmgr.recv(s_cmgr.send(s_connid, out.getBuf(), out.getLength(), s_sndtimeout), s_rcvtimeout));
            int errno = in.getInt(JMsgParm.PARM_ERRNO, 0);
            // Logon fails on an unexpected reply code or a nonzero error number; the server's
            // reason is appended to the message.
            if (in.getOpCode() != JOpCode.L_LOGON_RESP || errno != 0)
                throw new SessionException(errno, this, Jolt.getString("JoltSession_logon_failed")
                    + in.getString(JMsgParm.PARM_REASON, null), null);
        } catch (JoltException | IOException e) {
            // Any failure closes the connection. A SessionException passes through unchanged;
            // anything else is wrapped.
            s_cmgr.disconnect(s_connid);
            if (e instanceof SessionException)
                throw (SessionException) e;
            throw new SessionException(Jolt.getString("JoltSession_logon_failed") + e.getMessage(), e);
        }
        // The repository and s_valid are set only after a successful logon, so a failed logon
        // leaves the session invalid.
        s_repository = new JoltRepository(this, admin, true);
        s_valid = true;
    }

    /**
     * Logs off and closes the connection, after the calls in progress end.
     */
    public void endSession() throws SessionException
    {
        // A second call returns at once, so finalize after endSession does nothing.
        if (!s_valid)
            return;
        // Waits until every call holding the shared lock has ended.
        s_monitor.getExclusiveLock();
        try {
            s_valid = false;
            // Invalidates all events and stops the dispatcher.
            removeEvent(null);
            JoOutMsg out = new JoOutMsg(s_sessionid, JOpCode.L_LOGOFF_RQST);
            // The content of the logoff reply is ignored. The finally block disconnects and
            // releases the lock even if logoff fails.
            s_cmgr.recv(s_cmgr.send(s_connid, out.getBuf(), out.getLength(), s_sndtimeout), s_rcvtimeout);
        } finally {
            s_cmgr.disconnect(s_connid);
            s_repository.done();
            s_monitor.releaseLock();
        }
    }

    /**
     * Errors are dropped here.
     */
    protected void finalize()
    {
        try {
            endSession();
        } catch (JoltException e) {
        }
    }

    public boolean isValid()
    {
        return s_valid;
    }

    /** Whether the session is valid and its connection still up. */
    public boolean isAlive()
    {
        return s_valid && s_state.isConnected() && s_cmgr.isAlive(s_connid);
    }

    public JoltRepository getRepository()
    {
        return s_repository;
    }

    public boolean flushDefinition(String type, String name)
    {
        return s_repository.flushDefinition(type, name);
    }

    /** Takes the unsolicited messages of the subscribed events; it does nothing by default. */
    public void onReply(JoltReply reply)
    {
    }

    void cancel(int msgid)
    {
        s_cmgr.cancel(msgid);
    }

    int getSessionID()
    {
        return s_sessionid;
    }

    int send(byte[] buf, int len)
    {
        return s_cmgr.send(s_connid, buf, len, s_sndtimeout);
    }

    byte[] recv(int msgid)
    {
        return recv(msgid, s_rcvtimeout);
    }

    byte[] recv(int msgid, long timeout)
    {
        return s_cmgr.recv(msgid, timeout);
    }

    JoltDefinition getDefinition(String type, String name)
    {
        return s_repository.getDefinition(type, name);
    }

    LockMonitor getMonitor()
    {
        return s_monitor;
    }

    long getRcvTimeOut()
    {
        return s_rcvtimeout;
    }

    /**
     * The first event starts the dispatcher, on message id -1 bound for the connection
     * the server sends the unsolicited messages under that id.
     */
    synchronized void addEvent(JoltEvent event)
    {
        s_events.addElement(event);
        if (s_dispatcher == null) {
            s_dispatcher = new EventDispatcher(this, s_cmgr.bind(s_connid, -1));
            s_dispatcher.start();
        }
    }

    synchronized void removeEvent(JoltEvent event)
    {
        if (event == null) {
            for (int i = 0; i < s_events.size(); i++)
                ((JoltEvent) s_events.elementAt(i)).invalidate();
            s_events.removeAllElements();
        } else {
            s_events.removeElement(event);
        }
        // The dispatcher stops when the last event goes, and the next addEvent starts a new one.
        if (s_events.isEmpty() && s_dispatcher != null) {
            s_dispatcher.done();
            s_dispatcher = null;
        }
    }
}
