package psft.pt8.clearlist;

import java.io.IOException;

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
		repository.serializeVersions(stream);
	}
}
