/*
 * Runs one request and reply exchange with a remote service. requestService first fills the
 * repository's service definitions, then stamps the last access time. It then calls the subclass
 * hooks in fixed order: serializeRequest, sendRequest, deserializeReply and handleMessages. reset
 * prepares SendBuf for the request, clears RecvBuf and sets nRC to -1. The service cache is shared
 * by every instance through a static flag and a static lock.
 */
package psft.pt8.net;

import bea.jolt.JoltException;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltRepository;
import bea.jolt.JoltSession;
import bea.jolt.ServiceException;

import java.io.IOException;
import java.util.Enumeration;

public abstract class NetService {
	boolean msgHandled = false;

	protected int m_TimeOutStatus;

	protected int nRC;

	protected int messageRC;

	protected SendBuf SendBuf;

	protected RecvBuf RecvBuf;

	protected static boolean servicesCached = false;

	private static Integer mutex = new Integer(0);

	public NetService() throws IOException {
		reset(null);
	}

	/**
	 * Passing null builds a new SendBuf(64); a supplied buffer is used as is. RecvBuf is cleared
	 * so a stale reply isn't read.
	 */
	public void reset(SendBuf newSendBuf) throws IOException {
		nRC = -1;

		if (null == newSendBuf) {
			SendBuf = new SendBuf(64);
		} else {
			SendBuf = newSendBuf;
		}

		RecvBuf = null;
	}

	protected abstract void sendRequest() throws JoltException, IOException;

	public void requestService() throws IOException, ServiceException {
		cacheRepositoryServices();
		NetUtils.setLastAccessTime();
		serializeRequest();
		sendRequest();
		getReturnCode();
		deserializeReply();
		msgHandled = handleMessages();
	}

	public boolean getMsgHandled() {
		return msgHandled;
	}

	public abstract NetSession getSession();

	protected void cacheRepositoryServices() {
		if (servicesCached) {
			return;
		}

		// The flag is checked again inside the lock because another thread may have filled the
		// cache while this one waited.
		synchronized (mutex) {
			if (servicesCached) {
				return;
			}

			NetSession sess = getSession();
			JoltSession session = null;
			// Returning here leaves servicesCached false, so the next request tries again.
			if (sess == null)
				return; // needs to handle properly in the future
			else {
				if (null == (session = sess.getJoltSession()))
					return; // needs to handle properly in the future
			}

			// cache the Services
			JoltRemoteService svc = new JoltRemoteService(".GETALL", session);
			svc.setString("PATTERN", "SVC/[A-Z]*");
			svc.call(null);
			// Each REPVALUE occurrence holds one definition; with zero occurrences the repository
			// cache is set from an empty enumeration.
			int repCount = svc.getOccurrenceCount("REPVALUE");
			final String defs[] = new String[repCount];
			for (int i = 0; i < repCount; i++) {
				defs[i] = svc.getStringItemDef("REPVALUE", i, null);
			}

			JoltRepository rep = session.getRepository();
			rep.setCache(getRepositoryEnumerator(defs));

			sess.releaseSession();
			servicesCached = true;
		}
	}

	protected Enumeration getRepositoryEnumerator(final Object[] defs) {
		return new Enumeration() {
			int count = 0;

			public boolean hasMoreElements() {
				return (count < defs.length);
			}

			public Object nextElement() {
				return defs[count++];
			}
		};
	}

	public int getTimeOutStatus() {
		return m_TimeOutStatus;
	}

	public int getReturnCode() {
		return nRC;
	}

	public void setMessageReturnCode(int code) {
		messageRC = code;
	}

	public int getMessageReturnCode() {
		return messageRC;
	}

	protected abstract void deserializeReply() throws IOException;

	protected abstract void serializeRequest() throws IOException;

	protected abstract boolean handleMessages();
}
