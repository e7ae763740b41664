/*
 * Counts hits and total request time per servlet mapping and per site, and turns them into
 * periodic performance events. Web threads call updateHitCount and threadBusy; the background
 * thread runs collectMinuteSamples every 60 seconds to turn running totals into one-minute deltas,
 * and doWork at the publish interval to send heap, thread, session, socket, per-site and
 * per-servlet events. The counter maps are copy-on-write: writers replace a map under this
 * object's lock, readers take the reference under that lock and then iterate without it, and each
 * HitCouter's fields are guarded by its own monitor. A monitor is built through
 * createDomainMonitor, which registers it in the cache table so that siteRemoved can stop its
 * thread when the last site goes.
 */
package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.pshttp.PSKeyStore;

/*
* class for per web domain performance monitoring.
* 
* A daemon thread samples the hit counters once a minute and publishes PSC
* perf events at the sample interval reported by IPSPerf.
* 
* Statistics that are not domain specific (sessions, busy threads, byte
* counts) are kept in a static GlobalDataCollector shared by all the domains.
* 
* @see GlobalDataCollector
* 
*/
public class PerfDomainMonitor implements PSCacheHashTable.SiteListener, Serializable
{
    
    // hold counters by site name
    private HashMap m_siteNumbers = new HashMap ();
    
    // hold counters by servlet mapping (e.g. '/servlet/TestServlet')
    private HashMap m_servletNumbers = new HashMap ();
    
    /**
     * Creates and sends the events; being transient, it is not written when the monitor is
     * serialized.
     */
    private transient IPSPerf m_perf = null;

    /**
     * Receives trace and error output from the monitor thread, and is handed to the netstat
     * refresh in doWork.
     */
    private IPSPerfLogger m_logger = null;

    /**
     * One collector for the whole JVM; each created monitor raises its monitor count, which doWork
     * reports.
     */
    private static final GlobalDataCollector m_collector = new GlobalDataCollector ();

    /**
     * Shared socket snapshot; every use, including the per-second byte rates written by
     * updatePerSecondCounters, happens while holding its monitor.
     */
    private static final Netstat m_netstat = new Netstat ();
    
    /**
     * Key under which this monitor is stored in the cache table, "domainmon_" plus the GUID;
     * siteRemoved uses it to take the monitor out again.
     */
    private String m_cacheTableName = null;
    
    /**
     * Site names served by this monitor, used as a set with key equal to value; when it becomes
     * empty the monitor shuts down.
     */
    private HashMap m_sites = new HashMap ();
    
    /**
     * Checked by the monitor thread at the top of each loop; once it is true, the thread exits
     * after its current sleep.
     */
    private boolean m_bShutdown = false;
    
    /**
    * Create a perf domain monitor object for the web domain, register it in
    * the PSCacheHashTable and store it in the session properties.
    * 
    * @return a perf domain object, if successful, null otherwise.
    */
    public static synchronized
        PerfDomainMonitor createDomainMonitor (Properties sessionProp,
                                               String sURL,
                                               String sGUID,
                                               String sDBName,
                                               String sToolsRel,
                                               String serverport,
                                               String dir,
                                               boolean bTracing,
                                               PSKeyStore keystore,
                                               String nodeAlias,
                                               String nodePass
                                               )
    {
        PerfDomainMonitor ret = null;
        PSCacheHashTable table = PSAuthenticator.getPSCacheHashTable ();
        // Without the authenticator's cache table the monitor cannot be registered for
        // site-removal callbacks, so null is returned and no thread is started.
        if (table == null)
        {
            return ret;
        }
        String pid="";        

        PIAPerfLogger logger = new PIAPerfLogger(
            PIAContext.getPIAContext().getServletContext(), bTracing);
        // Constructing the monitor starts its daemon thread at once; that thread only needs m_perf
        // and m_logger, which the constructor sets before starting it.
        ret = new PerfDomainMonitor(IPSPerf.init(
                                                  sURL, sGUID, sDBName, 
                                                  sToolsRel, 1,"WEBRESOURCE",
                                                  true, pid, serverport, 
                                                  "-1", dir, 0, logger, null, 
                                                  keystore, nodeAlias,
                                                  nodePass), 
                                    logger);
        ret.m_cacheTableName = "domainmon_" + sGUID;
        // The monitor is first stored in the table, then installed as listener, then counted in
        // the shared collector, then published in the session properties, and finally its first
        // site is recorded.
        table.put (ret.m_cacheTableName, ret);
        table.setSiteListener (ret);
        m_collector.addMonitor ();
        PSHttpUtil.put (sessionProp, "psdomainmon", ret);
        // The site key comes from the psHome property, the same property that siteRemoved sets in
        // order to remove the stored monitor.
        String siteName = PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome"));
        ret.m_sites.put(siteName, siteName);
        return ret;
    }

