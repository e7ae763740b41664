/*
 * Carries only a message; its error number is JoltException's default, TPEJOLT.
 */
package bea.jolt;

public class JoltVersionException extends JoltException
{
    public JoltVersionException(String msg)
    {
        super(msg);
    }
}
