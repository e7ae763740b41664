package psft.pt8.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import psft.pt8.auth.Base64;
import psft.pt8.io.PSDataInputStream;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.ReadStream;
import psft.pt8.net.RecvBuf;

/**
 * decodes the PS_TOKEN from BASE64.
 */
public class PSAuthToken {
	/** flag to designate this class's DEBUG state. true to turn on debug code. */
	static final boolean DEBUG = false;

	private String pstokenOprId = "";
	private String oprLang = "";
	private String issuedBy = "";
	private String issuedOn = "";
	private Date issueDate = null;
	private int issueSubsec = 0;

  private Logger logger = Logger.getLogger(); 

	/**
	 * decodes the PS_TOKEN.
	 * @param cookieValue the BASE64 encoded token.
	 */
	public void init(String cookieValue)
		throws IOException, DataFormatException {
			
			// decode the base64 string
		byte[] base64Buf = Base64.decode(cookieValue);
	
			// chunk it
		RecvBuf outerFrame = new RecvBuf(base64Buf);
			
			
			// first get hdr data
		ReadStream hdrStream = outerFrame.getFirstStream("hdr");
		// The header and data fields are read differently depending on the frame's byte order:
		// plain reads in Java order, "Special" reads otherwise.
		int uncompLen; // uncompressed len, used to size the inflate buffer
		if (outerFrame.isJavaOrder()) {
			hdrStream.getString();// "kind" isn't needed
			uncompLen = hdrStream.getInt();
			hdrStream.getString();// unused
					
		} else {
			hdrStream.getStringSpecial();// "kind" isn't needed
			uncompLen = hdrStream.getInt(); // read as non-special
			// A value outside 1..255 is passed through outerFrame.convInt; a value in 1..255 is
			// kept as read. The data length below follows the same rule.
			if ((uncompLen<=0) || (uncompLen>255))
				uncompLen = outerFrame.convInt(uncompLen);
			hdrStream.getStringSpecial();// unused
		}
		
			// now get data, and decompress it
		ReadStream dataStream = outerFrame.getNextStream("data");
		int dataLengthC = dataStream.getInt(); // read as non-special
		
		if (!outerFrame.isJavaOrder()) {
			// garbage check the size value
			if ((dataLengthC<=0) || (dataLengthC>255))
				dataLengthC = outerFrame.convInt(dataLengthC);
		}
				
		byte[] compressedBytes = dataStream.getBin(dataLengthC);

		Inflater inflater = new Inflater();
		inflater.setInput(compressedBytes);

		// create the buffer and decompress the data into it
		// THE SIZE OF THIS DATA HAS TO BE THE UNCOMPRESSED LEN !!!
		byte[] serializedBuf = new byte[uncompLen];
		int inflatedLength = inflater.inflate(serializedBuf);
		// On zero output this returns after logging, so every field keeps its default: empty
		// strings, a null issueDate and issueSubsec 0.
		if (inflatedLength == 0) 
		{
			// proactive error log
    	StringBuffer msg = new StringBuffer("Inflater returned zero. Contact support.");
			msg.append("compLen=").append(
				compressedBytes.length);
      msg.append(" in=").append(inflater.getTotalIn());
      msg.append(" out=").append(inflater.getTotalOut());
			msg.append(" finished=").append(inflater.finished());
			msg.append(" remaining=").append(inflater.getRemaining());

    	logger.error(msg.toString(), 1);
			inflater.end();
			return;
		}
		inflater.end();


		// The first 0x14 bytes are skipped. ByteArrayInputStream ends the stream at 0x14 +
		// inflatedLength or at the buffer end, whichever comes first.
		ByteArrayInputStream bais = new ByteArrayInputStream(serializedBuf, 0x14, inflatedLength);
		PSDataInputStream dis = new PSDataInputStream(bais);
	
		// now extract the token elements
		if (outerFrame.isJavaOrder()) {
			pstokenOprId = dis.readUCS2(dis);
			oprLang = dis.readUCS2(dis);
			issuedBy = dis.readUCS2(dis);
			issuedOn = dis.readUCS2(dis);
		} else {
			pstokenOprId = dis.readUCS2Special(dis);
			oprLang = dis.readUCS2Special(dis);
			issuedBy = dis.readUCS2Special(dis);
			issuedOn = dis.readUCS2Special(dis);
		}
		
		if (Logger.isLoggable(PSLevel.FINER)) 
    {
      logger.finer("PS_TOKEN values: pstokenOprId=" + pstokenOprId
                                      + ", oprlang=" + oprLang
                                      + ", issuedBy=" + issuedBy
                                      + ", issuedOn(GMT)=" + issuedOn, 1);
    }
	
		int year = 0;
		int month = 0;
		int day = 0;
		int hrs = 0;
		int min = 0;
		int sec = 0;
		// issuedOn must hold seven numeric fields:
		// year-month-day-hours.minutes.seconds.subseconds. Fewer tokens throw
		// NoSuchElementException, and a non-numeric token throws NumberFormatException.
		StringTokenizer t = new StringTokenizer(issuedOn, "-.");
		year  = Integer.parseInt(t.nextToken());
		month = Integer.parseInt(t.nextToken());
		day   = Integer.parseInt(t.nextToken());
		hrs   = Integer.parseInt(t.nextToken());
		min   = Integer.parseInt(t.nextToken());
		sec   = Integer.parseInt(t.nextToken());
		issueSubsec = Integer.parseInt(t.nextToken());
		// Date.UTC takes the year minus 1900 and a zero-based month, so month 12 is passed as 11.
		// The time is taken as GMT. Subseconds are not part of the Date and are only kept in
		// issueSubsec.
		issueDate = new Date(Date.UTC(year - 1900, month - 1, day, hrs, min, sec));
	}
	
	
	// accessors
	public String getPstokenOprId() {
		return pstokenOprId; }
	public String getOprLang() {
		return oprLang; }
	public String getIssuedBy() {
		return issuedBy; }
	public String getIssuedOn() {
		return issuedOn; }
	public Date   getIssueDate() {
		return issueDate; }
	public int    getIssueSubsec() {
		return issueSubsec; }

}
