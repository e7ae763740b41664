package psft.pt8.jb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import psft.pt8.logger.Logger;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 ****************************************************************************
 * <B>Description:</B><BR>
 * Transmits an attachment to the application server in chunks.
 * The file has already been written to a temporary directory and is
 * sent one chunk per call of serializeRequest.
 *
 * @see psft.pt8.net.NetSession
 * @see psft.pt8.net.NetReqRepSvc
 *
 *****************************************************************************
 */

public class FileAttachService extends NetReqRepSvc implements JBConstants
{

  private NetSession session;
  private File attachment;
  private String originalFilename;
  private String systemFilename;    //Name used to save file in temp location
  private String saveDir;
  private String tempDir;  //Temporary location of file
  private long filesize;
  private int action;
  private int nReturnCode;
  private String errormsg;
  private String checkNum;

  int chunksize = 1048576;           // chunk size default is 1 MB

  /**
   * Shared by all instances, as is chunk_sequence, so two uploads at once disturb each other's
   * stream size and sequence.
   */
  static int lastSize = 1048576;
  static int chunk_sequence = 0;
  private long bytecount = 0;       //Bytes read from file
  private long bytesremaining = 0;  //Bytes remaining to send
  private Logger logger = Logger.getLogger();


  /*
       * 
       * Constructor
       *
       * @param sess Net Session

       *****************************************************************************
       */

  public FileAttachService(
    NetSession sess,
    File attachment,
    long filesize,
    String originalFilename,
    String systemFilename,
    String tempDir,
    String checkNum)
    throws IOException

  {
    super(sess, "FileAttach");

    this.session = sess;
    if (session == null)
    {
      return;
    }

    this.attachment = attachment;
    this.tempDir = tempDir;
    this.originalFilename = originalFilename;
    this.systemFilename = systemFilename;
    this.action=1;
    this.checkNum = checkNum;

  }

  /*
             * This serializes the service request to the partner app server.
             *
             *****************************************************************************
             */
  public void serializeRequest() throws IOException
  {

    int result = 1;
    int nFirstPacket = 0;
    int nLastPacket = 0 ;


    try
    {
      super.serializeRequest();
      boolean done = false;

      File f = new File(tempDir, systemFilename);

      //If file doesn't exist then it must have been
      //sent in the last chunk
      if (!f.exists())
      {
        // A missing file is taken as already fully sent; nothing is written to the request.
        return;
      }
      filesize = f.length();

      // Zero remaining marks a new upload: the first-packet flag is set and the sequence restarts.
      if (bytesremaining == 0) {

          bytesremaining = filesize;
          nFirstPacket = 1 ;
          chunk_sequence = 0;
        }
        else
        {
           nFirstPacket = 0 ;
           chunk_sequence++;
        }

      FileInputStream fis = new FileInputStream(f);

      int available = fis.available();

      // Must be less than maximum allocated chunk size of 1048576
      if (available > 1048576)
      {
        // This clamp is never read later; the chunk size comes from chunksize and bytesremaining.
        available = 1045876;
      }

      int bytestoread;

      // Reads at most chunksize; e.g. 2500000 bytes with 1048576 chunks gives 1048576, 1048576,
      // then 402848.
      if (bytesremaining < chunksize)
      {
        bytestoread = (int) bytesremaining;
      }
      else
      {
        bytestoread = chunksize;
      }

      // 2nd param is the capacity of the stream
      WriteStream stream =
        createWriteStream("FileAttach", lastSize * 2);

      // Field order is fixed for the server: 1, check number, file size, chunk size, first flag,
      // last flag, data.
      stream.putInt(1);
      stream.putString(checkNum);
      Long lfilesize = new Long(filesize);
      stream.putString(lfilesize.toString());
      Integer ichunksize = new Integer(chunksize);
      stream.putString(ichunksize.toString());
      Integer printint = new Integer(chunk_sequence);

      Long lHowmuch = new Long(filesize);

      byte[] b = new byte[bytestoread];

      // The file is reopened each call, so the bytes already sent are skipped.
      fis.skip(bytecount);

      int index = 0;
      int bytes = bytestoread;
      // Loops because read may return fewer bytes than asked; stops early at end of file.
      while ((result = fis.read(b, index, bytes)) != -1)
      {
        printint = new Integer(result);
        index += result;
        bytes -= result;
        if (bytes <= 0)
        {
          break;
        }
      }

      bytesremaining = bytesremaining - bytestoread;
      Long ltemp = new Long(bytesremaining);

      stream.putInt(nFirstPacket);

      if (bytesremaining > 0L)
      {
        nLastPacket = 0 ;
      }
      else{
        nLastPacket = 1 ;
      }
      stream.putInt(nLastPacket);

      Integer itemp = new Integer(bytestoread);

      // only the bytes of this chunk are sent
      stream.putBin(b, 0, bytestoread);

      bytecount += (long) bytestoread;
      // 200 bytes of headroom over this request size set the next stream's capacity.
      lastSize = stream.getSize() + 200;
      // Shrinks chunksize to what is left, so the next read never goes past the end.
      if (chunksize > bytesremaining)
        chunksize = (int) bytesremaining;

      logger.info("FileAttachService Upload Summary:" + chunksize + " chunksize," + bytecount + " bytecount read in, and " + filesize + " is filesize.", 1);

      stream.commitToParent();

      b = null;

      fis.close();

      //Only if transfer is complete, delete the upload file
      //and its temporary directory
      if (bytesremaining == 0L)
      {
        f.delete();
        File dir = new File(tempDir);
        dir.delete();
        logger.info("FileAttachService: File Transfer Complete", 1);
      }

    }
    catch (IOException e)
    {
      new Throwable().printStackTrace();
      throw e;
    }

  }

  /*
   * Retrieve the reply from the partner app server.
   *
   *****************************************************************************
   */
  public void deserializeReply() throws IOException
  {
    try
    {
      ReadStream stream = getFirstStream("FileAttachRep");
      // The first int of the reply is read and discarded.
      stream.getInt();
      this.nReturnCode = stream.getInt();


      this.saveDir = stream.getString();
    }
    catch (IOException e)
    {
      new Throwable().printStackTrace();
      throw e;
    }
  }

  public int getReturnCode()
  {
    return nReturnCode;
  }

  public String getSaveDir()
  {

    return saveDir;
  }

  /**
   * Zero when no upload is in progress or the last chunk has been sent.
   */
  public long getBytesRemaining()
  {
    return bytesremaining;
  }

}
