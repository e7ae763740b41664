/*
 * A request handler that ignores every parsed element and text; execute writes no response body
 * and changes no state.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class enableNamedUserTrace extends PPMIClientHandler {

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
		// Returns success without a session check or any side effect.
		return true;
	}

}
