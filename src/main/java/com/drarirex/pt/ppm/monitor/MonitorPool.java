package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.PPMIClientInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psft.pt8.pshttp.PSHttp;
import psft.pt8.pshttp.PSHttpFactory;
import psft.pt8.pshttp.PSKeyStore;

/**
 * The monitors of one system that share their PPMI clients. The members are the monitor URLs of
 * the system (GetMonitorUrlList, this one included: a monitor ignores what it sent itself); a
 * member's ppmi servlet is at the same URL with /ppmi/ for /monitor/. A PPMI request that
 * changes the clients is forwarded to every member; every sync interval the members compare
 * client hashes, and a monitor whose hash differs pulls the peer's clients.
 */
public class MonitorPool implements Runnable, NetConstants
{
	/**
	 * Milliseconds. Each member gets it as the timeout header value; it is not set on the
	 * connection here.
	 */
	private static final int TIMEOUT = 60000;

	private List				m_members;
	private PPMIClientManager	m_manager;
	private int					m_nSyncInterval;
	private PSHttpFactory		m_fac = new PSHttpFactory();

	public MonitorPool(List monitorUrls, PPMIClientManager manager, int syncInterval, PSKeyStore keystore, String nodeAlias, String nodePass)
	{
		m_manager		= manager;
		m_nSyncInterval	= syncInterval;
		// Runs after m_manager is assigned, because setMembership reads it for tracing.
		setMembership(monitorUrls);
		try
		{
			if (keystore != null)
			{
				m_fac.setKeyStore(keystore);
				m_fac.setCertificateKey("NODE", nodeAlias, nodePass);
			}
		}
		catch (Exception e)
		{
			// A keystore failure is only logged. The pool still starts and posts with whatever the
			// factory was given.
			MonitorContext.get().log("Failed to setup SSL keystore.", e);
		}
		Thread t = new Thread(this, "PerfMon MonitorPool " + manager.getSite());
		// Daemon, so the sync loop doesn't keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/** Replaces the members; null (no app server) leaves the monitor alone. */
	public synchronized void setMembership(List monitorUrls)
	{
		m_members = (monitorUrls == null) ? new ArrayList() : new ArrayList(monitorUrls);
		if (m_manager.isTracing())
			MonitorContext.get().trace("Monitor pool: " + m_members);
	}

	private synchronized List getMembers()
	{
		// A copy, so callers iterate outside the lock while setMembership may replace the list.
		return new ArrayList(m_members);
	}

	/** Independent of the order of the members, as getClientHash. */
	public String getMonitorHash()
	{
		int h = 0;
		for (Iterator i = getMembers().iterator(); i.hasNext();)
			h ^= i.next().hashCode();
		return "" + h;
	}

	/** Sends a PPMI request to every member, as session id (may be null). */
	public void broadcast(byte[] xml, String id)
	{
		for (Iterator i = getMembers().iterator(); i.hasNext();)
		{
			String url = (String)i.next();
			try
			{
				// Only an IOException is logged. A member answering with an error code counts as
				// reached.
				post(url, xml, id).disconnect();
			}
			catch (IOException x)
			{
				MonitorContext.get().log("Broadcast to " + url + " failed: " + x.getMessage());
			}
		}
	}

	private PSHttp post(String url, byte[] xml, String id) throws IOException
	{
		// Only the first "/monitor/" in the URL is replaced.
		PSHttp http = m_fac.create(url.replaceFirst("/monitor/", "/ppmi/"));
		http.setRequestMethod("POST");
		http.setRequestProperty(TIMEOUT_HEADER, String.valueOf(TIMEOUT));
		// The receiver ignores requests carrying its own id, so posting to itself is harmless.
		http.setRequestProperty(MEMBER_HEADER, "" + m_manager.getId());
		http.setRequestProperty(SYSTEM_HEADER, m_manager.getSystemGUID());
		if (id != null)
			http.setRequestProperty("Cookie", SESSION_COOKIE + "=" + id);
		http.send(xml);
		http.getResponseCode();
		return http;
	}

	private static byte[] message(boolean sync, String monitorHash, String clientHash)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter os = new PrintWriter(baos);
		if (sync)
			SOAPGen.syncRequest(os, monitorHash, clientHash);
		else
			SOAPGen.requestCollatorSet(os);
		// Without this flush, text still buffered in the writer would be missing from the bytes.
		os.flush();
		return baos.toByteArray();
	}

	/**
	 * Asks each member whether its clients match; a member that answers 404 has others, and its
	 * clients this monitor doesn't know are added here.
	 */
	void synchronize() throws IOException, ClassNotFoundException, MonitorException
	{
		// Both hashes are taken once per round. Clients pulled from one member don't change the
		// message later members get.
		byte[] sync = message(true, getMonitorHash(), m_manager.getClientHash());
		for (Iterator i = getMembers().iterator(); i.hasNext();)
		{
			String url = (String)i.next();
			// An IOException from any member ends the round. The remaining members wait until the
			// next interval.
			PSHttp http = post(url, sync, null);
			int code = http.getResponseCode();
			http.disconnect();
			// Only 404 means the hashes differ. Any other code, errors included, is treated as in
			// step.
			if (code != 404)
				continue;
			http = post(url, message(false, null, null), null);
			if (http.getResponseCode() == 200)
			{
				// The body is a Java-serialized List of PPMIClientInfo.
				List clients = (List)new ObjectInputStream(http.getCurrentInputStream()).readObject();
				for (Iterator c = clients.iterator(); c.hasNext();)
				{
					PPMIClientInfo info = (PPMIClientInfo)c.next();
					// Clients already known by id are kept as they are. Nothing is removed here.
					if (m_manager.getKnownClient(info.id) == null)
						m_manager.addPPMIClient(info.listener, info.group, info.maxBatch, info.id);
				}
			}
			http.disconnect();
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				// Sleeps first, so the first comparison comes one interval after start.
				Thread.sleep(m_nSyncInterval);
				synchronize();
			}
			catch (InterruptedException x)
			{
				// An interrupt ends the thread for good.
				return;
			}
			catch (Exception x)
			{
				MonitorContext.get().log("Monitor pool sync failed: " + x.getMessage());
			}
		}
	}
}
