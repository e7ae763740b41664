/*
 * Sends a Java object to an HTTP endpoint and returns the object the server replies with. The
 * constructor configures one PSHttpFactory, with an optional proxy and SSL client key. Each
 * sendObject call opens a new connection from it to the current URL, which setUrl may change
 * between calls. Only an HTTP 200 reply is read back.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.common.PPMObjectInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import psft.pt8.pshttp.PSHttp;
import psft.pt8.pshttp.PSHttpFactory;
import psft.pt8.pshttp.PSKeyStore;

public class Network {
	private PSHttpFactory m_fac;
	private String m_url;
	private int m_timeout;

	Network(String url, int timeout, PSKeyStore keystore, String nodeAlias, String nodePass, IPSPerfLogger logger, String proxyHost, int proxyPort) throws IOException, MalformedURLException {
		m_timeout = timeout;
		m_url = url;
		
		m_fac = new PSHttpFactory();
		PSHttpFactory.setDebugStream(System.out);
		
		// Both conditions are needed; a port of -1 means no proxy even when a host is given.
		if (proxyHost != null && proxyPort != -1) {
			m_fac.setProxy(proxyHost, proxyPort);	
		}

		// A keystore setup failure is only logged, so construction still succeeds without the
		// client certificate.
		try {
			if (keystore != null) { // set up ssl fields
				m_fac.setKeyStore(keystore);
				m_fac.setCertificateKey("NODE", nodeAlias, nodePass);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.log("Failed to setup SSL keystore.", e);
			}
		}
	}

	public void setUrl(String url) {
		m_url = url;
	}

	public String getUrl() {
		return m_url;
	}

	public Object sendObject(Object o) throws IOException {
		PSHttp http = m_fac.create(m_url);
		http.setRequestMethod("POST");
		// The timeout goes as a string header, e.g. 30 becomes "30".
		http.setRequestProperty("PSTimeout", m_timeout + ""); // set timeout

		// convert object to bytes
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(baos);
		os.writeObject(o);
		os.flush();
		os.reset();

		// send object
		http.send(baos.toByteArray());

		// get response
		int nResp = http.getResponseCode();
		Object response = null;

		if (nResp == HttpURLConnection.HTTP_OK) {
			ObjectInputStream in = new PPMObjectInputStream(http.getCurrentInputStream());
			try {
				response = in.readObject();
			} catch (ClassNotFoundException x) {
				// A reply whose class cannot be loaded also returns null.
				response = null;
			}
			http.disconnect(); 

			return response;
		} else {
			// The connection is closed before throwing, e.g. for a 500 reply.
			String sExcptn = new String("Invalid response code from server: " + nResp + " " + http.getResponseMessage());
			http.disconnect();
			throw new IOException(sExcptn);
		}
	}
}
