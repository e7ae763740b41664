package com.drarirex.pt.ppm.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Process-wide singleton of the monitor servlets: writes their messages and traces to the
 * servlet context log (to java.util.logging before a servlet has initialized it).
 */
public class MonitorContext
{
	private static MonitorContext onlyOneContext = null;
	private ServletContext servletContext = null;

	private MonitorContext()
	{
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public synchronized static MonitorContext get()
	{
		if (onlyOneContext == null)
			onlyOneContext = new MonitorContext();
		return onlyOneContext;
	}

	/**
	 * Only the first call records the servlet context; later configs are ignored.
	 */
	public synchronized void init(ServletConfig config)
	{
		if (servletContext == null)
			servletContext = config.getServletContext();
	}

	public void log(String msg)
	{
		log(msg, null);
	}

	public void log(String msg, Throwable t)
	{
		// Before init, messages go to java.util.logging at INFO under the package's logger, which
		// also accepts a null t.
		if (servletContext == null)
			Logger.getLogger("com.drarirex.pt.ppm.monitor").log(Level.INFO, msg, t);
		else if (t == null)
			servletContext.log(msg);
		else
			servletContext.log(msg, t);
	}

	/**
	 * Callers trace only while the site's PPMTrace setting is on, so a trace is always written.
	 */
	public void trace(String msg)
	{
		// Traces share the message log and are told apart only by this prefix.
		log("Trace: " + msg);
	}
}