    /**
    * Get the perf domain monitor object of a site. It may return
    * null if this web domain has not created the object yet.
    * 
    * @param siteName -
    *            site name
    * @return a perf domain object.
    */
    public static synchronized PerfDomainMonitor getDomainPerf (String siteName)
    {
        // Returns whatever is stored under "psdomainmon" for the site, which is null until
        // createDomainMonitor has run for it.
        return (PerfDomainMonitor)PSHttpUtil.get
            (siteName, "psdomainmon");
    }

    /**
    * reinitialize the performance monitor
    *  
    */
    public static synchronized void reinitialize(
                                                 PSHttpServletRequest psreq, 
                                                 Properties sessionProp,
                                                 String sURL, 
                                                 PSKeyStore keystore)
    {
        // Does nothing when the request or the properties are null, or when no monitor is stored
        // in these properties.
        if (psreq == null || sessionProp == null)
            return;
        PerfDomainMonitor dperf = (PerfDomainMonitor)
            PSHttpUtil.get(sessionProp, "psdomainmon");
        if (dperf != null)
        {
            dperf.m_perf.reinitialize (sURL, keystore);
        }
    }
    
    // starts the daemon monitor thread
    private PerfDomainMonitor (IPSPerf perf, IPSPerfLogger logger)
    {
        m_perf = perf;
        m_logger = logger;
        // Marked as a daemon so it does not keep the JVM alive; it runs DomainMonitorHelper until
        // m_bShutdown is set.
        Thread x = new Thread (new DomainMonitorHelper (), "PSDomain Monitor");
        x.setDaemon (true);
        x.start ();
    }

    public void updateHitCount (String servletName, String siteName,
            long duration_ms)
    {
        if (servletName == null || servletName.length () == 0)
        {
            servletName = "/*";
        }

        updateThisCounter (0, servletName, duration_ms);
        updateThisCounter (1, siteName, duration_ms);
    }
    
    /*
     * action = 0, servlet name; action = 1, site name, action = 2, site busy.
     */
    private void updateThisCounter(int action, String name, long duration_ms)
    {
        if (name == null)
            return;
        HitCouter sc;
        HashMap table;
        synchronized (this)
        {
            // The map reference is read under this lock so the latest copy is seen; the lookup
            // itself runs without the lock because a map is never changed once it has been
            // published.
            table = (action == 0? m_servletNumbers : m_siteNumbers);
        }
        sc = (HitCouter) table.get (name);
        if (sc == null)
        {
            synchronized(this)
            {
                // Checked again under the lock, because another thread may have added the counter
                // since the unlocked lookup; without this recheck a second copy would replace the
                // map and lose that thread's counts.
                sc = (HitCouter) table.get (name);
                if (sc == null)
                {
                    // copy on write, readers keep iterating the old map
                    sc = new HitCouter ();
                    HashMap newMap = (HashMap)table.clone();
                    newMap.put(name, sc);
                    if (action == 0)
                        m_servletNumbers = newMap;
                    else
                        m_siteNumbers = newMap;
                }
            }
        }
        

        // many web threads may update the same counter at once
        synchronized (sc)
        {
            // A finished request (action 0 or 1) adds one hit and its duration and decrements the
            // active count, undoing the increment made by threadBusy (action 2) on the site
            // counter. For example, threadBusy followed by updateHitCount for the same site leaves
            // m_active_objects at its earlier value.
            if (action < 2)
            {
                sc.m_hit ++;
                sc.m_duration_ms += duration_ms;

                sc.m_active_objects --;
            }
            else
                sc.m_active_objects ++;
        }
    }
    
