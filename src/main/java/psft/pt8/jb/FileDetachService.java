/*
 * Sends a detach request naming a folder and a file to the remote FileAttach service, then saves
 * the returned bytes in a new, uniquely named directory under psHome. serializeRequest writes
 * action code 4 with the directory and file name. deserializeReply reads the reply header, and
 * only when the action echoes 4 and the return code is 0 does it create psHome/psft/tmp/D_<uuid>,
 * URL-encode the file name and stream the rest of the reply into that file. After a reply,
 * getSaveDir and getSaveFile give the relative directory and the encoded name, and returnFile
 * copies a saved file to any output stream.
 */
package psft.pt8.jb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class FileDetachService
   extends NetReqRepSvc
   implements JBConstants 
{
    private NetSession session;
    private String    directory;
    private String    userfile;
    /**
     * Holds the same code that serializeRequest writes literally; the reply must echo it for a
     * file to be saved.
     */
    private int       action = 4;
    private int       nReturnCode;
    /**
     * Base directory as passed in; a successful deserializeReply replaces it with the full path of
     * the new unique directory.
     */
    private String    psHome;
    /**
     * Path of the unique directory relative to the original psHome, starting with a separator;
     * null until a reply with return code 0.
     */
    private String    subDir;
    private String    errormsg;//not used
    private HttpSession cursession;//not used
    private Properties icSessionProp;
	/**
	 * Shared by all instances and doubled to size the request buffer; this class never reassigns
	 * it, so requests start at 256 bytes.
	 */
	static int        lastSize = 128;

	private File tmpSubDir;
	
	private static final String psftTmpDir = "psft" + File.separator + "tmp"; 
	/**
	 * Fewest characters the unique suffix must add to psHome; the real suffix is separator, psft,
	 * separator, tmp, separator, D, underscore and a 36-character UUID, 48 characters in all.
	 */
	private static final int minDiff = 14;
	private static final String errMsg = "Problem creating tmp directory and/or temp file\n";

    public FileDetachService( NetSession sess, String directory, String userfile, String psHome ) 
       	throws IOException, ServletException
   	{
        super(sess, "FileAttach");
        this.session = sess;
        // With a null session the directory, file and psHome fields stay null.
        if( sess != null )
        {
	        this.directory  = directory;
	        this.userfile   = userfile;
	        this.psHome		= psHome;
        }
	}

    //serialize the request to File Detach Service
    public void serializeRequest() throws IOException 
	{   
        try 
        {
            // The base header goes first so the FileAttach stream follows it.
            super.serializeRequest();
            WriteStream S = createWriteStream("FileAttach",lastSize*2);
            S.putInt(4);
            S.putString(directory);//system folder name
            S.putString(userfile);
            S.commitToParent();
        } 
        catch (IOException e) 
        {
            (new Throwable()).printStackTrace();
            throw e;
        }
    }

    // deserialize the response from File Detach Service 
    public void deserializeReply() throws IOException 
	{
		StringBuilder sb_subDir = new StringBuilder();
		// Seeding from psHome means a null psHome fails here with a NullPointerException before
		// any reply is read.
		StringBuilder sb_psHome = new StringBuilder(psHome);
		
        try 
		{
            // The reply header is three ints in this fixed order: action, total length, return
            // code; they must all be read before the payload.
            ReadStream rs = getFirstStream("FileDetachRep");
            int nAction = rs.getInt();
            int nTotalLength = rs.getInt();
            nReturnCode = rs.getInt();

            // A wrong action or a non-zero return code creates no file and leaves subDir null, so
            // callers must check getReturnCode.
            if( nAction  != 4 ) { return; }
            if( nReturnCode != 0 ) { return; }
						
			// The shared parent psHome/psft/tmp is created once; only it, not the per-reply
			// directory, is marked for deletion at JVM exit, and that succeeds only if it is empty
			// by then.
			tmpSubDir = new File(psHome+File.separator+psftTmpDir);
			if(!tmpSubDir.exists()){
				// create psft.tmp dir
				tmpSubDir.mkdir();
				if(!tmpSubDir.exists())throw new IOException("Unable to Create tmp directory... " );
					tmpSubDir.deleteOnExit();
			}
			//add unique directory to psHome/psft.tmp directory
			int originalLen = psHome.length();
			// With psHome "/ps" and a Unix separator, this builds "/ps/psft/tmp/D_<uuid>" and a
			// subDir of "/psft/tmp/D_<uuid>".
			sb_psHome.append(File.separator+psftTmpDir+File.separator+"D");
			sb_subDir.append(File.separator+psftTmpDir+File.separator+"D");	
			String sUUID = UUID.randomUUID().toString();
			sb_psHome.append("_" + sUUID);
			sb_subDir.append("_" + sUUID);
			psHome = sb_psHome.toString();
			subDir = sb_subDir.toString();
			
			int newLen = psHome.length();
						
			if(psHome==null||subDir==null||(newLen-originalLen)<minDiff){
				throw new IOException(errMsg + "attachdir = "+ psHome+ "\n" + "attachFile = " + subDir);
			}
		
			File dir = new File(psHome);
			
			// The result of mkdirs is ignored and existence is checked instead, so an already
			// existing directory also passes.
			dir.mkdirs();
			
			if(!dir.exists()){
				throw new IOException(errMsg + "attachdir = "+ psHome+ "\n" + "attachFile = " + subDir);
			}

  		    int k=0;
			int len = userfile.length();
			char cbuf[] = new char[len+1];
			userfile.getChars(0,0+len,cbuf,0);//not used
			   
            //UTF8 encode filename 
			userfile = URLEncoder.encode(userfile,"UTF8");
       		
			File f  = new File(psHome,userfile);
			if(f==null){
				return;
			}

			// This int comes before the file bytes in the reply and must be consumed before them.
			int maxPages = rs.getInt();
            int chunkSize = 100 * 1024;
            FileOutputStream fos = new FileOutputStream(f);
            byte [] inData = new byte[chunkSize];
			
            // Copies whatever is left in the reply: full 100 KB chunks into the reused buffer,
            // then one exactly sized last chunk, so a 250 KB payload is written as 100, 100 and 50
            // KB; an empty payload leaves an empty file.
            while(rs.getAvailable() > 0)
            {
            	int bytesLeft = rs.getAvailable();
            	if(bytesLeft < chunkSize){
            		byte[] partialChunk = new byte[bytesLeft];
            		partialChunk = rs.getBin(partialChunk);
        			fos.write(partialChunk);
        		}
            	else{
            		inData = rs.getBin(inData);
        			fos.write(inData);
            	}
        		fos.flush();
            }
            
            fos.close();
		
        }
        catch (IOException e) 
		{
            (new Throwable()).printStackTrace();
            throw e;
        }
    }
	
	/**
	*  Method to copy file stream over to the output stream. 
	*/
	public static void returnFile(String filename, OutputStream out) 
			throws FileNotFoundException, IOException
	{
		// Reads 4 KB at a time and writes only bytesRead, so a short last read adds no padding;
		// the input is closed in finally even if a write fails, while out is left open for the
		// caller.
		FileInputStream fis = null;
   		try
		{
			fis = new FileInputStream(filename);
			byte[] buf = new byte[4 * 1024]; // 4K buffer
			int bytesRead;
			while ((bytesRead = fis.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
		}
		finally
		{
			if (fis != null)  fis.close();
		}
	}
	
	public int getReturnCode(){ return nReturnCode; }
	public String getSaveDir(){ return subDir; }
	public String getSaveFile(){ return userfile; }
}
