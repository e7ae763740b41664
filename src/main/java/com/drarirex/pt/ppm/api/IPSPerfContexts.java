package com.drarirex.pt.ppm.api;

import com.drarirex.pt.ppm.agent.TransInternal;

/**
 * The 3 context slots of a transaction, each a context id and its value.
 */
public class IPSPerfContexts {
	private static final int NUM_CONTEXTS = 3;

	private TransInternal m_owner;
	private int[] m_nIDs = new int[NUM_CONTEXTS];
	private String[] m_sContexts = new String[NUM_CONTEXTS];

	public IPSPerfContexts(TransInternal owner) {
		m_owner = owner;
	}

	/**
	 * idx runs from 0 to 2. Unset slots keep id 0 and a null value.
	 */
	public void set(int idx, int contextId, String value) {
		m_nIDs[idx] = contextId;
		m_sContexts[idx] = value;
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public int[] getIDs() {
		return m_nIDs;
	}

	public String[] getContexts() {
		return m_sContexts;
	}
}
