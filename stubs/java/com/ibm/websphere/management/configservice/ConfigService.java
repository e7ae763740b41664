package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Stand-in for the container's config service: reads and changes the configuration objects,
 * with changes kept per session until saved.
 */
public interface ConfigService
{
	ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException, ConnectorException;

	ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
		throws ConfigServiceException, ConnectorException;

	AttributeList getAttributes(Session session, ObjectName name, String[] attributes, boolean all)
		throws ConfigServiceException, ConnectorException;

	Object getAttribute(Session session, ObjectName name, String attribute) throws ConfigServiceException, ConnectorException;

	void setAttributes(Session session, ObjectName name, AttributeList attributes) throws ConfigServiceException, ConnectorException;

	void save(Session session, boolean overwrite) throws ConfigServiceException, ConnectorException;

	void discard(Session session) throws ConfigServiceException, ConnectorException;
}
