/*
 * Records the life of one transaction instance as a numbered series of TransData records handed to
 * the agent. start creates the correlator and fixes the start time that every later record
 * carries. update and stop add records with that same start time, and stop then gives the
 * correlator back. The overloads without a time use the current clock.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;
import com.drarirex.pt.ppm.common.TransData;

/**
 * One running instance of a transaction. start() pushes a correlator that is a child of the
 * thread's current one, stop() removes it again; each call stores a TransData record
 * (action 0 start, 1 update, 2 stop) under the instance's own id.
 */
public class TransInst implements IPSPerfTransInst {
	int m_nTransSetID;
	int m_nTransID;
	int m_nTimeout;
	Agent m_agent;
	/**
	 * Set only by start, so update, stop and getCorrelator need start to have run first.
	 */
	Correlator m_corr;
	long m_nStartTime;
	/**
	 * Incremented on each stored record, so the records of one instance are numbered 0, 1, 2 in
	 * call order.
	 */
	int m_nSequence = 0;

	public TransInst(int nTransSetID, int nTransID, int nTimeout, Agent agent) {
		m_nTransSetID = nTransSetID;
		m_nTransID = nTransID;
		m_nTimeout = nTimeout;
		m_agent = agent;
	}

	public void start(IPSPerfParams params, IPSPerfContexts contexts, String data) {
		start(System.currentTimeMillis(), params, contexts, data);
	}

	public void start(long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		m_corr = m_agent.createCorrelator();
		m_nStartTime = time;
		store(0, time, 0, params, contexts, data);
	}

	public void update(IPSPerfParams params, IPSPerfContexts contexts, String data) {
		update(System.currentTimeMillis(), params, contexts, data);
	}

	public void update(long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		store(1, time, 0, params, contexts, data);
	}

	public void stop(int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		stop(nStatus, System.currentTimeMillis(), params, contexts, data);
	}

	public void stop(int nStatus, long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// The stop record is built while the correlator is still held, because store reads its ids
		// and names.
		store(2, time, nStatus, params, contexts, data);
		m_agent.removeCorrelator(m_corr);
	}

	public String getCorrelator() {
		return m_corr.toString();
	}

	/**
	 * The operator id and trace name are cut to 30 characters and data to 8192, so a 45-character
	 * operator id keeps its first 30. Null contexts or params send null arrays.
	 */
	private void store(int nAction, long time, int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		String operid = m_corr.getOperId();
		if (operid != null)
			operid = operid.substring(0, Math.min(operid.length(), 30));
		String tracename = m_corr.getTraceName();
		if (tracename != null)
			tracename = tracename.substring(0, Math.min(tracename.length(), 30));
		if (data != null)
			data = data.substring(0, Math.min(data.length(), 8192));

		m_agent.store(new TransData(
				m_nTransSetID,
				m_nTransID,
				m_nSequence++,
				nAction,
				m_nStartTime,
				time,
				m_nTimeout,
				operid,
				tracename,
				(contexts == null) ? null : contexts.getIDs(),
				(contexts == null) ? null : contexts.getContexts(),
				(params == null) ? null : params.getMetrics(),
				data,
				nStatus,
				m_corr.getInstSelf(),
				m_corr.getInstParent(),
				m_corr.getInstTop()));
	}
}
