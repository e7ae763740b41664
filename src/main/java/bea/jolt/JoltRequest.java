package bea.jolt;

/*
 * This is an abstract base class for Jolt requests
 * holding the state and methods they share.
 */
public
abstract
class JoltRequest implements Request
{

    /**
     * Each flag occupies its own bit in r_flags, so flags can be set and cleared independently.
     */
    static final int NOBLOCK	= 0x0001;
    static final int NOTIMEOUT	= 0x0002;
    static final int NOTRAN		= 0x0004;
    static final int NOREPLY	= 0x0008;

    // members
    int r_flags;	// accumulation of the assorted flags
    int r_priority;	// Tuxedo priority
    Session r_session;  // Jolt Session
    // application code returned by the most recent call
    int	r_clientData;

    protected
    JoltRequest(Session session)
    {
        r_session = session;
    }

    /**
     * Set the Tuxedo priority.
     * @param priority The priority for this request.
     * @see Request
     */
    public
    void
    setRequestPriority(int priority)
    {
        r_priority = priority;
    }

    /**
     * Allow a Tuxedo server to take as long as needed to process this request.
     *
     * @param noTimeOut    Whether to wait for the reply without a timeout.
     */
    public
    void
    setNoTimeOut(boolean noTimeOut)
    {
        // Only the NOTIMEOUT bit changes; all other flags are kept.
        if (noTimeOut)
            r_flags |= JoltRequest.NOTIMEOUT;
        else
            r_flags &= ~JoltRequest.NOTIMEOUT;
    }

    /**
     * A reply must carry this session's ID and the expected opcode. A mismatch is printed to
     * standard error and reported as false, and the caller then throws.
     */
    protected
    boolean
    validateProtocol(JoInMsg injomsg, short opcode)
    {
        if (injomsg.getSessionID() != r_session.getSessionID()
            ||  injomsg.getOpCode() != opcode) {

            System.err.println(Jolt.getString("JoltRequest_System_err_println") + r_session.getSessionID() + "/" +
                        opcode + Jolt.getString("JoltRequest_got") + injomsg.getSessionID() + "/" +
                        injomsg.getOpCode());
            System.err.println(Jolt.getString("Please_report_this_error_to_Oracle_tech"));

            return false;
        }
        return true;
    }
}
