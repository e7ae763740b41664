/*
 * Contract for records held in Buffer: a hashable key, an approximate byte size, a droppable flag,
 * merging, cloning and XML output.
 */
package com.drarirex.pt.ppm.common;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;

public interface IData
	extends Serializable, Cloneable
{
	Object key();
	Object carpKey();
	int size();
	void setHeader(BufferHeaderData header);
	void writePPMI(PrintWriter os, DateFormat PPMIDate);
	void copyFrom(IData fromData);
	public String toString();
	boolean isDroppable();
	Object clone();
}
