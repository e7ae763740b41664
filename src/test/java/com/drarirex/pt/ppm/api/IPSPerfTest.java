/*
 * Drives the public IPSPerf API against a file monitor and then reads the file back. init points
 * the instance at a temporary file with query options, and the tests open a correlator, nest
 * transactions, send events and stop everything in reverse order. records and field then parse the
 * tab-separated output, splitting it at each "AgentID:" header and reading instance IDs as
 * hexadecimal. The current correlator is read through the static IPSPerf.getCurrentCorrelator, so
 * each check depends on the calls made before it.
 */
package com.drarirex.pt.ppm.api;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.drarirex.pt.ppm.agent.Correlator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPSPerfTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Prints to standard error and reports that it never traces; AgentTest passes this same
	 * instance to its agents.
	 */
	public static final IPSPerfLogger LOG = new IPSPerfLogger() {
		public void log(String msg) { System.err.println(msg); }
		public void log(String msg, Exception e) { System.err.println(msg + " " + e); }
		public void trace(String msg) {}
		public boolean isTracing() { return false; }
	};

	/**
	 * Every argument except the URL is fixed, so tests differ only in where the monitor writes and
	 * in query options such as FilterMask and AgentID.
	 */
	static IPSPerf init(String url) {
		return IPSPerf.init(url, "SYSGUID", "PTDB", "8.50", 1, "WEBSERVER", false, "4711", "web1:80:443", "-1", "/ps/dir", 0, LOG, null, null, "PerfMon", null);
	}

	/** the records written after the registration, each starting with its buffer header */
	static List<String> records(File f) throws Exception {
		// The lookahead split keeps "AgentID:\t" at the start of each piece, and part 0 is the
		// registration text before the first header, which the loop skips by starting at 1.
		String[] parts = new String(Files.readAllBytes(f.toPath())).split("(?=AgentID:\t)");
		List<String> l = new ArrayList<String>();
		for (int i = 1; i < parts.length; i++)
			l.add(parts[i]);
		return l;
	}

	static long field(String prefix, String s) {
		// Takes the text after "prefix:\t" up to the next whitespace and parses it in base 16, so
		// "TopInstance:\t1f\n" gives 31.
		return Long.parseLong(s.split(prefix + ":\t")[1].split("\\s")[0], 16);
	}

	@Test
	public void fileMonitorGetsTransactionsEventsAndNestedCorrelators() throws Exception {
		File f = new File(tmp.getRoot(), "perf.txt");
		// With FilterMask=5, the two calls made with filter 6 further down write nothing, and
		// AgentID=7 is what every record header must carry.
		IPSPerf perf = init(f.toURI() + "?FilterMask=5&AgentID=7");

		// With no incoming correlator string, a fresh chain is started that carries VP1 and trace1
		// into every record written below.
		perf.setCorrelator(null, 16, "VP1", "trace1");
		IPSPerfTrans req = perf.newTransaction(1, 101, 20);
		IPSPerfContexts rc = req.newContexts();
		rc.set(0, 3, "session-1");
		rc.set(1, 2, "127.0.0.9");
		IPSPerfTransInst outer = req.start(null, rc, "GET /page");
		// Holds the outer instance's IDs, read right after start, as the reference for the nesting
		// and record checks.
		Correlator o = new Correlator(IPSPerf.getCurrentCorrelator(), "");

		IPSPerfTrans svc = perf.newTransaction(1, 115, 20);
		IPSPerfParams p = svc.newParams();
		IPSPerfContexts sc = svc.newContexts();
		sc.set(2, 6, "ICPanel");
		IPSPerfTransInst inner = svc.start(p, sc, null);
		Correlator i = new Correlator(IPSPerf.getCurrentCorrelator(), "");
		// The inner transaction started while the outer one was current, so the outer instance is
		// both its top and its parent.
		assertEquals(o.getInstSelf(), i.getInstTop());
		assertEquals(o.getInstSelf(), i.getInstParent());
		assertEquals(o.getInstSelf(), perf.getCurrentTopInstanceID());
		assertEquals("VP1", i.getOperId());
		p.setCounter(0, 42);
		inner.update(p, sc, "half");
		p.setCounter(1, 1234);
		inner.stop(1, p, sc, "done");
		// Stopping the inner instance makes the outer correlator current again.
		assertEquals(o.getInstSelf(), new Correlator(IPSPerf.getCurrentCorrelator(), "").getInstSelf());

		IPSPerfEvent ev = perf.newEvent(1, 500, 3);
		IPSPerfParams ep = ev.newParams();
		// The current top instance goes into numeric 0, so the event record's Metric0 must later
		// equal the outer self ID.
		ep.setNumeric(0, perf.getCurrentTopInstanceID());
		ep.setGauge(1, 2.5);
		ep.setString(6, "jolt error");
		ev.send(ep, "event detail");
		perf.newEvent(1, 600, 6).send(null, "masked: level 6 above FilterMask 5");
		// Started and stopped in one chain; because filter 6 is above the mask, no record reaches
		// the file, which the assertFalse on "masked" confirms.
		perf.newTransaction(1, 106, 6).start(null, null, "masked").stop(1, null, null, null);

		outer.stop(1, null, rc, "GET /page");
		// After the outermost stop, the correlator falls back to the one setCorrelator made: zero
		// instance fields, the operator and trace kept, and an empty last field.
		assertEquals("0|1|0|0|0|VP1|trace1|", IPSPerf.getCurrentCorrelator());
		perf.unsetCorrelator();
		assertNull(IPSPerf.getCurrentCorrelator());

		String all = new String(Files.readAllBytes(f.toPath()));
		// The file starts with the registration text, URL first, and records() leaves that text
		// out.
		assertTrue(all.startsWith("URL:\t" + f.toURI()));
		assertTrue(all.contains("SystemID:\tSYSGUID"));
		assertFalse(all.contains("masked"));

		List<String> trans = new ArrayList<String>();
		String event = null;
		for (String r : records(f)) {
			assertTrue(r, r.startsWith("AgentID:\t7"));
			if (r.contains("TransID:"))
				trans.add(r);
			else if (r.contains("EventID:\t500"))
				event = r;
		}
		// Expects exactly five transaction records in call order, two starts, the update and two
		// stops; the masked transaction adds none.
		assertEquals(5, trans.size());
		String[] actions = { "101 start", "115 start", "115 update", "115 stop", "101 stop" };
		for (int n = 0; n < 5; n++) {
			String r = trans.get(n);
			// The trailing "\n" keeps a TransID such as 101 from matching a longer ID that starts
			// with the same digits.
			assertTrue(r, r.contains("TransID:\t" + actions[n].split(" ")[0] + "\n"));
			assertTrue(r, r.contains("Action:\t" + actions[n].split(" ")[1] + "\n"));
			assertTrue(r, r.contains("OperID:\tVP1\n") && r.contains("TraceName:\ttrace1\n"));
			assertEquals(o.getInstSelf(), field("TopInstance", r));
		}
		assertTrue(trans.get(0).contains("Context0\tID:\t3\tValue:\tsession-1\n"));
		assertTrue(trans.get(0).contains("Context1\tID:\t2\tValue:\t127.0.0.9\n"));
		assertTrue(trans.get(0).contains("ExtraData:\tGET /page\n"));
		// The outer request started with no instance above it, so its ParentInstance is 0.
		assertEquals(0, field("ParentInstance", trans.get(0)));
		assertEquals(o.getInstSelf(), field("ParentInstance", trans.get(1)));
		assertEquals(i.getInstSelf(), field("SelfInstance", trans.get(1)));
		assertTrue(trans.get(1).contains("Context2\tID:\t6\tValue:\tICPanel\n"));
		assertTrue(trans.get(2).contains("Metric0\t42\n") && trans.get(2).contains("ExtraData:\thalf\n"));
		assertTrue(trans.get(3).contains("Status:\t1\n") && trans.get(3).contains("Metric1\t1234\n"));
		assertTrue(trans.get(4).contains("Status:\t1\n"));

		assertNotNull(event);
		assertTrue(event.contains("Metric0\t" + o.getInstSelf() + "\n"));
		assertTrue(event.contains("Metric1\t2.5\n"));
		assertTrue(event.contains("Metric6\tjolt error\n"));
		assertTrue(event.contains("ExtraData:\tevent detail\n"));
	}

	@Test
	public void reinitializeKeepsTheAgentForTheSameUrlAndMovesToANewOne() throws Exception {
		File f1 = new File(tmp.getRoot(), "a.txt"), f2 = new File(tmp.getRoot(), "b.txt");
		IPSPerf perf = init(f1.toURI().toString());
		IAgent a = perf.getAgent();
		perf.reinitialize(f1.toURI().toString(), null);
		assertSame(a, perf.getAgent());

		perf.reinitialize(f2.toURI().toString(), null);
		assertNotSame(a, perf.getAgent());
		// The length is taken before the send, so the following equality proves that the old file
		// received nothing.
		long before = f1.length();
		perf.newEvent(1, 601, 4).send(null, "after move");
		assertEquals(before, f1.length());
		assertTrue(new String(Files.readAllBytes(f2.toPath())).contains("ExtraData:\tafter move"));

		perf.reinitialize("", null);
		perf.newTransaction(1, 101, 4).start(null, null, null).stop(1, null, null, null);
		assertFalse(new String(Files.readAllBytes(f2.toPath())).contains("TransID:\t101"));
	}
}
