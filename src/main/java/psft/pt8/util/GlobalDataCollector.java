/*
 * Keeps process-wide counters for sessions, busy threads, monitors, and Jolt and HTML byte totals.
 * Each counter has its own lock object, so updating one never blocks readers or writers of
 * another.
 */
package psft.pt8.util;

/**
 * This class is used to collect the global information
 * 
 */

class GlobalDataCollector 
{
	private Object m_sessionsLock = new Object();
	private int m_sessions = 0;
	private Object m_threadBusyLock = new Object();
	private int m_threadBusy = 0;
	private Object m_monitorsLock = new Object();
	private int m_monitors = 0;
	private Object m_joltBytesLock = new Object();
	private long m_joltBytes = 0;
	private Object m_HTMLBytesLock = new Object();
	private long m_HTMLBytes = 0;
	
	void sessionCreated() 
	{
		synchronized(m_sessionsLock) 
		{
			m_sessions++;
		}
	}
	
	void sessionDestroyed() 
	{
		synchronized(m_sessionsLock) 
		{
			m_sessions--;
		}
	}
	
	int getSessionCount() 
	{
		synchronized(m_sessionsLock) 
		{
			return m_sessions;
		} 	
	}

	/**
	 * Returns the count before the increment: with 3 busy, it returns 3 and the count becomes 4.
	 */
	int threadBusy() 
	{ 
		synchronized(m_threadBusyLock) 
		{
			return(m_threadBusy++);
		}
	}
	
	/**
	 * Also returns the prior value: with 4 busy, it returns 4 and leaves 3. Nothing stops the
	 * count from going negative.
	 */
	int threadFree() 
	{
		synchronized(m_threadBusyLock) 
		{
			return(m_threadBusy--);
		}
	}
	
	int getThreadBusy() 
	{
		synchronized(m_threadBusyLock) 
		{
			return m_threadBusy;
		}
	}
	
	/**
	 * Returns the number of monitors before this one was added, so the first call returns 0.
	 */
	int addMonitor() 
	{ 
		synchronized (m_monitorsLock) 
		{
			return m_monitors++;
		}
	}
	
	int getMonitorCount() 
	{ 
	    synchronized(m_monitorsLock) 
	    {
	        return m_monitors; 
	    }
	}
	
	void updateJoltByteCount(int nBytes) 
	{ 
	    synchronized(m_joltBytesLock) 
	    {
	        m_joltBytes += nBytes; 
	    }
	}
	
	long getJoltByteCount() 
	{ 
	    synchronized(m_joltBytesLock) 
	    {
	        return m_joltBytes;
	    }
	}
	
	/**
	 * Reads and zeroes the total under one lock, so bytes added by other threads fall either into
	 * the returned value or into the next period, and none are lost.
	 */
	long resetJoltByteCount() 
	{ 
	    synchronized(m_joltBytesLock) 
	    {
	        long temp = m_joltBytes;
	        m_joltBytes  = 0;
	        return temp;
	    }
	}
	
	void updateHTMLByteCount(int nBytes) 
	{ 
	    synchronized(m_HTMLBytesLock) 
	    {
	        m_HTMLBytes += nBytes; 
	    }
	}
	
	long getHTMLByteCount() 
	{ 
	    synchronized(m_HTMLBytesLock) 
	    {
	        return m_HTMLBytes;
	    }
	}
	
	/**
	 * Same read-and-zero step as the Jolt counter, kept separate under its own lock.
	 */
	long resetHTMLByteCount() 
	{ 
	    synchronized(m_HTMLBytesLock) 
	    {
	        long temp = m_HTMLBytes;
	        m_HTMLBytes = 0;
	        return temp;
	    }
	}
	
}
