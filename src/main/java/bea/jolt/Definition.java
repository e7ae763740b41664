package bea.jolt;

import java.util.Enumeration;

/**
 * Describes a named, versioned definition whose parameters can be listed and looked up by name.
 */
interface Definition 
{
	/**
	* Return the definition type.
	*/
	public int getType();
	
	/**
	* Return the definition name.
	*/
	public String getName();
	
	/**
	* Return the definition version
	*/
	public int getVersion();
	
	/**
	* Return an enumeration of parameters.
	*/
	public Enumeration getParams();
	
	/**
	* Return the definition information for one parameter.
	*/
	public String getProperty(String name);
}
