/*
 * Callback given a message id, its ReadFrame and the NetService.
 */
package psft.pt8.net;

import java.io.IOException;

public interface ServiceMessageHandler {

	public boolean messageReceived(String messageId, ReadFrame msgframe,
			NetService svc) throws IOException;

}
