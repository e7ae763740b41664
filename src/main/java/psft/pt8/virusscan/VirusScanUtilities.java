package psft.pt8.virusscan;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provide connection utilities
 * 
 */
public class VirusScanUtilities {

	private static Logger theLogger = Logger
			.getLogger(VirusScanUtilities.class.getName());

	/** Constructor for the VirusScanUtilities * */
	public VirusScanUtilities() {

	}

	/**
	 * Returns 1 when the bytes were written and flushed, -1 after logging an IOException.
	 */
	public static int send(OutputStream os, byte[] data, int start, int numBytes) {
		// Send Virus Scan request to Scan engine
		try {
			os.write(data, start, numBytes);
			os.flush();
			return 1;
		} catch (IOException ioe) {
			theLogger.log(Level.SEVERE,
					"IOException while sending data through Scan sctream ", ioe);
			return -1;
		}
	}

	/**
	 * This method reads File contect to given byte array
	 * 
	 * @param fis
	 * @param start
	 * @param numBytes
	 * @return byte array of file content
	 * @throws IOException
	 */
	public static byte[] getFileContent(FileInputStream fis, int start,
			int numBytes) throws IOException {
		byte rBytes[] = null;
		// The count is capped at what can be read without blocking, and null is returned once
		// nothing is available.
		if (fis.available() < numBytes) {
			numBytes = fis.available();
		}
		rBytes = new byte[numBytes];
		if (fis.available() == 0) {
			return null;
		}
		// The number of bytes actually read is not checked
		fis.read(rBytes, start, numBytes);
		return rBytes;
	}

	public static String recieve(InputStream is) {
		String str = "   ";
		StringBuffer the_message = new StringBuffer("");
		BufferedReader input = new BufferedReader(new InputStreamReader(is));
		try {
			// Collects lines up to and including the first empty one, so the result ends with a
			// blank line; the end of the stream before that gives null.
			while (str.length() != 0) {
				str = input.readLine();
				if (str == null) {
					return null;
				}
				the_message.append(str + "\n");
			}
		} catch (IOException e) {
			theLogger.log(Level.SEVERE,
					"IOException while reading data through Scan sctream ", e);
			return null;
		}
		return the_message.toString();
	}

	public static String recieveResult(InputStream is) {
		StringBuffer str = new StringBuffer("");
		try {
			int i;
			// Reads one line byte by byte, dropping carriage returns; returns null if the stream
			// ends before a newline.
			while ( ( char ) ( i = is.read() ) != '\n' ) {
				if ( i == -1 ) {
					// stream ended before the end of the line
					return null;
				}
				if ( ( char )i != '\r' ) {
					str.append ( ( char )i );
				}
			}
		} catch (java.io.IOException e) {
			theLogger.log(Level.SEVERE,
			"IOException while reading data through Scan sctream ", e);
			return null;
		}
		return str.toString();
	}

