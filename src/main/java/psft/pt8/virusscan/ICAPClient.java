/*
 * Runs a virus scan against an ICAP server over one plain socket: connectAndCheckOptions opens the
 * socket and checks the server with an OPTIONS request, then scanFile or scanStream send a RESPMOD
 * request on that same socket, stream the content as a chunked body, and map the reply's status
 * line to a VirusScanResult. init must be called first, since both scans return CONFIGERROR while
 * the configuration is null. The socket, its two streams and the last verdict live in instance
 * fields, so each scan replaces the previous connection and getResult reports only the latest
 * outcome. Log records go to the provider manager's file handler when it has one.
 */
package psft.pt8.virusscan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import psft.pt8.virusscan.VirusScanResult.Result;


public abstract class ICAPClient implements VirusScanProvider {

	/**
	 * Zero-length last chunk plus the closing blank line; sending it tells the server the chunked
	 * body is complete.
	 */
	private static final String EBYTES = "0\r\n\r\n"; //end bytes
	static final String INFECTION_HEADER = "X-Infection-Found"; // ICAP header naming a threat found
	private InetAddress inetAddress;
	/**
	 * Set by connectAndCheckOptions and then used by the scan methods, so the RESPMOD exchange
	 * runs on the connection that answered OPTIONS.
	 */
	private Socket socket;
	private OutputStream sOStream;
	private InputStream sIStream;
	private ProviderConfiguration iConfig;
	/**
	 * Verdict of the latest scan; null until scanFile or scanStream has run.
	 */
	private VirusScanResult result;
	static byte[] fileBytes;
	
	
	private static Logger theLogger = Logger.getLogger(ICAPClient.class.getName());
	
	/**
	 * Attaches the manager's file handler only when the shared static logger has no handlers yet,
	 * so building several clients does not add it twice; parent handlers are turned off so records
	 * go only to that file.
	 */
	public ICAPClient() {
		FileHandler fHandler = VirusScanProviderManager.getProviderManager().getLogFileHandler();
		if(fHandler != null && theLogger.getHandlers().length == 0) {
			theLogger.setUseParentHandlers(false);
			theLogger.addHandler(fHandler);
		}
	}
	@Override
	public void init(ProviderConfiguration iConfig) {
		this.iConfig = iConfig;
		}
	 /**
	  * The result is CONNECTED only when the reply starts with "ICAP/1.0 200". A null header
	  * (host, service name or version missing) gives CONFIGERROR before any socket is opened; a
	  * connect failure, a -1 from send or a null reply gives CONNECTERROR.
	  */
	 public VirusScanResult connectAndCheckOptions() {
		    String header =  ICAPHeader.OPTIONS.getHeader(
		    		                                       iConfig.getScanServetHost(), 
				                                               iConfig.getScanServerPort(),  
				                                               iConfig.getScanServerName(), 
				                                               null, 
				                                               iConfig.getCmd(), 
				                                               null,
				                                               iConfig.getVersion()
				                                           );
			theLogger.log(Level.INFO, "Input OPTIONS Header = "+header);
		
		// if the headers returned from the headers method sends a null.
		// it means some information in the property file is wrong
			if (header == null) {
				theLogger.log(Level.SEVERE, "address or service-name or icapversion is null");
				return   new VirusScanResult(Result.CONFIGERROR);
			}
			try {
				// After a CONNECTED result the socket and streams stay open in the fields, because
				// the scan methods send their RESPMOD on this connection.
				inetAddress = InetAddress.getByName(iConfig.getScanServetHost());
				socket = new Socket(inetAddress, iConfig.getScanServerPort());
				sOStream = socket.getOutputStream();
				sIStream = socket.getInputStream();
			} catch (IOException e) {
				theLogger.log(Level.SEVERE, "Unable to connect ",e);
				return   new VirusScanResult(Result.CONNECTERROR);	      
			}
			int retCode = -1;
			String response = null;
			retCode = VirusScanUtilities.send(sOStream, header.getBytes(), 0, header
					.getBytes().length);
			
			response = VirusScanUtilities.recieve(sIStream);
			
			// A -1 from send and a null reply both count as an unreachable server.
			if (retCode == -1 || response == null) {
				theLogger.log(Level.SEVERE, "Unable to connect to "+iConfig.getProviderName());
				return   new VirusScanResult(Result.CONNECTERROR);
			}
			theLogger.log(Level.INFO,"OPTIONS recieve header= "+response + " ICAP header = "+
			ICAPResponse.TWOHUNDERED.getICAPResponseHeader());
			boolean res =  response.toString().startsWith(
					ICAPResponse.TWOHUNDERED.getICAPResponseHeader());
			if (!res) {
				return   new VirusScanResult(Result.CONNECTERROR);
			}
			else 
				return   new VirusScanResult(Result.CONNECTED);
		    }

