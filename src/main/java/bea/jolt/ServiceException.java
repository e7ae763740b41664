package bea.jolt;

public class ServiceException extends JoltException
{
    public ServiceException(String msg)
    {
        super(msg);
    }

    public ServiceException(String msg, Exception x)
    {
        super(msg, x);
    }

    public ServiceException(int errno, Object obj, String msg, Exception x)
    {
        super(errno, obj, msg, x);
    }

    /**
     * A service error as the server reports it: eErrno and eReason are the server's own error
     * number and text, added to the message.
     */
    public ServiceException(int errno, Object obj, String msg, int eErrno, String eReason)
    {
        // With no server errno and no reason the message is kept as is. Otherwise errno 5 with
        // reason "x" gives "msg (5: x)".
        super(errno, obj, eErrno == 0 && eReason == null ? msg : msg + " (" + eErrno + ": " + eReason + ")", null);
    }
}
