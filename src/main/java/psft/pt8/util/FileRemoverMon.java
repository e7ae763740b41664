/*
 * A daemon singleton that watches registered worker threads and starts a new file-remover worker
 * when its thread has died. Loading the class runs the static initializer, which creates the
 * instance, and the constructor starts the monitor thread. addToContainer records an object with
 * its thread and wakes the monitor. run reads the polling interval from the properties file shared
 * with FileRemoverImpl, waits while nothing is registered, then at each interval checks every
 * entry. A FileRemoverImpl whose thread is no longer alive is dropped and replaced through
 * FileRemoverImpl.restartThread, whose new worker registers itself again here.
 */
package psft.pt8.util;

import java.io.FileInputStream;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

public class FileRemoverMon implements Runnable {
	
	private static  FileRemoverMon frmon = null;
	/**
	 * Milliseconds between liveness checks; the polling_interval property replaces it, so a value
	 * of 5000 gives a check every 5 seconds.
	 */
	private static long POLLING_INTERVAL = 15000; //by default 15 secs
	/**
	 * Maps each watched object to the thread running it; the linked map keeps registration order
	 * for the scan in run.
	 */
	private static Map <Object,Thread> threadContainer   = new LinkedHashMap<Object,Thread>();
	/**
	 * Stays true until the first registration, so startMonitoring notifies only once.
	 */
	private static boolean b_waiting = true; //by default this guy waits
	/**
	 * Counts restarts for the life of the class; it is logged and passed to restartThread.
	 */
	private static int restartCountFR = 0;
	private static Properties monitorProps = new Properties();
	private static Logger logger = Logger.getLogger();
	
	static {
	  // Runs on class load, so the monitor thread is already running before the first
	  // addToContainer call.
	  FileRemoverMon.getInstance();  //this will create the singleton
	}
	
	private FileRemoverMon () {
		final Thread t = new Thread(this);
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY);
		t.setName("FILE_REMOVER_MONITOR");
		t.start();
	}
	
	
	private void locateMySelf() {
		final Class cls = this.getClass();
		final ProtectionDomain pd = cls.getProtectionDomain();
		final CodeSource cs = pd.getCodeSource();
		cs.getLocation();
	}
	
	   /**
	    * This method will load up the property file
	    */
 private static void loadTheProps() {
	// Uses the same file as FileRemoverImpl: polling_interval is read here, and gSleepTime is read
	// there.
	final String fileToLoad = FileRemoverImpl.getPropertiesLocation();
	if (fileToLoad != null) {
	 try {
	   monitorProps.load(new FileInputStream( fileToLoad ));
	 } catch(Exception ie) {
		 if (Logger.isLoggable(PSLevel.SEVERE)) 
	    logger.info("Unable to Read FileRemover Properties File.. Using Defaults", 1);
	    ie.printStackTrace();
	    //defaults will be used...
	 }
	}
	final String tmp = monitorProps.getProperty("polling_interval");
	if (tmp != null) {
		// A non-numeric value throws NumberFormatException out of this method, and so out of run
		// before its loop starts.
		POLLING_INTERVAL = Long.parseLong(tmp);
	}
	if (Logger.isLoggable(PSLevel.INFO))
	  logger.info("POLLING_INTERVAL: "+POLLING_INTERVAL, 1);
 }
	
	/**
	 * Synchronized on the instance because run waits on the same monitor, and notify needs that
	 * lock held.
	 */
	private synchronized void startMonitoring() {
		 if ( b_waiting ) 
			 notify();
         b_waiting = false;
	}
	
	/**
	 * Registering a key that is already present replaces its thread. The call always wakes the
	 * monitor, which only matters the first time.
	 */
	public static synchronized void addToContainer( Object obj, Thread threadObj ) {
		if (frmon == null) {
			FileRemoverMon.getInstance();
		}
		threadContainer.put( obj, threadObj );
	    frmon.startMonitoring();
	}
	
	
	/**
	 * Double-checked creation under the class lock, so concurrent first callers still get one
	 * instance and one monitor thread.
	 */
	public  static FileRemoverMon getInstance() {
		if (frmon == null) {
			synchronized(FileRemoverMon.class) {  //classlevel lock
				if (frmon == null) {
				 frmon = new FileRemoverMon();
				}
			}
		}
		return frmon;
	}
	
	//MAIN BODY OF THIS GUY
	public void run() {
		loadTheProps();  //read the property file
	  while (true) {
		synchronized(this) {
	    // The monitor blocks only while nothing is registered; after that it polls on a timer and
	    // does not wait again.
	    if (threadContainer.size() == 0) {
			 try {
				 wait();
			 } catch(InterruptedException i)  { //absorb
			 }  
	    } 
		} // end sync t 
		  final Iterator it = threadContainer.keySet().iterator();
		   while (it.hasNext()) {
			Object key  = it.next();  //KEY TO BE KEPT ALIVE
			Thread thval = threadContainer.get(key);//value of the key
		    // Only entries whose class is exactly FileRemoverImpl are restarted; other registered
		    // objects are just carried in the map.
		    if ( key.getClass().equals(FileRemoverImpl.class) ) {
			 if ( !thval.isAlive() ){
			   threadContainer.remove(key);
			   if (Logger.isLoggable(PSLevel.SEVERE)) {
			     logger.severe("FileRemover thread restarted..."+ ++restartCountFR, 1);
			   }
			   System.out.println("FileRemover thread restarted..."+ restartCountFR);
			   // restartThread builds a new FileRemoverImpl whose constructor calls
			   // addToContainer, so the replacement is watched under its own key.
			   FileRemoverImpl.restartThread( "New Thread", restartCountFR);  
			 }
		   } 
		} // end while 
		try {
		 Thread.sleep(POLLING_INTERVAL);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	  }  // end while
	}
	
}
