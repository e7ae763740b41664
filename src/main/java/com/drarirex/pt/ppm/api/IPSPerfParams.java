/*
 * Holds up to 7 metric values by slot, boxed as Double for gauges and Long for counters and
 * numerics; an index outside 0 to 6 throws.
 */
package com.drarirex.pt.ppm.api;

import com.drarirex.pt.ppm.agent.TransInternal;

/**
 * The 7 metric slots sent with a transaction or event. Slot 6 holds the string metric.
 */
public class IPSPerfParams {
	private static final int NUM_METRICS = 7;

	private TransInternal m_owner;
	private Object[] m_oMetrics = new Object[NUM_METRICS];

	public IPSPerfParams(TransInternal owner) {
		m_owner = owner;
	}

	public void setGauge(int idx, double value) {
		m_oMetrics[idx] = new Double(value);
	}

	public void setCounter(int idx, long value) {
		m_oMetrics[idx] = new Long(value);
	}

	public void setNumeric(int idx, long value) {
		m_oMetrics[idx] = new Long(value);
	}

	public void setString(int idx, String value) {
		m_oMetrics[idx] = value;
	}

	/**
	 * Returns the backing array, so later setter calls change what a caller already holds.
	 */
	public Object[] getMetrics() {
		return m_oMetrics;
	}
}
