package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfSummaryTrans;

/**
 * Summary transaction whose sends discard everything. Params, contexts and the logger still work.
 */
public class DummySummaryTrans implements IPSPerfSummaryTrans, TransInternal {
	Agent m_agent;

	public DummySummaryTrans(Agent agent) {
		m_agent = agent;
	}

	public void send(String sCorrelator, int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
	}

	public void send(String sCorrelator, long time, int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
	}

	/**
	 * Always masked, so callers that check this can skip building data that would be dropped.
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
