/*
 * Represents one event record that Buffer can hold: set and event IDs, a timestamp, a filter
 * level, a metrics array and free text, keyed by its instance ID. Buffer relies on size,
 * isDroppable, key and clone, while writePPMI emits the record as an XML event element, reading
 * agent fields from the header given to setHeader. Events cannot be merged, so copyFrom always
 * throws.
 */
package com.drarirex.pt.ppm.common;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class EventData
    implements Serializable, IData
{
	static final long serialVersionUID = 1L;
	public final long PSObjVersion = 1;

	// The following are public data members
	public BufferHeaderData m_header;
	public int 		m_nEventSetID;
	public int 		m_nEventID;
	public long 		m_instSelf = -1;
	public long 		m_nTime;
	public int 		m_nFilter;
	public Object[] 	m_oMetrics;
	public String 		m_sExtraData;

	public EventData(int nEventSetID, int nEventID, long time, int nFilter,
	             Object[] oMetrics, String sData, long instId)
	{
		m_nEventSetID = nEventSetID;
		m_nEventID    = nEventID;
		m_nTime       = time;
		m_nFilter     = nFilter;
		m_oMetrics    = oMetrics;
		m_sExtraData  = sData;
		m_instSelf    = instId;
	}

	/**
	 * Approximates bytes as two per character of m_sExtraData plus 36 fixed, then, when metrics
	 * exist, another 36 plus two per character of metric 6. Example: extra text of 10 characters
	 * and a metric 6 of 5 characters gives 20 + 36 + 36 + 10 = 102. A non-null metrics array needs
	 * at least seven entries with a String or null at index 6, or this throws.
	 */
	public int size()
	{
		int size = 0;

		if (m_sExtraData != null)
			size += m_sExtraData.length() * 2;
		
		size += 36;
		
		if (m_oMetrics != null)
		{
			size += 36;
			if (m_oMetrics[6] != null)
				size += ((String)m_oMetrics[6]).length() * 2;
		}
		
		return size;
	}

	public void setHeader(BufferHeaderData header)
	{
		m_header = header;
	}

	/**
	 * Events at filter level 4 or above go to Buffer's droppable list; levels 0 to 3 go to its
	 * kept list.
	 */
	public boolean isDroppable()
	{
		return m_nFilter > 3;
	}

	public String toString()
	{
		String sep = System.getProperty("line.separator");
		if (sep == null)
			sep = "\n";

		StringBuffer buf = new StringBuffer();

		if (m_header != null)
			buf.append(m_header.toString());

		buf.append("EventSetID:\t").append(m_nEventSetID).append(sep)
			.append("EventID:\t").append(m_nEventID).append(sep)
			.append("InstanceID:\t").append(Long.toHexString(m_instSelf)).append(sep)
			.append("Time:\t").append(new Date(m_nTime)).append(sep)
			.append("Filter:\t").append(m_nFilter).append(sep);

		if (m_oMetrics != null)
		{
			for (int i = 0; i < m_oMetrics.length; i++)
			{
				buf.append("Metric").append(i).append("\t").append(m_oMetrics[i]).append(sep);
			}
		}
		buf.append("ExtraData:\t").append(m_sExtraData).append(sep);
		return buf.toString();
	}

	/**
	 * A new Long is made on each call, so Buffer's hash map matches keys by value; in an
	 * aggregating Buffer, a second event with the same instance ID reaches copyFrom and throws.
	 */
	public Object key()
	{
		return new Long(m_instSelf);
	}

	public void copyFrom(IData fromData)
	{
		throw new BufferException("Attempting to merge an Event");
	}

	/**
	 * writePPMI indexes this array directly with m_nFilter, so filter levels must lie between 0
	 * and 6, or an ArrayIndexOutOfBoundsException follows.
	 */
	private static String [] severities = new String [] { "0", "1", "error", "warning", "standard", "verbose", "debug" };

	/** splits any "]]>" so the text cannot end the enclosing CDATA section */
	private static String cdata(String s)
	{
		return s.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * setHeader must be called first, because the agent and process IDs come from m_header. Metric
	 * tags are numbered from 1, so array index 0 becomes idx 1; null entries are left out, and
	 * String metrics are wrapped in CDATA after cdata splits any "]]>".
	 */
	public void writePPMI(PrintWriter os, DateFormat PPMIDate)
	{
		os.print("<event version=\"");
		os.print(1L);
		os.print("\" setID=\"");
		os.print(m_nEventSetID);
		os.println("\" eventID=\""+m_nEventID+"\">");
		os.print("<agentID>");
		os.print(m_header.m_nID);
		os.println("</agentID>");
		os.print("<timeStamp>");
		os.print(PPMIDate.format(new Date(m_nTime)));
		os.println("</timeStamp>");
		os.print("<processID>");
		os.print(m_header.m_pid);
		os.println("</processID>");
		os.print("<instanceID type=\"self\">");
		os.print(m_instSelf);
		os.println("</instanceID>");
		os.print("<severity>");
		os.print(severities[m_nFilter]);
		os.println("</severity>");
		os.print("<detail><![CDATA[");
		os.print(m_sExtraData != null ? cdata(m_sExtraData) : "");
		os.println("]]></detail>");

		if (m_oMetrics != null)																		  
		{
			for (int i = 0; i < m_oMetrics.length; i++)
			{
				if (m_oMetrics[i] != null)
				{
					os.print("<metric idx=\"");
					os.print(i+1);
					os.print("\">");
					if (m_oMetrics[i] instanceof String)
						os.print("<![CDATA[");
					os.print(m_oMetrics[i] instanceof String ? cdata((String)m_oMetrics[i]) : m_oMetrics[i]);
					if (m_oMetrics[i] instanceof String)
						os.print("]]>");
					os.println("</metric>");
				}
			}
	    }
		os.println("</event>");
	}

	public Object carpKey()
	{
		return new Long(m_instSelf);
	}

	public Object clone()
	{
		EventData res;

		try
		{ 
			res = (EventData)super.clone();
		}
		catch (CloneNotSupportedException x)
		{
			throw new BufferException(x.getMessage());
		}

		// super.clone is shallow, so the metrics array is copied to let the clone's entries be
		// replaced without touching the original; the entry objects and the header stay shared.
		res.m_oMetrics = m_oMetrics == null ? null : m_oMetrics.clone();

		return res;
	}
}
