/*
 * A transaction instance whose update and stop overloads do nothing. Only getCorrelator does work,
 * by reading the agent's current correlator.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

public class DummyTransInst implements IPSPerfTransInst {
	private Agent m_agent;

	public DummyTransInst(Agent agent) {
		m_agent = agent;
	}

	public void update(IPSPerfParams params, IPSPerfContexts contexts, String data) {
	}

	public void update(long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
	}

	public void stop(int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
	}

	public void stop(int nStatus, long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
	}

	public String getCorrelator() {
		// Relies on the agent returning a non-null current correlator; its toString yields the
		// eight '|'-separated fields.
		return m_agent.getCurrentCorrelator().toString();
	}

}
