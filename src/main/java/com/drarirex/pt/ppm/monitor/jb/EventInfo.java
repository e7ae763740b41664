/*
 * Holds one event definition read from a reply stream and prints it as an eventDescr XML element.
 * readFromStream reads the set id, the definition id, the description, the label, a fixed block of
 * metric ids, then the filter level and detail label. writePPMI prints only some of the metric
 * ids.
 */
package com.drarirex.pt.ppm.monitor.jb;

import java.io.IOException;
import java.io.PrintWriter;

import psft.pt8.net.ReadStream;

public class EventInfo implements ObjectDescription
{
    protected int nDefnSetId;
    protected int nDefnId;
    protected String sDescr;
    protected String sLabel;
    protected int [] nMetricIds;
    protected String sFilterLevel;
    protected String sDetailLabel;

    public EventInfo()
    {
        // The array length is also the number of ints readFromStream consumes, so the reply must
        // carry exactly seven metric ids at that point.
        nMetricIds = new int [7];
    }

    public void readFromStream(ReadStream stream) throws IOException
    {
        nDefnSetId   = stream.getInt();
        nDefnId      = stream.getInt();
        sDescr       = stream.getString();
        sLabel       = stream.getString();
        
        for (int j=0; j<nMetricIds.length; j++)
        {
            nMetricIds[j] = stream.getInt();
        }

        sFilterLevel = stream.getString();
        sDetailLabel = stream.getString();
    }
    
    public void writePPMI(PrintWriter out) 
    {
        out.print("<eventDescr set=\"");
        out.print(nDefnSetId);
        out.print("\" id=\"");
        out.print(nDefnId);
        out.println("\">");
        out.print("<label>");
        out.print(sLabel);
        out.println("</label>");
        out.print("<description>");
        out.print(sDescr);
        out.println("</description>");        
        for (int i=0; i<nMetricIds.length; i++)
        {
            // Zero marks an empty slot and is skipped, and idx is one-based, so 42 in slot 0
            // prints as metricID idx 1 with value 42.
            if (nMetricIds[i] != 0)
            {
                out.print("<metricID idx=\"");
                out.print(i+1);
                out.print("\">");
                out.print(nMetricIds[i]);     
                out.println("</metricID>");
            }
        }
        // The filter level is printed under the severity tag.
        out.print("<severity>");
        out.print(sFilterLevel);     
        out.println("</severity>");
        out.print("<detailLabel>");
        out.print(sDetailLabel);     
        out.println("</detailLabel>");
        out.println("</eventDescr>");
    }
}
