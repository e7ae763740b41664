/*
 * Asks the server for a timeout in minutes. serializeRequest sends the operator id taken from the
 * session's LoginInfo, and deserializeReply reads one integer back, which getTimeOutMin then
 * returns.
 */
package psft.pt8.net;

import java.io.IOException;

import psft.pt8.gen.Constants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

public class GetTimeOutMinService extends NetReqRepSvc implements Constants {
  /**
   * Stays 0 until a reply has been read.
   */
  int TimeOutMin = 0;
  NetSession session;;
  /**
   * Size hint shared by all instances: each request stream starts at twice the last serialized
   * size, floored at 64, so a 40-byte request makes the next one start at 128.
   */
  static int lastSize = 128;
    
  // Logger.
  private static Logger logger = Logger.getLogger();

  public GetTimeOutMinService( NetSession sess )
  throws IOException
  {
    super( sess, "StmGetTimeOut" );
    session = sess;
  }
    
  public int getTimeOutMin() { return TimeOutMin; }
    
  protected void serializeRequest()
  throws IOException
  {
    if( Logger.isLoggable( PSLevel.FINER ) )
      logger.finer( "GetTimeOutMinService.serializeRequest() is called." , 512 );
    super.serializeRequest();
        
    // The session must already hold a LoginInfo under this key; otherwise getOprId below throws a
    // NullPointerException.
    LoginInfo loginInfo = (LoginInfo) session.getAssociatedObject(
                                                                  "LoginInfo" );

    WriteStream strm = createWriteStream( "GetTimeOutReq", lastSize * 2 );
    if( Logger.isLoggable( PSLevel.FINER ) )
      logger.finer( "Opid=" + loginInfo.getOprId(), 512 );
    strm.putString( loginInfo.getOprId() ); // userId
    lastSize = strm.getSize();
    if ( lastSize < 64 )  lastSize = 64;
    strm.commitToParent();

  }
    
  protected void deserializeReply()
  throws IOException
  {
    if( Logger.isLoggable( PSLevel.FINER ) )
      logger.finer( "GetTimeOutMinService.deserializeReply() is called." , 512 );
    ReadStream strm = getFirstStream();

    TimeOutMin = strm.getInt();

    if( Logger.isLoggable( PSLevel.FINER ) )
      logger.finer( "TimeOutMin=" + TimeOutMin, 512 );
  }
}
