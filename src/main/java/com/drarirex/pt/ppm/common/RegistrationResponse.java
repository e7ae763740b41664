/*
 * Serializable holder for an id, a prefix, a monitor system id and a ConfigState, all public
 * fields.
 */
package com.drarirex.pt.ppm.common;

import java.io.Serializable;

public class RegistrationResponse implements Serializable
{
	static final long serialVersionUID = 1;

	public final long PSObjVersion = 1;

	public long m_nID;
	public int m_nPrefix;
	public String m_sMonitorSystemID;
	public ConfigState m_config;
}
