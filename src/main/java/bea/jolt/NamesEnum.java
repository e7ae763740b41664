package bea.jolt;

import java.util.Enumeration;

class NamesEnum implements Enumeration
{
	private JoltDefinition e_def;
	private Enumeration e_elements;
     
// constructor
	NamesEnum (Enumeration elements, JoltDefinition def)
	{
		// The definition resolves ids to names on demand in nextElement.
		e_def = def;
		e_elements = elements;
	}  

// check for more elements
	public boolean hasMoreElements ()
	{
		return e_elements.hasMoreElements();
	}  

// return next element
	public Object nextElement()
	{
		VNode vnode = (VNode) e_elements.nextElement();
		
		// resolve the name lazily from the id
		if (vnode.v_name == null)
			vnode.v_name = e_def.id2name(vnode.v_id);
		
		return vnode.v_name;
	}  
}
