/*
 * Asks the remote PsmGetBOEInfo service for report details for a user and a content id, and
 * exposes the four strings it returns. serializeRequest writes the user id, then the content id.
 * deserializeReply reads the token, report instance, CMS and domain in that fixed order, so every
 * getter returns null until a reply has been read.
 */
package psft.pt8.jb;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class GetBOEReportInfo
	extends NetReqRepSvc
   	implements JBConstants{
	
	private NetSession session;
	/**
	 * Content id, sent second in the request.
	 */
	private String contendID;
	private String userId;
	private String errormsg; // not used
    private HttpSession cursession; // not used
	private Properties icSessionProp;
	private String    psToken;
	private String  	boeRptInst;
	private String	boeCMS;
	private String	boeDomain;
	static int lastSize = 128;
	
	public GetBOEReportInfo( NetSession sess, String userId,String contentId) throws IOException, ServletException
	{
		super(sess, "PsmGetBOEInfo");
		
		this.session = sess;
		// With a null session both ids stay null.
		if( sess != null )
		{
			this.userId = userId;
			this.contendID = contentId;
		}
	}
	
	public void serializeRequest() throws IOException 
   	{   
		try 
		{
			super.serializeRequest();
			
			WriteStream S = createWriteStream("PsmGetBOEInfo",lastSize*2);
			S.putString(userId);
			S.putString(contendID);
			// The size of this request, with a floor of 64, is kept so the next buffer starts at
			// twice that.
			lastSize = S.getSize();
			if( lastSize < 64 ) lastSize = 64;
			S.commitToParent();
		} 
		catch (IOException e) 
		{
			(new Throwable()).printStackTrace();
			throw e;
		}
	}
	
	public void deserializeReply() throws IOException 
	{
		try 
		{
			// The reply stream has the same name as the request stream, and its four strings must
			// be read in this order.
			ReadStream rs = getFirstStream("PsmGetBOEInfo");
			psToken = rs.getString();
			boeRptInst = rs.getString();
			boeCMS = rs.getString();
			boeDomain = rs.getString();
		}
		catch (IOException e) 
		{
			(new Throwable()).printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns the same token as getPSToken.
	 */
	public String getBOEDetails(){return psToken;}
	public String getPSToken(){return psToken;}
	public String getBOERptInst(){return boeRptInst;}
	public String getBOECMS(){return boeCMS;}
	public String getBOEDomain(){return boeDomain;}
	
}
