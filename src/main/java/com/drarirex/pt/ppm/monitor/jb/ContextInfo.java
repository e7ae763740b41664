/*
 * Holds one context definition, an id with a label and description. PpmMonSvc fills it through
 * readFromStream while decoding a context-definitions reply, and writePPMI prints it as a
 * contextDescr XML element.
 */
package com.drarirex.pt.ppm.monitor.jb;

import java.io.IOException;
import java.io.PrintWriter;

import psft.pt8.net.ReadStream;

public class ContextInfo implements ObjectDescription
{
    protected int nId;
    protected String sLabel;
    protected String sDescr;
    
    public ContextInfo()
    {
    }
    
    /**
     * Reads the int id first, then the two strings, and this order must match the reply.
     */
    public void readFromStream(ReadStream stream) throws IOException
    {
        nId     = stream.getInt();
        sLabel  = stream.getString();
        sDescr  = stream.getString();
    }
    
	public void writePPMI(PrintWriter out) 
	{
        out.print("<contextDescr id=\"");
        out.print(nId);        
        out.println("\">");
        out.print("<label>");
        out.print(sLabel);
        out.println("</label>");
        out.print("<description>");
        out.print(sDescr);        
        out.println("</description>");
        out.println("</contextDescr>");
        
	}
}
