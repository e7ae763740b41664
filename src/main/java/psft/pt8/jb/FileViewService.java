/*
 * Requests a file for viewing from the remote FileAttach service with action code 2 and stores the
 * returned bytes in a new V_<uuid> directory under psHome/psft/tmp. A session Properties object
 * decides whether the file name is rewritten: for IE 6.0, or for Safari on MAC, each non-ASCII
 * character becomes four hex digits, and otherwise the name is kept. Before anything is written,
 * the target's canonical path must lie inside the new directory. serializeRequest runs before
 * deserializeReply, after which getSaveDir and getSaveFile give the relative directory and the
 * final file name.
 */
package psft.pt8.jb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class FileViewService
   extends NetReqRepSvc
   implements JBConstants 
{
    private NetSession session;
    private String    directory;
    private String    userfile;
    /**
     * Holds the same code that serializeRequest writes literally; the reply must echo it.
     */
    private int       action = 2;
    private int       nReturnCode;
    private String    psHome;
    private String    subDir;
    private String	  errormsg; //not used
    private HttpSession cursession; //not used
    private Properties icSessionProp;
	/**
	 * Shared by all instances: each request stores its own size here, with a floor of 64, and the
	 * next request's buffer starts at twice that.
	 */
	static int lastSize = 128;
	private File tmpSubDir = null;
	private static final String psftTmpDir = "psft" + File.separator + "tmp"; 
	private static final int minDiff = 14;
	private static final String errMsg = "Problem creating tmp directory and/or temp file\n";

    public FileViewService( NetSession sess, Properties icSessionProp, String directory, String userfile, String psHome ) 
       	throws IOException, ServletException
   	{
        super(sess, "FileAttach");
        this.session = sess;
        if( sess != null )
        {
        	// icSessionProp is set only with a non-null session, and deserializeReply reads it on
        	// every successful reply, so a null value fails there with a NullPointerException.
        	this.icSessionProp = icSessionProp;
	        this.directory = directory;
	        this.userfile  = userfile;//file name
	        this.psHome	   = psHome;
        }
	}

    public void serializeRequest() throws IOException 
	{   
        try 
        {
            super.serializeRequest();
            WriteStream S = createWriteStream("FileAttach",lastSize*2);
            S.putInt(2);
            S.putString( directory);//system folder name
            S.putString( userfile );//file name   

            // A 40-byte request stores 64, so the next buffer is 128 bytes; a 300-byte request
            // stores 300, so the next buffer starts at 600.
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
		StringBuilder sb_subDir = new StringBuilder();
		StringBuilder sb_psHome = new StringBuilder(psHome);
		
        try 
		{
            ReadStream rs = getFirstStream("FileViewRep");
            int nAction = rs.getInt();
            int nTotalLength = rs.getInt();
            nReturnCode = rs.getInt();

            // A wrong action or a non-zero return code writes nothing and leaves subDir null;
            // callers check getReturnCode.
            if( nAction  != 2 ) { return; }
            if( nReturnCode != 0 ) { return; }
			
			//resulting directory is psHome/psft/tmp/V_uuid
			tmpSubDir = new File(psHome+File.separator+psftTmpDir);
			if(!tmpSubDir.exists()){
				// create psft.tmp dir
				tmpSubDir.mkdir();
				if(!tmpSubDir.exists()) throw new IOException("Unable to Create tmp directory... " );
					tmpSubDir.deleteOnExit();
			}
			//add unique directory to psHome/psft.tmp directory
			int originalLen = psHome.length();
			// With psHome "/ps" and a Unix separator, this builds "/ps/psft/tmp/V_<uuid>" and a
			// subDir of "/psft/tmp/V_<uuid>".
			sb_psHome.append(File.separator+psftTmpDir+File.separator+"V");
			sb_subDir.append(File.separator+psftTmpDir+File.separator+"V");	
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
			// existing directory passes.
			dir.mkdirs();
			
			if(!dir.exists()){
				throw new IOException(errMsg + "attachdir = "+ psHome+ "\n" + "attachFile = " + subDir);
			}
			
		    //do encoding if needed...
  		    int k=0;
			int len = userfile.length();

			char cbuf[] = new char[len+1];
			// Each input char yields at most four output chars, so a buffer of 9*len+1 cannot
			// overflow.
			char outbuf[] = new char[9*len+1];

			userfile.getChars(0,0+len,cbuf,0);
			
			// Rewriting applies only when BrowserType is IE and BrowserVersion is exactly "6.0",
			// or BrowserType is Safari and BrowserPlatform is MAC; type and platform compare
			// case-insensitively, and a missing property keeps the name as is.
			if ((icSessionProp.getProperty("BrowserType") != null) &&
					 ((icSessionProp.getProperty("BrowserType").equalsIgnoreCase("IE") &&
					 (icSessionProp.getProperty("BrowserVersion") != null) &&
					 icSessionProp.getProperty("BrowserVersion").equals("6.0")) ||
					  (icSessionProp.getProperty("BrowserType").equalsIgnoreCase("Safari")
					   && (icSessionProp.getProperty("BrowserPlatform") != null) &&
					icSessionProp.getProperty("BrowserPlatform").equalsIgnoreCase("MAC")))){
					
					//write non-ASCII characters as 4-digit hex codes
					for(int ci=0;ci<len;ci++){
						char c = cbuf[ci];  
						// A char above 0x7F becomes lowercase hex padded with zeros to four
						// digits, e.g. 'é' (0xE9) becomes "00e9", so "café.pdf" turns into
						// "caf00e9.pdf"; ASCII chars are copied unchanged.
						if(c > '\177'){
							// multibyte character	
							String hexStr =  Integer.toHexString(c);										

							int numBytes = 4 - hexStr.length();
							for(int bt=0;bt<numBytes;bt++){		
								outbuf[k++] = '0'; 												
							} 
							for(int ch=0;ch < hexStr.length();ch++){
								outbuf[k++] =hexStr.charAt(ch);																					
							}
						}
						else  outbuf[k++] = c;
					}
					userfile =  new String(outbuf,0,k);
										
				}		
       		
			File f  = new File(psHome,userfile);
			if(f==null){
				return;
			}
			// Canonical paths resolve ".." and links, so a name that lands outside dir, or on dir
			// itself, is rejected; the trailing separator keeps a sibling such as V_x2 from
			// matching V_x.
			if(!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)){
				throw new IOException(errMsg + "attachdir = "+ psHome+ "\n" + "attachFile = " + userfile);
			}

			// This int comes before the file bytes and must be consumed before them.
			int maxPages = rs.getInt();
            int chunkSize = 100 * 1024;
            FileOutputStream fos = new FileOutputStream(f);
            byte [] inData = new byte[chunkSize];
			
            // Writes full 100 KB chunks and then one exactly sized last chunk, e.g. 250 KB is
            // written as 100, 100 and 50 KB.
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
		FileInputStream fis = null;
   		try
		{
			// Reads 4 KB at a time and writes only bytesRead; the input is closed in finally,
			// while out stays open for the caller.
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
	public Properties getIcSessionProp(){ return icSessionProp; }
	

}
