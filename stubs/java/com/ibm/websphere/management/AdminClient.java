package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * Stand-in for the container's admin client: a connection to the runtime MBeans of the servers in
 * the in-memory configuration (see AdminClientFactory).
 */
public interface AdminClient
{
	Set queryNames(ObjectName name, QueryExp query) throws ConnectorException;

	Object getAttribute(ObjectName name, String attribute)
		throws AttributeNotFoundException, InstanceNotFoundException, ConnectorException;

	Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
		throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException;
}
