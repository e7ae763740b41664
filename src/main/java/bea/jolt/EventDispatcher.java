/*
 * Runs in one of two roles, chosen by e_msgid. A dispatcher, with a nonzero msgid, loops receiving
 * buffers on that msgid and keeps only opcode 308 messages that have a reply value. It rebuilds
 * each as a JoltMessage and hands it to an idle handler popped from the shared pool, or starts a
 * new handler. A handler, with msgid 0, passes the message to the session's onReply, sends an
 * acknowledgement when an ack id came with it, then parks in the pool and waits. done() on the
 * dispatcher stops it and wakes every pooled handler so it exits.
 */
package bea.jolt;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * The EventDispatcher receives asynchronous messages for a session and hands
 * them to JoltSession.onReply on pooled handler threads.
 * This is only used internally.
 */
class EventDispatcher extends Thread
{
    private boolean e_done = false;
    private JoltSession e_session;
    private int e_msgid;
    private byte[] e_ackid;
    private JoltMessage e_msg;
    /**
     * Stack of idle handler threads, shared by the dispatcher and every handler it created.
     */
    private Stack e_pool;
    
    /**
     * The constructor is only used internally.
     * @param session The JoltSession associated with the event subscription.
     * @param msgid   The message id on which the event messages are received.
     */
    EventDispatcher(JoltSession session, int msgid)
    {
        super("AsyncDispatcher");
        e_session = session;
        e_pool = new Stack();
        e_msgid = msgid;
        e_ackid = null;
        e_msg = null;
        try
        {
            setDaemon(true);
        }
        catch (SecurityException x)
        {
            /*ignore*/;
        }
    }
    
    /**
     * Handler role: e_msgid 0 is what makes run deliver e_msg instead of receiving.
     */
    private EventDispatcher(EventDispatcher dispatcher, 
        JoltMessage msg, byte[] ackid)
    {
        super("AsyncHandler");
        e_session = dispatcher.e_session;
        e_pool = dispatcher.e_pool;
        e_msgid = 0;
        e_msg = msg;
        e_ackid = ackid;
        try 
        {
            setDaemon(true);
        }
        catch (SecurityException x) 
        {
            /*ignore*/;
        }
    }
    
    void done() 
    {
        // Handlers ignore done; only the dispatcher shuts the pool down.
        if (e_msgid == 0) return;

        // Set before cancel, so an exception that then ends recv in run is not printed.
        e_done = true;
        try 
        { 
            e_session.cancel (e_msgid); 
        } 
        catch (Exception x) 
        { /* ignore */ }
        
        EventDispatcher ed;
        try 
        {
            while (true) 
            {
                // Pops until the stack is empty; each handler gets e_done set and is notified
                // under its own monitor, so its wait returns and its loop ends.
                ed = (EventDispatcher) e_pool.pop();
                ed.e_done = true;
                ed.e_session = null;
                ed.e_pool = null;
                synchronized (ed) { ed.notify(); }
            }
        }
        catch (EmptyStackException x) 
        { /* ignore */ }
    }
    
    private static final int MAXPOOLSZ = 5;
    
    public void run()
    {
        if (e_msgid == 0) 
        {
            // handler thread: deliver the message, then wait in the pool
            while (!e_done) 
            {
                if (e_msg != null) 
                {
                    e_session.onReply (new JoltReply (e_msg));
                    e_msg = null;
                    if (e_ackid != null) sendNotifyAck (e_session);
                    synchronized (e_pool) 
                    {
                        // A handler rejoins the pool only while fewer than five are idle;
                        // otherwise it leaves the loop and its thread ends.
                        if (e_pool.size() < MAXPOOLSZ) e_pool.push (this);
                        else break;
                    }
                }
                synchronized (this) 
                {
                    // Rechecked under the monitor the dispatcher and done() notify on, so a
                    // message or stop flag set just before is not missed.
                    try { if (e_msg == null && !e_done) wait(); } 
                    catch (InterruptedException x){/* ignore */}
                }// end synchronized
            }// end while
            return;
        }
        
        try 
        {
            byte[] buf;
            while (!e_done) {
                buf = e_session.recv (e_msgid, 0);
                // A null buffer ends the dispatcher thread.
                if (buf == null) return;
                
                JoInMsg inMsg = new JoInMsg (buf);
                // Any opcode other than 308 is skipped.
                if (inMsg.getOpCode() != 308) continue;
                
                String replyValue;
                if ((replyValue = inMsg.getString(JMsgParm.PARM_REPVALUE, null)) == null) {
                        System.err.println(Jolt.getString("ERROR__invalid_async_msg"));
                        continue;
                }
                byte[] ackid = inMsg.getBytes (JMsgParm.PARM_MSGID, null);
                SInputBuffer buffer;
                JoltMessage msg;
                buffer = inMsg.getStruct (JMsgParm.PARM_DATA, null);
                // The encoding is attached to the buffer before unserialize reads from it.
                buffer.mbencoding = inMsg.getString (JMsgParm.PARM_MBENCODING, null);
                msg = new JoltMessage(new JoltDefinition(replyValue));
                msg.unserialize (buffer, null);
                
                EventDispatcher ed;
                try 
                {
                    // Reuses an idle handler; an empty pool raises EmptyStackException and a new
                    // handler thread is started instead.
                    ed = (EventDispatcher) e_pool.pop();
                    ed.e_msg = msg;
                    ed.e_ackid = ackid;
                    synchronized (ed) { ed.notify(); }
                }
                catch (EmptyStackException x) 
                {
                    ed = new EventDispatcher (this, msg, ackid);
                    ed.start();
                }
            }
        }
        catch (Exception x) 
        {
            // Errors are printed only when done() did not cause them.
            if (!e_done) 
            {
                System.err.println(Jolt.getString("System_err_println") + "\n" + x);
            }
        }
    }
    
    private void sendNotifyAck (JoltSession session)
    {
        // Opcode 309 acknowledgement that echoes the received ack id; send failures are ignored.
        JoOutMsg msg = new JoOutMsg ((short)session.getSessionID(), (short)309);
        msg.add (JMsgParm.PARM_MSGID, e_ackid);
        try { session.send (msg.getBuf(), msg.getLength()); } 
        catch (Exception x) { /* ignore */ }
    }
}
