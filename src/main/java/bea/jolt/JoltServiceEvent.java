package bea.jolt;

import java.io.IOException;

/**
 * An Oracle Jolt service event.
 *
 * <p>
 * Note: A JoltServiceEvent object subscribes to the desired events via the
 *       constructor.
 *
 * @see JoltEvent
 */
class JoltServiceEvent extends JoltEvent
{
    /**
     * Construct a JoltServiceEvent.
     *
     * @param connectclass	Event name to subscribe to
     * @param filter	String for filtering conditions
     * @param username	User name information (can be for your use)
     * @param session	Session object
     * @exception EventException    when event error occurs
     * @exception SessionException  when session error occurs
     */
    public JoltServiceEvent(String connectclass, 
	String filter, String username, Session session) 
			throws EventException, SessionException
    {
	super(session);
	// Subscribes with type 1. The other constructor adds bits for noReply and useTran.
	subscribe(session, connectclass, filter, username, 1);
    }
    /**
     * Subscribe to an Oracle Jolt service event.
     *
     * @param connectclass	Event name to subscribe to
     * @param filter	String for filtering conditions
     * @param username	User name information (can be for your use)
     * @param noReply	Subscription flag
     * @param useTran   Subscription flag
     * @param session	Session object
     * @exception EventException when event error occurs.
     * @exception SessionException when session error occurs.
     */
			
    public JoltServiceEvent(String connectclass, String filter, String username, 
		boolean noReply, boolean useTran, 
		Session session) 
			throws EventException, SessionException
    {

	// construct a JoltService instance
	super(session);
	// Type bits: 1 is always set, 4 is added for noReply and 8 for useTran. For example, both true
	// gives 1 | 4 | 8 = 13.
	int type = 1;
	if (noReply)
		type |= 4;

	if (useTran)
		type |= 8;
	subscribe(session, connectclass, filter, username, type);
    }

    // interfaces(Implementation)

    private void subscribe(Session session, 
		String connectclass, String filter, String username, int type)
		throws EventException, SessionException
    {
	try {
	    // encode Jolt SUBSCRIBE message
	    JoOutMsg jomsg = encodeSUBSCRIBE(session, connectclass, filter, username, type);

	    // send SUBSCRIBE
	    int jseq = session.send(jomsg.getBuf(), jomsg.getLength());

	    // wait for SUBSCRIBE
	    byte[] abuf = session.recv(jseq);
	    // The event is added to the session only after the reply decodes without an exception.
	    JoInMsg injomsg = new JoInMsg(abuf);

	    // decode Jolt return message
	    decodeSUBSCRIBE(injomsg);

	    // register the new EVENT
	    session.addEvent(this);
	} catch (IOException e) {
		// An IOException is wrapped with the event name and kept as the cause.
		throw new EventException(Jolt.getString("JoltServiceEvent_throw_new_EventException") + connectclass, e);
        }
    }

    private JoOutMsg encodeSUBSCRIBE(Session session, String connectclass, String filter, String username, int type)
    {
        // Subscription messages use opcode 300.
        JoOutMsg jomsg = new JoOutMsg(session.getSessionID(), (short)300); // JOLT_SUBSCRIBE

	jomsg.add(JMsgParm.PARM_TYPE, type);

        if (SBuffer.jolti18nFlag) {
		jomsg.add(JMsgParm.PARM_EVENT, connectclass);
		jomsg.add(JMsgParm.PARM_NAME, username);
        } else {
		jomsg.add(JMsgParm.PARM_EVENT, connectclass, 0);
		jomsg.add(JMsgParm.PARM_NAME, username, 0);
        }

	// A null filter leaves the parameter out of the message.
	if (filter != null)
            jomsg.add(JMsgParm.PARM_FILTER, filter);

	return jomsg;
    }
}
