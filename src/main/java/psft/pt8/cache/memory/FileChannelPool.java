/*
 * Hands out byte regions of scratch files on disk for the memory cache. A fixed-size static array
 * holds PoolEntry objects, and each entry owns one file and its FileChannel. getPoolEntry() picks
 * a slot round-robin and opens that entry the first time the slot is used. getRange then asks the
 * entry to carve a new region off the end of its file. The directory is the servlet's psftcache
 * folder, which loadSettings extends with the discovery listen address and port when they are
 * available, and readers find an entry again through the channel id stored in each Range.
 */
package psft.pt8.cache.memory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.CacheConstants;
import psft.pt8.cache.CacheLogger;
import psft.pt8.cache.CacheUtil;
import psft.pt8.util.PIAContext;

public abstract class FileChannelPool implements CacheConstants
{
    /**
     * Default slot count, which the static block may replace from the noOfOpenCacheChannels
     * property before the array is built. It must stay positive, because it sizes the array and is
     * the modulus in getPoolEntry.
     */
    private static int NUMOFCHANNELS = 20;
	public final static String FILENAME   = "cache";
	static PoolEntry[] pool           = null;
	/**
	 * Round-robin counter starting at 1: with 20 slots, requests 1 to 19 use slots 1 to 19, and
	 * slot 0 is first used by the twentieth request.
	 */
	private static long numRequests   = 1;
	public final static String ROOT    = (PIAContext.getPIAContext()).getServletContext().getRealPath("/psftcache") + File.separator;
	/**
	 * Base directory for new entries. loadSettings appends to it, so any entry created before the
	 * settings load keeps the shorter path.
	 */
	static String dir					= ROOT;
	static boolean inited				= false;
	/**
	 * inited becomes true once the discovery settings are read. numTries limits loadSettings to
	 * three calls, even if the settings never appear.
	 */
	static int numTries                 = 0;

	public final static String CONFIGNUMCHANELS = "noOfOpenCacheChannels";

	static
	{
		// The static fields above are already set at this point, because Java runs field
		// initializers and static blocks in textual order.
		if (!inited && numTries < 3)
			loadSettings();

        if (CacheUtil.props != null){
        	String noOfChannels  = CacheUtil.props.getProperty(CONFIGNUMCHANELS);
        	if (noOfChannels != null)
        	{
        		try {
        			// A non-numeric value is logged and the default of 20 is kept.
        			NUMOFCHANNELS = Integer.parseInt(noOfChannels); 	
	        	} catch (Exception e) {
	        	    CacheLogger.logException(FileChannelPool.class, null, "The specified " + CONFIGNUMCHANELS + " value is not a number.", "[STATIC_INITIALIZER]", e);
		    	}
        	}	
        }	

        pool = new PoolEntry[NUMOFCHANNELS];
	}


    /**
     * Synchronized on the class, so updates to the counter and lazy creation of a slot do not
     * race. An entry whose init failed stays in its slot and is handed out again, and its getRange
     * then returns null.
     */
    static public synchronized PoolEntry getPoolEntry()
    {
        if (!inited && numTries < 3)
            loadSettings();

        // Example with 20 slots: request count 45 gives 45 % 20 = slot 5.
        int next = new Long((numRequests)%NUMOFCHANNELS).intValue();

        if (pool[next] == null)
        {
            pool[next] = new PoolEntry(dir, next);
            pool[next].init();
        }
        ++numRequests;
        return pool[next];
    }


	/**
	 * Each call counts as a try, whether or not it succeeds. Dots in the listen address become
	 * underscores, so the address and port add two directory levels under ROOT. inited is set once
	 * the discovery map exists, even if the address or port is missing.
	 */
	private static void loadSettings()
	{
		numTries++;
		Hashtable psCache = PSAuthenticator.getPSCacheHashTable();
		if (psCache == null)
			return;

		HashMap discoveryMap = (HashMap) psCache.get("discoveryMap");
		if (discoveryMap == null)
			return;

		String listenAdd = (String) discoveryMap.get("ps.discovery.listenAddress");
		if (listenAdd != null)
			dir   += listenAdd.replace('.', '_') + File.separator;

		String port      = (String) discoveryMap.get("ps.discovery.listenPort");
		if (port != null)
			dir      += port + File.separator;
		inited = true;
	}


    /**
     * Returns null when the chosen entry is not open or its getRange fails. The IOException is
     * logged, not thrown.
     */
    public static Range getRange(long size)
	{
		PoolEntry entry = getPoolEntry();
		if (entry == null)
			return null;
		try
		{
			return entry.getRange(size);
		}
		catch (IOException e)
		{
			CacheLogger.logException(FileChannelPool.class, null, "Error occurred while trying to create a range object of size" + size + " from channel with id=" + entry.id, "[GETRANGE]", e);
		}
		return null;
    }

