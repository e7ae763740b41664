package bea.jolt;

import java.util.Enumeration;

//
//	ParamEnumeration class used to enumerate a linked list
//	of JoltParam objects
//

class ParamEnumeration implements Enumeration {
	
	private JoltParam p_next;
	
	// Constructor
	//
	ParamEnumeration(JoltParam p_nextParam) {
		p_next= p_nextParam;
		}
	
	// Enumeration interface
	//
	public boolean hasMoreElements() {return p_next != null;}
	/**
	 * This follows p_nextParam links. Calling it after hasMoreElements returns false raises
	 * NullPointerException.
	 */
	public Object nextElement() {
		JoltParam p_returnParam= p_next;
		p_next= p_next.p_nextParam;
		return p_returnParam;
		}
	}
