package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

/**
 * This class is callback class for SAXDispatcher It gets correspond callback
 * start element, characters, end element from SAX engine for syncRequest.
 */
public class syncRequest extends PPMIClientHandler {

	/**
	 * Text content keyed by the element name that was opened most recently.
	 */
	HashMap m_tagMap = new HashMap();
	private String m_tag = "";

	private final String MONITORHASH = "monitorHash";
	private final String CLIENTHASH = "clientHash";
	
	public syncRequest() {
	}

	@Override
	public void setVersion(String version) {
	}

	@Override
	public void startElement(String tag, Attributes attrs) {
		m_tag = tag;
	}

	@Override
	public void endElement(String tag) {
	}

	/*
	 * use for reading XML file data (get monitorHash and clientHash).
	 */
	@Override
	public void characters(String value) {
		value = value.trim();
		// Chunks are trimmed and appended, because one text node can arrive in several calls.
		String curr = (String) m_tagMap.get(m_tag);
		if (curr == null)
			m_tagMap.put(m_tag, value);
		else
			m_tagMap.put(m_tag, curr + value);

	}

	/**
	 * Handles syncRequest method. Compares the peer's monitor and client
	 * hashes with the local ones; a differing monitor hash is logged, a
	 * differing client hash is answered with status 404.
	 * 
	 * @return always true.
	 */
	@Override
	public boolean execute(HttpServletRequest req, HttpServletResponse res) throws IOException, MonitorException {
		String monitorHash = (String) m_tagMap.get(MONITORHASH);
		String clientHash = (String) m_tagMap.get(CLIENTHASH);

		PPMIClientManager m = PPMIClientManager.get(req, false);
		if (m.isTracing()) {
			MonitorContext.get().trace("syncRequest from " + req.getRemoteAddr());
		}

		// For ourselves or an uninitialized manager, nothing is compared and the response keeps
		// its default status.
		if (!m.isInitialized() || ("" + m.getId()).equals(getPeer(req))) {
			if (m.isTracing()) {
				MonitorContext.get().trace("Self request or not initialized.");
			}
		} else {
			if(!(m.getSystemGUID().equals(getPeerSystem(req)))){
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				throw new MonitorException("Received message from a MonitorServer of a different System ("
					+ getPeerSystem(req)
					+ "). Please make sure that all Monitors configured in a Cluster are connected to the same System ("
					+ m.getSystemGUID() + "). Message ignored.");
			}
			// A monitor hash mismatch is only logged; the status is unchanged.
			if (!m.getMonitorHash().equals(monitorHash)) {
				MonitorContext.get().log("Monitor hash difference detected me:" + m.getMonitorHash() + " peer:" + monitorHash);
			}

			// A missing clientHash is null, which never equals the local hash, so it also yields
			// 404. The mismatch is signalled by status only, with no body.
			if (!m.getClientHash().equals(clientHash)) {
				if (m.isTracing()) {
					MonitorContext.get().trace("hash difference detected me:" + m.getClientHash() + " peer:" + clientHash);
				}
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		return true;
	}
}
