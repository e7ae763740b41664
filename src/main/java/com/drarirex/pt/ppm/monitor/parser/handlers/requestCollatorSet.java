/*
 * Returns this monitor's registered clients to a peer monitor as one Java-serialized List of
 * PPMIClientInfo objects holding URL, group, max buffer size and ID. The request body is not
 * parsed. An uninitialized manager, or a request whose peer is this monitor, gets 404 with no
 * body; a peer from another system gets 500 and a MonitorException.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.common.PPMIClientInfo;
import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClient;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class requestCollatorSet extends PPMIClientHandler {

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
		PPMIClientManager m = PPMIClientManager.get(req, false);
		if (m.isTracing()) {
			MonitorContext.get().trace("requestCollatorSet from " + req.getRemoteAddr());
		}

		// The string form of this monitor's id is compared with the peer value, e.g. id 3 matches
		// peer "3".
		if (!m.isInitialized() || ("" + m.getId()).equals(getPeer(req))) {
			// I'm going to ignore requests to myself...
			if (m.isTracing()) {
				MonitorContext.get().trace("Not Initialized or local request");
			}
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} else {
			if(!(m.getSystemGUID().equals(getPeerSystem(req)))){
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				throw new MonitorException("Received message from a MonitorServer of a different System ("
					+ getPeerSystem(req)
					+ "). Please make sure that all Monitors configured in a Cluster are connected to the same System ("
					+ m.getSystemGUID() + "). Message ignored.");
			}
			List knownClients = new ArrayList();
			Iterator i = m.ppmiClientIterator();
			while (i.hasNext()) {
				PPMIClient c = (PPMIClient) i.next();
				// Null entries are skipped, so the list can hold fewer items than the iterator
				// returns.
				if (c != null) {
					knownClients.add(new PPMIClientInfo(c.getUrl(), c.getGroupName(), c.getMaxBufferSize(), c.getID()));
				}
			}
			if (m.isTracing()) {
				MonitorContext.get().trace("Sending " + knownClients.size() + " objects");
			}
			// The stream is flushed but not closed, and the status stays at its default, so the
			// reader must deserialize a single List object.
			ObjectOutputStream os = new ObjectOutputStream(res.getOutputStream());
			os.writeObject(knownClients);
			os.flush();
		}
		// Returns true on every path that does not throw, including the 404 case.
		return true;
	}
}
