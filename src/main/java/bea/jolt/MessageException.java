/*
 * Thrown by JoltMessage for bad fields or values; errno is TPEJOLT.
 */
package bea.jolt;

public class MessageException extends JoltException
{
    public MessageException(String msg)
    {
        super(msg);
    }
}
