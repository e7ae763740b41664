package bea.jolt;

/**
 * The Hdlr class is the abstract connection handler that CMgr works with;
 * NwHdlr implements it.
 */
abstract class Hdlr {

     static final long NO_TIMEOUT = 0; 

     abstract void openConnection(String addr, long oplimit);

    /**
     * Close code that CMgr.disconnect passes when the session itself is closed.
     */
    static final int SESSION_CLOSE = 1;

     abstract void closeConnection(int closeCode);

     abstract void send(int msgid, byte[] buf, int len, long oplimit); 

     abstract byte[] recv(int msgid, long oplimit); 

     abstract void cancel(int msgid); 

     /**
      * retain says whether the connection is kept; CMgr removes the handler when it is false.
      */
     abstract Object[] checkAuth( boolean retain ); 
    
    abstract boolean isAlive();

    abstract void setIdleTimeout(long idleTimeout);

    abstract void setDisconnectCallback(SessionState sessionState);
}
