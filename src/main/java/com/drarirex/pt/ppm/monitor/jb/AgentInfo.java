/*
 * Holds the description of one registered monitoring agent, combining fields inherited from
 * RegistrationInfo with its own system description, agent id, and domain name and type. PpmMonSvc
 * creates one per agent while decoding a registered-agents reply and calls readFromStream on it.
 * writePPMI then prints the values as an agentDescr XML element.
 */
package com.drarirex.pt.ppm.monitor.jb;

import com.drarirex.pt.ppm.common.RegistrationInfo;

import java.io.IOException;
import java.io.PrintWriter;

import psft.pt8.net.ReadStream;

public class AgentInfo extends RegistrationInfo implements ObjectDescription
{
    protected String sSystemDescr;
    protected int nAgentId;
    protected String sDomainName;
    protected String sDomainType;
    
    public AgentInfo()
    {
    }
    
    /**
     * Reads twelve values in the exact order the reply carries them, because a read out of place
     * shifts every later field. The stream is left at the start of the next agent record for the
     * caller's loop.
     */
    public void readFromStream(ReadStream stream) throws IOException
    {
        m_SystemID     = stream.getString();
        sSystemDescr   = stream.getString();
        m_dbName       = stream.getString();
        m_toolsRelease = stream.getString();
        nAgentId       = stream.getInt();
        m_agentType    = stream.getString();
        sDomainName    = stream.getString();
        sDomainType    = stream.getString();
        m_serverDir    = stream.getString();
        m_domainAgent  = stream.getBoolean();
        m_hostport     = stream.getString();
        m_instance     = stream.getString();
    }
    
    /**
     * A null string field prints as the text null, and m_domainAgent prints as true or false.
     */
    public void writePPMI(PrintWriter out) 
    {
        out.print("<agentDescr id=\"");
        out.print(nAgentId);
        out.print("\" type=\"");
        out.print(m_agentType);
        out.print("\" release=\"");
        out.print(m_toolsRelease);
        out.println("\">");
        out.print("<hostport>");
        out.print(m_hostport);
        out.println("</hostport>");
        out.print("<instance>");
        out.print(m_instance);
        out.println("</instance>");
        out.print("<system id=\"");
        out.print(m_SystemID);
        out.print("\">");
        out.print(sSystemDescr);
        out.println("</system>");
        out.print("<database>");
        out.print(m_dbName);
        out.println("</database>");
        out.print("<domain id=\"");
        out.print(sDomainName);
        out.print("\" type=\"");
        out.print(sDomainType);
        out.print("\">");
        out.print(m_serverDir);
        out.println("</domain>");
        out.print("<isDomainMonitor>");
        out.print(m_domainAgent);
        out.println("</isDomainMonitor>");
        out.println("</agentDescr>");
    }
}
