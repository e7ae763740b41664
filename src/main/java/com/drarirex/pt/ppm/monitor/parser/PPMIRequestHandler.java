package com.drarirex.pt.ppm.monitor.parser;

import com.drarirex.pt.ppm.monitor.MonitorException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * PPMIRequestHandler - processes one kind of PPMI request
 * 
 */
public interface PPMIRequestHandler {
	/**
	 * Response codes sent back to the client
	 */
	public static final int PPMI_SUCCESS = 0, // also for broadcast messages
			PPMI_LOGIN_FAILURE = 10, PPMI_OBJECT_NOT_FOUND = 11,
			PPMI_INVALID_OBJECT = 20, PPMI_MALFORMED_URL = 30,
			PPMI_INTERNAL_ERROR = 100, PPMI_INVALID_SESSION = 101,
			PPMI_INVALID_REQUEST = 200, PPMI_UNAVAILABLE = 100;

	/**
	 * Method setVersion.
	 * 
	 * @param version
	 *            String
	 */
	public void setVersion(String version);

	/**
	 * Method setCredentials.
	 * 
	 * @param user
	 *            String
	 * @param pwd
	 *            String
	 */
	public void setCredentials(String user, String pwd);

	/**
	 * Method startElement.
	 * 
	 * @param name
	 *            String
	 * @param attrs
	 *            Attributes
	 * @throws SAXException
	 */
	public void startElement(String name, Attributes attrs) throws SAXException;

	/**
	 * Method endElement.
	 * 
	 * @param name
	 *            String
	 */
	public void endElement(String name);

	/**
	 * Method characters.
	 * 
	 * @param chars
	 *            String
	 */
	public void characters(String chars);

	/**
	 * Method setSourceXML.
	 * 
	 * @param xml
	 *            String
	 */
	public void setSourceXML(String xml);

	/**
	 * Method execute.
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param res
	 *            HttpServletResponse
	 * @return boolean - command success
	 * @throws IOException
	 */
	public boolean execute(HttpServletRequest req, HttpServletResponse res)
			throws IOException, MonitorException;
}
