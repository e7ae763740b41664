package com.drarirex.pt.ppm.api;

/**
 * Told by the agent when the monitor changes its filter or sampling rate, and before each buffer flush.
 */
public interface IPSAgentStateNotifier {
	/**
	 * A notifier set on an agent carries over when IPSPerf.reinitialize replaces that agent.
	 */
	void onFilterChange(int filter, int samplingRate);

	void onBufferFlush();
}
