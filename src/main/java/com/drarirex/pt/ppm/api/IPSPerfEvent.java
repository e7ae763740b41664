package com.drarirex.pt.ppm.api;

/**
 * An event definition (set id, event id, filter); each send() records one occurrence.
 */
public interface IPSPerfEvent {
	void send(IPSPerfParams params, String sData);

	void send(long time, IPSPerfParams params, String sData);

	/**
	 * Params to pass to this event's send.
	 */
	IPSPerfParams newParams();
}
