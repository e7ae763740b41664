/*
 * Writes an HTML report for the monitor manager found from the request. The first table holds the
 * monitor's id, system, activity, tracing and hashes, and the second has one row per PPMI client
 * with its buffer and transfer counters. row builds each table row from a cell tag and its values,
 * and showErrorConsole writes the login page under an error line.
 */
package com.drarirex.pt.ppm.monitor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The monitor console: the state of the site's monitor and the statistics of each PPMI client
 * it feeds. The servlet writes the page around it.
 */
public class MonitorConsole
{
	private HttpServletRequest	m_req;
	private HttpServletResponse	m_resp;

	public MonitorConsole(HttpServletRequest req, HttpServletResponse resp)
	{
		m_req	= req;
		m_resp	= resp;
	}

	public void dispatch() throws MonitorException, IOException
	{
		PPMIClientManager m = PPMIClientManager.get(m_req);
		PrintWriter out = m_resp.getWriter();
		out.println("<h2>PPMConsole: site " + m.getSite() + "</h2>");
		out.println("<table border=1>");
		row(out, "th", new Object[] {"Monitor ID", "System", "Active", "Tracing", "Monitor hash", "Client hash"});
		row(out, "td", new Object[] {"" + m.getId(), m.getSystemGUID(), "" + m.isActive(), "" + m.isTracing(),
				m.getMonitorHash(), m.getClientHash()});
		out.println("</table>");
		out.println("<h3>PPMI clients</h3>");
		out.println("<table border=1>");
		row(out, "th", new Object[] {"ID", "Listener", "Group", "Running", "Buffer count", "Buffer size", "Buffer max",
				"Bytes processed", "Items processed", "Retries", "Past max size", "Past avg size", "Last transmit"});
		// Null entries from the client iterator are skipped rather than written as rows.
		for (Iterator i = m.ppmiClientIterator(); i.hasNext();)
		{
			PPMIClient c = (PPMIClient)i.next();
			if (c == null)
				continue;
			// A last transmit time of 0 means nothing has been sent yet and shows as a dash; any
			// other value is milliseconds turned into a Date.
			row(out, "td", new Object[] {c.getID(), c.getUrl(), c.getGroupName(), "" + c.isRunning(),
					"" + c.getCurrentBufferCount(), "" + c.getCurrentBufferSize(), "" + c.getMaxBufferSize(),
					"" + c.getBytesProcessed(), "" + c.getItemsProcessed(), "" + c.getTotalRetries(),
					"" + c.getPastMaxBufferSize(), "" + c.getPastAvgBufferSize(),
					c.getLastTransmitTime() == 0 ? "-" : "" + new Date(c.getLastTransmitTime())});
		}
		out.println("</table>");
	}

	/**
	 * Each value is concatenated as it is, so a null value prints as the text null; cell is th for
	 * header rows and td for data rows.
	 */
	private static void row(PrintWriter out, String cell, Object[] values)
	{
		out.print("<tr>");
		for (int i = 0; i < values.length; i++)
			out.print("<" + cell + ">" + values[i] + "</" + cell + ">");
		out.println("</tr>");
	}

	/** Answers a wrong console password with the login form again. */
	public void showErrorConsole() throws IOException
	{
		PrintWriter out = m_resp.getWriter();
		out.println("<html>");
		out.println("<h4>Invalid PPMConsole Access Password.</h4>");
		monitor.getHTMLforLoginPage(out);
		out.flush();
	}
}
