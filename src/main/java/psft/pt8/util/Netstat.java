package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs netstat and collects system info:
 *  - number of port(s) in close_wait
 *  - number of port(s) in time_wait
 *  - number of port(s) in established state
 * 
 */
class Netstat
{
	private static final String NETSTAT = "netstat -n";
	private static final String  CLOSE_WAIT = "CLOSE_WAIT";
	private static final String TIME_WAIT = "TIME_WAIT";
	private static final String ESTABLISHED = "ESTABLISHED";
	
	
	// stats...
	private int m_nCLOSE_WAIT;
	private int m_nTIME_WAIT;
	private int m_nESTABLISHED;
	
	protected int m_joltBytesPerSec = 0;
	protected int m_HTMLBytesPerSec = 0;
	
	private String m_sError;
	
	private long m_nextNetstatRefreshTime = -1;

	
	Netstat()
	{
		reset();
	}
	
		
	// time/CPU consuming method - run it only once in a while
	boolean refresh(IPSPerfLogger logger)
	{	
		long curTime = System.currentTimeMillis();
		
		if (curTime > m_nextNetstatRefreshTime)
		{		
			// refresh now + 60 more seconds from now plz
			curTime += 60 * 1000;
			m_nextNetstatRefreshTime = curTime;
			
			if (logger != null)
				logger.trace("Running netstat refresh() ...");
	
			reset();
			
			Process p = null;
			try 
			{
				Runtime r = Runtime.getRuntime();
				p = r.exec(NETSTAT);
		        
			    boolean error = false;
		        // Polls every 5 ms until either stream has bytes; the first to have data decides
		        // success or failure. This loop has no timeout, so a command that writes nothing
		        // never returns.
		        while (true)
		        {
		            if (p.getInputStream().available() > 0)
		            {
		                error = false;
		                break;
		            }
		            if (p.getErrorStream().available() > 0)
		            {
		                error = true;
		                break;
		            }
		            // wait
		            Thread.sleep(5);
		        }
		        if (error)
		        {
		        	getError(p);
		            return false;
		        }
		        
		        parseResult(p);			    
	            return true;
			} 
			catch (Exception x)
			{
				m_sError = "Exception: " + x.getMessage();
			}					
			return false;
		}
		
		return (m_sError.length() == 0);
	}
	
	int getNumCloseWait()
	{
		return m_nCLOSE_WAIT;
	}

	int getNumTimeWait()
	{
		return m_nTIME_WAIT;
	}	

	int getNumEstablished()
	{
		return m_nESTABLISHED;
	}	
	
	int getJoltBytesPerSec()
	{		
		return m_joltBytesPerSec;
	}
	
	int getHTMLBytesPerSec()
	{		
		return m_HTMLBytesPerSec;
	}
	
	String getLastError()
	{
		return m_sError;
	}
	
	private void getError(Process p) throws IOException
	{
		if (p == null)
			return;
		// Reads one chunk of up to 1024 bytes as the error text; a read returning -1 makes the
		// String constructor throw.
		byte []buf = new byte[1024];
		int n = p.getErrorStream().read(buf);
		m_sError = new String(buf, 0, n);
	}

	private void parseResult(Process p) throws IOException
	{
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		while ((line = input.readLine()) != null)
		{
			// Proto  Recv-Q Send-Q  Local Address          Foreign Address        (state)
			// each connection line ends with its state, e.g. TIME_WAIT, ESTABLISHED or CLOSE_WAIT
			if (line.indexOf(CLOSE_WAIT) != -1)
				m_nCLOSE_WAIT++;
			else if (line.indexOf(TIME_WAIT) != -1)
				m_nTIME_WAIT++;
			else if (line.indexOf(ESTABLISHED) != -1)
				m_nESTABLISHED++;
		}
	}
	
	private void reset()
	{
		m_nESTABLISHED = 0;
		m_nTIME_WAIT = 0;
		m_nCLOSE_WAIT = 0;
		m_sError = "";			
	}
}
