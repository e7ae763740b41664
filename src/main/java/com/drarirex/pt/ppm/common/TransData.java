/*
 * Transaction record handled as IData, carrying set and transaction ids, an action code, start and
 * last timestamps, instance ids linking it to its parent and top transaction, context id/value
 * arrays, metrics and extra detail. key() identifies a record by its own instance id and carpKey()
 * by its top instance id. copyFrom merges a later record for the same instance into this one,
 * turning a start followed by a stop into an atomic action. size() estimates memory use, while
 * toString() and writePPMI() render the record as labelled text lines and as a transaction XML
 * element.
 */
package com.drarirex.pt.ppm.common;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class TransData implements IData
{
	/**
	 * Leaves every field at its Java default; only subclasses and same-package code can call it.
	 */
	protected TransData()
	{
	}
	/**
	 * The arrays are stored by reference, not copied, so changes the caller makes to them
	 * afterwards show up in this record.
	 */
	public TransData( int nTransSetID, int nTransID, int nSeq, int nAction,
					  long nStartTime, long nLastTime, int nTimeout,
					  String sOPRID, String sTraceName, int[] nContextIDs,
					  String[] sContexts, Object[] oMetrics, String sData,
					  int nStatus, long nInstSelf, long nInstParent, long nInstTop )
	{
		m_nTransSetID = nTransSetID;
		m_nTransID = nTransID;
		m_nSequence = nSeq;
		m_action = nAction;
		m_nStartTime = nStartTime;
		m_nLastTime = nLastTime;
		m_nTimeout = nTimeout;
		m_sOPRID = sOPRID;
		m_sTraceName = sTraceName;
		m_nContextIDs = nContextIDs;
		m_sContexts = sContexts;
		m_oMetrics = oMetrics;
		m_sExtraData = sData;
		m_nStatus = nStatus;
		m_nInstSelf = nInstSelf;
		m_nInstParent = nInstParent;
		m_nInstTop = nInstTop;
	}

	public Object key()
	{
		// The boxed key is built on the first call and cached in a transient field, so it starts
		// null again after deserialization and is rebuilt then; a change to m_nInstSelf after the
		// first call is not reflected.
		if( null == m_key )
			m_key = new Long( m_nInstSelf );
		return m_key;
	}

	// Estimated size in bytes of this record
	public int size()
	{
		// The estimate counts 4 bytes per context id, a flat 72 bytes, 2 bytes per character of
		// each string, and 36 bytes plus slot 6's text when metrics exist. For example, 3 context
		// ids with null context strings and a 10-character operator id give 12 + 72 + 20 = 104.
		int size = 0;

		if( null != m_nContextIDs )
			size = m_nContextIDs.length * 4;
		size += 72;
		if( null != m_sExtraData )
			size += m_sExtraData.length() * 2;
		if( null != m_sOPRID )
			size += m_sOPRID.length() * 2;
		if( null != m_sTraceName )
			size += m_sTraceName.length() * 2;
		if( null != m_sContexts )
		{
			for( int i = 0; i < m_sContexts.length; ++i )
			{
				if( null != m_sContexts[i] )
					size += m_sContexts[i].length() * 2;
			}
		}
		if( null != m_oMetrics )
		{
			size += 36;
			// Slot 6 is cast to String, so when metrics are present the array needs at least seven
			// entries, with a String or null in that slot.
			if( null != m_oMetrics[6] )
				size += ((String)m_oMetrics[6]).length() * 2;
		}
		return size;
	}

	public boolean isDroppable()
    {
		// Every record reports itself as droppable.
		return true;
	}

	public void setHeader( BufferHeaderData header )
	{
		m_header = header;
	}

	public void copyFrom( IData fromData )
    {
		// fromData must be a TransData, or the cast throws ClassCastException. The set,
		// transaction and instance ids, timeout, operator id and trace name stay as they are; only
		// the fields below come from fromData.
		TransData d = (TransData)fromData;
		m_header = d.m_header;
		m_nSequence = d.m_nSequence;
		// a start followed by a stop collapses into an atomic action
		if( m_action == 0 )
			m_mayBeAtomic = true;
		// Once this record has been seen with action 0, m_mayBeAtomic stays set, so a later merge
		// carrying action 2 yields 3. For example, start(0) merged with update(1) and then stop(2)
		// ends as 3, but update(1) merged with stop(2) stays 2.
		if( m_mayBeAtomic && d.m_action == 2 )
			m_action = 3;
		else
			m_action = d.m_action;
		m_nStartTime = d.m_nStartTime;
		m_nLastTime = d.m_nLastTime;
		// Each array follows the source: a null source clears it, a missing local array receives a
		// clone, and an existing one is overwritten in place over its own length.
		if( null == d.m_nContextIDs )
			m_nContextIDs = null;
		else if( null == m_nContextIDs )
			m_nContextIDs = d.m_nContextIDs.clone();
		else
			System.arraycopy( d.m_nContextIDs, 0, m_nContextIDs, 0, m_nContextIDs.length );
		if( null == d.m_sContexts )
			m_sContexts = null;
		else if( null == m_sContexts )
			m_sContexts = d.m_sContexts.clone();
		else
			System.arraycopy( d.m_sContexts, 0, m_sContexts, 0, m_sContexts.length );
		if( null == d.m_oMetrics )
			m_oMetrics = null;
		else if( null == m_oMetrics )
			m_oMetrics = d.m_oMetrics.clone();
		else
			System.arraycopy( d.m_oMetrics, 0, m_oMetrics, 0, m_oMetrics.length );

		// Extra data is replaced only when the source has some, so a null in a later record keeps
		// the earlier detail.
		if( null != d.m_sExtraData )
			m_sExtraData = d.m_sExtraData;
		m_nStatus = d.m_nStatus;
	}

	public String toString()
	{
		String sep = System.getProperty( "line.separator" );
		// Falls back to a newline when the line.separator property is unset.
		if( sep == null )
			sep = "\n";
		StringBuffer buf = new StringBuffer();
		if( null != m_header )
			buf.append( m_header.toString() );
		// m_action indexes actionNames, so it must lie between 0 and 3. Instance ids print in hex
		// and times as Date strings.
		buf.append( "SetID:\t" ).append( m_nTransSetID ).append( sep )
		   .append( "TransID:\t" ).append( m_nTransID ).append( sep )
		   .append( "Action:\t" ).append( actionNames[m_action] ).append( sep )
		   .append( "Status:\t" ).append( m_nStatus ).append( sep )
		   .append( "SeqNo:\t" ).append( m_nSequence ).append( sep )
		   .append( "TopInstance:\t" ).append( Long.toHexString( m_nInstTop ) ).append( sep )
		   .append( "ParentInstance:\t" ).append( Long.toHexString( m_nInstParent ) ).append( sep )
		   .append( "SelfInstance:\t" ).append( Long.toHexString( m_nInstSelf ) ).append( sep )
		   .append( "StartTime:\t" ).append( new Date( m_nStartTime ) ).append( sep )
		   .append( "LastTime:\t" ).append( new Date( m_nLastTime ) ).append( sep );
		buf.append( "OperID:\t" ).append( m_sOPRID ).append( sep );
		buf.append( "TraceName:\t" ).append( m_sTraceName ).append( sep );
		// Context ids and values are paired by index, so the two arrays are expected to line up.
		if( null != m_nContextIDs )
		{
			for( int i = 0; i < m_nContextIDs.length; ++i )
			{
				buf.append( "Context" ).append( i ).append( "\tID:\t" ).append( m_nContextIDs[i] )
				   .append( "\tValue:\t" ).append( m_sContexts[i] ).append( sep );
			}
		}
		if( null != m_oMetrics )
		{
			for( int i = 0; i < m_oMetrics.length; ++i )
			{
				buf.append( "Metric" ).append( i ).append( "\t" ).append( m_oMetrics[i] ).append( sep );
			}
		}
		buf.append( "ExtraData:\t" ).append( m_sExtraData ).append( sep );
		return buf.toString();
	}

	private static String[] actionNames = {
		"start",
		"update",
		"stop",
		"atomic"
	};
	private static String[] statusNames = {
		"not done",
		"good",
		"abort",
		"failed",
		"unknown",
		"timeout"
	};

	public void writePPMI( PrintWriter os, DateFormat PPMIDate )
	{
		// The agent id and process id come from m_header, so a header must already be set through
		// setHeader or copyFrom. Timestamps are formatted with the caller's DateFormat.
		os.print( "<transaction version=\"" ); os.print( PSObjVersion );
			os.print( "\" setID=\"" ); os.print( m_nTransSetID );
			os.println( "\" transID=\"" + m_nTransID + "\">" );
			os.print( "<action>" ); os.print( actionNames[m_action] ); os.println( "</action>" );
			os.print( "<agentID>" ); os.print( m_header.m_nID ); os.println( "</agentID>" );
			os.print( "<startTimeStamp>" ); os.print( PPMIDate.format( new Date( m_nStartTime ) ) );
				os.println( "</startTimeStamp>" );
			os.print( "<lastTimeStamp>" ); os.print( PPMIDate.format( new Date( m_nLastTime ) ) );
				os.println( "</lastTimeStamp>" );
			os.print( "<timeout>" ); os.print( m_nTimeout ); os.println( "</timeout>" );
			os.print( "<operID>" ); os.print( (m_sOPRID != null) ? m_sOPRID : "" );
				os.println( "</operID>" );
			os.print( "<traceName>" ); os.print( (m_sTraceName != null) ? m_sTraceName : "" );
				os.println( "</traceName>" );
			os.print( "<processID>" ); os.print( m_header.m_pid );
				os.println( "</processID>" );
			os.print( "<transactionInstanceID type=\"self\">" ); os.print( m_nInstSelf );
				os.println( "</transactionInstanceID>" );
			os.print( "<transactionInstanceID type=\"parent\">" ); os.print( m_nInstParent );
				os.println( "</transactionInstanceID>" );
			os.print( "<transactionInstanceID type=\"top\">" ); os.print( m_nInstTop );
				os.println( "</transactionInstanceID>" );
			os.print( "<sequence>" ); os.print( m_nSequence ); os.println( "</sequence>" );
			// Contexts with a null value are skipped. idx is one-based, so slot 0 is written as
			// idx="1", with its id taken from the same slot of m_nContextIDs.
			if( null != m_sContexts )
			{
				for( int i = 0; i < m_sContexts.length; ++i )
				{
					if( null != m_sContexts[i] )
					{
						os.print( "<context idx=\"" );
							os.print( i + 1 );
							os.print( "\" id=\"" );
							os.print( m_nContextIDs[i] );
							// CDATA wrapping keeps characters such as < and & in the value from
							// being parsed as markup.
							os.print( "\"><![CDATA[" );
							os.print( m_sContexts[i] );
							os.println( "]]></context>" );
					}
				}
			}
			os.print( "<detail><![CDATA[" );
				os.print( (m_sExtraData != null) ? m_sExtraData : "" );
				os.println( "]]></detail>" );
			if( null != m_oMetrics )
			{
				for( int i = 0; i < m_oMetrics.length; ++i )
				{
					// Null metrics are skipped. String metrics are wrapped in CDATA, and other
					// objects are written through their string form.
					if( null != m_oMetrics[i] )
					{
						os.print( "<metric idx=\"" ); os.print( i + 1 ); os.print( "\">" );
							if( m_oMetrics[i] instanceof String )
								os.print( "<![CDATA[" );
							os.print( m_oMetrics[i] );
							if( m_oMetrics[i] instanceof String )
								os.print( "]]>" );
							os.println( "</metric>" );
						}
				}
			}
			// m_nStatus indexes statusNames, so it must lie between 0 and 5.
			os.print( "<status>" ); os.print( statusNames[m_nStatus] ); os.println( "</status>" );
		os.println( "</transaction>" );
	}

	public Object carpKey()
	{
		// Groups records by top-level instance id; unlike key(), this builds a new Long on every
		// call.
		return new Long( m_nInstTop );
	}

	/**
	 * Set during copyFrom, and false again after deserialization because the field is transient.
	 */
	transient boolean m_mayBeAtomic = false;
	transient Long m_key = null;

	public Object clone()
	{
		TransData res;

		try
		{
			// super.clone() copies all fields shallowly, including the header and cached key. A
			// CloneNotSupportedException is rethrown as BufferException with the same message.
			res = (TransData) super.clone();
		}
		catch( CloneNotSupportedException x )
		{
			throw new BufferException( x.getMessage() );
		}
		// The three arrays are cloned so a later copyFrom into either object overwrites its own
		// arrays, not shared ones. The elements themselves are still shared.
		res.m_nContextIDs = m_nContextIDs == null ? null : m_nContextIDs.clone();
		res.m_sContexts = m_sContexts == null ? null : m_sContexts.clone();
		res.m_oMetrics = m_oMetrics == null ? null : m_oMetrics.clone();

		return res;
	}

	static final long serialVersionUID = 1;

	public final long PSObjVersion = 1;

	public BufferHeaderData m_header;
	public int m_nTransSetID;
	public int m_nTransID;
	public int m_nSequence;
	public long m_nInstSelf;
	public long m_nInstParent;
	public long m_nInstTop;
	public int m_action;
	public long m_nStartTime;
	public long m_nLastTime;
	public int m_nTimeout;
	public String m_sOPRID;
	public String m_sTraceName;
	public int[] m_nContextIDs;
	public String[] m_sContexts;
	public Object[] m_oMetrics;
	public String m_sExtraData;
	public int m_nStatus;
}
