/*
 * Plain holder of GUID, database name and tools release strings, all initially null.
 */
package com.drarirex.pt.ppm.common;

public class SystemInfo
{
	public String m_sGUID = null;
	public String m_sDBName = null;
	public String m_sToolsRel = null;
}
