/*
 * Extends the session with bookkeeping kept beside it: owner operator id, client name, the server
 * domain it belongs to, configured timeouts, and an expiry and last-request timestamp. The
 * constructor opens the session through the superclass and starts the expiry clock. Everything
 * else is a plain getter or setter, so callers decide when to check or move the expiry and request
 * times.
 */
package psft.pt8.net;

import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import java.io.Serializable;

import psft.pt8.gen.Constants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 * wrapper for the JoltSession class which contains extra information
 * about the session that we wish to keep, such as the expiry time,
 * last request time, etc
 */
class JoltSessionWrapper
    extends JoltSession implements ND, Constants, Serializable {
  
  protected int idleTimeout;

  protected int receiveTimeout;
  protected int sendTimeout;

  protected String oprId;
  protected String clientName;
  protected long expiryTime;
  /**
   * Stays 0 until setLastRequestTime is called.
   */
  protected long lastRequestTime;
  protected TuxServerDomain appSvrDomain;

  // default hardcoded to 300000 (5 minutes)
  static final int EXPIRY_TIMEOUT = 300000;

  // Logger.
  private static Logger logger = Logger.getLogger();

  public JoltSessionWrapper( JoltSessionAttributes jsa, TuxServerDomain appSvrDomain,
      String oprId, String clientName, int idleTimeout, int sendTimeout, int receiveTimeout ) throws SessionException {
      
    // A null or empty client name becomes JavaClient here and again in the field below, so the
    // superclass and the field always hold the same name.
    super(jsa,oprId,
      ((clientName == null || clientName.length() == 0)?"JavaClient":clientName),null,"PS");  

    this.oprId = oprId;
    this.clientName = (clientName == null || clientName.length() == 0)?"JavaClient":clientName;
    this.idleTimeout = idleTimeout;

    this.sendTimeout = sendTimeout;
    this.receiveTimeout = receiveTimeout;
    
    this.appSvrDomain = appSvrDomain;
          
    long startTime = System.currentTimeMillis();    
    // Expiry starts at construction time plus 300000 ms, which is five minutes; setExpiryTime can
    // move it.
    this.expiryTime = startTime + EXPIRY_TIMEOUT;    
    if( Logger.isLoggable( PSLevel.FINER ) )
      logger.finer( "JoltSessionPool: New JoltSession to " + appSvrDomain.getServer() + "created", 512 );  

  }
  
  /**
   * Only delegates to the superclass finalizer.
   */
  public void finalize () {
    super.finalize();
  }

  public TuxServerDomain getAppServerDomain() {
    return this.appSvrDomain;
  }
  
  public void setAppServerDomain( TuxServerDomain td ) {
    this.appSvrDomain = td;
  }  

  public long getExpiryTime() {
    return this.expiryTime;
  }
  
  public void setExpiryTime( long et ) {
    this.expiryTime = et;
  }
  
  public long getLastRequestTime() {
    return this.lastRequestTime;
  }
  
  public void setLastRequestTime( long rt ) {
    this.lastRequestTime = rt;
  }  

  public String getOprId() {
    return this.oprId;
  }

  public String getClientName() {
    return this.clientName;
  }
}
