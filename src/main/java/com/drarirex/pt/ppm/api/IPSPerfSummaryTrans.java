package com.drarirex.pt.ppm.api;

/**
 * A transaction reported in one record, as a child of the given correlator.
 */
public interface IPSPerfSummaryTrans {
	/**
	 * Records a whole transaction at once, as a child of sCorrelator, with no separate stop.
	 */
	void send(String sCorrelator, int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data);

	void send(String sCorrelator, long time, int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data);

	IPSPerfContexts newContexts();

	IPSPerfParams newParams();
}
