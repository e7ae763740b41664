package com.drarirex.pt.ppm.api;

/**
 * A started transaction instance; stop() ends it and takes its correlator off the thread's stack.
 */
public interface IPSPerfTransInst {
	void update(IPSPerfParams params, IPSPerfContexts contexts, String data);

	void update(long time, IPSPerfParams params, IPSPerfContexts contexts, String data);

	void stop(int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data);

	void stop(int nStatus, long time, IPSPerfParams params, IPSPerfContexts contexts, String data);

	/**
	 * The correlator's string form, which the string parameter of IPSPerf.setCorrelator accepts.
	 */
	String getCorrelator();
}
