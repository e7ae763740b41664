package com.drarirex.pt.ppm.api;

import com.drarirex.pt.ppm.agent.Agent;
import com.drarirex.pt.ppm.agent.Correlator;
import com.drarirex.pt.ppm.common.RegistrationInfo;

import psft.pt8.pshttp.PSKeyStore;

/**
 * Entry point of the performance agent API: init() starts an agent that sends to a monitor URL
 * (http/https, or file: to write the records to a local file). The IPSPerf object stays the same
 * when reinitialize() replaces its agent, so callers may keep it.
 */
public class IPSPerf {
	/**
	 * Volatile because reinitialize swaps it under the lock while the other methods read it
	 * without one.
	 */
	private volatile Agent m_agent;

	private IPSPerf(Agent agent) {
		m_agent = agent;
	}

	public static IPSPerf init(String sURL, String SystemID, String dbName, String toolsRelease, int domainType, String agentType, boolean domainAgent, String pid, String hostport, String instance, String serverDir, int timeout, IPSPerfLogger logger, IPSPerfSampler sampler, PSKeyStore keystore, String nodeAlias, String nodePass) {
		Agent agent = new Agent(sURL, SystemID, dbName, toolsRelease, domainType, agentType, domainAgent, pid, hostport, instance, serverDir, timeout, logger, sampler, keystore, nodeAlias, nodePass);
		// Started before the wrapper is handed out.
		agent.start();
		return new IPSPerf(agent);
	}

	/**
	 * Points this object at a new agent for another monitor URL or keystore; the old agent sends
	 * what it holds and stops. The same URL and keystore keep the running agent.
	 */
	public synchronized void reinitialize(String sURL, PSKeyStore keystore) {
		Agent old = m_agent;
		RegistrationInfo r = old.getRegistrationInfo();
		// The keystore is compared by reference, so an equal but distinct keystore object still
		// replaces the agent.
		if (sURL.equals(r.m_sURL) && keystore == old.getKeyStore())
			return;
		// Only the URL and keystore change. Registration data, proxy, timeout, logger, sampler and
		// node credentials all come from the old agent.
		Agent agent = new Agent(sURL, r.m_SystemID, r.m_dbName, r.m_toolsRelease, r.m_domainType, r.m_agentType, r.m_domainAgent, r.m_pid, r.m_hostport, r.m_instance, r.m_serverDir, old.getProxyHost(), old.getProxyPort(), old.getTimeoutDefault(), old.getLogger(), old.getSampler(), keystore, old.getNodeAlias(), old.getNodePass());
		// The notifier moves over, so its holder keeps getting filter and flush calls.
		agent.setStateNotifier(old.getStateNotifier());
		// The old agent is shut down before the new one starts. Callers reach the new agent only
		// once it is assigned.
		old.shutdown();
		agent.start();
		m_agent = agent;
	}

	/**
	 * An IAgent obtained here keeps pointing at the old agent after reinitialize.
	 */
	public IAgent getAgent() {
		return m_agent;
	}

	public IPSPerfTrans newTransaction(int nTransSetID, int nTransID, int nFilterMask) {
		return m_agent.newTransaction(nTransSetID, nTransID, nFilterMask);
	}

	public IPSPerfEvent newEvent(int nEventSetID, int nEventID, int nFilterMask) {
		return m_agent.newEvent(nEventSetID, nEventID, nFilterMask);
	}

	public int getSamplingRate() {
		return m_agent.getSamplingRate();
	}

	public int getSampleInterval() {
		return m_agent.getSampleInterval();
	}

	public boolean getTraceEnabled() {
		return m_agent.getTraceEnabled();
	}

	/** Sets the thread's top correlator, from a passed-in correlator string or a new one when null. */
	public void setCorrelator(String sCorr, int filter, String operId, String traceName) {
		m_agent.setCorrelator(sCorr, filter, operId, traceName);
	}

	public void unsetCorrelator() {
		m_agent.unsetCorrelator();
	}

	/**
	 * For callers without an IPSPerf, who supply the logger and the monitor system id themselves.
	 */
	public static void setCorrelator(String sCorr, int filter, String operId, String traceName, IPSPerfLogger logger, String sMonitorSystemID) {
		Agent.setCorrelator(sCorr, filter, operId, traceName, logger, sMonitorSystemID);
	}

	public static void unsetCorrelator(IPSPerfLogger logger) {
		Agent.unsetCorrelator(logger);
	}

	/** The thread's innermost correlator as a string, or null when none is set. */
	public static String getCurrentCorrelator() {
		Correlator c = Agent.getCurrentCorrelator();
		return (c == null) ? null : c.toString();
	}

	/** The top transaction instance id of the thread's innermost correlator, 0 when none is set. */
	public long getCurrentTopInstanceID() {
		Correlator c = Agent.getCurrentCorrelator();
		return (c == null) ? 0L : c.getInstTop();
	}
}
