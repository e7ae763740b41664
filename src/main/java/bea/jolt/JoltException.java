package bea.jolt;

/**
 * Base of the Jolt client exceptions. It is unchecked; it carries an error number and the
 * exception that caused it, and its string form includes that exception's. The constructors also
 * take the object the error concerns, which no caller reads back.
 */
public class JoltException extends RuntimeException
{
    /** Error number given when none is known: a Jolt system error (the session is lost). */
    static final int TPEJOLT = 100;

    private int e_errno;

    public JoltException(String msg)
    {
        // No error number is known here, so TPEJOLT is used, with no object and no cause.
        this(TPEJOLT, null, msg, null);
    }

    public JoltException(String msg, Exception x)
    {
        this(TPEJOLT, null, msg, x);
    }

    /**
     * obj is accepted but not kept.
     */
    public JoltException(int errno, Object obj, String msg, Exception x)
    {
        // The cause given here is what getCause returns and toString appends.
        super(msg, x);
        e_errno = errno;
    }

    public int getErrno()
    {
        return e_errno;
    }

    public String toString()
    {
        return getCause() == null ? super.toString() : super.toString() + "\n\t" + getCause();
    }
}
