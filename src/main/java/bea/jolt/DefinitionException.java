/*
 * Unchecked exception that carries only a message string.
 */
package bea.jolt;

public class DefinitionException extends RuntimeException
{
    public DefinitionException (String msg)
    {
        super (msg);
    }
}
