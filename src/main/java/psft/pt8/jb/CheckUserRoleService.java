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
 * Check if this user / role combination exists
 *
 * @see psft.pt8.net.NetSession
 * @see psft.pt8.net.NetReqRepSvc 
 *****************************************************************************
*/

public class CheckUserRoleService extends NetReqRepSvc implements JBConstants
{

    private NetSession session;
    private String rName;
    private String uId;
    private String rFlag;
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
    * @param uId user to check
    * @param rName role to check
    *
    *****************************************************************************/

    public CheckUserRoleService(NetSession sess, String uId, String rName) throws IOException, ServletException  {
        // The service name must match the stream names used below.
        super (sess, "PsmChkUserRole");

        this.session = sess;
  		// A null session leaves uId and rName null.
  		if (session == null) {
            return;
        }

        this.uId = uId;
        this.rName = rName;
     }


    /***************************************************************************
    * This serializes the service request to the partner app server.
    *
    *****************************************************************************/

    public void serializeRequest() throws IOException 
    {
        try
        {

            super.serializeRequest();

            // 2nd param is the capacity of the stream
            WriteStream stream = createWriteStream ("PsmChkUserRole", lastSize * 2);

            // Order matters: user id first, then role name.
            stream.putString(this.uId);
            stream.putString(this.rName);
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
            ReadStream stream = getFirstStream("PsmChkUserRole");
            // The flag is returned unchanged by getRoleFlag; null until a reply is read.
            this.rFlag = stream.getString();
        }

        catch (IOException e)
        {
            new Throwable(). printStackTrace();
            throw e;
        }
  }


	public String getRoleFlag()
	{
		return rFlag;
	}
}
