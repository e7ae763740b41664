/*
 * Starts transaction instances only when the agent's filter allows it. Each start overload first
 * asks the agent whether this transaction's filter level is masked, and if so returns a
 * DummyTransInst that records nothing. Otherwise it builds a TransInst from the set id, the
 * transaction id and a timeout, then starts it. Any exception during start is logged through the
 * agent's logger, falling back to the local Logger if that logging itself throws. A DummyTransInst
 * is then returned, so the caller still gets an instance.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

import psft.pt8.logger.Logger;

/**
 * Internal class to encapsulate state for a PPMi transaction.
 * 
 */
public class Trans extends IPSPerfTrans implements TransInternal {
	int m_nTransSetID;
	int m_nTransID;
	Agent m_agent;
	int m_nFilterLevel;
	private Logger logger = Logger.getLogger();

	public Trans(int nTransSetID, int nTransID, Agent myAgent, int nFilterLevel) {
		m_agent = myAgent;
		m_nTransSetID = nTransSetID;
		m_nTransID = nTransID;
		m_nFilterLevel = nFilterLevel;
	}

	public IPSPerfTransInst start(IPSPerfParams params, IPSPerfContexts contexts, String data) {
		try {
			if (m_agent.isMasked(m_nFilterLevel))
				return new DummyTransInst(m_agent);

			// This overload always uses the agent's default timeout.
			TransInst inst = new TransInst(m_nTransSetID, m_nTransID, m_agent.getTimeoutDefault(), m_agent);
			inst.start(params, contexts, data);
			return inst;
		} catch (Exception x) {
			try {
				m_agent.getLogger().log(x.getMessage(), x);
			} catch (Exception e) {
				logger.error(e.getMessage(), 128);
			}
			return new DummyTransInst(m_agent);
		}
	}

	public IPSPerfTransInst start(long time, int timeout, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		try {
			if (m_agent.isMasked(m_nFilterLevel))
				return new DummyTransInst(m_agent);

			// A time of 0 means now, and a zero or negative timeout falls back to the agent
			// default; for example, a timeout of -1 becomes getTimeoutDefault().
			if (time == 0)
				time = System.currentTimeMillis();

			if (timeout <= 0)
				timeout = m_agent.getTimeoutDefault();

			TransInst inst = new TransInst(m_nTransSetID, m_nTransID, timeout, m_agent);
			inst.start(time, params, contexts, data);
			return inst;
		} catch (Exception x) {
			try {
				m_agent.getLogger().log(x.getMessage(), x);
			} catch (Exception e) {
				logger.error(e.getMessage(), 128);
				e.printStackTrace();
			}
			return new DummyTransInst(m_agent);
		}
	}

	// ***************************************************************
	// Trans supplemental methods
	// ***************************************************************

	public boolean isTransactionMasked() {
		return m_agent.isMasked(m_nFilterLevel);
	}

	public IPSPerfContexts newContexts() {
		return new IPSPerfContexts(this);
	}

	public IPSPerfParams newParams() {
		return new IPSPerfParams(this);
	}

	/**
	* Returns the IPSPerfLogger object bound to a PPMi application instance.
	* @return The IPSPerfLogger object bound to a PPMi application instance.
	*/
	public IPSPerfLogger getLogger() {
		return m_agent.getLogger();
	}

}
