/*
 * Value object naming a listener, group, batch limit and id, with equality and hashing over all
 * four fields so instances work as map keys or set entries.
 */
package com.drarirex.pt.ppm.common;

import java.io.Serializable;

public class PPMIClientInfo implements Serializable
{
    public PPMIClientInfo( String listener, String group, int maxBatch, String id )
    {
        this.listener = listener;
        this.group = group;
        this.maxBatch = maxBatch;
        this.id = id;
    }
	
	public int hashCode()
	{
		// XOR of the four field hashes; equal objects always get equal hashes because equals
		// compares exactly these fields.
		return listener.hashCode() ^ group.hashCode() ^ maxBatch ^ id.hashCode();
	}
	
	public boolean equals( Object obj )
	{
		if( obj instanceof PPMIClientInfo )
		{
			PPMIClientInfo i = (PPMIClientInfo) obj;
			return (listener.equals( i.listener ) &&
					group.equals( i.group ) &&
					maxBatch == i.maxBatch &&
					id.equals( i.id ));
		}
		return false;
	}
	
    public String listener = null;
    public String group = null;
    public String id = null;
    public int maxBatch = 0;
}