	/**
	 * Copies the scanned body to out: 1 when done, 0 when the response names a threat, -1 on an
	 * error.
	 */
	public static int recieve(InputStream is, String inputFileName,
			OutputStream out, String outputFileName) {
		String str = "   ";
		String result = "";
		DataInputStream localDataInputStream = new DataInputStream(is);
		/*
		 * TODO: ICAPClient:: Obtain a Buffered Reader on top of Input
		 * Stream to read the Response portion at the start of Respose and not
		 * read more than required data.
		 */
		StringBuffer localStringBuffer = new StringBuffer("");
		int i = 0;
		int j = 0;
		try {
			// Reads byte by byte until a completed header line starts with "Encapsulated"; earlier
			// lines are discarded, and the end of the stream raises EOFException.
			do {
				
				byte c = localDataInputStream.readByte();
				localStringBuffer.append( ( char )c);
				if (c == '\n') {
					str = localStringBuffer.toString();
					localStringBuffer = new StringBuffer();
					if (str.startsWith(ICAPClient.INFECTION_HEADER)) {
						// the body is the server's replacement page, not the scanned data
						return 0;
					}
				}
			} while (!str.startsWith("Encapsulated"));

			int pos = str.indexOf("res-body");
			if (pos < 0) {
				throw new IOException("Missing res-body in scan response header");
			}
			pos += "res-body=".length();
			localStringBuffer = new StringBuffer();
	    	while ( pos < str.length() && str.charAt(pos) != '\r' && str.charAt(pos)!='\n') {
	    		localStringBuffer.append ( str.charAt(pos));
	    		pos++;
	    	}
	    	// The res-body value is the decimal byte offset of the body within the encapsulated
	    	// section; the loop below skips exactly that many bytes so the next read starts at the
	    	// first chunk-size line.
	    	int posOfData = (int) parseHeaderNumber(localStringBuffer.toString().trim(), 10, Integer.MAX_VALUE);
	       
	    	// These two reads consume the CRLF that ends the header block before the encapsulated
	    	// section is counted.
	    	char c = ( char )localDataInputStream.readByte();
	    	c = ( char )localDataInputStream.readByte(); /* (\r\n) */
	    	localStringBuffer = new StringBuffer();
	    	for (i = 0; i < posOfData; i++) {
	    		j = localDataInputStream.readByte();
	    		localStringBuffer.append ( ( char )j );
	    		c = ( char ) j ;
	    	}
	    	localStringBuffer = new StringBuffer();
	        /* This is the begining of FILE */
	    	theLogger.log ( Level.INFO, "Recieving Data  ");
	        do {
	           do {
	                c = ( char )localDataInputStream.readByte();
	                if ( c != '\r' || c!= '\n') {
	                    localStringBuffer.append ( c );
	                }
	            } while ( c != '\n');
	            // Each chunk starts with a hexadecimal size line, so "1A" gives 26 bytes; a bad or
	            // negative value ends the read with an IOException and a return of -1.
	            long dataSize = parseHeaderNumber(localStringBuffer.toString().trim(), 16, Long.MAX_VALUE);
	            byte[] b = new byte[1024*1024];
	            do {
	            	// Reads at most the 1 MB buffer or the bytes left in this chunk, so no byte of
	            	// the next size line is taken as data.
	            	int rBytes = dataSize > b.length ? b.length : ( int )dataSize;
	                int bytesRead = localDataInputStream.read(b,0,rBytes );
	                if ( bytesRead < 0 ) {
	                    throw new EOFException("Scan stream ended before the end of the data");
	                }
	                theLogger.log(Level.FINEST, "Read " + bytesRead );
	                out.write(b,0,bytesRead);
	                dataSize -= bytesRead;
	            } while ( dataSize != 0 );
	            theLogger.log ( Level.INFO, "Recieving Data  complete ..");
	            // Skips the CRLF that closes the chunk data before the next size line.
	            do {
	                c = ( char )localDataInputStream.readByte();
	            } while ( c != '\n');
	            /* size is over now check for next if any */
	            c = (char ) localDataInputStream.readByte();
	            // that byte is the first digit of the next size line
	            localStringBuffer = new StringBuffer().append(c);

	        } while ( c != '0');
			return 1;
		} catch (IOException e) {
			theLogger.log(Level.SEVERE,
					"IOException while reading data through Scan sctream ", e);
			return -1;
		}
	}

	/**
	 * Rejects text that does not parse in the given radix, or a value below zero or above max, so
	 * callers can cast to a smaller type safely.
	 */
	private static long parseHeaderNumber(String value, int radix, long max)
			throws IOException {
		long n;
		try {
			n = Long.parseLong(value, radix);
		} catch (NumberFormatException nfe) {
			throw new IOException("Invalid number in scan response: " + value, nfe);
		}
		if (n < 0 || n > max) {
			throw new IOException("Number out of range in scan response: " + value);
		}
		return n;
	}
	
	
    public static FileHandler getLogFileHandler() {
        FileHandler fHandler = null;
        try {
            // %u is replaced by a unique number when the file is already locked; on failure null
            // is returned and nothing is installed.
            fHandler = new FileHandler ("./VirusScan%u.log");
        }
        catch ( Exception e) {
            e.printStackTrace();
        }
        return fHandler;
    }


    /**
     * This method should be used to set a Logger in case, custom handlers need
     * to be used. If no handler is set, default system wide handlers are used
     * 
     * @param fHandler
     */
    public static void setLogFileHandler( FileHandler fHandler ) {
        if ( fHandler != null ) {
        	// Stops parent handlers so log records go only to the given handler.
        	theLogger.setUseParentHandlers( false );
        	theLogger.addHandler( fHandler );
        }
    }

}
