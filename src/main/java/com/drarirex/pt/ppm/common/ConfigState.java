/*
 * Carries an agent's settings as public fields with defaults: filter level, maximum buffer size,
 * the send, heartbeat and sample intervals, the user trace flag, and the sampling rate and filter.
 * Two states are compared field by field.
 */
package com.drarirex.pt.ppm.common;

import java.io.Serializable;

public class ConfigState
    implements Serializable
{
	static final long serialVersionUID = 1L;
	public final long PSObjVersion = 1;

	/**
	 * Constructor for ConfigState
	 */
	public ConfigState()
	{
	}

	/**
	 * All eight setting fields are compared and PSObjVersion is ignored; any subclass instance
	 * also passes the instanceof check.
	 */
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof ConfigState))
			return false;

		ConfigState c = (ConfigState)o;

		return
	        m_nFilter 			== c.m_nFilter		&&
	        m_nMaxBufferSize 	== c.m_nMaxBufferSize &&
	        m_nBufferSendInterval 	== c.m_nBufferSendInterval &&
	        m_nHeartbeatInterval 	== c.m_nHeartbeatInterval && 
	        m_nSampleInterval == c.m_nSampleInterval &&
	        m_bUserTrace == c.m_bUserTrace && m_nSamplingFilter ==c.m_nSamplingFilter && 
	        m_nSamplingRate == c.m_nSamplingRate;
	}

	public int 		m_nFilter 		= 4;
	public int 		m_nMaxBufferSize 	= 100000;
	public int 		m_nBufferSendInterval 	= 1000;
	public int 		m_nHeartbeatInterval 	= 60000;
	public int 		m_nSampleInterval= 60000;
	public boolean 		m_bUserTrace 	= false;
	public int           	  m_nSamplingRate = 0;
	public int              m_nSamplingFilter = 0;
};
