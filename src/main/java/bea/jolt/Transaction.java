/*
 * Holds a transaction's timeout, its server-given id, and the requests joined to it with their
 * message ids. The id stays null until begin succeeds.
 */
package bea.jolt;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A transaction of a session. begin() asks the server for a transaction id; the calls made in it
 * are registered by request until their replies come.
 */
public class Transaction
{
    private Session t_session;
    private int t_timeout;
    private Integer t_id;
    private Hashtable t_requests = new Hashtable();

    /**
     * @param timeout in seconds
     */
    public Transaction(int timeout, Session session)
    {
        t_timeout = timeout;
        t_session = session;
    }

    public Session getSession()
    {
        return t_session;
    }

    public Integer getTransactionID()
    {
        return t_id;
    }

    public int getTimeOut()
    {
        return t_timeout;
    }

    /**
     * Makes one round trip on the session: recv waits on the message id that send returns, within
     * the session's receive timeout. A reply with another opcode or a nonzero PARM_ERRNO becomes a
     * TransactionException carrying the server's reason, and an IOException maps to TPEJOLT. A
     * reply that lacks PARM_XID yields id 0.
     */
    void begin() throws TransactionException
    {
        JoOutMsg out = new JoOutMsg(t_session.getSessionID(), JOpCode.T_BEGIN_RQST);
        out.add(JMsgParm.PARM_TIMEOUT, t_timeout);
        try {
            JoInMsg in = new JoInMsg(t_session.recv(t_session.send(out.getBuf(), out.getLength())));
            int errno = in.getInt(JMsgParm.PARM_ERRNO, 0);
            if (in.getOpCode() != JOpCode.T_BEGIN_RESP || errno != 0)
                throw new TransactionException(errno, this, in.getString(JMsgParm.PARM_REASON, null), null);
            t_id = Integer.valueOf(in.getInt(JMsgParm.PARM_XID, 0));
        } catch (IOException e) {
            throw new TransactionException(JoltException.TPEJOLT, this, e.toString(), e);
        }
    }

    /**
     * Joining the same request again replaces its stored message id.
     */
    void join(JoltRemoteService request, int msgid)
    {
        t_requests.put(request, Integer.valueOf(msgid));
    }

    void remove(JoltRemoteService request)
    {
        t_requests.remove(request);
    }
}
