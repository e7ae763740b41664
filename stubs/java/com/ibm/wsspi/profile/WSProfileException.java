package com.ibm.wsspi.profile;

/**
 * Stand-in for the container's profile registry failure: the profile is not registered.
 */
public class WSProfileException extends Exception
{
	public WSProfileException(String message)
	{
		super(message);
	}
}
