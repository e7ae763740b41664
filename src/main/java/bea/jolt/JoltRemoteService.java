package bea.jolt;

import java.io.IOException;

/**
 * JoltRemoteService encapsulates a Jolt service.
 */
public class JoltRemoteService
    extends JoltRequest
    implements Message
{
    // members

    private JoltDefinition s_def;	// service definition
    /**
     * Holds the reply fields decoded by decodeCALL. The get*Def methods read from this buffer.
     */
    private JoltMessage s_ibuf;	// in buffer
    /**
     * Holds the request fields set by the add*, set* and delete methods. encodeCALL serializes
     * this buffer into the CALL message.
     */
    private JoltMessage s_obuf;	// out buffer

    /**
     * Finalize the JoltRemoteService object.
     */
    protected void finalize()
    {
        // Both buffers are null after done(), so each one is checked before it is cleared.
        if (s_ibuf != null)
            s_ibuf.clear();
        if (s_obuf != null)
            s_obuf.clear();
    }

    /**
     * Constructor.
     */
    protected JoltRemoteService()
    {
	// This object has no session or definition until setSession and setDefinition are called. The
	// public constructors get both through init instead.
	super(null);
    }

    /**
     * set a Session object
     */
    protected void setSession(Session session)
    {
        r_session = session;
    }

    /**
     * set a JoltDefinition object
     */
    protected void setDefinition(JoltDefinition def)
    {
        // Setting a definition also replaces both buffers, so fields set under the previous
        // definition are lost.
        s_def = def;
        s_ibuf = new JoltMessage(s_def);
        s_obuf = new JoltMessage(s_def);
    }

    /**
     * Construct an instance of the JoltRemoteService object.
     *
     * @param serviceName Name of service to be called.
     * @param session	  Jolt session object
     * @exception ServiceException if service error.
     * @exception ServiceException if session error.
     * @see Session
     */
    public
    JoltRemoteService(String serviceName, Session session)
	throws ServiceException
    {
	super(session);

	// The session is checked after super(session), because the superclass call must come first. An
	// invalid session fails before any definition lookup.
	if (session == null || !session.isValid())
	    throw new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException"));

	// make a JoltService instance
	try {
		// Version 0 accepts any version, so init cannot report a mismatch here. The catch exists
		// only because init declares the exception.
		init(serviceName, 0);
	} catch (JoltVersionException ex) {
		// no version was requested, so a version mismatch is not reported
	}
    }

    /**
     * Construct an instance of the JoltRemoteService object with compatible version.
     *
     * @param serviceName Name of service to be called.
     * @param session	  Jolt session object
     * @param version version number of compatibility
     * @exception ServiceException if service error.
     * @exception ServiceException if session error.
     * @exception JoltVersionException if version is miss match
     * @see Session
     */
    public
    JoltRemoteService(String serviceName, Session session, int version)
	throws ServiceException, JoltVersionException
    {
	super(session);

	if (session == null || !session.isValid())
	    throw new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException"));

	// make a JoltService instance
	init(serviceName, version);
    }

    /**
     * Looks up the service definition through the session, checks its version, then allocates
     * fresh input and output buffers. Version 0 accepts whatever version the definition has; any
     * other value must match it exactly.
     */
    private void
    init(String name, int version)
	throws ServiceException, JoltVersionException
    {
	JoltDefinition def = null;

	try {
	    // A null result means the service is not available and is reported as ServiceException
	    // code 6.
	    def = r_session.getDefinition("SVC", name);
	    if (def == null)
		throw new ServiceException(6,
				     this,
				     Jolt.getString("Service_is_not_available") + name,
				     null);
	    else
		s_def = def;
	} catch (DefinitionException ex) {
	    // A lookup failure is wrapped with the service name and keeps the original exception as
	    // its cause.
	    throw new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException_2") + name, ex);
	}

	// check service version
	if (version == 0 || version == s_def.getVersion()) {
	    // ok
	} else {
	    // The version is read before s_def is cleared so the message can report it. No definition
	    // of the wrong version is kept.
	    int vv = s_def.getVersion();
	    s_def = null;
	    throw new JoltVersionException(Jolt.getString("JoltRemoteService_throw_new_JoltVersionException") + vv + Jolt.getString("for_service") + name);
	}

	// allocate major buffer objects
	s_ibuf = new JoltMessage(s_def);
	// The buffers are allocated only after the version check passes.
	s_obuf = new JoltMessage(s_def);
    }

    // public methods

    /**
     * Remove references to buffers.
     *
     * <p>
     * This method is called by a service to remove references to
     * the buffers to allow the buffers to be easily garbage collected.
     *
     * @see SInputBuffer
     * @see SOutputBuffer
     */
    public
    void
    done()
    {
	// After done(), s_def and both buffers are null. getName, toString, call and the field
	// accessors then fail with NullPointerException.
	if (s_ibuf != null) {
		s_ibuf.clear();
		s_ibuf = null;
	}

	if (s_obuf != null) {
		s_obuf.clear();
		s_obuf = null;
	}

	s_def = null;
    }

    /**
     * Return the request type of a service call.
     * @return the service call request type
     */

    public
    int
    getRequestType()
    {
        // Every JoltRemoteService reports the same fixed request type.
        return 7;
    }

    /**
     * Return service name. This name is the target service name.
     *
     * @return The service name.
     */

    public
    String
    getName()
    {
	return s_def.getName();
    }

    /**
     * Retrieve the application code specified in the most recent
     * incoming service call.
     *
     * @return Application code as an int.
     */

    public
    int
    getApplicationCode()
    {
        // r_clientData is reset to 0 at the start of each call and then set from the reply, so it
        // reflects only the most recent call.
        return r_clientData;
    }

    /**
     * Return the service definition.
     *
     * @return The JoltDefinition object of the target service.
     * @see JoltDefinition
     */

    public
    JoltDefinition
    getDefinition()
    {
      return s_def;
    }

    /**
     * Call a service synchronously.
     *
     * <p>
     * The caller of this method must:
     * <ul>
     *   <li>create a transaction if necessary.
     *   <li>set any input fields.
     *   <li>call call() on this (JoltRemoteService) object passing transaction.
     *   <li>read the output fields returned from call().
     *   <li>call done() to remove references to the buffers.
     * </ul>
     *
     * <p>
     * It is unnecessary to call done(); by calling the method, however, you
     * allow the buffers that were used by this service to be garbage collected.
     *
     * @param transaction	Transaction object used as the transaction context
     * @exception ApplicationException when application error is returned.
     * @exception ServiceException when service error is returned.
     * @exception TransactionException when transaction error is returned.
     */
    public
    void
    call(Transaction transaction) throws ServiceException, TransactionException,
		ApplicationException
    {
	String principalname = new String("joltuser");
	String realm = new String("clt");

	this.call(transaction, principalname, realm);
    }

    /**
     * Call a service synchronously with client user running the client and name of the authentication.
     * 
     * @param transaction		transaction object
     * @param principalname 	Name of client user running the client.
     * @param realm 		Name of the authentication providing realm.
     * @exception ApplicationException	when application exception is returned.
     * @exception TransactionException   when transaction error is returned.
     * @exception ServiceException	when service error is returned.
     */
    public
    void
    call(Transaction transaction, String principalname,
		String realm) throws ServiceException,
		TransactionException, ApplicationException
    {
	// r_flags persists between calls on the same object, so NOTRAN is set or cleared on every call
	// to match the transaction argument.
	if (transaction == null) {
	    r_flags |= NOTRAN;
	} else { // transaction != null
	    // sanity check transaction object
	    if (transaction.getSession() != this.r_session)
		throw new TransactionException(Jolt.getString("JoltRemoteService_throw_new_TransactionException"));

	    // Only a transaction without an ID is accepted, because this method calls begin() on it
	    // next.
	    if (transaction.getTransactionID() != null)
		throw new TransactionException(Jolt.getString("JoltRemoteService_throw_new_TransactionException_1"));

	    // begin transaction
	    transaction.begin();

	    r_flags &= ~NOTRAN;
	}

	// Reset so that a failed call does not expose the previous call's application code.
	r_clientData = 0;

        // encode Jolt CALL message
        JoOutMsg jomsg = encodeCALL(principalname, realm);

	// get a monitor
	LockMonitor monitor = r_session.getMonitor();
	// The shared lock is held from send through decode. The finally block releases it on every
	// exit path, including exceptions.
	monitor.getShareLock();
	try {
		// send CALL
		int jseq = r_session.send(jomsg.getBuf(), jomsg.getLength());
		// The request is registered with the transaction under its sequence number and removed
		// once the reply arrives.
		if (transaction != null)
			transaction.join(this, jseq); // register this request with the transaction

		// wait for RET
		byte[] abuf;
		// With NOTIMEOUT set, 0L is passed as the timeout. The same value is used below when no
		// transaction timeout applies.
		if ((r_flags & NOTIMEOUT) != 0) {
			abuf = r_session.recv(jseq, 0L);
		} else {
			if (transaction == null) {
				abuf = r_session.recv(jseq);
			} else {
				long timeout = 0;
				// The transaction timeout is in seconds and is scaled to milliseconds before the
				// receive timeout is added. For example, 30 s and 5000 give 30 * 1000 + 5000 =
				// 35000. If either value is 0 or less, the timeout stays 0. The 1000L forces long
				// arithmetic, so large second counts do not overflow int.
				if ((r_flags & NOTIMEOUT) == 0
					&& transaction.getTimeOut() > 0
					&& r_session.getRcvTimeOut() > 0) {
					/*
					 * calculate the session timeout
					 * from transaction timeout and
					 * network timeout.
					 */
					timeout = transaction.getTimeOut() * 1000L
						+ r_session.getRcvTimeOut();
				}

				abuf = r_session.recv(jseq, timeout);
				transaction.remove(this); // no longer needed
			}
		}

		// A null reply is reported as TransactionException code 1 with the service name, even when
		// no transaction was given.
		if (abuf == null) {
			throw new TransactionException(1, this,
				s_def.getName(), null);
		} else {
			JoInMsg injomsg = new JoInMsg(abuf);

			// decode Jolt return message
			decodeCALL(injomsg, transaction != null);
		}
	} catch (SessionException e) {
		// The SessionException text only chooses the message suffix. The original exception is
		// kept as the cause in every branch.
		if (e.toString().lastIndexOf(new String("Network Error")) != -1)
			throw new ServiceException(toString() + "call()" + ": Network Error", e);
		else if (e.toString().lastIndexOf(new String("Timeout")) != -1)
			throw new ServiceException(toString() + "call()" + ": Timeout", e);
		else
			throw new ServiceException(toString() + "call()", e);
	} catch (IOException e) {
		// An IOException while sending or decoding maps to ServiceException code 101.
		throw new ServiceException(101, this, toString() + ".call()", e);
        } finally {
		monitor.releaseLock();
	}
    }


    /**
     * Builds the CALL message (opcode 200) in this order: name, version, flags, optional priority,
     * principal and realm, optional multibyte encoding, then the serialized request buffer.
     */
    private JoOutMsg encodeCALL(String principalname, String realm)
    {
        JoOutMsg jomsg = new JoOutMsg(r_session.getSessionID(), (short)200); // JOLT_CALL

        // SBuffer.jolti18nFlag chooses between the two forms of add. The same choice is made for
        // the encoding name below.
        if (SBuffer.jolti18nFlag)
	    jomsg.add(JMsgParm.PARM_NAME, s_def.getName());
        else
	    jomsg.add(JMsgParm.PARM_NAME, s_def.getName(), 0);
        jomsg.add(JMsgParm.PARM_VERSION, s_def.getVersion());
        // r_flags is sent as it is, so the NOTRAN and NOTIMEOUT bits set by call and setNoTimeOut
        // reach the server.
        jomsg.add(JMsgParm.PARM_FLAGS, r_flags);

	// A priority of 0 is not sent at all.
	if (r_priority != 0)
	        jomsg.add(JMsgParm.PARM_PRIORITY, r_priority);

	jomsg.add(JMsgParm.PARM_PRINCIPALNAME, principalname);
	jomsg.add(JMsgParm.PARM_REALM, realm);

        SOutputBuffer outbuf = new SOutputBuffer();

        // The encoding name is added only when the request buffer contains multibyte string
        // fields.
        if (s_obuf.includeMBString()) {
            // multi-byte data handling support
            if (SBuffer.jolti18nFlag)
	        jomsg.add(JMsgParm.PARM_MBENCODING, MBEncoding.getMBEncoding());
            else
	        jomsg.add(JMsgParm.PARM_MBENCODING, MBEncoding.getMBEncoding(), 0);
        }

        s_obuf.serialize(outbuf);
        jomsg.add(JMsgParm.PARM_DATA, outbuf);

	return jomsg;
    }

    /**
     * Expects a RET message (opcode 201) for this session. The input buffer is filled before the
     * error number is checked, so reply fields can still be read after an exception.
     */
    private void decodeCALL(JoInMsg injomsg, boolean use_tran)
	throws ServiceException, ApplicationException, TransactionException
    {
        // JOLT_RET
        if (!validateProtocol(injomsg, (short)201) ) {
            throw new ServiceException(Jolt.getString("JoltRemoteService_throw_new_ServiceException_3"));
        }

        try {
            r_clientData = injomsg.getInt(JMsgParm.PARM_CLIENTDATA, 0);

            // deserialize output buffers
            SInputBuffer inbuf = injomsg.getStruct(JMsgParm.PARM_DATA, null);
            // A reply without data empties the input buffer, so values from an earlier call are
            // not returned again.
            if (inbuf == null) {
                s_ibuf.clear();
            } else {
                // get MBENCODING for multi-byte data handling support
                inbuf.mbencoding = injomsg.getString(JMsgParm.PARM_MBENCODING, null);
                s_ibuf.unserialize(inbuf, null);
            }

	    int error;

            if ( (error = injomsg.getInt(JMsgParm.PARM_ERRNO, 0)) != 0) {
                // Error 11 becomes ApplicationException with the application code. Error 13
                // becomes TransactionException only for transactional calls. Any other non-zero
                // code becomes ServiceException with the extended error number and reason.
                if (error == 11) {
                    throw new ApplicationException(r_clientData, this,
                                        injomsg.getString(JMsgParm.PARM_REASON, null));
                }
                else if (use_tran && error == 13) {
                    // a transaction error during a transactional call
                    // is reported as a TransactionException
                    throw new TransactionException(error, this,
                                        injomsg.getString(JMsgParm.PARM_REASON, null),
                                        null);
                }
                else {
                    throw new ServiceException(error, this,
                                        injomsg.getString(JMsgParm.PARM_REASON, null),
                                        injomsg.getInt(JMsgParm.PARM_E_ERRNO, 0),
                                        injomsg.getString(JMsgParm.PARM_E_REASON, null));
                }
            }
	} catch (IOException e) {
		// Decoding failures are wrapped with this object's string form.
		throw new ServiceException(toString() + ".decodeCALL()", e);
	} catch (MessageException e) {
		throw new ServiceException(toString() + ".decodeCALL()", e);
	}
    }

    /**
     * Returns the string representation of this object.
     *
     * @return String representation of this object.
     */
    public
    String
    toString()
    {
        // Depends on s_def, so it throws NullPointerException once done() has run. The error paths
        // in call use it as well.
        return this.getClass().getName() + "(" + s_def.getName() + ")";
    }

    /**
     * Clear all input/output buffers.
     */
    public
    void
    clear()
    {
        // clear all the fields
        r_flags = 0;
        // Clearing also resets NOTIMEOUT, NOTRAN and the priority, along with both buffers.
        r_priority = 0;
	s_ibuf.clear();
	s_obuf.clear();
    }

    /**
     * Add a byte data to the buffer.
     * @param name field name
     * @param value byte value
     */
    public
    void
    addByte(String name, byte value)
    {
        // Every add, set and delete method writes to the request buffer s_obuf.
        s_obuf.addByte(name, value);
    }

    /**
     * Add a 2 byte integer to the buffer
     * Java SHORT are always 16 bit integers
     * @param name name of field to add
     * @param value short data
     */
    public
    void
    addShort(String name, short value)
    {
        s_obuf.addShort(name, value);
    }

    /**
     * Add a 4 byte integer to specified name
     * Java INT are always 32 bit integers
     * @param name name of field to add
     * @param value int data
     */
    public
    void
    addInt(String name, int value)
    {
        s_obuf.addInt(name, value);
    }


    /**
     * Add a 4 byte float to specified name.
     * Java FLOAT is always 4 bytes, IEEE format.
     * @param name name of field to add
     * @param value float data
     */
    public
    void
    addFloat(String name, float value)
    {
        s_obuf.addFloat(name, value);
    }


    /**
     * Add a 8 byte double to specified name. 
     * Java DOUBLE is always 8 bytes, IEEE format.
     * @param name name of field to add
     * @param value double data
     */
    public
    void
    addDouble(String name, double value)
    {
        s_obuf.addDouble(name, value);
    }


    /**
     * Add a string to specified name.
     * @param name name of field to add
     * @param value string data (UNICODE)
     */
    public
    void
    addString(String name, String value)
    {
        s_obuf.addString(name, value);
    }


    /**
     * Add a byte array to the JoltBuffer object.
     * @param name field name
     * @param value byte buffer
     * @param len number of byte to add
     */
    public
    void
    addBytes(String name, byte[] value, int len)
    {
        s_obuf.addBytes(name, value, len);
    }


    /**
     * Add DTTYPE_MBSTRING buffer with MBENCODING of the locale.
     * @param name field name
     * @param value MBSTRING data
     */
    public
    void
    addMBString(String name, String value)
    {
        s_obuf.addMBString(name, value);
    }


    /**
     * Set a byte value to the occurrence zero of specified field.
     * @param name field name
     * @param value byte data
     */
    public
    void
    setByte(String name, byte value)
    {
        s_obuf.setByte(name, value);
    }


    /**
     * Set a 2 byte integer value to the
     * occurence zero of specified field.
     * Java SHORT are always 16 bit integers
     * @param name field name
     * @param value short data
     */
    public
    void
    setShort(String name, short value)
    {
        s_obuf.setShort(name, value);
    }


    /**
     * Set a 4 byte integer value to the
     * occurence zero of specified field.
     * Java INT are always 32 bit integers
     * @param name field name
     * @param value int data
     */
    public
    void
    setInt(String name, int value)
    {
        s_obuf.setInt(name, value);
    }


    /**
     * Set a 4 byte float to occurrence zero of specified field.
     * Java FLOAT is always 4 bytes, IEEE format.
     * @param name field name
     * @param value float data
     */
    public
    void
    setFloat(String name, float value)
    {
        s_obuf.setFloat(name, value);
    }


    /**
     * Set a 8 byte double to occurrence zero of the specified field.
     * Java DOUBLE is always 8 bytes, IEEE format.
     * @param name field name
     * @param value double data
     */
    public
    void
    setDouble(String name, double value)
    {
        s_obuf.setDouble(name, value);
    }


    /**
     * Set a string to occurrence zero of the specified field.
     * @param name field name
     * @param value string data (UNICODE)
     */
    public
    void
    setString(String name, String value)
    {
        s_obuf.setString(name, value);
    }


    /**
     * Set an array of bytes to occurrence zero of the specified field
     * in the buffer.
     * @param name field name
     * @param value byte buffer
     * @param len number of byte to set
     */
    public
    void
    setBytes(String name, byte[] value, int len)
    {
        s_obuf.setBytes(name, value, len);
    }


    /**
     * Set an MBString.
     * @param name field name
     * @param value MBSTRING data
     */
    public
    void
    setMBString(String name, String value)
    {
        s_obuf.setMBString(name, value);
    }


    /**
     * Set a byte to the specified occurrence of the field to be a Byte.
     * @param name field name
     * @param occ occurrence number
     * @param value byte data
     */
    public
    void
    setByteItem(String name, int occ, byte value)
    {
        s_obuf.setByteItem(name, occ, value);
    }


    /**
     * Set a 2 byte integer to the specified occurrence
     * of the field to type integer (Java Short).
     * Java SHORT are always 16 bit integers
     * @param name field name
     * @param occ occurrence number
     * @param value short data
     */
    public
    void
    setShortItem(String name, int occ, short value)
    {
        s_obuf.setShortItem(name, occ, value);
    }


    /**
     * Set a 4 byte integer to the specified occurrence
     * of the field to type integer (Java INT).
     * Java INT are always 32 bit integers
     * @param name field name
     * @param occ occurrence number
     * @param value int data
     */
    public
    void
    setIntItem(String name, int occ, int value)
    {
        s_obuf.setIntItem(name, occ, value);
    }


    /**
     * Set a 4 byte float to specified occurrence
     * of the specified field.
     * Java FLOAT is always 4 bytes, IEEE format.
     * @param name field name
     * @param occ occurrence number
     * @param value float data
     */
    public
    void
    setFloatItem(String name, int occ, float value)
    {
        s_obuf.setFloatItem(name, occ, value);
    }


    /**
     * Set a 8 byte double to specified occurrence of
     * specified field in the buffer.
     * Java DOUBLE is always 8 bytes, IEEE format.
     * @param name field name
     * @param occ occurrence number
     * @param value double data
     */
    public
    void
    setDoubleItem(String name, int occ, double value)
    {
        s_obuf.setDoubleItem(name, occ, value);
    }


    /**
     * Set a string to occurrence of the specified field in the buffer.
     * @param name field name
     * @param occ occurrence number
     * @param value string data (UNICODE)
     */
    public
    void
    setStringItem(String name, int occ, String value)
    {
        s_obuf.setStringItem(name, occ, value);
    }


    /**
     * Set an array of bytes to the specified occurrence
     * of the specified
     * field in the buffer.
     * @param name field name
     * @param occ occurrence number
     * @param value byte buffer
     * @param len number of byte to set
     */
    public
    void
    setBytesItem(String name, int occ, byte[] value, int len)
    {
        s_obuf.setBytesItem(name, occ, value, len);
    }


    /**
     * Set a MBString.
     * @param name field name
     * @param occ occurrence number
     * @param value MBSTRING data
     */
    public
    void
    setMBStringItem(String name, int occ, String value)
    {
        s_obuf.setMBStringItem(name, occ, value);
    }


    /**
     * Delete the specified field and all its occurrences.
     * @param name field name
     */
    public
    void
    delete(String name)
    {
        s_obuf.delete(name);
    }


    /**
     * Delete the specified occurrence of the specified field.
     * @param name field name
     * @param occ occurrence number
     */
    public
    void
    deleteItem(String name, int occ)
    {
        s_obuf.deleteItem(name, occ);
    }

    // Input buffer methods
    /**
     * Get an occurrence count.
     * @param name field name
     * @return occurrence count of field
     */
    public
    int
    getOccurrenceCount(String name)
    {
        // Every get method reads from the reply buffer s_ibuf and returns the given default when
        // the field or occurrence is absent.
        return s_ibuf.getOccurrenceCount(name);
    }


    /**
     * Get a byte field's value.
     * @param name field name
     * @return byte data
     */
    public
    byte
    getByteDef(String name, byte defaultValue)
    {
        return s_ibuf.getByteDef(name, defaultValue);
    }


    /**
     * Get a short field's value.
     * @param name field name
     * @return short data
     */
    public
    short
    getShortDef(String name, short defaultValue)
    {
        return s_ibuf.getShortDef(name, defaultValue);
    }


    /**
     * Get a int field's value.
     * @param name field name
     * @return int data
     */
    public
    int
    getIntDef(String name, int defaultValue)
    {
        return s_ibuf.getIntDef(name, defaultValue);
    }


    /**
     * Get a float field's value.
     * @param name field name
     * @return float data
     */
    public
    float
    getFloatDef(String name, float defaultValue)
    {
        return s_ibuf.getFloatDef(name, defaultValue);
    }


    /**
     * Get a double field's value.
     * @param name field name
     * @return double data
     */
    public
    double
    getDoubleDef(String name, double defaultValue)
    {
        return s_ibuf.getDoubleDef(name, defaultValue);
    }


    /**
     * Get a string field's value.
     * @param name field name
     * @return string data
     */
    public
    String
    getStringDef(String name, String defaultValue)
    {
        return s_ibuf.getStringDef(name, defaultValue);
    }


    /**
     * Get an MBString.
     * @param name field name
     * @return MBSTRING data
     */
    public
    String
    getMBStringDef(String name, String defaultValue)
    {
        return s_ibuf.getMBStringDef(name, defaultValue);
    }


    /**
     * Get an array of bytes.
     * @param name field name
     * @return byte data
     */
    public
    byte[]
    getBytesDef(String name, byte[] defaultValue)
    {
        return s_ibuf.getBytesDef(name, defaultValue);
    }


    /**
     * Get a byte field's value.
     * @param name field name
     * @param occ occurrence number
     * @return byte data
     */
    public
    byte
    getByteItemDef(String name, int occ, byte defaultValue)
    {
        return s_ibuf.getByteItemDef(name, occ, defaultValue);
    }


    /**
     * Get a short field's value.
     * @param name field name
     * @param occ occurrence number
     * @return short data
     */
    public
    short
    getShortItemDef(String name, int occ, short defaultValue)
    {
        return s_ibuf.getShortItemDef(name, occ, defaultValue);
    }


    /**
     * Get an int field's value.
     * @param name field name
     * @param occ occurrence number
     * @return int data
     */
    public
    int
    getIntItemDef(String name, int occ, int defaultValue)
    {
        return s_ibuf.getIntItemDef(name, occ, defaultValue);
    }


    /**
     * Get an float field's value.
     * @param name field name
     * @param occ occurrence number
     * @return float data
     */
    public
    float
    getFloatItemDef(String name, int occ, float defaultValue)
    {
        return s_ibuf.getFloatItemDef(name, occ, defaultValue);
    }


    /**
     * Get an double field's value.
     * @param name field name
     * @param occ occurrence number
     * @return double data
     */
    public
    double
    getDoubleItemDef(String name, int occ, double defaultValue)
    {
        return s_ibuf.getDoubleItemDef(name, occ, defaultValue);
    }


    /**
     * Get an string field's value.
     * @param name field name
     * @param occ occurrence number
     * @return string data
     */
    public
    String
    getStringItemDef(String name, int occ, String defaultValue)
    {
        return s_ibuf.getStringItemDef(name, occ, defaultValue);
    }


    /**
     * Get an array of bytes.
     * @param name field name
     * @param occ occurrence number
     * @return bytes array
     */
    public
    byte[]
    getBytesItemDef(String name, int occ, byte[] defaultValue)
    {
        return s_ibuf.getBytesItemDef(name, occ, defaultValue);
    }


    /**
     * Get a MBString.
     * @param name field name
     * @param occ occurrence number
     * @return Unicode string
     */
    public
    String
    getMBStringItemDef(String name, int occ, String defaultValue)
    {
        return s_ibuf.getMBStringItemDef(name, occ, defaultValue);
    }

    /**
     * Get the JoltMessage object for input as reference.
     */
    public JoltMessage getInputs()
    {
	// The service's inputs are the fields sent to it, held in s_obuf; getOutputs returns the reply
	// buffer s_ibuf. Both return the live buffers that call uses.
	return s_obuf;
    }

    /**
     * Get the JoltMessage object for output as reference.
     */
    public JoltMessage getOutputs()
    {
	return s_ibuf;
    }
}
