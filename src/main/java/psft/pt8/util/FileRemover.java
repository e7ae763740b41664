package psft.pt8.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 *  FileRemover class stores the data that is needed to remove a file from the
 * filesystem after a given amount of time has passed
 */
public class FileRemover {
	private String pathToDelete;
	private String fileToDelete;

	private File file;
    private File dir;
	protected long sleeptime;
	/**
	 * Intervals in milliseconds.
	 */
	private static int tenminutes = 600000;
	private static int oneminute = 60000;
	private static Long viewFileTTL;
	private static String configDir = null;
	private String g_SleepTime = null;
	
	private static Logger logger = Logger.getLogger();
	/**
	 * Length of "tmp" plus the one-character separator, matching tmpDirLen 4.
	 */
	private static String tmpDir = "tmp"+File.separator;
	private final static int tmpDirLen = 4;	
	
	private String s_siteName ="";
	/**
	 * Shared by all instances; the first FileRemover seen for each site fixes that site's cleanup
	 * directory.
	 */
	private static Set<String> sitesSet = new HashSet<String>();
	private static Map<String, String> siteCleanUpMap = new HashMap<String, String>();
	private String CleanupDir = "";
	
	/**
	 * Takes the directory and name of the file to be deleted, its time to live
	 * in seconds (or null), the config directory and the site name
	 */

	public FileRemover(String pathToDelete, String fileToDelete, String time, String configDir,String siteName) {
		
		this.pathToDelete = pathToDelete; 
		this.fileToDelete = pathToDelete+File.separator+fileToDelete;
		
		// Static, so each construction overwrites the config directory for every instance.
		FileRemover.configDir = configDir;
		
		this.file = new File(this.fileToDelete);
		this.dir = new File(pathToDelete);
		this.s_siteName = siteName;
		
		// remember the cleanup directory of each site the first time it is seen
		if(sitesSet.add(siteName)) 
		{
			// Keeps the path up to and including the last "tmp" separator, e.g. "/a/tmp/x" gives
			// "/a/tmp/". Without it, an empty string is stored.
			if(pathToDelete.lastIndexOf(tmpDir) != -1)
				this.CleanupDir = pathToDelete.substring(0,pathToDelete.lastIndexOf(tmpDir)+tmpDirLen);
			siteCleanUpMap.put(siteName, this.CleanupDir);  
		}
		
		// A missing file is not scheduled for removal.
		if(file != null && dir != null && !file.exists()) 
		{
			return;
		}
		// The TTL is static, so the latest value is shared; a non-numeric time throws
		// NumberFormatException.
		if(time != null) viewFileTTL = new Long(time);
		else
		{
				viewFileTTL = new Long(0L);
		}
		if(Logger.isLoggable(PSLevel.FINEST)) logger.finest("viewFileTTL is "+viewFileTTL.longValue(),1);
		if (viewFileTTL.longValue() > 0) {
		    this.sleeptime = viewFileTTL.longValue() * 1000;
		} else {

	            // Integer division: a 50 KB file gives 2 s, anything below 20 KB gives 0 and is
	            // raised to 1 s, then one minute is added (62 s and 61 s).
	            this.sleeptime = file.length() / 20480 * 1000;
	            if(sleeptime == 0) {
	                sleeptime = 1 * 1000;
	            }

	            // one second per 20 KB of file size, plus one minute
	            this.sleeptime += (long)oneminute;
	        }

	        
	   	FileRemoverImpl.add(this);
	  }

    public long getGSleepTime()
    {
        // The remover thread's interval, set from the gSleepTime property.
        return FileRemoverImpl.g_SleepTime;
    }
	public String getSiteName()
    {
        return this.s_siteName;
    }
	protected static Set getInstalledSites()
    {
        return sitesSet;
    }
	protected static Map getSiteCleanUpMap()
    {
        return siteCleanUpMap;
    }
	public static String getConfigDir() {
		if (Logger.isLoggable(PSLevel.FINEST)) logger.finest("THECONFIG DIR IS..."+configDir, 1);
		return configDir;
	}

	
	public String getFileName() {
		return file.getName();
	}

	public String getPathTodelete() {
		return pathToDelete;
	}
	

	public String getDirName() {
		return dir.getName();
	}

	public File getFileToDelete() {
		return file;
	}
	
	public File getDirToDelete() {
		return dir;
	}

}
