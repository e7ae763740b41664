/*
 * Exception for session errors; the constructors pass message, error number, source object and
 * cause to JoltException.
 */
package bea.jolt;

public class SessionException extends JoltException
{
    public SessionException(String msg)
    {
        super(msg);
    }

    public SessionException(String msg, Exception x)
    {
        super(msg, x);
    }

    public SessionException(int errno, Object obj, String msg, Exception x)
    {
        super(errno, obj, msg, x);
    }
}
