/*
 * Parses agentID and systemID elements, then invalidates cached agent state in AgentManager,
 * either per listed agent or for the whole system when an agent is "*". It answers PPMI_SUCCESS or
 * PPMI_INVALID_REQUEST. Only a successful request not already carrying PSMEMID is forwarded to the
 * cluster. A reporting event follows unless the request came from this same manager.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.monitor.AgentManager;
import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class notifyAgentStateChange extends PPMIClientHandler {

	private final String AGENT = "agentID";
	private final String SYSTEM = "systemID";
	/**
	 * True between an element's start and end; text outside an element, such as whitespace after
	 * an end tag, is dropped.
	 */
	boolean m_inElem = false;
	private StringBuffer m_chars;
	private List m_agents = new ArrayList();
	private String m_system = null;

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#setVersion(java.lang.String)
	 */
	public void setVersion(String version) {
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#startElement(java.lang.String,
	 *      org.xml.sax.Attributes)
	 */
	public void startElement(String name, Attributes attrs) {
		// A fresh buffer at each start keeps one element's text out of the next.
		m_chars = new StringBuffer();
		m_inElem = true;
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#endElement(java.lang.String)
	 */
	public void endElement(String name) {
		if (name.equals(AGENT)) {
			// The text is trimmed, so " 12 " is stored as "12".
			m_agents.add(m_chars.toString().trim());
		} else if (name.equals(SYSTEM)) {
			// When several systemID elements appear, the last one wins.
			m_system = m_chars.toString().trim();
		}
		m_inElem = false;
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#characters(java.lang.String)
	 */
	public void characters(String charsX) {
		if (m_inElem)
			m_chars.append(charsX);
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#execute(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public boolean execute(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, MonitorException {
		PPMIClientManager manager = PPMIClientManager.get(req);
		AgentManager am = manager.getAgentManager();

		if (manager.isTracing()) {
			MonitorContext.get().trace(
					"notifyAgentStateChange from " + req.getRemoteAddr());
		}

		int res = PPMI_SUCCESS;
		// ignore broadcasts from myself
		if (("" + manager.getId()).equals(getPeer(req))) {
			if (manager.isTracing()) {
				MonitorContext.get().trace("Ignoring Broadcast from myself");
			}
			SOAPGen.response(resp.getWriter(), PPMI_SUCCESS);
			return true;
		}

		// need at least one agent and one system id
		if (!m_agents.isEmpty() && m_system != null && m_system.length() != 0) {
			for (Iterator i = m_agents.iterator(); i.hasNext();) {
				String agent = (String) i.next();
				if (manager.isTracing()) {
					MonitorContext.get().trace(
							"Agent State changed for: " + agent + ", "
									+ m_system);
				}
				// "*" clears the whole system and stops the loop. Agents listed before it were
				// already cleared one by one; those after it are skipped.
				if (agent.equals("*")) { // all agents changed
					am.invalidateCache(m_system);
					break;
				}
				try {
					// Agents ["12", "abc"]: agent 12 is invalidated, then "abc" fails to parse, so
					// res becomes PPMI_INVALID_REQUEST and the loop stops. The invalidation of 12
					// stays in effect.
					am.invalidateCache(Long.parseLong(agent), m_system);
				} catch (NumberFormatException x) {
					MonitorContext.get().log(
							"Invalid Agent State Change request "
									+ x.getMessage());
					res = PPMI_INVALID_REQUEST;
					break;
				}
			}
		} else {
			MonitorContext.get().log(
					"Invalid Agent State Change request, no Agents or "
							+ "System specified");
			res = PPMI_INVALID_REQUEST;
		}
		SOAPGen.response(resp.getWriter(), res);

		// 0 is PPMI_SUCCESS; failed requests are never forwarded. The broadcast carries no session
		// id.
		if (res == 0 && needForward(req)) { // broadcast it to cluster
			manager.broadcast(self(), null);
		}

		// Runs for both success and invalid requests.
		reportEvent(req); // report to monitor
		return true;
	}

	/**
	 * Sends the reporting event with no parameters and with the client IP (plus a listener URL
	 * when known) as extra data.
	 */
	private void reportEvent(HttpServletRequest req) throws MonitorException {
		PPMIClientManager m = PPMIClientManager.get(req);
		IPSPerf perf = m.getReportingAgent();
		if (perf != null) {
			IPSPerfEvent ev = perf.newEvent(1, 704, 4);
			ev.send(null, getEventExtraData(req));
		}
	}

}
