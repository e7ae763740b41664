/*
 * Contract for definition objects that print themselves as one PPMI XML element.
 */
package com.drarirex.pt.ppm.monitor.jb;

import java.io.PrintWriter;

public interface ObjectDescription
{
	public void writePPMI(PrintWriter out);
}