	/**
	 * Checks config and the disabled flag, connects, sends the RESPMOD header, streams the file in
	 * chunks of up to 1 MB, then sends the terminator and maps the reply to a verdict. Nothing is
	 * returned; callers read getResult afterwards.
	 */
	public void scanFile(File file) {
		
		if(iConfig == null) {
			result = new VirusScanResult(Result.CONFIGERROR);
			theLogger.log(Level.SEVERE, "No provider configuration");
			return;
		}
		if(iConfig.isDisabled()) {
			result = new VirusScanResult(Result.DISABLED);
			theLogger.log(Level.WARNING, "This Provider disabled, no scanning");
			return;
		}
		// Any result other than CONNECTED, such as CONFIGERROR or CONNECTERROR, becomes the scan
		// result unchanged.
		VirusScanResult  canConnect = connectAndCheckOptions();
		if(!canConnect.getResult().equals(Result.CONNECTED)) {
			theLogger.log(Level.SEVERE, "Unable to connect to the Scan server "+iConfig.getProviderName()+"; Reason = "+canConnect.getResult().toString());
			result = canConnect;
			return;
		}
		/*
		 * One (and possibly the only possible future) excetion ... 
		 * Connection still good. At this point it failed to get "my IP"
		 */
		String host = "";
		try {
			// The local address fills X-Client-IP; if it cannot be found, host stays empty and the
			// scan goes on. The interim SCANERROR is replaced on every later return, since each of
			// them assigns result again.
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			theLogger.log(Level.SEVERE, "Unable to set MYIP .. Continuing with scanning");
			result = new VirusScanResult(Result.SCANERROR);
			/* continuing anyway. May be possibly will be able to scan. i don't know
			 * if the get MYIP step is absolutely necessary. Try it but continue if unable to do so
			 */
		}
	    // The header ends with the encapsulated HTTP request and response heads, so the chunks
	    // sent next are read by the server as the response body.
	    String respHeader =  ICAPHeader.RESPMOD.getHeader(iConfig.getScanServetHost(), 
	    		                                        iConfig.getScanServerPort(), 
	                                                        iConfig.getScanServerName(), 
	                                                        host, 
	                                                        iConfig.getCmd(), 
	                                                        file.getName(), 
	                                                        iConfig.getVersion())
	                                                        ;
		// if the headers returned from the headers method sends a null.
		// it means some information in the property file is wrong
			if (respHeader == null) {
				theLogger.log(Level.SEVERE, "address or service-name or icapversion is null");
				result = new VirusScanResult(Result.CONFIGERROR);
			}
			theLogger.log(Level.INFO, "Input RESPMOD Header = "+respHeader);
		
		VirusScanUtilities.send(sOStream, respHeader.getBytes(), 0, respHeader
				.getBytes().length);
		String header = null;
		// Upper bound per chunk: 1024*1024 = 1048576 bytes, sent as the hex length 100000.
		int chunk_size = 1024*1024; // 1 MB
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (IOException e) {
			theLogger.log(Level.SEVERE, "IOException while opening file "+file.getName(),e);
			result = new VirusScanResult(Result.SCANERROR);
			return;
		}
		
		byte[] fileBytes = new byte[0];
		theLogger.log(Level.INFO, "Size of the file to be scanned "+file.length());
		theLogger.log(Level.INFO, "Chunk size "+chunk_size);
		while(true) {
			header = "";
			try {
				// Asks for min(1 MB, file size) bytes: a 300-byte file asks for 300, a 5 MB file
				// for 1048576 on each pass. The int cast is reached only when the file length is
				// no larger than chunk_size, so it cannot overflow.
				fileBytes = VirusScanUtilities.getFileContent(fis, 0, chunk_size < file.length() ? chunk_size: (int)file.length());
				
			} catch (IOException ioe) {
				theLogger.log(Level.SEVERE, "IOException while reading file "+file.getName(), ioe);
				result = new VirusScanResult(Result.SCANERROR);
				return;
			}
			
			// A null read marks the end of data; only here is the terminator sent and the reply
			// read, and every branch of this block returns.
			if (fileBytes == null) {
				header = EBYTES;
				VirusScanUtilities.send(sOStream, header.getBytes(), 0, header.getBytes().length);
				header = "";
				header = VirusScanUtilities.recieve(sIStream);
				// if the read in the above step fails, it means the connection has 
				// gone down or servers have problem.
				if (header == null) {
					theLogger.log(Level.SEVERE, "Unable to recieve any headers for this input"+iConfig.getScanServerName());
					result = new VirusScanResult(Result.SCANERROR);
					return;
				}
				// Configured codes are tried before the built-in defaults, clean list first, so a
				// code in both lists yields CLEAN. Each entry is prefixed with the trimmed version
				// and a space: version "ICAP/1.0" and list "200,204" test "ICAP/1.0 200" then
				// "ICAP/1.0 204". Entries are not trimmed, so "200, 204" would test "ICAP/1.0
				// 204" with two spaces.
				String cleanCodes = iConfig.getCleanResponseCodes();
				String infectedCodes = iConfig.getInfectedResponseCodes();
				if(cleanCodes != null) {
					String[] cleanCodeArr = cleanCodes.split(",");
					for(String ccode: cleanCodeArr ) {
						if (header.startsWith(iConfig.getVersion().trim()+" "+ccode)) {
							result = new VirusScanResult(Result.CLEAN);
							theLogger.log(Level.INFO, file.getName()+" = CLEAN. Response header = "+header);
							return; 
						}
					}
				}
				if(infectedCodes != null) {
					String[] infectedCodeArr = infectedCodes.split(",");
					for(String code: infectedCodeArr ) {
						if (header.startsWith(iConfig.getVersion().trim()+" "+code)) {
							result = new VirusScanResult(Result.INFECTED);
							return; 
						}
					}
				}
				/*
				 * response codes from config file not defined or not matching
				 * so trying default scheme which is most common
				 */
				if (header.indexOf(INFECTION_HEADER) >= 0) {
					// a 200 that names a threat carries the server's replacement page
					theLogger.log(Level.INFO, file.getName()+" INFECTED.  Response header = "+header);
					// The threat header is searched anywhere in the reply, not only in the status
					// line, and is checked before the status codes, so it decides the verdict
					// whatever the code is.
					result = new VirusScanResult(Result.INFECTED);
				}
				else if (header.startsWith(ICAPResponse.TWOHUNDERED.getICAPResponseHeader()) ||
						header.startsWith(ICAPResponse.TWOHUNDEREDFOUR.getICAPResponseHeader())) {
					// Default scheme: 200 or 204 without the threat header is CLEAN, 201 or 403 is
					// INFECTED, and any other status is SCANERROR.
					theLogger.log(Level.INFO, file.getName()+" = CLEAN. Response header = "+header);
					result = new VirusScanResult(Result.CLEAN);
				}
				else if (header.startsWith(ICAPResponse.TWOHUNDEREDONE.getICAPResponseHeader()) ||
						header.startsWith(ICAPResponse.FOURHUNDEREDTHREE.getICAPResponseHeader())) {
					theLogger.log(Level.INFO, file.getName()+" INFECTED.  Response header = "+header);
					result = new VirusScanResult(Result.INFECTED);
				}
				else {
					theLogger.log(Level.INFO, "OTHER. Response header = "+header);
					result = new VirusScanResult(Result.SCANERROR);	
				}
				try {
					// Closes the socket, its streams and the file once the default verdict is set;
					// a close failure is only logged and leaves result as it is.
					socket.close();
					sOStream.close();
					sIStream.close();
					fis.close();
				} catch (IOException i) {
					theLogger.log(Level.WARNING,"Problem while closing the streams", i);		
				}
				return;		
			}
			// chunked transfer: hex length line, data, CRLF
			header = Long.toHexString(fileBytes.length);
			header = header+"\r\n";
			VirusScanUtilities.send(sOStream, header.getBytes(), 0, header.getBytes().length);
			VirusScanUtilities.send(sOStream, fileBytes, 0, fileBytes.length);
			theLogger.log(Level.INFO, "Sending  "+fileBytes.length+ " for scanning.");
			VirusScanUtilities.send(sOStream, "\r\n".getBytes(), 0, "\r\n".getBytes().length);
		}
		
	}
	/**
	 * Returns the verdict from the latest scan, or null if none has run.
	 */
	public VirusScanResult getResult() {
		return result;
	}
	/**
	 * Same flow as scanFile for a caller's stream, but the verdict comes from setResult, and for a
	 * CLEAN reply the rest of the response is then handed to out through
	 * VirusScanUtilities.recieve. in and out are not closed here; only the socket and its streams
	 * are.
	 */
	public void scanStream(
			InputStream in, String inputFileName, OutputStream out, String outputFileName
			// If any protocol level encoding of content (UUEncode) etc is done, appropriate 
			//headers should be added
			) 
	{
		int chunk_size = 1024*1024; //1 MB
		
		if(iConfig == null) {
			result = new VirusScanResult(Result.CONFIGERROR);
			theLogger.log(Level.SEVERE, "No provider configuration");
			return;
		}
		if(iConfig.isDisabled()) {
			result = new VirusScanResult(Result.DISABLED);
			theLogger.log(Level.WARNING, "This Provider disabled, no scanning");
			return;
		}
		
		VirusScanResult  canConnect = connectAndCheckOptions();
		if(!canConnect.getResult().equals(Result.CONNECTED)) {
			theLogger.log(Level.SEVERE, "Unable to connect to the Scan server "+iConfig.getProviderName()+"; Reason = "+canConnect.getResult().toString());
			result = canConnect;
			return;
		}
		
		/*
		 * One excetion ... i.e. connection still good. At this point it failed to get "my IP"
		 */
		String host = "";
		try {
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			theLogger.log(Level.SEVERE, "Unable to set MYIP .. Continuing with scanning");
			result = new VirusScanResult(Result.SCANERROR);
			/* continuing anyway. May be possibly will be able to scan. i don't know
			 * if the get MYIP step is absolutely necessary. Try it but continue if unable to do so
			 */
		}
	    String respHeader =  ICAPHeader.RESPMOD.getHeader(iConfig.getScanServetHost(), 
	    		                                        iConfig.getScanServerPort(), 
	                                                        iConfig.getScanServerName(), 
	                                                        host, 
	                                                        iConfig.getCmd(), 
	                                                        inputFileName, 
	                                                        iConfig.getVersion())
	                                                        ;
		// if the headers returned from the headers method sends a null.
		// it means some information in the property file is wrong
			if (respHeader == null) {
				theLogger.log(Level.SEVERE, "address or service-name or icapversion is null");
				result = new VirusScanResult(Result.CONFIGERROR);
			}
			theLogger.log(Level.INFO, "Input RESPMOD Header = "+respHeader);
		
		VirusScanUtilities.send(sOStream, respHeader.getBytes(), 0, respHeader
				.getBytes().length);
		int bytesRead = -1;
		String header = null;
		// One 1 MB buffer is reused for every read; only the first bytesRead bytes of it are sent
		// each time.
		byte[] rBytes = new byte[chunk_size];
		theLogger.log(Level.INFO, "Sending stream for scanning.");
		theLogger.log(Level.FINEST, "Sending Data starttime = "+System.currentTimeMillis());
		try {
			// Each read, however short, becomes its own chunk; the loop ends when read returns -1
			// at end of stream.
			while((bytesRead = in.read(rBytes, 0, rBytes.length)) != -1) {
				header = Long.toHexString(bytesRead);
				header = header+"\r\n";
				VirusScanUtilities.send(sOStream, header.getBytes(), 0, header.getBytes().length);
				header = rBytes.toString();
				VirusScanUtilities.send(sOStream, rBytes, 0, bytesRead);
				theLogger.log(Level.FINEST, "Sending  "+bytesRead+ " for scanning.");
				VirusScanUtilities.send(sOStream, "\r\n".getBytes(), 0, "\r\n".getBytes().length);
			}
		} catch (Exception e) {
			theLogger.log(Level.SEVERE, "Exception while reading stream "+inputFileName, e);
			result = new VirusScanResult(Result.SCANERROR);
			try {
				socket.close();
				sOStream.close();
				sIStream.close();
			} catch (IOException i) {
				theLogger.log(Level.WARNING,"Problem while closing the streams", i);
			}
			return;
		}
		header = EBYTES;
		VirusScanUtilities.send(sOStream, header.getBytes(), 0, header.getBytes().length);
		theLogger.log(Level.INFO, "Sending stream for scanning complete");
		theLogger.log(Level.FINEST, "Sending Data Endtime = "+System.currentTimeMillis());
		
		header ="";
		// recieveResult takes the reply header for the verdict; the rest of the reply is read only
		// when that verdict is CLEAN.
		header = VirusScanUtilities.recieveResult(sIStream);
		setResult(header, inputFileName);
		
		int ret = 0;
		// A CLEAN verdict is checked again by reading the rest of the reply into out: a return of
		// 0 is treated as a named threat and turns it INFECTED, -1 as a failed save giving
		// SCANERROR, and any other value keeps CLEAN.
		if(result.getResult().equals(Result.CLEAN)) {
			ret = VirusScanUtilities.recieve(sIStream, inputFileName, out, outputFileName);
			if(ret == 0) {
				theLogger.log(Level.INFO, inputFileName+" INFECTED.  Response names a threat");
				result = new VirusScanResult(Result.INFECTED);
			}
			else if(ret == -1) {
				theLogger.log(Level.SEVERE,"Scanned file not saved in temp location");
				result = new VirusScanResult(Result.SCANERROR);
			}
		}
		
		try {
			socket.close();
			sOStream.close();
			sIStream.close();
		} catch (IOException i) {
			theLogger.log(Level.WARNING,"Problem while closing the streams", i);		
		}
	}

