package bea.jolt;

public class JoltAdmSession extends JoltSession {

    /**
     * The JoltAdmSession is currently exactly the same as a normal
     * JoltSession object.
     */

    public JoltAdmSession (
        JoltSessionAttributes connectProps,
        String user,
        String pwd,
        String appPwd,
        String userGroup)
    
         throws SessionException {

        // Forward session creation information to base class so that it
        // will make proper connection and logon.

        logon (
            connectProps,// connection properties
            user,        // userName
            pwd,         // userPassword
            appPwd,      // appPassword
            0,           // flags,
            userGroup,   // userGrp,
            true);
    }


    // =======================================================
    // flushDefinition(..)
    //
    // Flush specified definition(s)
    // =======================================================

    @Override
    public boolean flushDefinition (String name, String service) {

        // This delegates unchanged and returns the base class result as is.
        return (super.flushDefinition(name, service));
    }
}
