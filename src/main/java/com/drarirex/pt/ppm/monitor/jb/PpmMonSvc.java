/*
 * Carries one PerfMon request and reply over a NetSession. The message command fixed in the
 * constructor decides what serializeRequest writes after the command int and which result fields
 * deserializeReply fills. Callers set the inputs the command needs, call requestService, then read
 * the matching result field, which stays at its initial value for every other command. The request
 * buffer size is remembered across all instances in the static lastSize.
 */
package com.drarirex.pt.ppm.monitor.jb;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.PPMConsoleInfo;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.SystemInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class PpmMonSvc extends NetReqRepSvc implements Serializable
{
    private static final String PPMMONSVC = "PpmMonSvc";
    private static final String PPMMONSVC_STREAM = PPMMONSVC;
    /**
     * These values go on the wire as the first int of each request and also index
     * ServiceNameStrings, so the two must stay in the same order.
     */
    public static final int MSG_GET_AGENTID            = 0;
    public static final int MSG_GET_UNIQUE_PREFIX      = 1;
    public static final int MSG_GET_AGENT_STATUS       = 2;
    public static final int MSG_GET_MONITOR_URL        = 3;
    public static final int MSG_GET_MONITOR_URL_LIST   = 4;
    public static final int MSG_GET_PPMI_URL           = 5;
    public static final int MSG_GET_SYSTEM_INFO        = 6;
    public static final int MSG_GET_REGISTERED_AGENTS  = 7;
    public static final int MSG_GET_METRIC_DEFNS       = 8;
    public static final int MSG_GET_CONTEXT_DEFNS      = 9;
    public static final int MSG_GET_TRANS_DEFNS        = 10;
    public static final int MSG_GET_EVENT_DEFNS        = 11;    
    public static final int MSG_CHECK_PPMICLIENT_PERMS = 12;
    public static final int MSG_GET_PPMCONSOLESETTINGS = 13;    
    // indexed by message command
    static final String[] ServiceNameStrings = {"GetAgentID", "GetUniquePrefix",
        "GetAgentStatus", "GetMonitorUrl", "GetMonitorUrlList", "GetPPMIUrl", "GetSystemInfo", 
        "GetRegisteredAgents", "GetMetricDefns", "GetContextDefns", "GetTransDefns", 
        "GetEventDefns", "CheckPPMIClientPerms", "GetPPMConsoleInfo"};
    private NetSession m_session = null;
    private int m_msgCmd = -1;
    /**
     * Static and shared by all instances. The next request buffer is allocated at twice the size
     * of the previous request, and never from less than 1024.
     */
    static int lastSize = 1024;
    /**
     * Must be set through setRegistrationInfo before a MSG_GET_AGENTID request, since that case
     * reads every field of it.
     */
    private RegistrationInfo m_regInfo = null;

    /**
     * Input and result fields that PPMDBInterface, in the same package, reads and writes directly;
     * each command uses only some of them.
     */
    long                  m_nAgentID = -1;
    int                   m_nPrefix = -1;
    int                   m_nMax = -1;
    ConfigState           m_config = null;
    List                  m_sMonitorUrlList = null;
    String                m_sPPMIUrl = null;
    SystemInfo            m_systemInfo = null;
    PPMConsoleInfo        m_ppmconsoleinfo = null;
    /**
     * m_objNum is written as the count ahead of the ids in m_objectDescr, and it need not equal
     * the number of ids.
     */
    int                   m_objNum = 0;
	Collection            m_objectDescr = null;
	Collection            m_objectResult = null;
    String                m_user = null;
    String                m_pwd = null;
    String                m_authToken = null;
    
    
    public PpmMonSvc( NetSession session, int msgCmd, IPSPerf perf) throws IOException {
        super(session, PPMMONSVC_STREAM, perf, null);
        m_session = session;
        m_msgCmd = msgCmd;
    }

    public void setRegistrationInfo( RegistrationInfo info )
    {
        m_regInfo = info;
    }
    
    public void serializeRequest() throws IOException 
    {
        // The inherited request part is serialized before this stream is created.
        super.serializeRequest();

        // With lastSize at 1024 the buffer starts at 2048, and after a 3000-byte request the next
        // buffer starts at 6000.
        WriteStream stream = this.createWriteStream(PPMMONSVC, (lastSize * 2));
        stream.putInt(m_msgCmd);   
        switch (m_msgCmd)
        {
            case MSG_GET_AGENTID:
               // Seven strings are written, then two ints, the last of which encodes the
               // domain-agent flag as 1 or 0.
               stream.putString( m_regInfo.m_agentType );
               stream.putString( m_regInfo.m_hostport);
               stream.putString( m_regInfo.m_instance);
               stream.putString( m_regInfo.m_toolsRelease);
               stream.putString( m_regInfo.m_SystemID);
               stream.putString( m_regInfo.m_dbName);
               stream.putString( m_regInfo.m_serverDir);
               stream.putInt( m_regInfo.m_domainType);
               stream.putInt( m_regInfo.m_domainAgent ? 1 : 0 );
               break;
            case MSG_GET_AGENT_STATUS:
                // The agent id is narrowed to int, keeping its low 32 bits.
                stream.putInt( (int)m_nAgentID );
                break;
            case MSG_GET_REGISTERED_AGENTS:
            case MSG_GET_METRIC_DEFNS:
            case MSG_GET_EVENT_DEFNS:
            case MSG_GET_TRANS_DEFNS:
            case MSG_GET_CONTEXT_DEFNS:
            	stream.putInt(m_objNum);
            	for (Iterator i = m_objectDescr.iterator(); i.hasNext();)
            	{
            		// Each element is cast to Integer and unboxed, so an element of any other type
            		// raises ClassCastException before this stream is committed.
            		stream.putInt((Integer)i.next());
            	}
            break;
            
            case MSG_CHECK_PPMICLIENT_PERMS:
                stream.putString( m_user );
                stream.putString( m_pwd );
                break;
            default:
                break;                
        }
        
        stream.commitToParent();

        // A request smaller than 1024 bytes resets the shared size to 1024, so a 500-byte request
        // leaves the next buffer at 2048.
        lastSize = stream.getSize();
        if ( lastSize < 1024 )
        {
        	lastSize = 1024;
        }
        stream.commitToParent();
    }
    
    public void deserializeReply() throws IOException
    {
        // Only the fields belonging to m_msgCmd are read. Commands without a case here, such as
        // MSG_GET_MONITOR_URL, leave every result field unchanged.
        ReadStream stream = getFirstStream(PPMMONSVC);
                
        switch( m_msgCmd )
        {
            case MSG_GET_AGENTID:
                m_nAgentID = stream.getInt();
                break;
            case MSG_GET_UNIQUE_PREFIX:
                m_nPrefix = stream.getInt();
                m_nMax    = stream.getInt();
                break;
            case MSG_GET_AGENT_STATUS:
                // The values arrive in a fixed order of seven ints and one boolean, with the
                // user-trace boolean sixth.
                m_config = new ConfigState();
                // load the state object
                m_config.m_nFilter             = stream.getInt();
                m_config.m_nMaxBufferSize      = stream.getInt();
                m_config.m_nBufferSendInterval = stream.getInt();
                m_config.m_nSampleInterval     = stream.getInt();
                m_config.m_nHeartbeatInterval  = stream.getInt();               
                m_config.m_bUserTrace          = stream.getBoolean();               
                m_config.m_nSamplingRate       = stream.getInt();               
                m_config.m_nSamplingFilter     = stream.getInt();               
                break;
            case MSG_GET_MONITOR_URL_LIST:
            {
                // A count precedes the URL strings, and a count of zero gives an empty list rather
                // than null.
                int nURLs = stream.getInt();
                m_sMonitorUrlList = new ArrayList(nURLs);

                for( int i=0; i<nURLs; i++ )
                {
                	m_sMonitorUrlList.add(stream.getString());                    
                }
            }
            break;
            case MSG_GET_PPMI_URL:
                m_sPPMIUrl = stream.getString();
            break;
            case MSG_GET_SYSTEM_INFO:
                m_systemInfo = new SystemInfo();
                m_systemInfo.m_sGUID      = stream.getString();
                m_systemInfo.m_sDBName    = stream.getString();
                m_systemInfo.m_sToolsRel  = stream.getString();
            break;
            case MSG_GET_REGISTERED_AGENTS:
            {
            	// Each definition reply is a count followed by that many records, decoded one
            	// after another from the same stream. Each record reader must therefore consume
            	// exactly its own fields.
            	int num = stream.getInt();
            	m_objectResult = new LinkedList();
            	for (int i = 0; i < num; i++)
            	{
            		AgentInfo ai = new AgentInfo();
            		ai.readFromStream(stream);
            		m_objectResult.add(ai);
            	}
            }
            break;
            
            case MSG_GET_METRIC_DEFNS:
            {
            	int num = stream.getInt();
            	m_objectResult = new LinkedList();
            	for (int i = 0; i < num; i++)
            	{
            		MetricInfo mi = new MetricInfo();
            		mi.readFromStream(stream);
            		m_objectResult.add(mi);
            	}
            }
            break;
            
            case MSG_GET_CONTEXT_DEFNS:
            {
            	int num = stream.getInt();
            	m_objectResult = new LinkedList();
            	for (int i = 0; i < num; i++)
            	{
            		ContextInfo ci = new ContextInfo();
            		ci.readFromStream(stream);
            		m_objectResult.add(ci);
            	}
            }
            break;           
            
            case MSG_GET_TRANS_DEFNS:
            {
            	int num = stream.getInt();
            	m_objectResult = new LinkedList();
            	for (int i = 0; i < num; i++)
            	{
            		TransInfo ti = new TransInfo();
            		ti.readFromStream(stream);
            		m_objectResult.add(ti);
            	}
            }
            break;            
            
            case MSG_GET_EVENT_DEFNS:
            {
            	int num = stream.getInt();
            	m_objectResult = new LinkedList();
            	for (int i = 0; i < num; i++)
            	{
            		EventInfo ei = new EventInfo();
            		ei.readFromStream(stream);
            		m_objectResult.add(ei);
            	}
            }
            break;
            
            case MSG_CHECK_PPMICLIENT_PERMS:
            {
                // A nonzero permission code ends the reply, leaving the token null and reading no
                // string. With 0, the string that follows becomes the token.
                int rootPerm = stream.getInt();
                if (rootPerm != 0)
                {
                    m_authToken = null;
                    break;
                }
                m_authToken = stream.getString();
            }
            break;
            
            case MSG_GET_PPMCONSOLESETTINGS:
            {
                m_ppmconsoleinfo = new PPMConsoleInfo();
                // The password string comes first, then the console flag as an int.
                m_ppmconsoleinfo.setPassword( stream.getString() );
                m_ppmconsoleinfo.setConsoleFlag( stream.getInt() );
            } break;
        }
    }
    
	public String toLoggerString() {
		StringBuffer buf = new StringBuffer();
		buf.append(PPMMONSVC);
		buf.append("( ");
		// A command outside the table's range is logged by number. Command 7 gives PpmMonSvc(
		// GetRegisteredAgents ), oprId: followed by the operator id, and command 20 gives unknown:
		// 20.
		buf.append(m_msgCmd > -1 && m_msgCmd < ServiceNameStrings.length ? ServiceNameStrings[m_msgCmd] : "unknown: " + m_msgCmd);
		buf.append(" ), oprId: ");
		// A missing session view or operator id prints as (null).
		buf.append(ssnView != null && ssnView.getOprId() != null ? ssnView.getOprId() : "(null)" );
		return buf.toString();
	}
	

}
