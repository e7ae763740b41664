package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.common.EventData;

/**
 * Internal class to encapsulate state for a PPMi event
 * 
 */
public class Event implements IPSPerfEvent, TransInternal {
	int m_nEventSetID;
	int m_nEventID;
	Agent m_agent;
	int m_nFilterLevel;
	/**
	 * Extra data longer than this many characters is cut off before storing.
	 */
	private static final int EXTRADATA_MAXLEN = 8192;

	public Event(int nEventSetID, int nEventID, Agent agent, int nFilterLevel) {
		m_nEventSetID = nEventSetID;
		m_nEventID = nEventID;
		m_agent = agent;
		m_nFilterLevel = nFilterLevel;
	}

	public void send(IPSPerfParams params, String sData) {
		send(System.currentTimeMillis(), params, sData);
	}

	public void send(long time, IPSPerfParams params, String sData) {
		// A masked event is dropped before any work, so no instance id is taken for it.
		if (m_agent.isMasked(m_nFilterLevel))
			return;

		// A time of zero means "now".
		if (time == 0)
			time = System.currentTimeMillis();

		// Null data stays null; only non-null data is truncated.
		if (sData != null)
			sData = sData.substring(0, Math.min(sData.length(), EXTRADATA_MAXLEN));

		EventData ev = new EventData(
				m_nEventSetID,
				m_nEventID,
				time,
				m_nFilterLevel,
				(params == null) ? null
						: params.getMetrics(),
				sData,
				m_agent.newInstanceId());

		m_agent.store(ev);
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
