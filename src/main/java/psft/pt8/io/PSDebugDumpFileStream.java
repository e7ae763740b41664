package psft.pt8.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import psft.pt8.net.NetSession;

/**
 *
 * This class is responsible for writing the debug dump file to the filesystem.
 * If the directory path to write the file cannot be located or created, an exception is
 * thrown.
 */
public class PSDebugDumpFileStream
{
	protected FileOutputStream fout;	
	protected byte[]           buffer;
	protected byte[]           header;
    
	private static final String FILE_EXTENSION = ".bug";
	private static final int    PADSIZE        = 32;

    private String	  outputFilePath;  
	private NetSession				session;


	/**
	 * Constructor for the PSDebugDumpFileStream.
	 */
	public PSDebugDumpFileStream (
			NetSession sess,
	        String svcName,
	        String longSvcName,
	        byte[] dumpData,
	        String applicationServerName,
	        String operatorId
        ) throws IOException, Exception
	{
		session = sess;

		// Resolved before the argument checks, so replaydump may be created even when a check
		// below throws.
		String debugDumpDirectory  = getDebugDumpfileDirectory();

		// The caller's array is kept, not copied; changes made before flush() end up in the file.
		buffer = dumpData;

		if ( ( debugDumpDirectory == null ) || ( debugDumpDirectory.length() == 0 ) )
		{
			throw new Exception ("Directory to write debug dump file could not be located or created. ");
		}

		if ( ( svcName == null )           || ( svcName.length() == 0           ) )
		{
			throw new Exception ("Service Name not available to write Debug Dump File. ");
		}

		if ( ( applicationServerName == null )      || ( applicationServerName.length() == 0      ) )
		{
			throw new Exception ("Destination Application Server Name not available to write Debug Dump File. ");
		}

		if ( ( operatorId == null )        || ( operatorId.length() == 0        ) )
		{
			throw new Exception ("Operator Id not available to write Debug Dump File. ");
		}
        
		// longSvcName is not checked here; null throws NullPointerException at the replace below.
		if ( buffer == null) throw new Exception ("Debug Dump Request Data not available to write to Debug Dump File. "); 

		Integer nBufSize = new Integer(buffer.length );
		String bufSize   = nBufSize.toString();

		header = buildFileHeader( 
                   svcName, 
                   operatorId, 
                   bufSize );

		/* Create filename, start with the timestamp: */
		String noBlankSvcName = longSvcName.replace(' ', '_');
		noBlankSvcName = noBlankSvcName.replace(':', '_');
		noBlankSvcName = noBlankSvcName.replace(',', '_');
		
		// Name has the form MMDDYYYY_HHMMSS_service.bug, local time, with blanks, colons and
		// commas turned into underscores.
		outputFilePath = debugDumpDirectory + System.getProperty("file.separator") + 
		                 getTimestamp() +
		                 "_" + noBlankSvcName + FILE_EXTENSION;

		/* 
		 * If a debug dump file with the same name already exists, ensure it is not
		 * overwritten: write the file with a _1, _2, .... variation of
		 * the original filename instead.
		 */
		if (exists(outputFilePath) ) // file with same name exists, construct new file name
		{
			// Checked only once, here; the file itself is written later, during flush().
			outputFilePath = contructNewFileName(outputFilePath);
		}
    }

	public void flush() throws IOException
    {
       
		try
		{
			// Header bytes followed by the dump bytes in one array, which the encrypt service
			// turns into the file at outputFilePath.
			int nLen = header.length + buffer.length;

			byte[] poutBuf = new byte[nLen];

			int i;
			for (i = 0; i < header.length; i++) 
			   poutBuf[i] = header[i];

			for (i = 0; i < buffer.length; i++) 
				poutBuf[header.length + i] = buffer[i];
		
             /* Create the request and process it*/
			ReplayEncryptService replEncSvc = new ReplayEncryptService(session, outputFilePath, poutBuf);
			replEncSvc.requestService();
		} 
		catch( IOException ioex )
		{ 
			throw ioex; 
		}

    }
    
	public void close()  throws IOException
    { }

	protected void open(String outputFilePath) throws IOException 
	{ 
		try
        {
          fout = new FileOutputStream(outputFilePath);
	      
		} catch( IOException ioex )
		{ throw ioex; }
	}

