/*
 * Logs a client in. The user and password from the request header go to the manager, which returns
 * a session id or null. On success the id is sent as the pscolid cookie, which later handlers read
 * through getId, and is registered as a session before the root object reply is written. On
 * failure it answers PPMI_LOGIN_FAILURE and returns false.
 */
package com.drarirex.pt.ppm.monitor.parser.handlers;

import com.drarirex.pt.ppm.monitor.MonitorContext;
import com.drarirex.pt.ppm.monitor.MonitorException;
import com.drarirex.pt.ppm.monitor.PPMIClientManager;
import com.drarirex.pt.ppm.monitor.SOAPGen;
import com.drarirex.pt.ppm.monitor.parser.PPMIClientHandler;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

public class getRootObject extends PPMIClientHandler {

	// credentials from the request header, used to create the session
	private String m_user = null;
	/**
	 * Stays null when the header lacked a user element or that attribute.
	 */
	private String m_pwd = null;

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
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#setCredentials(java.lang.String,
	 *      java.lang.String)
	 */
	public void setCredentials(String user, String pwd) {
		// Overrides the base no-op so that the header credentials reach execute.
		m_user = user;
		m_pwd = pwd;
	}

	/**
	 * @see com.drarirex.pt.ppm.monitor.parser.PPMIRequestHandler#execute(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public boolean execute(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, MonitorException {

		PPMIClientManager m = PPMIClientManager.get(req);
		// A null id means the manager refused these credentials.
		String id = createId(req, resp, m_user, m_pwd);

		if (id != null) {
			if (m.isTracing()) {
				MonitorContext.get().trace("Creating session for: " + m_user);
			}
			// The cookie must be added before the body is written; once the response is committed,
			// headers can no longer be changed.
			resp.addCookie(new Cookie("pscolid", id));
			// Registering the id makes isSessionValid accept it on later requests.
			m.addPPMIClientSession(id); // establish this session
			SOAPGen.rootObject(resp.getWriter(), "Root");
		} else {
			if (m.isTracing()) {
				MonitorContext.get().trace(
						"Cannot create session for: " + m_user);
			}
			SOAPGen.response(resp.getWriter(), PPMI_LOGIN_FAILURE);
			// False is returned after the failure code has already been written.
			return false;
		}

		return true;
	}

}
