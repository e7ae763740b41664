package psft.pt8.clearlist;

import java.io.IOException;

import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.id.AppServerCacheId;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetService;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ServiceMessageHandler;

/**
 * Put in front of a session's message handler. A clear list (SMM.Clearlist: the managers whose
 * objects changed on the application server, with their new versions) updates the versions this
 * web server sends and drops what the sites of that application server have cached; the other
 * messages go on to the handler it wraps, which may be null.
 */
public class ClearlistMessageHandler implements ServiceMessageHandler
{
	private ServiceMessageHandler handler;

	public ClearlistMessageHandler(ServiceMessageHandler handler)
	{
		this.handler = handler;
	}

	public boolean messageReceived(String messageId, ReadFrame msgframe, NetService svc)
			throws IOException
	{
		// Only on a request/reply service. A Clearlist on any other service goes to the wrapped
		// handler.
		if ("Clearlist".equals(messageId) && svc instanceof NetReqRepSvc)
		{
			NetReqRepSvc request = (NetReqRepSvc) svc;
			// Versions are taken before the cache is dropped, so they are already updated if the
			// invalidation throws.
			request.getClearListManager().deserializeVersions(msgframe.getFirstStream(null));
			CacheUtil.invalidateAllCacheForAppServer(
				new AppServerCacheId(request.getSession().getCurrentAppServerConnectString()));
			// Handled here, so the wrapped handler never sees a clear list.
			return true;
		}
		// With no wrapped handler, every other message is reported as not handled.
		if (handler == null)
			return false;
		return handler.messageReceived(messageId, msgframe, svc);
	}
}
