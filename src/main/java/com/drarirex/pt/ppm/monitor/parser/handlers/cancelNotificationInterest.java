/*
 * Cancels the notification registration of the client named by the pscolid cookie. A request whose
 * PSMEMID header equals this manager's id is dropped with no further action. Otherwise it captures
 * reporting data, cancels the client, answers success, passes the raw request XML to the cluster
 * when PSMEMID is absent, and finally sends the event. Without a valid session it logs the id and
 * answers PPMI_INVALID_SESSION. execute returns true on every path.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClient;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class cancelNotificationInterest extends PPMIClientHandler {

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
			throws MonitorException, IOException {
		PPMIClientManager m = PPMIClientManager.get(req, false);
		if (m.isTracing()) {
			MonitorContext.get().trace(
					"cancelNotficationInterest from " + req.getRemoteAddr());
		}

		if (isSessionValid(req)) {
			// ignore broadcasts from myself
			if (("" + m.getId()).equals(getPeer(req))) {
				return true;
			}
			if (m.isTracing()) {
				MonitorContext.get().trace("valid session: " + getId(req));
			}
			IPSPerf perf = m.getReportingAgent();
			IPSPerfEvent ev = null;
			IPSPerfParams p = null;
			String sExtraData = null;

			// The event, the group name and the extra data (client IP and listener URL) are all
			// gathered before cancelPPMIClient runs, so they describe the client as it was
			// registered.
			if (perf != null) {
				ev = perf.newEvent(1, 703, 4);
				p = null;
				PPMIClient c = m.getKnownClient(getId(req));
				// The group-name parameter is added only when both the client and its group are
				// known; otherwise p stays null and the event is sent without parameters.
				if (c != null && c.getGroupName() != null) {
					p = ev.newParams();
					p.setString(6, c.getGroupName());
				}
				sExtraData = getEventExtraData(req);
			}

			m.cancelPPMIClient(getId(req));
			SOAPGen.response(resp.getWriter(), PPMI_SUCCESS);

			// broadcast it to cluster if necessary
			if (needForward(req)) {
				// needForward is true only when the PSMEMID header is missing. The session id goes
				// along with the original XML.
				m.broadcast(self(), getId(req));
			}

			// ev is non-null only when a reporting agent exists; it is sent after the response and
			// the forward.
			if (ev != null) {
				ev.send(p, sExtraData); // report to monitor
			}

		} else {
			MonitorContext.get().log("Invalid session: " + getId(req));
			SOAPGen.response(resp.getWriter(), PPMI_INVALID_SESSION);
		}
		return true;
	}

}
