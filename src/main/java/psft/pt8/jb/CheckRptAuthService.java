package psft.pt8.jb;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 ****************************************************************************
 * <B>Description:</B><BR>
 * Checks to see if user is authorized for this report.
 *
 * @see psft.pt8.net.NetSession
 * @see psft.pt8.net.NetReqRepSvc
 *****************************************************************************
*/

public class CheckRptAuthService extends NetReqRepSvc implements JBConstants
{

  private NetSession session;
	private String reportDirectory;
	private String userId;
	private String reportLoc;		//Authorized to view report?
	private String outDestFormat;
	private String errormsg;
	private HttpSession cursession;
  private Properties icSessionProp;
 	/**
 	 * Shared by all instances: the size of the last request, used to size the next stream.
 	 */
 	static int lastSize = 128;

  /***************************************************************************
   * 
   * Constructor
   *
   * @param sess Net Session 
   * @param userId user to check
   * @param reportDirectory report directory to check
   * 
   *****************************************************************************/

    public CheckRptAuthService(NetSession sess, String userId, String reportDirectory) throws IOException, ServletException  {
	 	// The service name must match the stream names used below.
	 	super (sess, "PsmChkRptAuth");

        this.session = sess;
		// A null session leaves userId and reportDirectory null.
		if (session == null) {
			return;
        }

        this.userId = userId;
        this.reportDirectory = reportDirectory;
			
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
			WriteStream stream = createWriteStream ("PsmChkRptAuth", lastSize * 2);

			// Order matters: user id first, then directory.
			stream.putString(this.userId);
			stream.putString(this.reportDirectory);
			lastSize = stream.getSize();

					// Since we are reusing the stream we keep a
							// minimum value so we don't end up with a
							// really small stream
							if (lastSize < 64)
							lastSize = 64;

		stream.commitToParent();
		}

		catch (IOException e)
		{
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
            ReadStream stream = getFirstStream("PsmChkRptAuth");
			// Reply order is fixed: authorization string first, then output format.
			this.reportLoc = stream.getString();
			this.outDestFormat = stream.getString();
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

	/**
	 * Returns null until deserializeReply has run.
	 */
	public String getOutDestFormat()
	{
		return outDestFormat;
	}
}
