/*
 * Thrown by invokeMethodHelper when a method name has no table entry.
 */
package psft.pt8.joa;

class JOAUnknownMethodException extends JOAException
{
  public JOAUnknownMethodException(String msg)
  {
    super(msg);
  }
}
