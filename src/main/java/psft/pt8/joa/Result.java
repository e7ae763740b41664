/*
 * Records whether an operation succeeded; only the failure constructor sets a message, so
 * getMessage() returns null after success.
 */
package psft.pt8.joa;

class Result
{
  /*
   * Constructor for successful results
   */
  public Result()
  {
    m_succeeded = true;
  }
  /*
   * Constructor for unsuccessful results
   */
  public Result(String msg)
  {
    m_succeeded = false;
    m_msg = msg;
  }
  
  public boolean getSucceeded()
  {
    return m_succeeded;
  }
  
  public String getMessage()
  {
    return m_msg;
  }
  
  private boolean m_succeeded;
  private String  m_msg = null;
}
