/*
 * Exception for transaction errors, carrying an error number, source object and cause.
 */
package bea.jolt;

public class TransactionException extends JoltException
{
    public TransactionException(String msg)
    {
        super(msg);
    }

    public TransactionException(int errno, Object obj, String msg, Exception x)
    {
        super(errno, obj, msg, x);
    }
}
