/*
 * Collects the ids of requested objects while parsing, grouped by element name. execute then
 * rejects requests without a valid session. For a valid session it asks PPMIClientManager for the
 * descriptions of each of five kinds and writes them all in one object description set.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class getObjectDescriptions extends PPMIClientHandler {

	private static String AGENT = "agent";
	private static String TRANS = "transaction";
	private static String EVENT = "event";
	private static String METRIC = "metric";
	private static String CONTEXT = "context";

	private static String SETID = "setID";
	private static String TRANSID = "transID";
	private static String EVENTID = "eventID";
	private static String ID = "id";

	/**
	 * Maps an element name to a List of Integers. A transaction or event element adds two entries
	 * (set id, then its own id), so those lists hold flat pairs: two transaction elements with
	 * setID 1 and transID 5 and 7 give [1, 5, 1, 7].
	 */
	private HashMap objects = new HashMap();

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#setVersion(java.lang.String)
	 */
	public void setVersion(String version) {
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#startElement(java.lang.String,
	 *      org.xml.sax.Attributes)
	 */
	public void startElement(String name, Attributes attrs)
			throws SAXException {
		try {
			// get the list appropriate to this kind
			List l = (List) objects.get(name);
			// Every element name gets a list, unknown ones included, but execute reads only the
			// five named kinds.
			if (l == null) {
				l = new LinkedList();
				objects.put(name, l);
			}
			if (name.equals(TRANS)) {
				// new Integer throws NumberFormatException for a null or non-numeric string, so a
				// missing attribute also becomes a SAXException below.
				l.add(new Integer(attrs.getValue(SETID)));
				l.add(new Integer(attrs.getValue(TRANSID)));
			} else if (name.equals(EVENT)) {
				l.add(new Integer(attrs.getValue(SETID)));
				l.add(new Integer(attrs.getValue(EVENTID)));
			} else {
				l.add(new Integer(attrs.getValue(ID)));
			}
		} catch (NumberFormatException nfe) {
			throw new SAXException("getObjectDescription", nfe);
		}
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

		// The session is checked before the manager is consulted. This path writes
		// PPMI_INVALID_SESSION and returns false.
		if (!isSessionValid(req)) {
			SOAPGen.response(resp.getWriter(), PPMI_INVALID_SESSION);
			return false;
		}

		PPMIClientManager m = PPMIClientManager.get(req);
		Collection infos = new ArrayList(); // info we deliver
		// A kind that had no element in the request passes null to its manager getter.
		infos.addAll(m.getAgentInfos((Collection) objects.get(AGENT)));
		infos.addAll(m.getTransDefns((Collection) objects.get(TRANS)));
		infos.addAll(m.getEventDefns((Collection) objects.get(EVENT)));
		infos.addAll(m.getMetricDefns((Collection) objects.get(METRIC)));
		infos.addAll(m.getContextDefns((Collection) objects.get(CONTEXT)));

		// Descriptions come out in the order agents, transactions, events, metrics, then contexts.
		SOAPGen.objectDescriptionSet(resp.getWriter(), infos);

		return true;
	}

}
