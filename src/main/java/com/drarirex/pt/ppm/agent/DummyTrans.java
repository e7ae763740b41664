/*
 * Stands in for a transaction that records nothing. Both start overloads ignore their arguments
 * and return a new DummyTransInst bound to the same agent. isTransactionMasked always reports
 * true, and the params, contexts and logger calls behave as they do in Trans.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

public class DummyTrans extends IPSPerfTrans implements TransInternal {
	Agent m_agent;

	public DummyTrans(Agent agent) {
		m_agent = agent;
	}

	public IPSPerfTransInst start(IPSPerfParams params, IPSPerfContexts contexts, String data) {
		return new DummyTransInst(m_agent);
	}

	public IPSPerfTransInst start(long time, int timeout, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		return new DummyTransInst(m_agent);
	}

	/**
	 * Always true, whatever the agent's filter settings; Trans instead asks the agent about its
	 * own filter level.
	 */
	public boolean isTransactionMasked() {

		return true;
	}

	public IPSPerfContexts newContexts() {
		return new IPSPerfContexts(this);
	}

	public IPSPerfParams newParams() {
		return new IPSPerfParams(this);
	}

	/**
	 * Returns the IPSPerfLogger object bound to a PPMi application instance.
	 * 
	 * @return The IPSPerfLogger object bound to a PPMi application instance.
	 */
	public IPSPerfLogger getLogger() {
		return m_agent.getLogger();
	}

}
