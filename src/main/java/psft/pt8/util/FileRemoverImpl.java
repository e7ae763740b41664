package psft.pt8.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 *  THIS IS THE THREAD  CLASS 
 *  IT MAINTAINS TWO LISTS ONE FOR NEW OBJECTS AS WELL AS ONE FOR THE 
 *  THOSE WAITING TO BE PROCESSED.  
 * 
 */

class FileRemoverImpl implements Runnable {

	static long g_SleepTime = 30000; //by default 30 secs
	
	private static final Object lock = new Object();  //a simple monitor lock
	private static FileRemoverImpl g_FileRemoverImpl = null;
	private static Vector  g_IncomingQueue = new Vector(50);
	protected static Vector g_WaitingQueue = new Vector(50);
	private static Logger  logger = Logger.getLogger();
	private static Properties monitorProps = new Properties();
	
	private static final String s_CompareDirD =  File.separator+"psft"+File.separator+"tmp"+File.separator+"D";
	private static final String s_CompareDirV =  File.separator+"psft"+File.separator+"tmp"+File.separator+"V";
	
	private volatile boolean waitingForWork = true;
	private static String sitename = ""; 
	//constructor
	FileRemoverImpl( String site ) {
	    // The thread is registered with the monitor before starting, so a thread that dies at once
	    // is still seen and restarted.
	    final Thread terminator = new Thread(this, "PSFile-Remover");
		terminator.setDaemon(true);
		terminator.setPriority(Thread.MIN_PRIORITY);
		sitename = site;
		FileRemoverMon.addToContainer(this, terminator);  //let the monitor thread keep an eye on this thread
	    terminator.start();   //start this thread...
	    final TheCleaner cleaner = new TheCleaner();
	    // A shutdown hook is added only by this constructor; restarted instances use the other
	    // constructor and add none.
	    Runtime.getRuntime().addShutdownHook( cleaner );  //runs on JVM shutdown
	}
	
	
	FileRemoverImpl( String s, int cnt) {
				final Thread terminator = new Thread(this, "PSFile-Remover-RS");
				terminator.setDaemon(true);
				terminator.setPriority(Thread.MIN_PRIORITY);
				FileRemoverMon.addToContainer(this, terminator);  //let the monitor thread keep an eye on this thread
			    terminator.start();   //start this thread...
	}
	
	
	/**
	 * Called by the monitor when the worker thread has died; the new instance reuses the stored
	 * site name, not s.
	 */
	public static void restartThread( String s, int cnt ) {
		if ( g_FileRemoverImpl != null ) {
			g_FileRemoverImpl = null;
		}
		synchronized(FileRemoverImpl.class) {
		g_FileRemoverImpl = new FileRemoverImpl(sitename, cnt);	
		}
	}
    
	/**
	 * This method will add a new File Object to be monitored by the thread....
	 * 
	 * @param obj
	 */
	
	static synchronized void add( FileRemover obj ) {
		// The worker thread is created lazily on the first add, using that object's site name for
		// the properties file location.
		if (g_FileRemoverImpl == null) {
			synchronized(FileRemoverImpl.class) {
				g_FileRemoverImpl = new FileRemoverImpl(obj.getSiteName());
			}
		}
		// Turns the relative delay in sleeptime into an absolute due time; calling add twice on
		// the same object would push the due time out by the current clock again.
		obj.sleeptime += System.currentTimeMillis();
         //only if the file delete object is valid add it to be processed...
		try {
		// Only paths containing /psft/tmp/D or /psft/tmp/V (with the platform separator) are
		// queued; any other path is printed, wrapped in an exception and dropped here, so the
		// caller never sees a failure.
		if (  (obj.getPathTodelete().indexOf(s_CompareDirD) != -1  )   || (obj.getPathTodelete().indexOf(s_CompareDirV) != -1 )  ) {  
			g_IncomingQueue.addElement(obj);
			g_FileRemoverImpl.WakeupNow();
		 } else {
			System.out.println("INVALID DIRECTORY PATH VALUE... ");
			throw new IllegalArgumentException( "Directory path: "+obj.getPathTodelete()+" is invalid... ");
		 }
		} catch(IllegalArgumentException ill) {
			ill.printStackTrace();
		}
	}

	/**
	 * Only notifies when the worker is parked in wait(); the flag is then cleared so later adds
	 * skip the notify until the worker idles again.
	 */
	private synchronized void WakeupNow() {
		 if (waitingForWork)
			 notify();
		 waitingForWork = false;
	}
	
	/**
	 * Index i must be the position of obj in g_WaitingQueue, since removal is done by index, not
	 * by object.
	 */
	protected void  V_removeFileNow( FileRemover obj, int i ) {
		//handle the actual file deletion.
		if (  obj == null )
			return;
		final File dir = obj.getDirToDelete();
		final File file = obj.getFileToDelete();
		// Entries with a null file or directory return without removal and stay in the queue on
		// every later pass.
		if (  (file == null) || (dir==null) ) {
			return;
		} else if (!dir.exists() && !file.exists()) {
			g_WaitingQueue.removeElementAt(i);	
		  return;  //dont process this any more.....
		} else if ( dir.exists() && !file.exists() ) {
			dir.delete();
			g_WaitingQueue.removeElementAt(i);
		   return;
		} else {
			//remove the file ,
			if (Logger.isLoggable(PSLevel.FINEST))
		     logger.finest( "Deleting file: "+file.getName() , 1);
			file.delete();
			if (Logger.isLoggable(PSLevel.FINEST))
			 logger.finest( "Deleting directory: "+dir.getName() , 1);
			// Deletes the file first, then the directory, so the directory is empty of this file
			// before its own delete.
			V_DeleteDirectory(dir);
			g_WaitingQueue.removeElementAt(i);
		}
	}
	
