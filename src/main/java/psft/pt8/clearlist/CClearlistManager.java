package psft.pt8.clearlist;

import java.io.IOException;

import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * The clear list of one application server: the versions of its managed objects that this web
 * server holds, sent with each request so that the server can report what changed since.
 */
public class CClearlistManager
{
	private MgrRepository repository;

	public CClearlistManager(String appServer)
	{
		repository = MgrRepository.getMgrRepository(appServer);
	}

	public void serializeVersions(WriteStream stream) throws IOException
	{
		// Writes the versions this web server holds, sent with each request.
		repository.serializeVersions(stream);
	}

	/** Takes the versions of a clear list from the server. */
	public void deserializeVersions(ReadStream stream) throws IOException
	{
		// Called by ClearlistMessageHandler with the first stream of a Clearlist message.
		repository.deserializeVersions(stream);
	}
}
