/*
 * Collects performance data from the host process and delivers it to a monitor server over
 * HTTP(S), or appends it to a local file when the monitor URL uses the file protocol. The
 * constructor parses the URL and picks the transport. start() launches a daemon loop that
 * registers with the monitor and then periodically flushes the shared Buffer, adopting any
 * ConfigState the server returns. store() accepts data only while registered. isMasked and the
 * newTransaction/newEvent factories use the current config and the correlator stack to decide what
 * gets recorded. A separate sampler thread, started at registration when a sampler is supplied,
 * calls the IPSPerfSampler at the configured interval.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IAgent;
import com.drarirex.pt.ppm.api.IPSAgentStateNotifier;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfSampler;
import com.drarirex.pt.ppm.api.IPSPerfSummaryTrans;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.common.Buffer;
import com.drarirex.pt.ppm.common.BufferHeaderData;
import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.IData;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SerialBuffer;

import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import psft.pt8.logger.Logger;
import psft.pt8.pshttp.PSKeyStore;

public class Agent
  implements IAgent, Runnable
{
	private static final String FILTER_MASK_STRING = "FilterMask";
	private static final String AGENT_ID_STRING = "AgentID";
	private static final int TRANSMISSION_TIMEOUT = 30000;

  /**
   * Mode order matters: threadShouldRun allows the flush loop only below MODE_CONTROLLED (modes 0
   * and 1), while samplerShouldRun allows every mode except MODE_CONTROLLED. MODE_WRITETHROUGH
   * therefore has a sampler but no flush loop, and store flushes synchronously instead.
   */
  public static final int MODE_NORMAL = 0;
  public static final int MODE_BLOCKWHENFULL = 1;
  public static final int MODE_CONTROLLED = 2;
  public static final int MODE_WRITETHROUGH = 3;
  private int m_nMode = 0;

  protected static final int STATE_REGISTERED = 0;
  protected static final int STATE_DISCONNECTED = 1;
  protected static final int STATE_DISABLED = 2;
  /**
   * Limits failure logging when not tracing: with 10, failed attempts 6 through 10 are logged, the
   * 10th adds a notice, and later failures are silent until a success resets the count.
   */
  private static int NUM_LOG_REG_ATTEMPTS = 10;
  /**
   * Starts as STATE_DISCONNECTED, so the first pass of the run loop registers. STATE_DISABLED
   * stops both loops and makes the factories return dummy objects.
   */
  private int m_nState = 1;

  /**
   * Stays -1 until a registration supplies the agent ID that is used in the per-agent URL and the
   * buffer header.
   */
  private long m_nID = -1L;
  private String m_sMonitorSystemID = "";

  private Thread m_thread = null;
  private Thread m_samplerThread = null;

  private RegistrationInfo m_reg = null;
  private ConfigState m_config = null;
  private BufferHeaderData m_bufHead = null;
  private Buffer m_buffer = null;

  private IPSPerfLogger m_logger = null;
  private IPSPerfSampler m_sampler = null;
  private IPSAgentStateNotifier m_stateNotifier = null;
  private PSKeyStore m_keystore = null;
  private String m_nodeAlias = null;
  private String m_nodePass = null;
  private String m_proxyHost = null;
  private int m_proxyPort;
  private int m_nTimeout;
  private int m_nPrefix;
  /**
   * m_nPrefix and m_nCounter together form the IDs issued by newInstanceId.
   */
  private int m_nCounter = 1;

  private FileWriter m_debugFile = null;

  private Network m_network = null;
  /**
   * m_lastCommunicationTime drives the heartbeat check in flushBuffer. m_lastActivityTime moves
   * only on registration or when a non-empty batch is sent, and addConfigEvent reports its age.
   */
  private long m_lastCommunicationTime = 0L;
  private long m_lastActivityTime = 0L;
  private long m_nContactAttempts = 0L;
  /**
   * Ensures the init event is sent only on the first successful registration of this agent.
   */
  private boolean m_bNew = true;

  private String m_monitorURL = null;

  private static final int RECONNECT_WAIT = 60000;
  private static final int WAIT_FOR_NO_SAMPLING = 300000;

  /**
   * Set by a failed send and cleared in the same flushBuffer call, where it triggers a single
   * retry.
   */
  private boolean m_bDisconnected = false;

  private static Logger psftlogger = Logger.getLogger();

  public Agent(String sURL, String SystemID, String dbName, String toolsRelease, int domainType, String agentType, boolean domainAgent, String pid, String hostport, String instance, String serverDir, int timeout, IPSPerfLogger logger, IPSPerfSampler sampler, PSKeyStore keystore, String nodeAlias, String nodePass)
  {
    // Delegates with no proxy, so Network receives a null host and port -1.
    ConstructAgent(sURL, SystemID, dbName, toolsRelease, domainType, agentType, domainAgent, pid, hostport, instance, serverDir, null, -1, timeout, logger, sampler, keystore, nodeAlias, nodePass);
  }

  
  public Agent(String sURL, String SystemID, String dbName, String toolsRelease, int domainType, String agentType, boolean domainAgent, String pid, String hostport, String instance, String serverDir, String proxyHost, int proxyPort, int timeout, IPSPerfLogger logger, IPSPerfSampler sampler, PSKeyStore keystore, String nodeAlias, String nodePass)
  {
    ConstructAgent(sURL, SystemID, dbName, toolsRelease, domainType, agentType, domainAgent, pid, hostport, instance, serverDir, proxyHost, proxyPort, timeout, logger, sampler, keystore, nodeAlias, nodePass);
  }

  /**
   * Any exception during setup is logged and leaves the agent STATE_DISABLED, so the constructors
   * never throw. Such exceptions include a malformed or unsupported URL and a failure to open the
   * debug file. In that case start launches nothing.
   */
  private void ConstructAgent(String sURL, String SystemID, String dbName, String toolsRelease, int domainType, String agentType, boolean domainAgent, String pid, String hostport, String instance, String serverDir, String proxyHost, int proxyPort, int timeout, IPSPerfLogger logger, IPSPerfSampler sampler, PSKeyStore keystore, String nodeAlias, String nodePass)
  {
	  m_proxyHost = proxyHost;
	  m_proxyPort = proxyPort;
    m_logger = logger;
    m_sampler = sampler;
    m_monitorURL = sURL;
    m_keystore = keystore;
    m_nodeAlias = nodeAlias;
    m_nodePass = nodePass;    

    try
    {
      m_nTimeout = timeout;

      // Initialised here so the idle time reported by addConfigEvent counts from construction
      // until data first flows.
      m_lastActivityTime = System.currentTimeMillis();
      m_reg = new RegistrationInfo(sURL, SystemID, dbName, toolsRelease, domainType, agentType, domainAgent, pid, hostport, instance, serverDir);

      m_buffer = new Buffer(true);

      // An empty URL disables the agent without creating a transport. A null URL ends up disabled
      // through the outer catch instead.
      if ("".equals(m_monitorURL))
      {
        m_logger.trace("Monitor server not found, Performance Agent not loaded");
        m_nState = STATE_DISABLED;
      }
      else
      {
        URL url = new URL(m_monitorURL);

        // startsWith covers both http and https.
        if ((url.getProtocol().startsWith("http"))) {
          m_network = new Network(m_monitorURL, 30000, m_keystore, m_nodeAlias, m_nodePass, m_logger, m_proxyHost, m_proxyPort);
        }
        else if ("file".equals(url.getProtocol()))
        {
          // File URL: write the data straight to a local debug file
          m_nMode = MODE_WRITETHROUGH;
          // URL.getFile keeps the query, so it is cut off. For example,
          // "file:/x/perf.log?FilterMask=5" yields "/x/perf.log".
          String fileName = url.getFile();
          int pos = fileName.indexOf('?');
          if (pos != -1) {
            fileName = fileName.substring(0, pos);
          }
          // Opens the file in append mode and writes the registration info ahead of any data.
          m_debugFile = new FileWriter(fileName, true);
          m_debugFile.write(m_reg.toString());
          m_debugFile.flush();

          // Defaults come from a fresh ConfigState. Only the filter can be overridden, the prefix
          // stays 0, and the agent ID defaults to 0.
          ConfigState s = new ConfigState();
          long id = 0L;
          int prefix = 0;
          String query = url.getQuery();
          if (query != null) {
            try
            {
          	  // For "FilterMask=5&AgentID=7" the filter becomes 5 and the ID 7. A non-numeric
          	  // value throws, which is logged. Because FilterMask is parsed first, a bad AgentID
          	  // still keeps the filter.
          	  Map pairs = parseQuery(query);
          	  if (pairs.get(FILTER_MASK_STRING) != null)
          		  s.m_nFilter = Integer.parseInt((String) pairs.get(FILTER_MASK_STRING));

          	  if (pairs.get(AGENT_ID_STRING) != null)
          		  id = Long.parseLong((String) pairs.get(AGENT_ID_STRING));
            }
            catch (Exception x) {
              m_logger.log("Invalid querystring passed");
            }
          }
          // Registers locally without any network call. m_network is null here, so the URL update
          // inside register is skipped.
          register(s, id, prefix, "");
        }
        else {
          // Any other protocol is caught below and disables the agent.
          throw new MalformedURLException("Protocol " + url.getProtocol() + " not supported");
        }
      }
    }
    catch (Exception x)
    {
      m_logger.log(x.getMessage(), x);
      m_nState = STATE_DISABLED;
    }
  }

  /**
   * Splits on '&', then at the first '='. Tokens without '=' are dropped, a later duplicate key
   * overwrites an earlier one, and values are not URL-decoded. For example, "a=b=c" maps key a to
   * "b=c".
   */
  private HashMap parseQuery(String query)
  {
    HashMap pairs = new HashMap();
    StringTokenizer st = new StringTokenizer(query, "&");
    while (st.hasMoreTokens())
    {
      String param = st.nextToken();
      int pos = param.indexOf('=');
      if (pos != -1)
        pairs.put(param.substring(0, pos), param.substring(pos + 1));
    }
    return pairs;
  }

  private boolean isBuffering()
  {
    return m_nState == STATE_REGISTERED;
  }

  private boolean threadShouldRun()
  {
    return (m_nMode < MODE_CONTROLLED) && (m_nState != STATE_DISABLED);
  }

  private boolean samplerShouldRun()
  {
    return (m_nMode != MODE_CONTROLLED) && (m_nState != STATE_DISABLED);
  }

  /**
   * Returns true when an item should not be recorded. The low four bits of nFilter are its level,
   * and bit 0x10 marks it as subject to sampling. If the innermost correlator has a non-zero mask,
   * it overrides the configured one. Any unregistered state masks everything.
   */
  public boolean isMasked(int nFilter)
  {
    if (m_nState != STATE_REGISTERED)
    {
      return true;
    }

    Correlator last = CorrelatorStack.get().peek();
    int nFilterLevel = nFilter & 0xF;
    boolean bFilterAllowSample = (nFilter & 0x10) != 0;
    // With no correlator the call counts as sampled, so sampling alone never masks it.
    boolean sampling = last != null ? last.isSampled() : true;

    int filterMask = (last != null) && (last.getFilterMask() != 0) ? last.getFilterMask() : m_config.m_nFilter;

    // For example, with a non-zero sampling rate, nFilter 0x13 on an unsampled correlator is
    // masked here. nFilter 0x05 against mask 4 is masked below, because 5 > 4.
    if ((m_config.m_nSamplingRate != 0) && (!sampling) && (bFilterAllowSample))
    {
      return true;
    }

    return nFilterLevel > filterMask;
  }

  public RegistrationInfo getRegistrationInfo()
  {
    return m_reg;
  }

  public IPSPerfLogger getLogger()
  {
    return m_logger;
  }

  public IPSPerfSampler getSampler()
  {
    return m_sampler;
  }

  public PSKeyStore getKeyStore()
  {
    return m_keystore;
  }

  public String getNodeAlias()
  {
    return m_nodeAlias;
  }

  public String getNodePass()
  {
    return m_nodePass;
  }

  public String getProxyHost()
 {
 	return m_proxyHost;
 }

   public int getProxyPort()
 {
 	return m_proxyPort;
 }
  

  /**
   * Runs the loop as a daemon so it does not keep the JVM alive. Nothing starts in write-through,
   * controlled or disabled state.
   */
  public void start()
  {
    if (threadShouldRun()) {
      m_thread = new Thread(this);
      m_thread.setDaemon(true);
      m_thread.start();
    }
  }

  public void stop()
  {
    // Setting the mode first interrupts the loop thread's sleep so it re-checks its condition at
    // once. The sampler thread is not interrupted and exits only after its current sleep.
    setMode(MODE_CONTROLLED);
    m_nState = STATE_DISABLED;
  }

  protected void setMode(int mode)
  {
    m_nMode = mode;
    if (m_thread != null)
      m_thread.interrupt();
  }

  protected int getMode() {
    return m_nMode;
  }

  public void setStateNotifier(IPSAgentStateNotifier n) {
    m_stateNotifier = n;
  }

  public IPSAgentStateNotifier getStateNotifier() {
    return m_stateNotifier;
  }

  /**
   * Each pass either registers or, once registered, flushes the buffer. A flush emits a config
   * event only when the server returned a changed config.
   */
  public void run()
  {
    while (threadShouldRun())
    {
      try
      {
        if (m_nState != STATE_REGISTERED)
        {
          register();
        }
        else
        {
          if (updateConfig(flushBuffer())) {
            addConfigEvent();
          }
        }
      }
      catch (Exception surprise)
      {
        // Catching everything keeps the loop alive after a failure in register or flushBuffer.
        m_logger.log("Unexpected Exception", surprise);
      }
      try {
        // The interrupt from setMode lands here and is ignored, so the while condition decides
        // whether to continue.
        Thread.sleep(m_nState == STATE_DISCONNECTED ? RECONNECT_WAIT : m_config.m_nBufferSendInterval);
      } catch (InterruptedException e) {
      } catch (NullPointerException x) {
        // no configuration available: stop the thread
        break;
      }
    }
    m_thread = null;
  }

  /**
   * Reports the current buffer size, send interval and heartbeat as gauges 0 to 2 and the filter
   * as numeric 3. Counter 4 is the idle time in whole seconds: 90 500 ms gives 90 through integer
   * division.
   */
  private void addConfigEvent()
  {
    IPSPerfEvent ev = newEvent(1, 902, 4);
    IPSPerfParams p = ev.newParams();
    if (m_config != null) {
      p.setGauge(0, m_config.m_nMaxBufferSize);
      p.setGauge(1, m_config.m_nBufferSendInterval);
      p.setGauge(2, m_config.m_nHeartbeatInterval);
      p.setNumeric(3, m_config.m_nFilter);
    }
    p.setCounter(4, (System.currentTimeMillis() - m_lastActivityTime) / 1000L);
    ev.send(p, null);
  }

  private void addDroppedAlarm(int nDropped, long nBufSize)
  {
    IPSPerfEvent ev = newEvent(1, 900, 3);
    IPSPerfParams p = ev.newParams();
    p.setCounter(0, nDropped);
    p.setCounter(1, nBufSize);
    p.setString(6, m_reg.m_sURL);
    ev.send(p, null);
  }

  private void addContactEvent()
  {
    IPSPerfEvent ev = newEvent(1, 903, 4);
    IPSPerfParams p = ev.newParams();
    // Called before m_nContactAttempts is reset, so two failures followed by a success report 3.
    p.setCounter(0, m_nContactAttempts + 1L);
    ev.send(p, null);
  }

  private void addInitEvent()
  {
    IPSPerfEvent ev = newEvent(1, 901, 4);
    IPSPerfParams p = ev.newParams();
    p.setCounter(0, m_nContactAttempts + 1L);
    ev.send(p, null);
  }

  /**
   * Returns the ConfigState the monitor answered with. It returns null when nothing was sent, the
   * send failed, or a debug file is in use. The state notifier is told before the buffer is read.
   */
  protected ConfigState flushBuffer()
  {
    ConfigState ret = null;

    if (m_stateNotifier != null) {
      m_stateNotifier.onBufferFlush();
    }
    // Size and count are read before flip, so the drop log describes the batch being taken.
    long size = m_buffer.size();
    long count = m_buffer.count();
    List l = m_buffer.flip();
    int nDropped;
    if ((nDropped = m_buffer.getDropped()) > 0) {
      m_logger.log("" + m_nID + " Dropped: " + nDropped + ", Current Buffer Count/Size: " + count + "/" + size);

      addDroppedAlarm(nDropped, size);
    }
    // Sends when there is data or the heartbeat interval has passed, so an empty batch still goes
    // out as a heartbeat. For example, with a heartbeat of 60000 and 61 s of silence, an empty
    // batch is sent. This reads m_config, so callers flush only once a config exists.
    if ((m_network != null) && ((l.size() > 0) || (System.currentTimeMillis() - m_lastCommunicationTime > m_config.m_nHeartbeatInterval)))
    {
      try
      {
        long start = System.currentTimeMillis();
        if (m_logger.isTracing()) {
          m_logger.trace("" + m_nID + ": Sending " + l.size() + " objects (~" + size + " bytes)");
        }

        ret = (ConfigState)m_network.sendObject(new SerialBuffer(m_bufHead, l));

        m_lastCommunicationTime = System.currentTimeMillis();
        if (l.size() > 0)
          m_lastActivityTime = m_lastCommunicationTime;
        if (m_logger.isTracing()) {
          m_logger.trace("" + m_nID + ": " + l.size() + " objects transmited, time:" + (m_lastCommunicationTime - start));
        }
      } catch (IOException x) {
        m_bDisconnected = true;
        m_logger.log("Communication to Monitor Servlet failed. Either the Performance Monitor URL is invalid or the Performance Monitor Webserver is unavailable.", x);

        if (m_logger.isTracing()) {
          m_logger.trace("" + m_nID + ": Communication to Monitor Servlet failed. Exception: " + x);
        }

        m_nState = STATE_DISCONNECTED;
        m_buffer.flip();
      } finally {
        // After the IOException above m_nState is STATE_DISCONNECTED, so the flag always leads to
        // a re-registration and a resend of the same list l. register handles its own IOException,
        // so the resend is attempted even if registration failed, and a second failure is only
        // logged.
        if (m_bDisconnected) {
          m_bDisconnected = false;
          m_logger.log("Data Transmission failed and hence retrying one more time");
          if (m_nState != STATE_REGISTERED) {
            register();
            try
            {
              ret = (ConfigState)m_network.sendObject(new SerialBuffer(m_bufHead, l));

              m_lastCommunicationTime = System.currentTimeMillis();
              if (l.size() > 0)
                m_lastActivityTime = m_lastCommunicationTime;
            } catch (IOException x) {
              m_logger.log("Data Transmit Retry failed and hence giving up");
              if (m_logger.isTracing()) {
                m_logger.trace("" + m_nID + ": Data Transmit Retry failed and hence giving up: " + x);
              }
            }
          }
        }
      }
    }
    // In file mode m_network is null, so the batch is written here with one toString per item.
    // Returning null means the config never changes in file mode.
    if (m_debugFile != null) {
      try {
        Iterator i = l.iterator();
        while (i.hasNext()) {
          m_debugFile.write(i.next().toString());
        }
        m_debugFile.flush();
      } catch (IOException x) {
        m_logger.log("Writing debugFile failed: " + x.getMessage(), x);
      }
      return null;
    }
    return ret;
  }

  /**
   * Adopts config only when it is non-null and differs from the current one by equals. The buffer
   * is resized only on the first config or when the max size changes. Listener exceptions are
   * logged so they cannot block the change. Returning true tells run to emit a config event.
   */
  private boolean updateConfig(ConfigState config)
  {
    if ((config == null) || (config.equals(m_config)))
    {
      return false;
    }
    if ((m_config == null) || (m_config.m_nMaxBufferSize != config.m_nMaxBufferSize)) {
      m_buffer.setMaxSize(config.m_nMaxBufferSize);
    }
    if (m_stateNotifier != null) {
      try {
        m_stateNotifier.onFilterChange(config.m_nFilter, config.m_nSamplingRate);
      }
      catch (Exception x)
      {
        m_logger.log("error in onFilterChange", x);
      }
    }
    m_config = config;
    return true;
  }

  protected void register(ConfigState config, long id, int prefix, String sMonitorSystemID)
  {
    updateConfig(config);
    if (m_network != null)
      m_network.setUrl(m_monitorURL + '/' + id);
    m_nID = id;
    m_nPrefix = prefix;
    m_sMonitorSystemID = sMonitorSystemID;
    m_bufHead = new BufferHeaderData(m_reg.m_pid, m_reg.m_SystemID, m_reg.m_agentType, id);
    // Set before addConfigEvent and after m_bufHead, so store is already accepting data and
    // stamping the new header when the event is produced.
    m_nState = STATE_REGISTERED;
    addConfigEvent();
    // A registration starts a sampler thread only when none is still running; it keeps running
    // while samplerShouldRun is true.
    if ((m_sampler != null) && ((m_samplerThread == null) || (!m_samplerThread.isAlive()))) {
      Thread x = new Thread(new SamplerHelper());
      x.setDaemon(true);
      m_samplerThread = x;
      x.start();
    }
  }

  /**
   * Sends m_reg and expects a RegistrationResponse. Only an IOException is handled here; other
   * exceptions reach the caller. When tracing, every failure is traced; otherwise the
   * NUM_LOG_REG_ATTEMPTS window applies.
   */
  protected void register() {
    try {
      RegistrationResponse resp = (RegistrationResponse)m_network.sendObject(m_reg);
      register(resp.m_config, resp.m_nID, resp.m_nPrefix, resp.m_sMonitorSystemID);
      // Both clocks restart, so the first heartbeat falls one interval after registration.
      m_lastActivityTime = m_lastCommunicationTime = System.currentTimeMillis();
      m_logger.log("Registered successfully ID:" + resp.m_nID);
      if (m_bNew) {
        m_bNew = false;
        addInitEvent();
      }
      addContactEvent();
      m_nContactAttempts = 0L;
    }
    catch (IOException x)
    {
      m_nContactAttempts += 1L;
      if (m_logger.isTracing())
      {
        m_logger.trace("Registration failed: " + x.getMessage());
      }
      else if ((m_nContactAttempts > NUM_LOG_REG_ATTEMPTS / 2) && (m_nContactAttempts <= NUM_LOG_REG_ATTEMPTS)) {
        m_logger.log("Registration failed: " + x.getMessage());
        if (m_nContactAttempts == NUM_LOG_REG_ATTEMPTS)
          m_logger.log("Registration failed " + NUM_LOG_REG_ATTEMPTS + " times, further attempts are not logged.");
      }
    }
  }

  /**
   * stop runs first so neither loop continues. The final flush is skipped without a config because
   * flushBuffer reads the heartbeat interval from m_config.
   */
  public void shutdown()
  {
    stop();
    clearCorrelators();
    if (m_config != null)
      flushBuffer();
  }

  /**
   * Returns 0 without storing unless registered; otherwise it returns whatever Buffer.add returns.
   * In write-through mode each stored item is flushed at once.
   */
  public int store(IData data)
  {
    if (!isBuffering()) {
      return 0;
    }
    data.setHeader(m_bufHead);
    int ret = m_buffer.add(data);
    if (m_nMode == MODE_WRITETHROUGH) {
      flushBuffer();
    }
    return ret;
  }

  public IPSPerfTrans newTransaction(int nTransSetID, int nTransID, int nfilterMask) {
    // Only STATE_DISABLED yields dummies. A disconnected agent still builds real objects, but
    // store discards their data until registration.
    if (m_nState == STATE_DISABLED) {
      return new DummyTrans(this);
    }
    return new Trans(nTransSetID, nTransID, this, nfilterMask);
  }

  public IPSPerfEvent newEvent(int nEventSetID, int nEventID, int nfilterMask)
  {
    if (m_nState == STATE_DISABLED) {
      return new DummyEvent(this);
    }
    return new Event(nEventSetID, nEventID, this, nfilterMask);
  }

  public IPSPerfSummaryTrans newSummaryTransaction(int nTransSetID, int nTransID, int nfilterMask) {
    if (m_nState == STATE_DISABLED) {
      return new DummySummaryTrans(this);
    }
    return new SummaryTransInst(nTransSetID, nTransID, nfilterMask, this);
  }

  /**
   * Puts the prefix in the upper 32 bits and the counter in the lower ones. For example, prefix 3
   * and counter 1 give 12884901889. Synchronization keeps IDs distinct across threads.
   */
  public synchronized long newInstanceId()
  {
    return ((long) m_nPrefix << 32) + m_nCounter++;
  }

  public void clearCorrelators()
  {
    CorrelatorStack.get().clear();
  }

  /**
   * Returns true when c is not on the stack or is the top, which is then popped. Otherwise it logs
   * the mismatch with a stack trace and leaves the stack unchanged.
   */
  boolean removeCorrelator(Correlator c) {
    if (!c.isOnStack()) {
      return true;
    }
    CorrelatorStack stack = CorrelatorStack.get();
    if (stack.peek() == c) {
      stack.pop();
      return true;
    }
    m_logger.log("Invalid transaction nesting. On stack: " + stack.peek() + " current: " + c, new Exception());
    return false;
  }

  public void setCorrelator(String sCorr, int filter, String operId, String traceName)
  {
    setCorrelator(sCorr, filter, operId, traceName, getLogger(), getMonitorSystemID());
  }

  /**
   * Seeds the stack from an incoming correlator string only when the stack is empty; otherwise it
   * logs and returns. Bit 0x10 and the low four bits follow the same layout as in isMasked.
   * Exceptions are logged, and if the logger itself fails, the static psftlogger is used.
   */
  public static void setCorrelator(String sCorr, int filter, String operId, String traceName, IPSPerfLogger logger, String sMonitorSystemID) {
    try {
      boolean sample = (filter & 0x10) != 0;
      int filterMask = filter & 0xF;

      Correlator old = CorrelatorStack.get().peek();
      if (old != null) {
        logger.log("setCorrelator called on non-empty stack: " + old + ". New: " + sCorr + " , " + filterMask + " , " + sample + " , " + operId + " , " + traceName + " , " + sMonitorSystemID);

        if (logger.isTracing())
          new Exception("setCorrelator Stack:").printStackTrace();
        return;
      }

      Correlator x = new Correlator(sCorr, sMonitorSystemID);
      // A correlator naming a different non-empty monitor system is replaced by a fresh one with
      // ID 0 under this agent's system ID.
      if ((!x.getMonitorSystemID().equals("")) && (!sMonitorSystemID.equals("")) && (!x.getMonitorSystemID().equals(sMonitorSystemID))) {
        x = new Correlator(0L, sMonitorSystemID);
      }
      if (filterMask != 0) {
        x.setFilterMask(filterMask);
      }
      // The sampled flag can only be turned on here, never cleared.
      x.setSampled((x.isSampled()) || (sample));
      if ((operId != null) && (operId.length() > 0)) {
        x.setOperId(operId);
      }
      if ((traceName != null) && (traceName.length() > 0)) {
        x.setTraceName(traceName);
      }

      CorrelatorStack.get().push(x);
    } catch (Exception x) {
      try {
        logger.log(x.getMessage(), x);
      } catch (Exception doh) {
        psftlogger.error(x.getMessage(), 128);
      }
    }
  }

  public void unsetCorrelator() {
    unsetCorrelator(getLogger());
  }

  /**
   * Pops one entry and expects the stack to be empty afterwards. Any leftover entries are logged
   * and cleared.
   */
  public static void unsetCorrelator(IPSPerfLogger logger) {
    CorrelatorStack stack = CorrelatorStack.get();
    stack.pop();
    if (stack.peek() != null) {
      logger.log("unsetCorrelator: Stack out of sync, on stack: " + stack.peek());
      stack.clear();
    }
  }

  /**
   * Pushes a child of the current top with a fresh instance ID. The caller must balance this with
   * removeCorrelator.
   */
  Correlator createCorrelator() {
    CorrelatorStack stack = CorrelatorStack.get();
    Correlator parent = stack.peek();
    Correlator self = createCorrelatorFromParent(parent);
    stack.push(self);
    return self;
  }

  Correlator createCorrelatorFromParent(Correlator parent) {
    Correlator self = new Correlator(newInstanceId(), m_sMonitorSystemID);
    if (parent != null) {
      self.setParent(parent);
    }
    return self;
  }

  public static Correlator getCurrentCorrelator()
  {
    return CorrelatorStack.get().peek();
  }

  /**
   * These getters return sentinels before any config exists: -1 here and in getFilterMask, and 0
   * for the sampling values.
   */
  public int getSampleInterval()
  {
    if (m_config != null) {
      return m_config.m_nSampleInterval;
    }
    return -1;
  }

  public int getFilterMask()
  {
    if (m_config != null) {
      return m_config.m_nFilter;
    }
    return -1;
  }

  public boolean getTraceEnabled()
  {
    return (m_config != null) && (m_config.m_bUserTrace);
  }

  public int getTimeoutDefault()
  {
    return m_nTimeout;
  }

  public String getMonitorSystemID()
  {
    return m_sMonitorSystemID;
  }

  public int getSamplingRate()
  {
    if (m_config != null) {
      return m_config.m_nSamplingRate;
    }
    return 0;
  }

  public int getSamplingFilter()
  {
    if (m_config != null) {
      return m_config.m_nSamplingFilter;
    }
    return 0;
  }

  protected int _currentBufferCount() {
    return m_buffer.count();
  }

  protected int _currentBufferSize() {
    return m_buffer.size();
  }

  protected ConfigState _getConfig() {
    return m_config;
  }

  protected int _getPrefix() {
    return m_nPrefix;
  }

  protected long _getID() {
    return m_nID;
  }

  protected int _getState() {
    return m_nState;
  }

  protected void _sample() {
    if (m_sampler != null)
      m_sampler.sample(this);
  }

  protected void _setMonitorSystemID(String id)
  {
    m_sMonitorSystemID = id;
  }

  /**
   * The loop samples when the filter mask is at least 4 and the sample interval is positive. It
   * then sleeps for that interval, or 300000 ms when the interval is not positive. For example,
   * mask 5 with interval 60000 samples and then sleeps 60 s, while mask 3 skips sampling but still
   * sleeps. Errors are logged and the loop continues.
   */
  private class SamplerHelper
    implements Runnable
  {
    private SamplerHelper()
    {
    }

    public void run()
    {
      while (Agent.this.samplerShouldRun()) {
        Agent.this.m_logger.trace("Running sampler...");
        try
        {
          int filterMask = Agent.this.getFilterMask();
          if ((filterMask >= 0) && (filterMask >= 4) && (Agent.this.m_config.m_nSampleInterval > 0))
            Agent.this.m_sampler.sample(Agent.this);
          int nSleepTime = Agent.this.m_config.m_nSampleInterval;
          if (nSleepTime <= 0) {
            nSleepTime = 300000;
          }
          try
          {
            Thread.sleep(nSleepTime);
          }
          catch (Exception ignored)
          {
          }
        }
        catch (Exception x)
        {
          Agent.this.m_logger.log("Error in sample method", x);
        }
      }
    }
  }
}
