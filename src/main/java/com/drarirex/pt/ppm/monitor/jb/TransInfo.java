/*
 * Reads one transaction definition from a binary ReadStream in a fixed field order and writes it
 * back out as a transactionDescr XML element. readFromStream must run first; until then the
 * strings are null and PrintWriter prints them as "null". Context and metric ids share the same
 * handling: slots holding zero are left out of the XML.
 */
package com.drarirex.pt.ppm.monitor.jb;

import java.io.IOException;
import java.io.PrintWriter;

import psft.pt8.net.ReadStream;

public class TransInfo implements ObjectDescription {
  
  protected int nDefnSetId;
  protected int nDefnId;
  protected String sDescr;
  protected String sLabel;
  /**
   * The length fixes both how many ints readFromStream consumes here (3) and how many contextID
   * slots writePPMI checks.
   */
  protected int[] nContextIds = new int[3];
  /**
   * Same rule as nContextIds: 7 ints are read, and up to 7 metricID elements are written.
   */
  protected int[] nMetricIds = new int[7];
  protected String sFilterLevel;
  protected String sDetailLabel;
  
  public TransInfo() {

  }

  /**
   * The order must match the sender exactly: 2 ints, 2 strings, 3 context ints, 7 metric ints, 2
   * strings. A change to either array length shifts every field read after it.
   */
  public void readFromStream(ReadStream stream) throws IOException {
    nDefnSetId = stream.getInt();
    nDefnId = stream.getInt();
    sDescr = stream.getString();
    sLabel = stream.getString();
    int j;
    for (j = 0; j < nContextIds.length; j++) {
      nContextIds[j] = stream.getInt();
    }
    for (j = 0; j < nMetricIds.length; j++) {
      nMetricIds[j] = stream.getInt();
    }
    sFilterLevel = stream.getString();
    sDetailLabel = stream.getString();
  }
  
  /* (non-Javadoc)
   * @see com.drarirex.pt.ppm.monitor.jb.ObjectDescription#writePPMI(java.io.PrintWriter)
   */
  public void writePPMI(PrintWriter out) {
    out.print("<transactionDescr set=\"");
    out.print(nDefnSetId);
    out.print("\" id=\"");
    out.print(nDefnId);
    out.println("\">");
    out.print("<label>"); out.print(sLabel); out.println("</label>");
    out.print("<description>"); out.print(sDescr); out.println("</description>");
    int i;
    for (i = 0; i < nContextIds.length; i++) {
      // Zero counts as an empty slot and is skipped. idx is the 1-based position, so {0, 42, 0}
      // gives one element, idx="2", with value 42.
      if (nContextIds[i] != 0) {
        out.print("<contextID idx=\"");
        out.print(i+1);
        out.print("\">");
        out.print(nContextIds[i]);
        out.println("</contextID>");
      }
    }
    for (i = 0; i < nMetricIds.length; i++) {
      // Uses the same zero-skip and 1-based idx rule as the context ids.
      if (nMetricIds[i] != 0) {
        out.print("<metricID idx=\"");
        out.print(i+1);
        out.print("\">");
        out.print(nMetricIds[i]);
        out.println("</metricID>");
      }
    }
    out.print("<filterLevel>"); out.print(sFilterLevel); out.println("</filterLevel>");
    out.print("<detailLabel>"); out.print(sDetailLabel); out.println("</detailLabel>");
    out.println("</transactionDescr>");
  }
}
