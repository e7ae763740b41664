package com.drarirex.pt.ppm.agent;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drarirex.pt.ppm.api.IPSPerfTest;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;
import com.drarirex.pt.ppm.common.ConfigState;

/**
 * The file monitor writes to a.txt in a per-test folder, so every test starts with an empty file.
 */
public class AgentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a file agent, registered as the monitor would register it: id 9, prefix 3, system SYS */
	Agent agent(ConfigState c) {
		// The agent is built unregistered; register() then supplies id 9, prefix 3 and system SYS.
		Agent a = new Agent(new File(tmp.getRoot(), "a.txt").toURI().toString(), "GUID", "DB", "8.50", 1, "WEBSERVER", false, "1", "h:80:443", "-1", "/d", 0, IPSPerfTest.LOG, null, null, null, null);
		a.register(c, 9, 3, "SYS");
		return a;
	}

	@After
	public void clearStack() {
		// The correlator stack outlives a single test, so it is cleared to keep one test's
		// leftovers out of the next one's correlator assertions.
		CorrelatorStack.get().clear();
	}

	@Test
	public void samplingMasksOnlyUnsampledRequestsOfSampleableFilters() {
		ConfigState c = new ConfigState();
		c.m_nSamplingRate = 2;
		Agent a = agent(c);
		// With flags 0 the request counts as unsampled: a filter carrying 0x10 (here 0x14) gets a
		// dummy instance, while filter 4 without that bit is still recorded.
		a.setCorrelator(null, 0, "OP", null);
		assertTrue(a.newTransaction(1, 101, 0x14).start(null, null, null) instanceof DummyTransInst);
		IPSPerfTransInst t = a.newTransaction(1, 101, 4).start(null, null, null);
		assertTrue(t instanceof TransInst);
		t.stop(1, null, null, null);
		a.unsetCorrelator();

		// Flag 0x10 marks the request as sampled, so the 0x14 transaction is recorded this time.
		a.setCorrelator(null, 0x10, "OP", null);
		t = a.newTransaction(1, 101, 0x14).start(null, null, null);
		Correlator corr = new Correlator(t.getCorrelator(), "");
		// The upper 32 bits of instSelf hold the prefix given to register(), here 3.
		assertEquals(3, corr.getInstSelf() >>> 32);
		assertEquals("SYS", corr.getMonitorSystemID());
		t.stop(1, null, null, null);
	}

	@Test
	public void correlatorRules() {
		Agent a = agent(new ConfigState());
		// a correlator of another monitor system is replaced by a fresh one of this system
		a.setCorrelator("6|1|5|0|5|OP|trace|OTHER", 0, null, null);
		// The replacement has zero ids, operation _unknown_ and a single space as trace name, but
		// this agent's system id.
		assertEquals("0|0|0|0|0|_unknown_|" + " " + "|SYS", Agent.getCurrentCorrelator().toString());
		// the stack never nests through setCorrelator
		a.setCorrelator("6|1|5|0|5|OP|trace|SYS", 0, null, null);
		// Still the fresh correlator with instance 0: a second setCorrelator without
		// unsetCorrelator does not replace it.
		assertEquals(0, Agent.getCurrentCorrelator().getInstSelf());
		a.unsetCorrelator();

		// the correlator's own filter mask (6) overrides the configured one (4)
		a.setCorrelator("6|1|5|0|5|OP|trace|SYS", 0, null, null);
		assertFalse(a.isMasked(6));
		IPSPerfTransInst outer = a.newTransaction(1, 101, 6).start(null, null, null);
		IPSPerfTransInst inner = a.newTransaction(1, 115, 6).start(null, null, null);
		// The top instance comes from the correlator string (5), not from the outer transaction.
		assertEquals(5, new Correlator(inner.getCorrelator(), "").getInstTop());
		// stopping out of order leaves the stack as it was
		outer.stop(1, null, null, null);
		assertEquals(inner.getCorrelator(), Agent.getCurrentCorrelator().toString());
		inner.stop(1, null, null, null);
		// A second stop of the same instance is tolerated and brings the current correlator back
		// to instance 5.
		outer.stop(1, null, null, null);
		assertEquals(5, Agent.getCurrentCorrelator().getInstSelf());
		a.unsetCorrelator();
		// The extra unsetCorrelator, with nothing left to pop, must not throw.
		a.unsetCorrelator();
		a.setCorrelator(null, 0, null, null);
		// Without a correlator's own mask the configured filter applies again and masks level 6.
		assertTrue(a.isMasked(6));
	}
}
