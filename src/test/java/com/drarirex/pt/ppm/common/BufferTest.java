/*
 * Checks how Buffer merges and drops records, using minimal TransData and EventData whose only
 * varying fields are the instance ID and either the action or the filter level.
 */
package com.drarirex.pt.ppm.common;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class BufferTest {
	static TransData trans(long inst, int action) {
		return new TransData(1, 101, 0, action, 0, 0, 0, null, null, null, null, null, null, 1, inst, 0, inst);
	}

	static EventData event(long inst, int filter) {
		return new EventData(1, 900, 0, filter, null, null, inst);
	}

	@Test
	public void startAndStopOfOneInstanceBecomeOneAtomicRecord() {
		Buffer b = new Buffer(true, 10000);
		b.add(trans(7, 0));
		b.add(trans(8, 0));
		// The stop of instance 7 merges into its pending start, so flip returns it first with
		// action 3, then instance 8's start with action 0, and afterwards the buffer is empty.
		b.add(trans(7, 2));
		List l = b.flip();
		assertEquals(2, l.size());
		assertEquals(3, ((TransData) l.get(0)).m_action);
		assertEquals(0, ((TransData) l.get(1)).m_action);
		assertEquals(0, b.count());
	}

	@Test
	public void whenFullTheOldestDroppableRecordsGoFirst() {
		Buffer b = new Buffer(true, 100); // each record here counts 36 bytes
		assertEquals(0, b.add(event(1, 3)));
		assertEquals(0, b.add(event(2, 4)));
		// At 36 bytes each, two records fit in 100; the third add drops the oldest level-4 event
		// (2) and returns 1, then event 4 drops event 3, so the level-3 event 1 survives and the
		// dropped count is 2.
		assertEquals(1, b.add(event(3, 4)));
		assertEquals(1, b.add(event(4, 3)));
		List l = b.flip();
		assertEquals(2, b.getDropped());
		assertEquals(2, l.size());
		assertEquals(1, ((EventData) l.get(0)).m_instSelf);
		assertEquals(4, ((EventData) l.get(1)).m_instSelf);
	}
}
