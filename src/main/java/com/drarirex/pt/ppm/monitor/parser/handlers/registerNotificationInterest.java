package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

/**
 * This class is callback class for SAXDispatcher It gets correspond callback
 * start element, characters, end element from SAX engine for
 * registerNotificationInterest.
 */
public class registerNotificationInterest extends PPMIClientHandler {

	public registerNotificationInterest() {
	}

	@Override
	public void setVersion(String version) {
	}

	@Override
	public void startElement(String tag, Attributes attrs) {
	}

	@Override
	public void endElement(String tag) {
	}

	@Override
	public void characters(String value) {
	}

	/**
	 * Handles registerNotificationInterest method. Responses SOAP message.
	 * 
	 * @return always true.
	 */
	@Override
	public boolean execute(HttpServletRequest req, HttpServletResponse res) throws IOException, MonitorException {
		int ret = 0;
		if (!isSessionValid(req)) {
			ret = 101;
		}
		SOAPGen.response(res.getWriter(), ret);
		// The event is reported after the reply is written, and also when the session was invalid
		// (code 101).
		reportEvent(req);
		return true;
	}

	private void reportEvent(HttpServletRequest req) throws MonitorException {
		PPMIClientManager m = PPMIClientManager.get(req);
		IPSPerf perf = m.getReportingAgent();
		// With no reporting agent configured, no event is sent and the reply stays unchanged.
		if (perf != null) {
			// new event
			IPSPerfEvent ev = perf.newEvent(1, 701, 4);
			// This event carries no parameters, only the request's extra data.
			ev.send(null, getEventExtraData(req));
		}
	}
}
