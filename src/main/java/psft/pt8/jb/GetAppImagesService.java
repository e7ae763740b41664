/*
 * Fetches image contents for ContentList entries that have no data yet and writes each returned
 * image through its own entry. serializeRequest sends the caller's count, then the name, keys and
 * version of each entry whose nObjType is MGR_NULL and whose imageData is empty. deserializeReply
 * walks the list again with the same test and reads one binary block per match, in the same order.
 * The list must not change between the two calls, or blocks would be matched to the wrong entries.
 */
package psft.pt8.jb;

import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class GetAppImagesService
   extends NetReqRepSvc
   implements JBConstants 
{
    private String  imageDir;
    private ContentList contlist;
    /**
     * Sent as given and never checked against the number of matching entries.
     */
    private int     count;
    /**
     * Passed through to writeEntry for every image that is saved.
     */
    private boolean bMakeACopy = false;
	static int lastSize = 128;

    public GetAppImagesService( NetSession sess, String imageDir, ContentList cl,  int count, boolean bMakeACopy ) throws IOException
   	{
        super(sess, "GetAppImages");
        this.imageDir = imageDir;
        this.contlist = cl;
        this.count = count;
        this.bMakeACopy = bMakeACopy;
	}

    public void serializeRequest() throws IOException 
	{   
        try 
        {
            super.serializeRequest();
            ContentEntry c;
            WriteStream S = createWriteStream("GetAppImagesReq",lastSize*2);
            S.putInt( count );
            for(int i=0;i<contlist.size();i++) 
	        {
            	c = (ContentEntry) contlist.elementAt(i);
				// Entries must have non-null imageData, or this test throws; only entries that are
				// still empty are requested.
				if(c.nObjType==JBConstants.MGR_NULL && c.imageData.length==0)
				{
		            S.putString( c.szContName );
		            S.putString( c.szImageKeys );
					S.putInt(c.nVersionNum);
				}
	        }
			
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
            ContentEntry c;
            byte[] contentData=null;
            ReadStream rs = getFirstStream("GetAppImagesRep");
            // The reply starts with a count, but the loop below takes one block per matching entry
            // regardless of its value.
            int nCount = rs.getInt();
            for(int i=0;i<contlist.size();i++) 
	        {
            	c = (ContentEntry) contlist.elementAt(i);
				if(c.nObjType==JBConstants.MGR_NULL && c.imageData.length==0)
				{
	            	contentData = rs.getBin();
					// An empty block leaves that entry unwritten, and the next block still goes to
					// the next match.
					if(contentData.length!=0)
						c.writeEntry(imageDir,bMakeACopy, c.nVersionNum,contentData,null);
				}
	        }
        }
        catch (IOException e) 
		{
            (new Throwable()).printStackTrace();
            throw e;
        }
    }
}
