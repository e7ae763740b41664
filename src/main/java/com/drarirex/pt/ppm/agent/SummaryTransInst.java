/*
 * Records a summary transaction in one call. send builds a single TransData record whose start and
 * end times are the same instant, with state 3, and passes it to the agent's store. The incoming
 * correlator string is parsed into a Correlator and handed to the agent's
 * createCorrelatorFromParent. The returned correlator supplies the operator id, the trace name,
 * and the self, parent and top instance ids. Nothing is sent when the agent masks this
 * transaction's filter level, which is the same test isTransactionMasked reports.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfSummaryTrans;
import com.drarirex.pt.ppm.common.TransData;

public class SummaryTransInst implements IPSPerfSummaryTrans, TransInternal {
	int m_nTransSetID;
	int m_nTransID;
	Agent m_agent;
	int m_nFilterLevel;
	String m_sCorrParent;

	public SummaryTransInst(int nTransSetID, int nTransID, int nFilterLevel, Agent agent) {
		m_nTransSetID = nTransSetID;
		m_nTransID = nTransID;
		m_agent = agent;
		m_nFilterLevel = nFilterLevel;
	}

	public void send(String sCorrelator, int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		long time = System.currentTimeMillis();
		send(sCorrelator, time, nStatus, params, contexts, data);
	}

	public void send(String sCorrelator, long time, int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		if (m_agent.isMasked(m_nFilterLevel))
			return;
		// A null or empty sCorrelator gives an all-zero correlator with operator id "_unknown_". A
		// non-empty one needs at least seven numeric-led fields, or parsing throws.
		Correlator correlator = m_agent.createCorrelatorFromParent(new Correlator(sCorrelator, null));

		// Operator id and trace name are cut to at most 30 characters and data to 8192; for
		// example, a 45-character trace name keeps only its first 30.
		String operid = correlator.getOperId();
		if (operid != null)
			operid = operid.substring(0, Math.min(operid.length(), 30));
		String tracename = correlator.getTraceName();
		if (tracename != null)
			tracename = tracename.substring(0, Math.min(tracename.length(), 30));
		if (data != null)
			data = data.substring(0, Math.min(data.length(), 8192));

		// Create TransData xfer object from this instance's data
		TransData tdata = new TransData(
				m_nTransSetID,
				m_nTransID,
				0 /* instance_id_transtable */,
				3 /* state, hard coded for summary */,
				time,
				time,
				m_agent.getTimeoutDefault(),
				operid,
				tracename,
				(contexts == null) ? null : contexts.getIDs(),
				(contexts == null) ? null : contexts.getContexts(),
				(params == null) ? null
						: params.getMetrics(),
				data,
				nStatus,
				correlator.getInstSelf(),
				correlator.getInstParent(),
				correlator.getInstTop());

		// Xfer to manager
		m_agent.store(tdata);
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

	public boolean isTransactionMasked() {
		return m_agent.isMasked(m_nFilterLevel);
	}
}
