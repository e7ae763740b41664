package com.drarirex.pt.ppm.api;

/**
 * The agent behind an IPSPerf, as its users and samplers see it.
 */
public interface IAgent {
	/**
	 * Samplers receive the agent as this interface in sample().
	 */
	IPSPerfLogger getLogger();

	String getMonitorSystemID();
}