    /**
     * Lookup used by readers and writers through Range.channelId. Returns null for an id outside
     * the array, an empty slot, or an entry whose init failed. It never creates entries and never
     * advances the counter.
     */
    public static PoolEntry getPoolEntry( int id)
	{
		if (id < 0 || id >= pool.length)
			return null;
		if (pool[id] != null && pool[id].isInited() == false )
            return null;
		return pool[id];
    }

	/**
	 * One pooled cache file. EOF holds the last offset handed out and only moves forward, so
	 * regions within one file do not overlap.
	 */
	static public class PoolEntry
    {
		int id;
		File cacheFile;
		RandomAccessFile f;
		FileChannel fc;
		String filePath;
		boolean inited = false;
		StringBuffer fileName;
        long EOF = -1;

		public PoolEntry  (String filePath, int id)
		{
			this.id = id;
			this.filePath = filePath;
			// The file name is cache_ followed by the slot id, for example cache_3 for slot 3.
			fileName = new StringBuffer(FILENAME).append("_").append(id);
        }

		public int getId(){ return id; }

		/**
		 * An existing file is deleted and recreated so the entry starts empty. If that throws, a
		 * random suffix is appended and the method recurses. The call with noOfAttempts 4 returns
		 * null on failure, so there are at most five tries. fName is the entry's own buffer, so
		 * the suffixes stay in fileName.
		 */
		private static File getCacheFile(File dir, StringBuffer fName, int noOfAttempts){
            
            File cacheFile = new File(dir,fName.toString());
            
            try {
               if (cacheFile.exists()){
                    cacheFile.delete();
                    cacheFile.createNewFile();
                }
            } catch (IOException e){
                CacheLogger.logException(MemoryMappedFileManager.class, null, "Exception when deleting and then creating" + cacheFile.getPath() , "[getCachefile]", e);
                if (noOfAttempts > 3){
                    CacheLogger.logException(MemoryMappedFileManager.class, null, "Exception when deleting and then creating" + cacheFile.getPath() + ".  Max number(3) of attempts have been reached.  Aborting, menu will not be cached on disk!!!" , "[getCachefile]", e);
                    return null;
                }
                
                int rand = new Random().nextInt();

                CacheLogger.logException(MemoryMappedFileManager.class, null, "Exception when deleting and then creating" + cacheFile.getPath() + ".  Trying file name="+fName.append("_").append(rand).toString() + ". " , "[getCachefile]", e);
                cacheFile = getCacheFile(dir, fName.append("_").append(rand), noOfAttempts + 1);
            }

            if (cacheFile != null) {
                // The file is also removed when the JVM exits normally.
                cacheFile.deleteOnExit();
            }
            
            return cacheFile;
            
        }

        private void initCacheFile(File dir){
            cacheFile = getCacheFile(dir, fileName, 0);
        }

		/**
		 * Does nothing once the entry is open. Any failure, including a null cache file, is logged
		 * and leaves inited false. That turns the entry off: getRange returns null and
		 * getPoolEntry(int) skips it.
		 */
		public void init()
		{
	        if (inited)
	            return;

			File dirFile;

			try{
				dirFile = new File(filePath);
				dirFile.mkdirs();
				initCacheFile(dirFile);
				if (cacheFile == null) {
                    throw new RuntimeException("Unable to create cache file under dir=" + filePath);
				}
				f = new RandomAccessFile(cacheFile, "rw");
				fc = f.getChannel();
                // The starting EOF is the file length, which is 0 after the delete and recreate,
                // so the first region begins at offset 1.
                EOF = fc.size();
                inited = true;
			} catch (Exception e) {
				CacheLogger.logException(this.getClass(), null, 
					                    new StringBuilder().append("[init]Exception Occurred. Disk caching for the manager with namespace=").append(filePath).append(" is hereby turned off. ")
										                   .append("Available Memory=")
				                                       .append(Runtime.getRuntime().freeMemory()).toString(), 
										"[CONSTRUCTOR]", 
										e);
			}
		}

        public boolean isInited(){ return inited; }

		/**
		 * Synchronized per entry, so callers sharing this slot get regions that do not overlap. It
		 * reserves capacity, not size. For size 100 the capacity is 105: with EOF 0 the range
		 * starts at 1, EOF becomes 106, and the next range starts at 107.
		 */
		public synchronized Range getRange(long size) throws IOException
		{
			if (!inited)
                return null;
			Range range = new Range((EOF + 1), size, id);
            EOF = (EOF + 1) + range.capacity;
            return range;
		}

		public FileChannel getFileChannel()
		{
			return fc;
		}

		/**
		 * Closes and deletes the file when the entry is garbage collected. Errors are printed, not
		 * thrown.
		 */
		public void finalize()
		{
			try
			{
				if (f != null)
					f.close();
				if (cacheFile != null && cacheFile.exists())
					cacheFile.delete();
                
			}catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
	}


}
