/*
 * Drives a SAX parse of a PPMI request through a small state machine. Header elements supply the
 * version text and the user/password attributes. The first element inside Body names a
 * request-handler class, which is loaded by reflection, given the version and credentials, and
 * then receives every nested start, end and text event until its own end tag. After parsing, the
 * caller takes the built handler from getRequestHandler.
 */
package com.drarirex.pt.ppm.monitor.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PPMIHandler extends DefaultHandler {
	/**
	 * Normal flow: STARTED, HEADER, EXP_VER, back to HEADER, back to STARTED at the end of Header,
	 * then BODY, IN_PROCESS and FINISHED. In FINISHED all events are ignored.
	 */
	protected final int STARTED = 0;
	protected final int HEADER = 1;
	protected final int EXP_VER = 2;
	protected final int BODY = 3;
	protected final int IN_PROCESS = 4;
	protected final int FINISHED = 5;
	protected final String HEADER_TAG = "Header";
	protected final String BODY_TAG = "Body";
	protected final String VERSION_TAG = "version";
	protected final String USER_TAG = "user";
	protected final String USERNAME_ATTR = "name";
	protected final String USERPWD_ATTR = "password";
	/**
	 * The Body child's local name is appended unchanged, so the element <getRootObject> loads
	 * handlers.getRootObject. Case must match exactly.
	 */
	protected String PREFIX = "com.drarirex.pt.ppm.monitor.parser.handlers.";
	protected PPMIRequestHandler m_requestHandler;
	protected String m_version;
	protected String m_function;
	protected int m_state = STARTED;
	protected String m_user = null;
	protected String m_pwd = null;

	/**
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String,
	 *      Attributes)
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// All matching uses localName, which SAX fills only when the parser has namespace
		// processing turned on.
		switch (m_state) {
		case STARTED:
			if (localName.equals(HEADER_TAG)) {
				m_state = HEADER;
			} else if (localName.equals(BODY_TAG)) { // missing header?
				// When Body comes with no Header, version and credentials stay null for the
				// handler.
				m_state = BODY;
			}
			break;
		case HEADER:
			if (localName.equals(VERSION_TAG)) {
				m_state = EXP_VER;
			} else if (localName.equals(USER_TAG)) {
				// Attributes.getValue returns null for an absent attribute, so either credential
				// can be null.
				m_user = attributes.getValue(USERNAME_ATTR);
				m_pwd = attributes.getValue(USERPWD_ATTR);
			}
			break;
		case BODY:
			// the first body element names the handler class
			try {
				// The cast sits inside the try, so an unknown class and a class that is not a
				// PPMIRequestHandler both surface as SAXException and end the parse.
				m_requestHandler = (PPMIRequestHandler) Class.forName(
						PREFIX + localName).newInstance();
			} catch (Exception x) {
				throw new SAXException(x.getMessage(), x);
			}
			// Both are set before any body event is forwarded, so the handler can rely on them
			// while parsing.
			m_requestHandler.setVersion(m_version);
			m_requestHandler.setCredentials(m_user, m_pwd);
			m_function = localName;
			m_state = IN_PROCESS;
			break;
		case IN_PROCESS:
			m_requestHandler.startElement(localName, attributes);
			break;
		default:
			break;
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public void endElement(String uri, String localName, String qName) {
		switch (m_state) {
		case IN_PROCESS:
			// Only the end tag named like the function element closes processing; every other end
			// tag is passed to the handler.
			if (m_function.equals(localName)) {
				m_function = null;
				m_state = FINISHED;
			} else {
				m_requestHandler.endElement(localName);
			}
			break;
		case HEADER:
			if (localName.equals(HEADER_TAG)) {
				m_state = STARTED;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) {
		switch (m_state) {
		case EXP_VER:
			// Only the text call made while in EXP_VER is taken; the state then returns to HEADER,
			// so later text is not read as the version.
			m_version = new String(ch, start, length);
			m_state = HEADER;
			break;
		case IN_PROCESS:
			m_requestHandler.characters(new String(ch, start, length));
			break;
		default:
			break;
		}
	}

	/**
	 * Null until a Body child has been started.
	 */
	public PPMIRequestHandler getRequestHandler() {
		return m_requestHandler;
	}
}
