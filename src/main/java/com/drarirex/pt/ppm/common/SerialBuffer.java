/*
 * Serializable pairing of a buffer header with a list of data items, both stored exactly as passed
 * to the constructor.
 */
package com.drarirex.pt.ppm.common;

import java.io.Serializable;
import java.util.List;

public class SerialBuffer implements Serializable
{
	static final long serialVersionUID = 1;

	public final long PSObjVersion = 1;

	public SerialBuffer( BufferHeaderData header, List data )
	{
		m_bufHead = header;
		m_data = data;
	}
	public BufferHeaderData m_bufHead;
	public List m_data;
}
