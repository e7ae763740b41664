package psft.pt8.io;

import java.io.FileOutputStream;
import java.io.IOException;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class ReplayEncryptService extends NetReqRepSvc
{
  //stream names
  private static final String SERVICE_NAME = "ReplayEncrypt";
  private static final String REQUEST_STREAM = "ReplayEncrypt";
  private static final String REPLY_STREAM = "ReplayEncryptRep";
				
  // members used for encrypting the information for debug dumps, etc
  private NetSession m_session = null;	// Used for maintaining context
  private int 	     m_size ;			// Indicates stream size (input/output)
  private byte []  m_InBuffer = null;	// Holds the input data to the encrypt svc
  private String    m_OutputFileName = null; // Output file that is to be created (encrypted)
  private byte []  m_OutBuffer = null;	// Holds output - encrypted file and the buffer
  private int		 m_retCode = 0;		// Holds the return code after encrypting the file

  public ReplayEncryptService(NetSession session, String outputFileName, byte[] buffer) throws IOException 
  { 
	    super(session, REQUEST_STREAM);
		// initializing the instance data
		m_session = session;
		m_InBuffer = buffer;
		// Twice the input rounded up to whole 2048-byte blocks. Example: 1500 bytes gives 3000,
		// then (1+1)*2048 = 4096; an exact multiple still gets one extra block: 1024 gives 2048,
		// then 4096.
		m_size = 2*buffer.length;
		
		// divide the size by 2048 - getting quotient
		int kk  = (m_size/2048) + 1;

		// Multiply the resulting quotient by 2048 giving size to be used
		m_size = kk * 2048;

		m_OutputFileName = new String(outputFileName); 
  }

  // This is where we serialize our input parameter - the buffer
  public void serializeRequest() throws IOException
  {
    // The parent must set up the request before this stream is created.
    super.serializeRequest();   			// Allow the parent to set up the request.
    WriteStream stream = createWriteStream(REQUEST_STREAM, m_size); // this is the stream
    stream.putBin(m_InBuffer, 0, m_InBuffer.length);				// put in the buffer as bin file
    // Comes after putBin so the parent records how many bytes were used.
    stream.commitToParent();	// this tells the parent how much we used (confirms sending the buffer)
  }

   //  ** This is how we dig the buffer and file out of the response
  public void deserializeReply() throws IOException
  {
    ReadStream stream = getFirstStream(REPLY_STREAM);
	// The reply's bytes become the whole file, replacing any file already at that path.
	m_OutBuffer = stream.getBin();

	//Encryption - done. Writing debug dump file with encrypted data
	FileOutputStream fos = new FileOutputStream(m_OutputFileName);
	fos.write(m_OutBuffer);
	fos.close();
  }

}
