package bea.jolt;

import java.io.IOException;

/**
 * Abstraction of a server event.
 */
class JoltEvent
{
  			
  final int   USER_EVENT=0;   // 0 for user event
  final int   SERVICE_EVENT=1;// 1 for service event
  final int   QUEUE_EVENT=2; 	// 2 for queued events
  final int   IN_TRAN=4;		// flag for transactional
  final int   PERSISTENT=8;	// flag for persistent
	
  private Session		u_session= null;
  private int			u_sid= -1;

  /**
   * Creates an event bound to the given session.
   * @param s			session with which to communicate the event. Cannot be <code>null</code> or invalid.
   * @exception SessionException
   *      	if <code>s</code> is invalid or <code>null</code>.
   */
  JoltEvent(Session s)
	throws SessionException
  {
	u_session = s;
	// The session is stored before the check, but the exception means no object is returned.
	if( u_session == null || u_session.isValid() == false )
	{
	  throw new SessionException(Jolt.getString("JoltEvent_throw_new_SessionException"));
	}
  }

  /**
   * Release event subscription state on the server. The event host object
   * should not be used after this call.
   * @return					number of events subscriptions canceled.
   * @exception SessionException
	*      	on session errors.
   * @exception EventException
	*     	if error conditions occurs. See also exception message.
   */
  public int unsubscribe()
	throws EventException, SessionException

  {
	int   n;
	if( u_session == null )
		  throw new EventException( Jolt.getString("JoltEvent_throw_new_EventException"));

	try {
	  // Send and receive share the try block because both may raise IOException, which is rethrown
	  // as EventException.
	  JoOutMsg  omsg=encodeUNSUBSCRIBE(u_session, u_sid);
	  int	len= u_session.send(omsg.getBuf(), omsg.getLength());
 	  // The length returned by send is passed to recv as the expected size.
 	  byte[]    ibuf= u_session.recv(len);
 	  n= decodeUNSUBSCRIBE(u_session, new JoInMsg(ibuf));
 	}
	catch( java.io.IOException e)
	{
	  throw new EventException( Jolt.getString("JoltEvent_throw_new_EventException_1")+e );
	}

	// Remove this event's reference from the session
	u_session.removeEvent(this);
	//disassociate event from session
	u_session= null;
	// Reached only after the server reply decoded without error; on failure the session keeps its
	// reference to this event.
	return n;
  }

  /**
   * Static version of <code>unsubscribe()</code> to unsubscribe
   * without having a valid <code>JoltEvent</code> object.
   * @param s					session used to perform the operation. Cannot be <code>null</code> or invalid.
   * @return					the number of events affected as indicated by the server.
   * @exception SessionException
	*        if <code>s</code> is invalid.
   * @exception EventException
	*        for miscellaneous event-related errors.
   */
  public static int unsubscribeAll(Session s)
	throws EventException, SessionException
  {
	int   n;

	if( s.isValid() == false )
		  throw new SessionException( Jolt.getString("JoltEvent_throw_new_SessionException") );

	// Id -1 asks the server to cancel every subscription on the session instead of one.
	JoOutMsg omsg=encodeUNSUBSCRIBE(s, -1);
	int	len= s.send(omsg.getBuf(), omsg.getLength());
	byte[]	ibuf= s.recv(len);

	// Only decoding is wrapped here, so I/O failures from send and recv propagate unconverted.
	try {
	  n=decodeUNSUBSCRIBE(s, new JoInMsg(ibuf));
   	}
	catch( java.io.IOException e )
	{
	  throw new EventException("JoltEvent.unsubscribeAll()", e);
	}

	// Removed all event references in this session
	s.removeEvent(null);

	return n;
  }

  //  Invalidate the object. note that this merely clears the session reference.
  void invalidate()
  {
	u_session= null;
  }

  //  Return msgid for this object
  int getMsgId()
  {
	return 0;
  }

  // Decode the subscribe reply and store the subscription id.
  // On Error: throw EventException
  void decodeSUBSCRIBE( JoInMsg buf)
	throws EventException
  {
	// The subscribe reply must carry opcode 301 and this session's id; a mismatch or nonzero error
	// code throws before the id is stored.
	validateProtocol(u_session, buf, (short) 301);
	try
	{
	  // Stays -1 when the reply has no subscription id, which is the same value unsubscribeAll
	  // sends to mean every subscription.
	  u_sid = buf.getInt(JMsgParm.PARM_SID, -1); 
	}
	catch(java.io.IOException e)
	{
	   throw new EventException( e.toString(), e );
	}
  }

  // Encode a Unsubscribe request
  private static JoOutMsg encodeUNSUBSCRIBE(Session s, int id)
	{
	  // Opcode 302 is the unsubscribe request; its reply must come back as 303.
	  JoOutMsg  obuf= new JoOutMsg(s.getSessionID(), (short) 302);
	  obuf.add( JMsgParm.PARM_SID, id);
	  return obuf;
	}

  //  Decode the reply to an unsubscribe request.
  //  On Error: throw EventException.
  private static int decodeUNSUBSCRIBE(Session session, JoInMsg buf)
	{
	  validateProtocol(session, buf, (short) 303);
	  try
	  {
	    // A reply without an event count reports 0 cancellations.
	    return buf.getInt(JMsgParm.PARM_NUMEVENTS, 0);
	  }
	  catch(java.io.IOException e)
	  {
	    throw new EventException( e.toString(), e );
	  }
	}


	
  //  Check a message from the server and throw an exception
  //  on protocol error or on an error code in the body.
  private static void validateProtocol(Session session, JoInMsg buf, short opcode)
	{					 
	  //  Validate the protocol
	  if( buf.getSessionID() != session.getSessionID() ||
		buf.getOpCode() != opcode )
	  {
	    throw new EventException(
		  Jolt.getString("JoltEvent_Event_protocol_error__expect_sid_opcode") +
		  session.getSessionID() + "/" + opcode +
		  Jolt.getString("JoltEvent_got") + buf.getSessionID() + "/" + buf.getOpCode());
	  }

	  //  Parse out the error code and message, if any
	  try
	  {
	    int code;
	    // A missing error number reads as 0 and counts as success.
	    if( (code = buf.getInt(JMsgParm.PARM_ERRNO, 0)) != 0 )
	    {
		  throw new EventException(
			  code, 
			  null,
			  buf.getString(JMsgParm.PARM_REASON, null),
			  null);
	      }
	  }
	  catch(java.io.IOException e)
	  {
	    throw new EventException( e.toString(), e );
	  }
	}

	}
