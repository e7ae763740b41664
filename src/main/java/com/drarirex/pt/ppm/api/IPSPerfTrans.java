package com.drarirex.pt.ppm.api;

/**
 * A transaction definition (set id, transaction id, filter); each start() opens one instance of it.
 */
public abstract class IPSPerfTrans {
	/**
	 * Starts now with the agent's default timeout. The instance's stop() must follow, or its
	 * correlator stays on the thread.
	 */
	public abstract IPSPerfTransInst start(IPSPerfParams params, IPSPerfContexts contexts, String data);

	/** time 0 means now, timeout 0 or less the agent's default */
	public abstract IPSPerfTransInst start(long time, int timeout, IPSPerfParams params, IPSPerfContexts contexts, String data);

	public abstract IPSPerfContexts newContexts();

	public abstract IPSPerfParams newParams();
}
