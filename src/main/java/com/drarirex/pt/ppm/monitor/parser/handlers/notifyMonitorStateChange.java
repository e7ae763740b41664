/*
 * Handles notice that the monitor's state changed. It writes PPMI_SUCCESS first, before any check.
 * If the manager is initialized and the request did not come from this manager (PSMEMID not equal
 * to its id), it forwards the request to the cluster when PSMEMID is absent and then calls
 * updateState. A reporting event is sent on every path except the self-broadcast return.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class notifyMonitorStateChange extends PPMIClientHandler {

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
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#endElement(java.lang.String)
	 */
	public void endElement(String name) {
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#characters(java.lang.String)
	 */
	public void characters(String charsX) {
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#execute(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public boolean execute(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, MonitorException {
		PPMIClientManager m = PPMIClientManager.get(req, false);

		if (m.isTracing()) {
			MonitorContext.get().trace(
					"notifyMonitorStateChange from " + req.getRemoteAddr());
		}

		// Writing the response first means the caller gets success even when the manager is not
		// initialized.
		SOAPGen.response(resp.getWriter(), PPMI_SUCCESS);

		// Uninitialized manager: no forward and no state update, but the event is still reported.
		if (m.isInitialized()) {
			// ignore broadcasts from myself
			if (("" + m.getId()).equals(getPeer(req))) {
				if (m.isTracing()) {
					MonitorContext.get().trace(
							"Ignoring Broadcast from myself");
				}
				SOAPGen.response(resp.getWriter(), PPMI_SUCCESS);
				return true;
			}

			// broadcast it to cluster if necessary
			if (needForward(req)) {
				// The forward is sent before this node's own updateState runs.
				m.broadcast(self(), null);
			}

			m.updateState();
		}

		reportEvent(req); // report to monitor
		return true;
	}

	/**
	 * Sends the reporting event with no parameters and the client IP (plus a listener URL when
	 * known) as extra data.
	 */
	private void reportEvent(HttpServletRequest req) throws MonitorException {
		PPMIClientManager m = PPMIClientManager.get(req);
		IPSPerf perf = m.getReportingAgent();
		if (perf != null) {
			IPSPerfEvent ev = perf.newEvent(1, 705, 4);
			ev.send(null, getEventExtraData(req));
		}

	}

}
