package com.ibm.websphere.management.exception;

/**
 * Stand-in for the container admin client's connector failure: the admin connection could not be
 * made or used.
 */
public class ConnectorException extends Exception
{
	public ConnectorException(String message)
	{
		super(message);
	}
}
