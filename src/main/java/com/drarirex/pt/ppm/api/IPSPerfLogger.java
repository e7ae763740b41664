package com.drarirex.pt.ppm.api;

/**
 * Log sink of an agent; trace() output is wanted only while isTracing() is true.
 */
public interface IPSPerfLogger {
	void log(String msg);

	void log(String msg, Exception e);

	/**
	 * Wanted only while isTracing() is true, so testing that first saves building the message.
	 */
	void trace(String msg);

	boolean isTracing();
}