    /**
     * The session and byte-count hooks are static and forward to the shared collector, so they
     * count across all monitors.
     */
    public static void sessionCreated ()
    {
        m_collector.sessionCreated ();
    }
    
    public static void sessionDestroyed ()
    {
        m_collector.sessionDestroyed ();
    }
    
    public static void updateJoltByteCount(int x)
    {
        m_collector.updateJoltByteCount (x);
     }
    
    public static void updateHTMLByteCount(int x)
    {
        m_collector.updateHTMLByteCount (x);
     }
    
    public int threadBusy(String siteName)
    {
        // Marks the site busy in its counter, creating the counter if needed, before returning the
        // collector's result.
        updateThisCounter(2, siteName, 0);
        return m_collector.threadBusy();
    }
    
    public int threadFree(String siteName)
    {
        // Only the shared collector is updated here; the site's active count is brought back down
        // by updateHitCount instead.
        return m_collector.threadFree();
    }
    
    public int getThreadBusy()
    {
        return m_collector.getThreadBusy ();
    }
    
    /**
     * Runs every 60 seconds on the monitor thread: it turns running totals into one-minute deltas,
     * then resets the byte counts into per-second rates.
     */
    private void collectMinuteSamples()
    {        
        m_logger.trace("Running collectMinuteSamples() ...");
        sampleThisCounter (0);
        sampleThisCounter (1);
        updatePerSecondCounters ();
    }
 
    
    private void sampleThisCounter(int action)
    {
        HashMap table;
        synchronized (this)
        {
            table = (action == 0? m_servletNumbers:m_siteNumbers);
        }
        Iterator itor = table.entrySet ().iterator ();

        try
        {
            Map.Entry me;
            // The loop ends when next() throws NoSuchElementException after the last entry, and
            // the empty catch absorbs it. For example, a counter at 250 hits whose last sample was
            // 200 gets m_hit_last_sampletime 50 and m_hit_last 250.
            while ((me = (Map.Entry) itor.next ()) != null)
            {
                HitCouter sc = (HitCouter) me.getValue ();
                int hit;
                long duration;
                // Hits and duration are copied under the counter's lock so the pair is consistent;
                // the last-sample fields are written only by the monitor thread.
                synchronized (sc)
                {
                    hit = sc.m_hit;
                    duration = sc.m_duration_ms;
                }
                sc.m_hit_last_sampletime = hit - sc.m_hit_last;
                sc.m_hit_last = hit;
                sc.m_duration_ms_last_sampletime = duration - sc.m_duration_ms_last;
                sc.m_duration_ms_last = duration;
            }
        }
        catch (Exception e)
        {}
    }
    
    private void updatePerSecondCounters()
    {
        synchronized (m_netstat)
        {
            // Byte counts gathered over the 60-second sample are reset and divided by 60; for
            // example, 120000 Jolt bytes give 2000 bytes per second.
            m_netstat.m_joltBytesPerSec = (int)m_collector.resetJoltByteCount ()/60;
            m_netstat.m_HTMLBytesPerSec = (int)m_collector.resetHTMLByteCount ()/60;
        }
    }

