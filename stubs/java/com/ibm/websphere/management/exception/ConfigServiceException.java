package com.ibm.websphere.management.exception;

/**
 * Stand-in for the container config service's failure: a configuration object or path that the
 * in-memory configuration does not hold.
 */
public class ConfigServiceException extends Exception
{
	public ConfigServiceException(String message)
	{
		super(message);
	}
}
