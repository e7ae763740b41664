/*
 * Holds one metric definition. readFromStream reads the id, label, description, type and scale in
 * that order from a metric-definitions reply, and writePPMI prints them as a metricDescr XML
 * element.
 */
package com.drarirex.pt.ppm.monitor.jb;

import java.io.IOException;
import java.io.PrintWriter;

import psft.pt8.logger.Logger;
import psft.pt8.net.ReadStream;

public class MetricInfo implements ObjectDescription
{
    protected int    nId;
    protected String sLabel;
    protected String sDescr;
    protected String sMetricType;
    protected double dMetricScale;
    
    private Logger logger = Logger.getLogger();

    public MetricInfo()
    {
    }

    public void readFromStream(ReadStream stream) throws IOException
    {
        nId          = stream.getInt();
        sLabel       = stream.getString();
        sDescr       = stream.getString();
        sMetricType  = stream.getString();
        // the scale arrives as a string; convert it to a double,
        // falling back to -1.0 when it cannot be parsed
        try
        {
            // The string is read before parsing, so the stream moves past the scale even when it
            // does not parse, and the next record still lines up. Only NumberFormatException is
            // caught, so IOExceptions from the stream propagate.
            dMetricScale = Double.parseDouble( stream.getString() );
        }
        catch (NumberFormatException nfe)
        {
            logger.error( "Invalid metric scale retrieved: " + nfe.getMessage(), 
                          128 );
            
            dMetricScale = -1.0;
        }
    }
    
    public void writePPMI(PrintWriter out) 
    {
        out.print("<metricDescr id=\"");
        out.print(nId);
        out.println("\">");
        out.print("<label>");
        out.print(sLabel);
        out.println("</label>");
        out.print("<description>");
        out.print(sDescr);
        out.println("</description>");
        out.print("<type>");
        out.print(sMetricType);
        out.println("</type>");
        out.print("<scale>");
        // A scale received as 2.5 prints as 2.5, and one that failed to parse prints as -1.0.
        out.print(dMetricScale);
        out.println("</scale>");
        out.println("</metricDescr>");
    }
}
