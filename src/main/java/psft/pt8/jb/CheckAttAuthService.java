package psft.pt8.jb;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psft.pt8.logger.Logger;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 ****************************************************************************
 * <B>Description:</B><BR>
 * Checks to see if user is authorized for this attachment.
 *
 * @see psft.pt8.net.NetSession
 * @see psft.pt8.net.NetReqRepSvc
 *****************************************************************************
*/

public class CheckAttAuthService extends NetReqRepSvc implements JBConstants
{

  private NetSession session;
	private String reportDirectory;
	private String userId;
	private String reportLoc;		//Authorized to view report?
	private String errormsg;
	private HttpSession cursession;
  private Properties icSessionProp;
 	/**
 	 * Shared by all instances: the size of the last request, used to size the next stream.
 	 */
 	static int lastSize = 128;
	private Logger logger = Logger.getLogger();

  /***************************************************************************
   * 
   * Constructor
   *
   * @param sess Net Session 
   * @param userId user to check
   * @param reportDirectory attachment directory to check
   * 
   *****************************************************************************/

  public CheckAttAuthService(NetSession sess, String userId, String reportDirectory) throws IOException, ServletException  {
   	// The service name here must match the stream names in serializeRequest and deserializeReply.
   	super (sess, "McfChkAttAuth");

    this.session = sess;
		// With a null session the constructor returns early, so userId and reportDirectory stay
		// null and serializeRequest would send nulls.
		if (session == null) {
			logger.info("In Checkattauthservice constructor - session = NULL.......", 1);
			return;
      }

 			this.userId = userId;
 			this.reportDirectory = reportDirectory;
		logger.info("In Checkattauthservice (constructor())" + this.userId + this.reportDirectory, 1);

  }


	/***************************************************************************
	 * This serializes the service request to the partner app server.
	 *
	 *****************************************************************************/

	public void serializeRequest() throws IOException {
		try
		{

			super.serializeRequest();

			// 2nd param is the capacity of the stream
			WriteStream stream = createWriteStream ("McfChkAttAuth", lastSize * 2);

			// Order matters: the server reads the user id first, then the directory.
			stream.putString(this.userId);
			stream.putString(this.reportDirectory);
			// Updated on every call from any instance, so concurrent requests race on this static
			// value.
			lastSize = stream.getSize();

					// Since we are reusing the stream we keep a
							// minimum value so we don't end up with a
							// really small stream
							if (lastSize < 64)
							lastSize = 64;

		// Nothing is sent until the stream is committed; the size bookkeeping above happens first.
		stream.commitToParent();
		}

		catch (IOException e)
		{
			// Prints the current stack, not that of the caught exception, then rethrows it
			// unchanged.
			new Throwable(). printStackTrace();
			throw e;
		}

	}

	/***************************************************************************
	 * Retrieve the reply from the partner app server.
	 *
	 *****************************************************************************/
	public void deserializeReply() throws IOException
	{

		try
		{
      ReadStream stream = getFirstStream("McfChkAttAuth");
			// The reply holds one string; it is stored as is and not interpreted here.
			this.reportLoc = stream.getString();
		}

		catch (IOException e)
		{
				new Throwable(). printStackTrace();
				throw e;
		}
  }


	/**
	 * Returns null until deserializeReply has run.
	 */
	public String IsAuthorizedToView()
	{
		return reportLoc;
	}

}