	/**
	 * Tries user.dir/logs, then logs one level up, then user.dir itself; then its replaydump
	 * subdirectory, created if missing. If mkdir fails, the directory above it is returned. A null
	 * user.dir returns null, which the constructor rejects.
	 */
	protected String getDebugDumpfileDirectory()
	{ 
		/* construct the default log dir: */
		String runningDir = System.getProperty("user.dir");
		String fileSeparator = System.getProperty("file.separator");
		String navigationDir = runningDir;
		
		if ( runningDir != null && runningDir.length() > 0 )
		{
			/* use a "logs" subdirectory of the running dir if there is one */
			if ( ! exists( navigationDir + fileSeparator + "logs" ) )
			{
				/*
				 * Otherwise try a "logs" directory one level higher, falling back
				 * to the running dir.
				 */
				int fileSeparatorIndex = navigationDir.lastIndexOf(fileSeparator);
				// Greater than 0 so a separator at index 0 never cuts the path down to an empty
				// string.
				if ( fileSeparatorIndex > 0 )
				{
					navigationDir = navigationDir.substring(0, fileSeparatorIndex);
					if ( ! exists( navigationDir + fileSeparator + "logs" ) )
					{
						navigationDir = runningDir;
					}
					else
					{
						navigationDir = navigationDir + fileSeparator + "logs";
					}
				}
			}
			else
			{
				navigationDir = navigationDir + fileSeparator + "logs";
			}

			/* Inspect for existence of subdirectory replaydump, create if needed: */
			if ( ! exists( navigationDir + fileSeparator + "replaydump" ) )
			{
				File newReplayDumpDir = new File( navigationDir + fileSeparator + "replaydump" );
				// mkdir creates a single level; on failure navigationDir stays one level up.
				if ( newReplayDumpDir.mkdir() )
				{
					navigationDir = navigationDir + fileSeparator + "replaydump";
				}
			}
			else
			{
				navigationDir = navigationDir + fileSeparator + "replaydump";
			}
		}

		return navigationDir;
	}

	/**
	 * True for files as well as directories; null or empty is false.
	 */
	protected boolean exists ( String directoryPath )
	{
		boolean fExists = false;
		if ( directoryPath != null && directoryPath.length() > 0 )
		{
			File testDir = new File( directoryPath );
			if ( testDir.exists() )
				fExists = true;
		}
		return fExists;
	}

	protected String getTimestamp()
	{
		Calendar gc        = Calendar.getInstance();

		int hour           = gc.get(Calendar.HOUR_OF_DAY );
		int minute         = gc.get(Calendar.MINUTE );
		int second         = gc.get(Calendar.SECOND );

		int date           = gc.get(Calendar.DAY_OF_MONTH );
		int month          = gc.get(Calendar.MONTH );
		int year           = gc.get(Calendar.YEAR );
		// Calendar.MONTH starts at 0.
		month              += 1;

		// Zero-padded: month 3, day 5 gives "0305" ahead of the four-digit year.
		String tstamp = (month < 10 ? "0"+month : "" + month)  +
						(date < 10  ? "0"+date  : "" + date)   + 
	                    year    + 
	  					'_'                          + 
	  					(hour < 10  ? "0" + hour : ""+ hour )  +
	  					(minute < 10? "0" + minute : "" + minute )  +
	  					(second < 10? "0" + second : "" + second ) ;

	  	return tstamp;
	}

	/**
	 * This method is called to create a new filename of form filename_1.bug, filename_2.bug, ...
	 * This should rarely be done, but could happen if requests for the same filename are 
	 * made within the same second.
	 */
	protected String contructNewFileName(String filenameClash)
	{
		/* Given timestamp_servicename.bug,
		 * reconstruct it to timestamp_servicename_i.bug where i increments from 1
		 * until an appropriate filename is found that does not exist yet.  
		 */
		String newFileName = filenameClash.substring( 0, filenameClash.lastIndexOf(".bug") ); // lop off the .bug extension.
		
		int i = 1; // use in numeric concatenation _1, _2, etc
		// Counts up from _1 until a free name is found; the path always ends in FILE_EXTENSION, so
		// lastIndexOf never returns -1 here.
		while ( exists( newFileName + '_' + i + ".bug" ) )
		{
			i++;
		}

		return newFileName + '_' + i + ".bug";
 	}

	protected byte[] buildFileHeader(String svcName,
	                                 String operatorId,
					                 String bufSize)
	{
		int bSzLen = bufSize.length();
		
		// Only pads; an int's decimal form never exceeds 10 digits.
		if ( bSzLen < 10 )
		{
			for (int i = 0; i < 10-bSzLen; i++ )
				bufSize += " ";
		}
	
		/*
		 * The service name and operator id are padded or cut to PADSIZE
		 * characters, the buffer size is padded to 10 characters.
		 */

		String headerString  = "PTREPLAY REQUEST=" + padString(svcName)     + 
		                       " USERNAME="        + padString(operatorId)  +
                                                     bufSize;
		// Fixed width of 101 characters: 17 + 32 + 10 + 32 + 10, with no blank before the size.
		// getBytes uses the platform charset, so non-ASCII names can make it longer in bytes.
		return headerString.getBytes();
	}

	protected String padString(String padS)
	{
		if ( padS.length() < PADSIZE )
		{
			int paddingRequired = PADSIZE - padS.length();
			for (int i = 0; i < paddingRequired; i++)
				padS += " ";
		}
		else
		{
			// Longer values are cut to exactly PADSIZE characters.
			padS = padS.substring(0, PADSIZE);
		}
		return padS;
	}
}