    /*
     * do the perf work
     */
    private void doWork () throws IOException
    {
        m_logger.trace("Running doWork() ...");
        // One start time stamps every event sent in this pass.
        long startTime = System.currentTimeMillis ();

        IPSPerfEvent ev = m_perf.newEvent (1, 150, 4);
        IPSPerfParams p = ev.newParams ();
        long mval = Runtime.getRuntime ().maxMemory ();
        // Percent of maximum heap not in use, computed as max minus (total minus free). For
        // example, max 1000 MB, total 400 MB and free 100 MB give (1000-400+100)/1000*100 = 70.
        p.setGauge (0, (double)(mval-
            Runtime.getRuntime ().totalMemory () +
            Runtime.getRuntime ().freeMemory ())/mval*100);
        p.setGauge (1, mval);
        p.setGauge (2, m_collector.getSessionCount ());
        p.setGauge (3, Thread.activeCount ());
        p.setGauge (4, getThreadBusy());
        p.setNumeric (5, m_collector.getMonitorCount ());
        ev.send (startTime, p, null);
        
        ev = m_perf.newEvent (1, 151, 4);
        p = ev.newParams ();
        synchronized (m_netstat)
        {
            // The socket counts and byte rates are refreshed and read under netstat's lock, so
            // they come from one snapshot that updatePerSecondCounters cannot change midway.
            m_netstat.refresh (m_logger);
            p.setGauge (0, m_netstat.getNumTimeWait ());
            p.setGauge (1, m_netstat.getNumCloseWait ());
            p.setGauge (2, m_netstat.getNumEstablished ());
            p.setGauge (3, m_netstat.getJoltBytesPerSec ());
            p.setGauge (4, m_netstat.getHTMLBytesPerSec ());
        }
        ev.send (startTime, p, null);
        
        HashMap table;
        synchronized (this)
        {
            // Per-site events report values from the last one-minute sample, not live totals.
            table = m_siteNumbers;
        }
        Iterator itor = table.entrySet ().iterator ();
        try
        {
            Map.Entry me;
            while ((me = (Map.Entry) itor.next ()) != null)
            {
                HitCouter sc = (HitCouter) me.getValue ();
                ev = m_perf.newEvent (1, 152, 4);
                p = ev.newParams ();
                synchronized (sc)
                {
                    p.setCounter (0, sc.m_hit_last);
                    p.setGauge (1, sc.m_hit_last_sampletime);
                    // Average milliseconds per hit over the last minute, guarded against a minute
                    // with no hits. For example, 4500 ms over 9 hits gives 500.
                    p.setGauge (2, sc.m_hit_last_sampletime == 0?0:
                                    (sc.m_duration_ms_last_sampletime/sc.m_hit_last_sampletime));
                    p.setCounter (3, sc.m_duration_ms_last);
                    p.setGauge (4, sc.m_active_objects);

                    p.setString (6, (String)me.getKey ());
                }
                ev.send (startTime, p, null);
                
            }
        }
        catch (Exception e)
        {}
        
        HashMap servletTable;
        synchronized (this)
        {
            servletTable = m_servletNumbers;
        }
        // Servlet events carry the same fields as site events except the active count, which is
        // not sent.
        Iterator servletItor = servletTable.entrySet ().iterator ();
        try
        {
            Map.Entry me;
            while ((me = (Map.Entry) servletItor.next ()) != null)
            {
                HitCouter sc = (HitCouter) me.getValue ();
                ev = m_perf.newEvent (1, 153, 4);
                p = ev.newParams ();
                synchronized (sc)
                {
                    p.setCounter (0, sc.m_hit_last);
                    p.setGauge (1, sc.m_hit_last_sampletime);
                    p.setGauge (2, sc.m_hit_last_sampletime == 0?0:
                                (sc.m_duration_ms_last_sampletime/sc.m_hit_last_sampletime));
                    p.setCounter (3, sc.m_duration_ms_last);

                    p.setString (6, (String)me.getKey ());
                }
                ev.send (startTime, p, null);
                
            }
        }
        catch (Exception e)
        {}
         
    }
    
    private class DomainMonitorHelper implements Runnable
    {
     
