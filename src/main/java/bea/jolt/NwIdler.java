package bea.jolt;

//  This class implements an Idle Thread that will close connectionless Jolt sessions 
//	after a period of inactivity.

/** 
 * Used by the <CODE>NwHdlr</CODE> class for connectionless sessions.
 */
final class NwIdler extends Thread
{
	private NwHdlr	i_nw;
	private String	i_mod = "NwIdler";
	private boolean i_done;
	private String me = null;

	public NwIdler(NwHdlr nw)
	{
		super("NwIdler");
		i_nw = nw;
		i_done = false;
		try {
			// setDaemon may be refused under a security manager; the thread then runs as
			// non-daemon instead of failing.
			setDaemon(true); // kill thread if other threads terminate
		} catch (SecurityException se) {
		}
	}

	public void done()
	{
		if (!isAlive()) return;
		i_done = true;
		// Interrupting wakes the thread from sleep, which then returns instead of waiting out the
		// idle timeout.
		interrupt();
		Thread.currentThread().yield();
	}

	public void setSessionId(int id)
	{
		me = "[" + id + "] NwIdler.run(): ";
	}

	public void run()
	{
		// Session id is read at start; setSessionId may replace this prefix later.
		me = "[" + i_nw.h_session_id + "] NwIdler.run(): ";

		int count = 0;
		while (!i_done) {
			try {
				i_nw.h_nwstate.waitTillIdle();
			} catch (JoltException je2) {
				return;
			}

			// Captured before sleeping so activity during the sleep shows up as a changed request
			// time.
			long request_time = i_nw.h_nwstate.getLastRequestTime();

			synchronized(i_nw.h_nwstate) {
				int nwstate = i_nw.h_nwstate.getState();
				//  state 6 or detached state -1 end the idler
				if (nwstate == 6 || nwstate == -1)
				{
					return;
				}
			}

			// sleep for the remainder of the timer interval
			try {
				long time_diff =
					System.currentTimeMillis() - request_time;
				// Sleeps only the remainder: with a 60000 ms timeout and 15000 ms since the last
				// request, it sleeps 45000 ms.
				if (time_diff < i_nw.h_idle_timeout) {
					sleep(i_nw.h_idle_timeout - time_diff);
				}
			} catch (InterruptedException ie) {
				return;
			}

			// During the timer interval, if there was any traffic,
			// just go back to waitTillIdle -- return
			// if detached as well
			synchronized(i_nw.h_nwstate) {
				int nwstate = i_nw.h_nwstate.getState();
				if (nwstate == -1) {
					// detached
					break;
				}
				// An unchanged time means no request arrived during the sleep; otherwise the loop
				// waits for idle again.
				if (i_nw.h_nwstate.getLastRequestTime() == request_time) {
					if (nwstate == 4) {
						// idle for the whole interval: close the connection
						try {
							// Runs under the state lock, so no state change can slip in between
							// the idle check and the close.
							i_nw.closeConnection(2);
						} catch (JoltException je) {
							// mark the session detached
							i_nw.h_nwstate.setState(-1);
						}
						break;
					}
				} else {
					// got a request, loop again is ok
				}
			}
		}
	}
}
