package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;

/**
 * Event whose sends discard everything, while params and the logger still work as on a real event.
 */
public class DummyEvent implements IPSPerfEvent, TransInternal {
	Agent m_agent;

	public DummyEvent(Agent agent) {
		m_agent = agent;
	}

	public void send(IPSPerfParams params, String sData) {
	}

	public void send(long time, IPSPerfParams params, String sData) {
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
