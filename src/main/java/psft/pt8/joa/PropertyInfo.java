package psft.pt8.joa;

import java.io.IOException;

import psft.pt8.net.ReadStream;

/**
 * This class represents the information read from the stream regarding a property or a method
 * argument: its name, type and usage.
 */
class PropertyInfo implements IPropertyInfo
{
	/**
   * Initializes an instance of property info based upon the binary stream of information
   */
	public PropertyInfo ( String sName, ReadStream stream ) throws IOException
	{
		m_sName = sName;
		// The type is read before the usage, following the order of the stream.
		m_type = ClassInfo.deserializeType ( stream );
		m_nUsage = stream.getInt ();
	};

	/**
   * returns the name associated with the property
   */
  public String getName ()
	{
   return m_sName;
	};

	/**
   * Returns application documentation
   */
  public String getDocumentation ()
	{
	  throw new UnsupportedOperationException ();
	};

	/**
   * Returns the name of the type of the argument
   */
  public String getType ()
	{
		// m_type must be non-null here; unlike MethodInfo.getType() there is no "void" case.
		String strType = m_type.m_sClass;
		{
			// Type ID 6 marks a collection, so "Collection" is appended to the class name.
			if (m_type.m_nType == 6)
				strType += "Collection";
		};
		return strType;
	};

	/**
   * ID representing the type of this property
   */
  public int getTypeID ()
	{
		return m_type.m_nType;
	};

	/**
   * Returns the usage type of this argument
   */
  public long getUsage ()
	{
   return m_nUsage;
	};
	
	private	String    m_sName;
	private	TypeTag   m_type;
	private int       m_nUsage;
};
