package com.drarirex.pt.ppm.monitor.parser;

import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.NetConstants;
import com.drarirex.pt.ppm.monitor.PPMIClient;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PPMIClientHandler
 * 
 */
public abstract class PPMIClientHandler implements PPMIRequestHandler,
		NetConstants {
	protected String m_sourceXML = null;

	/**
	 * Method needForward.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @return boolean
	 */
	protected boolean needForward(HttpServletRequest req) {
		// A request carrying PSMEMID came from a cluster member. Only requests without it are
		// forwarded to the cluster again.
		return req.getHeader("PSMEMID") == null;
	}

	/**
	 * Method getPeer.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @return String
	 */
	protected String getPeer(HttpServletRequest req) {
		return req.getHeader("PSMEMID");
	}

	/**
	 * Method getPeerSystem.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @return String
	 */
	protected String getPeerSystem(HttpServletRequest req) {
		return req.getHeader("PSSYSID");
	}

	/**
	 * Method getId.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @return String - uniquely identifies calling client
	 * @throws MonitorException
	 */
	protected String getId(HttpServletRequest req) throws MonitorException {
		// Returns the value of the first cookie named pscolid. Returns null when there are no
		// cookies or none has that name.
		String id = null;
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals("pscolid")) {
					id = cookies[i].getValue();
					break;
				}
			}
		}
		return id;
	}

	/**
	 * Method createId.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @return String - uniquely identifies new client
	 * @throws MonitorException
	 */
	protected String createId(HttpServletRequest req, HttpServletResponse res,
			String user, String pwd) throws MonitorException {
		String id = null;
		// Null means the manager gave no session for these credentials. getRootObject answers that
		// with a login failure.
		id = PPMIClientManager.get(req).getSessionId(user, pwd);
		return id;
	}

	/**
	 * A session is valid only when a pscolid cookie exists and the manager knows that id.
	 */
	protected boolean isSessionValid(HttpServletRequest req)
			throws MonitorException {
		String id = getId(req);
		return id != null && PPMIClientManager.get(req).isKnownClient(id);
	}

	protected String getEventExtraData(HttpServletRequest req)
			throws MonitorException {
		String id = getId(req);
		// c is null for an unknown or missing id. In that case only the client IP is appended.
		PPMIClient c = PPMIClientManager.get(req).getKnownClient(id);
		StringBuffer buff = new StringBuffer();
		buff.append(" Client IP: ").append(req.getRemoteAddr());
		if (c != null) { // found PPMIClient within current session
			buff.append(" Listener URL: ").append(c.getUrl());
		}
		return buff.toString();
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#setCredentials(java.lang.String,
	 *      java.lang.String)
	 */
	public void setCredentials(String user, String pwd) {
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#setSourceXML(java.lang.String)
	 */
	public void setSourceXML(String xml) {
		m_sourceXML = xml;
	}

	/**
	 * Method self.
	 * 
	 * @return byte[]
	 */
	protected byte[] self() {
		// setSourceXML must have been called with a non-null string first. The bytes use the
		// platform default charset.
		return m_sourceXML.getBytes();
	}

}
