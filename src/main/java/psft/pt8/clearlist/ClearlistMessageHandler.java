package psft.pt8.clearlist;

import java.io.IOException;

import psft.pt8.net.NetService;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.ServiceMessageHandler;

/**
 * Put in front of a session's message handler; the messages go on to the handler it wraps,
 * which may be null.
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
		if (handler == null)
			return false;
		return handler.messageReceived(messageId, msgframe, svc);
	}
}
