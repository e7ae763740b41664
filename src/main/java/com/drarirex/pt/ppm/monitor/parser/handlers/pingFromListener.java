/*
 * Answers a ping with a SOAP reply code: 0 when the request's session passes isSessionValid,
 * otherwise 101. It traces the sender and code when the client manager has tracing on, and the SAX
 * callbacks ignore all parsed content.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class pingFromListener extends PPMIClientHandler {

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

	@Override
	public boolean execute(HttpServletRequest req, HttpServletResponse res) throws IOException, MonitorException {
		int ret = 0;
		if (!isSessionValid(req)) {
			ret = 101;
		}

		if (PPMIClientManager.get(req).isTracing()) {
			MonitorContext.get().trace("Ping from " + getId(req) + " reply: " + ret);
		}

		// The reply is written for an invalid session too, and execute returns true in both cases.
		SOAPGen.response(res.getWriter(), ret);
		return true;
	}

}
