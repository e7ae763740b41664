/*
 * JoltException subtype whose protected constructors pass the message, cause, error number and
 * object straight to JoltException.
 */
package bea.jolt;

public class EventException extends JoltException
{
    protected EventException(String msg)
    {
        super (msg);
    }
    
    protected EventException(String msg, Exception x)
    {
        super (msg, x);
    }
    
    protected EventException (int errno, Object obj, String msg, Exception x)
    {
        super (errno, obj, msg, x);
    }
}
