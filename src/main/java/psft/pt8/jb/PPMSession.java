package psft.pt8.jb;

import com.drarirex.pt.ppm.api.IPSPerf;

import psft.pt8.logger.Logger;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetSession;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSProperties;

/**
 * The application-server session through which the performance monitor and its agent read their
 * settings, signed on with the site's web user.
 */
public class PPMSession
{
    private static Logger logger = Logger.getLogger();

    private IPSPerf perf;
    private PIAPerfEnv perfEnv;
    // the site's tools properties (Jolt settings), taken over before connecting
    private PSProperties properties;
    private NetSession session = null;

    public PPMSession(IPSPerf perf, PIAPerfEnv perfEnv, PSProperties properties)
    {
        this.perf = perf;
        this.perfEnv = perfEnv;
        this.properties = properties;
    }

    public PPMResult connect(String appServer, boolean joltPooling, String user, String pwd)
    {
        if (properties != null)
            PSProperties.loadProperties(properties);
        LoginInfo li = new LoginInfo(NetSession.getServerURL(appServer, ""), user, pwd, null, true);
        li.setJoltPooling(joltPooling);
        try {
            session = new NetSession(li, null, perf, perfEnv);
        } catch (Exception e) {
            logger.error("PerfMon: sign-on to " + appServer + " failed: " + e, 128);
            // A failed connect leaves no session, so getSession gives null and disconnect does
            // nothing.
            session = null;
            // The failure text becomes the result's message.
            return new PPMResult(e.toString());
        }
        return new PPMResult();
    }

    public NetSession getSession()
    {
        // Null before connect, after a failed connect, and after disconnect.
        return session;
    }

    public void disconnect()
    {
        if (session != null)
            session.endSession();
        // Cleared in every case, so later calls do nothing.
        session = null;
    }
}
