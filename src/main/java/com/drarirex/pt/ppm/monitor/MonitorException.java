package com.drarirex.pt.ppm.monitor;

/**
 * A failure of the monitor: a request it can't serve, or a site whose settings or app server
 * can't be reached.
 */
public class MonitorException extends Exception
{
	public MonitorException(){ super(); }
	public MonitorException(String s){ super(s); }
	/**
	 * The cause is kept, so the log shows the underlying failure.
	 */
	public MonitorException(String s, Throwable t){ super(s, t); }
}
