package com.drarirex.pt.ppm.api;

/**
 * Called by the agent at each sample interval to send its sampled events.
 */
public interface IPSPerfSampler {
	/**
	 * The agent passed in lets the sampler log and read the monitor system id.
	 */
	void sample(IAgent agent);
}
