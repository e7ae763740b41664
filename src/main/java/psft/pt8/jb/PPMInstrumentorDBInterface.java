package psft.pt8.jb;

import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.jb.PPMDBInterface;

import java.util.List;

import psft.pt8.util.PSProperties;

/**
 * The monitor settings that the web server's performance agent needs from the application
 * server: where to send its data, the system it reports for and the keys to connect with.
 */
public class PPMInstrumentorDBInterface extends PPMDBInterface
{
    public PPMInstrumentorDBInterface(String appServ, boolean joltPooling, String user, String pwd, PSProperties properties)
        throws MonitorException
    {
        super(appServ, joltPooling, user, pwd, properties);
    }

    /** The first monitor URL of the system, or "" when none is set. */
    public String getMonitorURL() throws MonitorException
    {
        List urls = getMonitorURLList();
        // Only the first URL is used. A null or empty list gives "", never null.
        return (urls == null || urls.isEmpty()) ? "" : (String) urls.get(0);
    }
}
