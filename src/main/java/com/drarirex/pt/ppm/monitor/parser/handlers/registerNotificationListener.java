/*
 * Registers an event listener from a parsed SOAP request. The SAX callbacks collect each element's
 * trimmed text into a map keyed by the most recently started tag, and execute reads the listener
 * URL, group, batch size and start serial from it. A request carrying both a peer and an id comes
 * from another monitor: it must share this system's GUID, is ignored if the peer is this monitor,
 * and otherwise opens a client session. After the session and value checks, the listener is added
 * to the client manager, may be broadcast to peers, and is reported as an event.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

/* 
 * This class responsible for getting XML which subscribes listener for events.
 */
public class registerNotificationListener extends PPMIClientHandler {

	/**
	 * Holds the text gathered for each tag name; characters appends, so split chunks for one tag
	 * join, e.g. "12" then "3" become "123".
	 */
	HashMap	m_tagMap		= new HashMap();
	private String m_tag = "";

	private final String LISTENER = "listener";
	private final String SERIAL = "startSerial";
	private final String BATCH = "maxBatch";
	private final String GROUP = "groupName";
	private final String INSTANCE = "instanceID";
	
	public registerNotificationListener() {
	}

	@Override
	public void setVersion(String version) {
	}

	@Override
	public void startElement(String tag, Attributes attrs) {
		// Only the tag name is remembered and endElement does nothing, so text after an end tag
		// still goes to the last started tag.
		m_tag = tag;
	}

	@Override
	public void endElement(String tag) {
	}

	/*
	 * Used for monitor server data from XML file: listener address, startSerial, max batch buffer, group and instance.
	 */
	@Override
	public void characters(String value) {
		// Each chunk is trimmed separately, so whitespace between chunks is dropped, not just at
		// the ends of the whole value.
		value = value.trim();
		String curr = (String)m_tagMap.get(m_tag);
		if( curr == null ) 
			m_tagMap.put(m_tag, value);
		else 
			m_tagMap.put(m_tag, curr + value);
	}

	@Override
	public boolean execute(HttpServletRequest req, HttpServletResponse res) throws IOException, MonitorException {
		int ret = 0;
	
		String listener = (String)m_tagMap.get(LISTENER);
		String group = (String)m_tagMap.get(GROUP);
		String maxBatch = (String)m_tagMap.get(BATCH);
		String startSerial = (String)m_tagMap.get(SERIAL);
		String id = getId(req);

		PPMIClientManager m = PPMIClientManager.get(req);
		if (m.isTracing()) {
			MonitorContext.get().trace("registerNotficationListener from " + req.getRemoteAddr());
		}

		String peer = getPeer(req);
		if (peer != null && id != null) {
			// A peer with a different system GUID gets status 500 and a MonitorException, and
			// nothing is registered.
			if(!(m.getSystemGUID().equals(getPeerSystem(req)))){
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				throw new MonitorException("Received message from a MonitorServer of a different System ("
					+ getPeerSystem(req)
					+ "). Please make sure that all Monitors configured in a Cluster are connected to the same System ("
					+ m.getSystemGUID() + "). Message ignored.");
			}
			if (m.isTracing()) {
				MonitorContext.get().trace("Received listener from peer: " + peer + " for: " + id);
			}
			// The string form of this monitor's id is compared with the peer value, so a broadcast
			// echoed back to this monitor is answered with 0 and not registered again.
			if (("" + m.getId()).equals(peer)) {
				if (m.isTracing()) {
					MonitorContext.get().trace("Ignoring Broadcast from myself");
				}
				SOAPGen.response(res.getWriter(), 0);
				return true;
			}
			m.addPPMIClientSession(id);
		}

		if (!isSessionValid(req)) {
			ret = 101;
			SOAPGen.response(res.getWriter(), ret);
			return false;
		}

		// Only a start serial of exactly "0" passes; any other or missing value gets reply code
		// 200.
		if (!"0".equals(startSerial)) {
			// don't support
			MonitorContext.get().log("Invalid StartSerial");
			SOAPGen.response(res.getWriter(), 200);
			return false;
		}

		int max;
		try {
			// The URL is built only to check the listener string; a malformed value gets reply
			// code 30.
			new URL(listener);
			max = -1;
		} catch (MalformedURLException x) {
			ret = 30;
			MonitorContext.get().log("Malformed Url: " + listener + " problem: " + x.getMessage());
			SOAPGen.response(res.getWriter(), ret);
			return false;
		}
		try {
			// maxBatch must parse as a decimal int, e.g. "50" gives 50; a non-numeric or missing
			// value gets reply code 200.
			max = Integer.valueOf(maxBatch).intValue();
		} catch (NumberFormatException n) {
			MonitorContext.get().log("Invalid MaxBatch value", n);
			SOAPGen.response(res.getWriter(), 200);
			return false;
		}

		// The success reply is written after the client is added; the broadcast and event report
		// follow the reply.
		m.addPPMIClient(listener, group, max, id);
		SOAPGen.response(res.getWriter(), 0);

		if (needForward(req)) {
			m.broadcast(self(), id);
		}

		reportEvent(req);
		return ret == 0;
	}

	/**
	 * Sends an event only when a reporting agent exists; the group name is attached as a parameter
	 * only if the client is known and has one, otherwise send gets null parameters.
	 */
	private void reportEvent(HttpServletRequest req) throws MonitorException {
		PPMIClientManager m = PPMIClientManager.get(req);
		IPSPerf perf = m.getReportingAgent();
		if (perf != null) {
			// new event
			IPSPerfEvent ev = perf.newEvent(1, 702, 4);
			IPSPerfParams p = null;
			PPMIClient c = m.getKnownClient(getId(req));
			if (c != null) {
				if (c.getGroupName() != null) {
					p = ev.newParams();
					p.setString(6, c.getGroupName());
				}

			}
			ev.send(p, getEventExtraData(req));
		}
	}

}
