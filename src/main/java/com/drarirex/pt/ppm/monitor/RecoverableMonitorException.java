/*
 * Signals a monitor failure that leaves the manager retryable rather than disabled.
 */
package com.drarirex.pt.ppm.monitor;

public class RecoverableMonitorException extends MonitorException
{
	public RecoverableMonitorException(){ super(); }
	public RecoverableMonitorException(String s){ super(s); }
	public RecoverableMonitorException(String s, Throwable t){ super(s, t); }
}