        public void run ()
        {
            m_logger.trace("Running domain monitor ...");
            // A non-positive interval means sampling is off; the loop then queries it again on
            // every pass and sleeps the default 10 seconds.
            int sampleInterval = -1; // no sampling at begining.
            
            long nextMinuteSampleTime = -1;
            long nextEventPublishTime = -1;
            while (!m_bShutdown)
            {
                try
                {
                    int sleepTime = 10000; //10 seconds
                    if (sampleInterval <= 0)
                    {
                        // Both deadlines are reset so that sampling and publishing happen
                        // immediately once the interval becomes positive.
                        nextMinuteSampleTime = -1;
                        nextEventPublishTime = -1;
                        sampleInterval = m_perf.getSampleInterval ();
                    }
                    if (sampleInterval > 0)
                    {
                        long currentTime = System.currentTimeMillis ();
                        if (nextMinuteSampleTime <= currentTime)
                        {
                            collectMinuteSamples ();
                            nextMinuteSampleTime = currentTime + 60000; // 60 seconds
                        }
                        if (nextEventPublishTime <= currentTime)
                        {
                            doWork ();
                            
                            //remember the sample time
                            sampleInterval = m_perf.getSampleInterval ();
                            // The interval is read again after each publish so that a change takes
                            // effect at the next deadline; it is added to a millisecond clock.
                            nextEventPublishTime = currentTime
                                    + sampleInterval;
                        }

                        // Sleeps until the earlier of the two deadlines, for at least one second.
                        // For example, at time 0 with interval 300000 the next sample is due at
                        // 60000, so the thread sleeps 60 seconds.
                        if (nextMinuteSampleTime < nextEventPublishTime)
                            sleepTime = (int) (nextMinuteSampleTime - currentTime);
                        else
                            sleepTime = (int) (nextEventPublishTime - currentTime);
                        
                        if (sleepTime < 1000) sleepTime = 1000;
                    }
                    try
                    {
                        Thread.sleep (sleepTime);
                    }
                    catch (Exception x)
                    {}
                }
                catch (Exception x)
                {
                    // A failure in any pass is logged and the loop keeps running.
                    m_logger.log ("Error in monitor run method", x);
                }
            }
            m_logger.trace("Domain monitor stopped.");
        }
    }

    public static void main (String[] args)
    {
        // With the argument "netstat" it prints one socket snapshot, or the last error if the
        // refresh fails.
        if (args.length > 0 && "netstat".equals (args[0]))
        {
            Netstat n = new Netstat ();
            if (!n.refresh (null))
            {
                System.err.println (n.getLastError ());
            }
            else
            {
                System.out.println ("CLOSE_WAIT: " + n.getNumCloseWait ());
                System.out.println ("TIME_WAIT: " + n.getNumTimeWait ());
                System.out.println ("ESTABLISHED: " + n.getNumEstablished ());
            }
        }
    }
    
    /**
     * Nothing is needed when a site is configured, because sites are added in createDomainMonitor.
     */
    public void siteConfigured (String name, ServletConfig conf, PSCacheHashTable table)
    {
        //do nothing
    }
    
    public void siteRemoved (String name, ServletConfig conf, PSCacheHashTable table)
    {
        m_logger.trace ("Domain monitor site removed: " + name);
        m_sites.remove (name);
        // A throwaway Properties holding only psHome names the removed site, so that its
        // "psdomainmon" entry can be removed.
        Properties sessionProp = new Properties();
        sessionProp.put("psHome", name);
        PSHttpUtil.remove (sessionProp, "psdomainmon");
        // After the last site goes, the monitor stops listening, leaves the cache table and tells
        // its thread to end.
        if (m_sites.isEmpty ())
        {
            table.clearSiteListener (this);
            table.remove (m_cacheTableName);
            m_logger.trace ("Domain monitor shutting down after last site removed");
            m_bShutdown = true;
        }
    }
}
