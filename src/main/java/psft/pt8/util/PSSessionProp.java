/*
 * Session value set, stored as Properties, that the servlet container notifies when it is bound to
 * or unbound from a session. Binding and unbinding adjust a static counter of active sessions. On
 * unbinding it logs the call stack when the IDDA value exceeds 1, disconnects the JBridge entry if
 * the session has expired, and reports the session end to performance monitoring at most once per
 * set.
 */
package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.jb.JBEntry;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 * Overridden listener for sessions.
 */
public class PSSessionProp extends Properties implements HttpSessionBindingListener {

 	static final boolean DEBUG = false;
 	/**
 	 * Shared by all instances and changed by every bind and unbind event, so it counts events
 	 * rather than distinct session objects.
 	 */
 	static int activeSessions = 0;

  private static Logger logger = Logger.getLogger(); 

	public static int getActiveSessions() {
		return activeSessions;
	}
    
    // override
    public void valueBound(HttpSessionBindingEvent event) {

        activeSessions++;

        if (Logger.isLoggable(PSLevel.FINER)) {
          logger.finer("valueBound: activeSessions=" + activeSessions, 1);
        }

    }    

    // override
    public void valueUnbound(HttpSessionBindingEvent event) {

        activeSessions--;

        if (Logger.isLoggable(PSLevel.FINER)) {
          logger.finer("valueUnbound: activeSessions=" + activeSessions, 1);
        }

        // log the case when session is IDDA
        int nIDDA = 0;
        // The IDDA value must be an integer string, otherwise Integer.valueOf throws; only values
        // above 1 trigger the logging below.
        if (PSHttpUtil.getFieldValue(this, "IDDA")!=null) {
            nIDDA = Integer.valueOf(PSHttpUtil.getFieldValue(this, "IDDA")).intValue();
        }
        if ( nIDDA > 1 ) {
          // log error and unbinded event's stack trace
          String iddamsg = "";
          HttpSession session = event.getSession();
          this.put ("sessionId", session.getId());

          // collect the psp/psc frames that led to the invalidation
          StackTraceElement[] eTrace = new Throwable().getStackTrace();
          // Lists frames whose class name contains "psp" or "psc", adding the header once before
          // the first match; if none match, the branch below attributes the unbinding to the
          // servlet engine and appends the whole stack.
          for (int i = 0; i < eTrace.length; i++) {
            String className = eTrace[i].getClassName();
            if (className.indexOf("psp") != -1 || className.indexOf("psc") != -1) {
              if (iddamsg.length() == 0)
                iddamsg = iddamsg + "session invalidated by psp/psc." + " ";
              iddamsg = iddamsg + eTrace[i].toString() + " ";
            }
          }
          if (iddamsg.length() == 0) {
            iddamsg = iddamsg + "session invalidated by servlet engine." + " ";
            iddamsg = iddamsg + PSHttpUtil.getFormattedStackTrace(new Throwable());
          }
          iddamsg = iddamsg + "lastAccessed=" + new Date(session.getLastAccessedTime()).toLocaleString();
          iddamsg = iddamsg + " " + "number of active session=" + activeSessions + " ";

          iddamsg = PSHttpUtil.doIDDALogging("PSSessionProp.valueUnbound",
                                 iddamsg,null,null,this);

          logger.info (iddamsg, 1);
        }
        
        // disconnect the JBridge entry if the session has expired
        if (PSHttpUtil.isExpired(this)) {
          // Only an expired session has its bridge connection closed; otherwise the entry is left
          // connected.
          JBEntry jb = (JBEntry)this.get("JBridge");
          if ( jb != null ) {
            jb.disconnect(true);
            jb = null;
          }
        }

        // track session end for performance monitoring
        perfSessionEnd(event);

      }



    private void perfSessionEnd(HttpSessionBindingEvent event) {
      // The ended flag is set before looking up the performance object, so a later unbind never
      // reports again even when no performance object was found.
      if (PSAuthenticator.getPerfSessionEnded(this))
        return;
      PSAuthenticator.setPerfSessionEnded(this);
      IPSPerf perf = PIAPerfUtil.getPSPerf(null, this);
      if (perf == null) return;
      // USERID and CLIENTIP are passed on as stored and may be null when the set never held them.
      String operID = (String)this.get("USERID");
      String sessionID = event.getSession().getId();
      String clientIP = (String)this.get("CLIENTIP");

      // session end reason code
      int nReason = 2;

      PSAuthenticator.perfSessionEnd(perf, operID, sessionID, clientIP, nReason);
  }

}
