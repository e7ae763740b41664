package com.ibm.websphere.management.configservice;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Stand-in for the container's config service helper. A configuration object's name carries its
 * type, its config data id ("cells/c/nodes/n/servers/s|server.xml#Server_1") and its name.
 */
public class ConfigServiceHelper
{
	static final String DOMAIN = "Websphere", TYPE = "_Websphere_Config_Data_Type",
		ID = "_Websphere_Config_Data_Id", NAME = "_Websphere_Config_Data_Display_Name";

	public static ObjectName createObjectName(Object configDataId, String type)
	{
		return createObjectName(configDataId, type, null);
	}

	public static ObjectName createObjectName(Object configDataId, String type, String name)
	{
		try
		{
			return new ObjectName(DOMAIN + ":" + TYPE + "=" + type + (configDataId != null ? "," + ID + "=" + configDataId : "")
				+ (name != null ? "," + NAME + "=" + name : ""));
		}
		catch (MalformedObjectNameException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public static String getConfigDataId(ObjectName name)
	{
		return name.getKeyProperty(ID);
	}

	public static Object getAttributeValue(AttributeList list, String name) throws AttributeNotFoundException
	{
		for (Object o : list)
			if (((Attribute)o).getName().equals(name))
				return ((Attribute)o).getValue();
		throw new AttributeNotFoundException(name);
	}
}
