package bea.jolt;

/**
 * A session with the server, as requests, events and the repository use it.
 */
public abstract class Session
{
    public abstract boolean isValid();

    /**
     * Transaction.begin puts this id into the header of each message it sends. The reply is then
     * fetched with recv, using the id that send returns.
     */
    abstract int getSessionID();

    /** Sends a message and returns its message id, under which recv waits for the reply. */
    abstract int send(byte[] buf, int len);

    /** Waits for the reply to a message for the session's receive timeout. */
    abstract byte[] recv(int msgid);

    /** Waits for the reply to a message for timeout milliseconds (0: no limit). */
    abstract byte[] recv(int msgid, long timeout);

    abstract JoltDefinition getDefinition(String type, String name);

    abstract LockMonitor getMonitor();

    /** The receive timeout in milliseconds. */
    abstract long getRcvTimeOut();

    abstract void addEvent(JoltEvent event);

    /** Drops one event, or all of them for null. */
    abstract void removeEvent(JoltEvent event);
}
