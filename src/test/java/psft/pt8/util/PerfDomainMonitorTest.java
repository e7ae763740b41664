/*
 * Holds one loopback connection open while PerfDomainMonitor's netstat command runs, and captures
 * its printed output through ToolMainsTest.out.
 */
package psft.pt8.util;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** `PerfDomainMonitor netstat` counts the machine's connections by state (netstat -n). */
public class PerfDomainMonitorTest {

	@Test
	public void netstatCountsConnectionsByState() throws Exception {
		// The listener takes a backlog of 1 on loopback only. The accept in the same try completes
		// the connection before netstat runs, and the three resources close in reverse order
		// afterwards.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket accepted = server.accept()) {
			String out = ToolMainsTest.out(() -> PerfDomainMonitor.main(new String[] { "netstat" }));
			// The whole output must match, which fixes the order CLOSE_WAIT, TIME_WAIT,
			// ESTABLISHED and requires a newline after each count.
			assertTrue(out, out.matches("CLOSE_WAIT: \\d+\nTIME_WAIT: \\d+\nESTABLISHED: \\d+\n"));
			Matcher m = Pattern.compile("ESTABLISHED: (\\d+)").matcher(out);
			assertTrue(m.find() && Integer.parseInt(m.group(1)) >= 2);   // both ends of this connection
		}
	}
}
