package com.drarirex.pt.ppm.agent;

import java.util.StringTokenizer;

/** 
 * Correlation string, used to track tree-structured interactions among components.
 * The CorrelatorData is a '|' separated string of the following fields.
 *    1. filters at the time the correlator was created
 *    2. whether this traversal through the instrumentation is sampled or not
 *    3. the instance_id of this transaction instance
 *    4. the instance_id of the parent transaction instance
 *    5. the instance_id of the top-level transaction instance
 *    6. the operator id initiating the top-level transaction
 *    7. performance tracename
 *    8. monitor system id
 */
public class Correlator {
    /**
     * Ids of the top-level, own and parent instances. Zero in all three marks a "null" correlator
     * (see isDummy).
     */
    private long m_instTop;
    private long m_instSelf;
    private long m_instParent;
    private String m_operId;
    private String m_traceName;
    private String m_sMonitorSystemID;
    private int m_nFilterMask;
    private boolean m_bOnStack;
    private boolean m_bSample;

    private final static String DELIM = "|";

    public Correlator(long instSelf, String monitorSystemID) {
        // With no parent, an instance is its own top-level instance until setParent or setInstTop
        // changes it.
        m_instTop = m_instSelf = instSelf;
        m_instParent = 0;
        m_operId = "_unknown_";
        // A single space keeps this field non-empty. StringTokenizer skips empty fields, so an
        // empty trace name would shift every later field when toString output is parsed back.
        m_traceName = " ";
        m_nFilterMask = 0;
        m_bOnStack = false;
        m_bSample = false;
        m_sMonitorSystemID = monitorSystemID;
    }

    public Correlator(String sCorr, String monitorSystemID) {
        // A null or empty string gives an all-zero correlator, which isDummy reports as true.
        if ((sCorr == null) || (sCorr.length() <= 0)) {
        	m_instTop = 0;
        	m_instSelf = 0;
        	m_instParent = 0;
        	m_operId = "_unknown_";
        	m_traceName = " ";
	        m_nFilterMask = 0;
	        m_bOnStack = false;
	        m_bSample = false;
	        m_sMonitorSystemID = monitorSystemID;
        } else {	        
	        StringTokenizer st = new StringTokenizer(sCorr, DELIM);
	        // Fields are read by position. Fewer than seven tokens throws NoSuchElementException,
	        // and a non-numeric id throws NumberFormatException; neither is caught here.
	        m_nFilterMask = Integer.parseInt(st.nextToken());
	        // Only the value 1 counts as sampled; any other integer reads as not sampled.
	        m_bSample = Integer.parseInt(st.nextToken()) == 1;
	        m_instSelf = Long.parseLong(st.nextToken());
	        m_instParent = Long.parseLong(st.nextToken());        
	        m_instTop = Long.parseLong(st.nextToken());
	        /* At least this many tokens are required */
	        m_operId = st.nextToken();                      // token index 5
	        m_traceName = st.nextToken();                   // token index 6
	        if (st.hasMoreTokens()) {
	        	m_sMonitorSystemID = st.nextToken();            // token index 7
	        } else {
	        	// The eighth field is optional, so strings without a monitor system id still
	        	// parse.
	        	m_sMonitorSystemID = "";
	        }
        }
    }

    public void setParent(Correlator parent) {
        // A parent with a zero top id leaves this correlator's top and parent ids unchanged, but
        // mask, sampling, operator and trace name are still copied. The monitor system id is never
        // inherited.
        if (parent.m_instTop != 0) {
            m_instTop = parent.m_instTop;
            m_instParent = parent.m_instSelf;
        }
        m_nFilterMask = parent.m_nFilterMask;
        m_bSample = parent.m_bSample;
        m_operId = parent.m_operId;
        m_traceName = parent.m_traceName;
    }

    public boolean isOnStack() { return m_bOnStack; }
    public void setOnStack(boolean b) { m_bOnStack = b; }

    /** Any incoming correlator with all 0 values is a "null" correlator */
    public boolean isDummy() {
    	return ( (0l == m_instTop) && (0l == m_instSelf) && (0l == m_instParent) );
    }
    
    public String toString() {
            // Produces the form the string constructor parses, e.g. mask 0, sampled, self 42,
            // parent 7, top 3, defaults, monitor "MS1" gives "0|1|42|7|3|_unknown_| |MS1".
            return "" + m_nFilterMask + DELIM + (m_bSample ? '1' : '0') + DELIM + m_instSelf + DELIM
                    + m_instParent + DELIM + m_instTop + DELIM
                    + m_operId + DELIM + m_traceName + DELIM + m_sMonitorSystemID;
    }
    
    public long getInstSelf() { return m_instSelf; }
    public long getInstParent() { return m_instParent; }
    public long getInstTop() { return m_instTop; }
    public int getFilterMask() { return m_nFilterMask; }
    public boolean isSampled() { return m_bSample; }
    public String getOperId() { return m_operId; }
    public String getTraceName() { return m_traceName; }
    public String getMonitorSystemID() { return m_sMonitorSystemID; }
    public void setInstTop(long t) { m_instTop = t; }
    public void setInstParent(long t) { m_instParent = t; }
    public void setFilterMask(int nFilterMask) { m_nFilterMask = nFilterMask; }
    public void setSampled(boolean b) { m_bSample = b; }
    public void setOperId(String sOperId) { m_operId = sOperId; }
    public void setTraceName(String sTraceName) { m_traceName = sTraceName; }
}