	/**
	 * Maps a reply header to result in the same order as scanFile: configured clean codes,
	 * configured infected codes, then the defaults. It has no X-Infection-Found check; in
	 * scanStream that case is left to the return value of the later recieve call. A null header
	 * gives SCANERROR.
	 */
	private void setResult(String respHeader, String fileName) {
		if (respHeader == null) {
			theLogger.log(Level.SEVERE, "Unable to recieve any headers for this input"+iConfig.getScanServerName());
			result = new VirusScanResult(Result.SCANERROR);
			return;
		}
		String cleanCodes = iConfig.getCleanResponseCodes();
		String infectedCodes = iConfig.getInfectedResponseCodes();
		if(cleanCodes != null) {
			String[] cleanCodeArr = cleanCodes.split(",");
			for(String ccode: cleanCodeArr ) {
				if (respHeader.startsWith(iConfig.getVersion().trim()+" "+ccode)) {
					result = new VirusScanResult(Result.CLEAN);
					theLogger.log(Level.INFO, fileName+" = CLEAN. Response header = "+respHeader);
					return; 
				}
			}
		}
		if(infectedCodes != null) {
			String[] infectedCodeArr = infectedCodes.split(",");
			for(String code: infectedCodeArr ) {
				if (respHeader.startsWith(iConfig.getVersion().trim()+" "+code)) {
					result = new VirusScanResult(Result.INFECTED);
					return; 
				}
			}
		}
		/*
		 * response codes from config file not defined or not matching
		 * so trying default scheme which is most common
		 * */

		if (respHeader.startsWith(ICAPResponse.TWOHUNDERED.getICAPResponseHeader()) ||
				respHeader.startsWith(ICAPResponse.TWOHUNDEREDFOUR.getICAPResponseHeader())) {
			theLogger.log(Level.INFO, fileName+" = CLEAN. Response header = "+respHeader);
			result = new VirusScanResult(Result.CLEAN);
		}
		else if (respHeader.startsWith(ICAPResponse.TWOHUNDEREDONE.getICAPResponseHeader()) ||
				respHeader.startsWith(ICAPResponse.FOURHUNDEREDTHREE.getICAPResponseHeader())) {
			theLogger.log(Level.INFO, fileName+" INFECTED.  Response header = "+respHeader);
			result = new VirusScanResult(Result.INFECTED);
		}
		else {
			theLogger.log(Level.INFO, "OTHER. Response header = "+respHeader);
			result = new VirusScanResult(Result.SCANERROR);	
		}
	
	}

}