	protected void V_DeleteDirectory(File theDir) {
		if (theDir == null)
			return;
		if (theDir.exists()) { 
			 final File[]files = theDir.listFiles();  
			 // Only plain files are removed; if a subdirectory remains, the final delete of theDir
			 // fails and it is left on disk.
			 for(int i=0; i<files.length; i++) {  
				 //delete the plain files in the directory
				if (files[i].isFile())
					files[i].delete();
			 }	
			theDir.delete();  //and we are done.
		 } 
	}
	
	/**
	 * This method will build the location of the property file
	 * @return
	 */
   public static String getPropertiesLocation() {
	   final StringBuilder sb = new StringBuilder();
	   if (FileRemover.getConfigDir() != null)
		   sb.append( FileRemover.getConfigDir() );
	   // The site name is prefixed directly to fmon.properties, e.g. config dir "cfg/" and site
	   // "ps" give "cfg/psfmon.properties".
	   sb.append( sitename ).append("fmon.properties");
	   if (Logger.isLoggable(PSLevel.FINEST))
		   logger.finest("Location of Properties File.. "+sb.toString(), 1);
	   return sb.toString();
   }
   
   private static void loadTheProps() {
	   final String location = getPropertiesLocation();
	   if (location != null) {
		    try {
		      monitorProps.load( new FileInputStream( location ));
		     } catch(Exception ie) {
		    	System.out.println("Unable to Read FileRemover Properties File... Using Defaults");
		    	ie.printStackTrace();
		    	//defaults will be used...
		     }
		}
	   //now get the monitor properties from this
	   String tmp = monitorProps.getProperty("gSleepTime");
	   if (tmp != null) {
		   // A non-numeric gSleepTime throws NumberFormatException out of run before the loop
		   // starts, ending this thread.
		   g_SleepTime = Long.parseLong(tmp);
	   }
	   if (Logger.isLoggable(PSLevel.FINEST))
		    logger.finest("GSLEEPTIME IS:"+g_SleepTime, 1); 
   }
   
  
	/**
	 * Active Run loop for the thread..
	 * 
	 */
	
	public void run() {
		FileRemover obj = null;
		long  curTime = 0;
		long duration = 0;
		loadTheProps();
		while(true) {
			synchronized(this) {
            // The worker parks only when both queues are empty; add wakes it through WakeupNow on
            // this same monitor.
            if (g_WaitingQueue.isEmpty() && g_IncomingQueue.isEmpty()) {
				waitingForWork = true;
				try {
					if (Logger.isLoggable(PSLevel.FINEST)) {
					 logger.finest("Going to wait...", 1); 
					}
					wait();
				} catch(InterruptedException i) { //absorb
				}
          }
			} // end sync this
			// New entries are moved to the waiting queue in one block, so entries added while the
			// sweep runs are picked up on the next pass.
			synchronized(g_IncomingQueue) {
		       if (!g_IncomingQueue.isEmpty()) {
	            g_WaitingQueue.addAll(g_IncomingQueue);
	            if (Logger.isLoggable(PSLevel.FINEST))
	              logger.finest("Start Queue Size is:"+g_WaitingQueue.size(), 1);
	            g_IncomingQueue.removeAllElements();
		       }
			} // end sync  g_IncomingQueue
		   // This pass only logs how long each entry has left; nothing is removed here.
		   for (int i =0 ; i < g_WaitingQueue.size(); i++) {
		    obj = (FileRemover)g_WaitingQueue.elementAt(i);
		    if (Logger.isLoggable(PSLevel.FINEST))
		     logger.finest("Checking object # : "+i+" --Sleeptime is: "+obj.sleeptime+" millisecs", 1);
		    duration = obj.sleeptime - System.currentTimeMillis();
		    if (Logger.isLoggable(PSLevel.FINEST))
		      logger.finest("Duration is "+duration+", objects's sleep time is "
		    		                                 +new java.util.Date(obj.sleeptime), 1); 
		   } // end for 
		   //now go to sleep....
		    try  {
		    	if (Logger.isLoggable(PSLevel.FINEST))
		    	    logger.finest("Going to sleep...."+ new java.util.Date(System.currentTimeMillis()), 1);
			 // Every due entry waits at least one full g_SleepTime after being queued, so deletion
			 // can lag its due time by up to that interval.
			 Thread.sleep(g_SleepTime); 
		   } catch (InterruptedException ie) { 
			   //absorb this
		   }
		   if (Logger.isLoggable(PSLevel.FINEST))
		    logger.finest("Waking up......" + new java.util.Date(System.currentTimeMillis()), 1);
		   //now we wake up and for each on the list..
           curTime = System.currentTimeMillis();
           if (Logger.isLoggable(PSLevel.FINEST))
           logger.finest("Waking up......" + new java.util.Date(curTime), 1);
           for (int j =0 ; j < g_WaitingQueue.size(); j++) {
         	obj = (FileRemover)g_WaitingQueue.elementAt(j);
               // V_removeFileNow may remove element j, which shifts the next entry into slot j and
               // skips it until the next pass.
               if (obj.sleeptime <= curTime) {
               	V_removeFileNow(obj,j); 
               }
           } // end for
          
		} //end infinite loop  	 
	}
  
}
