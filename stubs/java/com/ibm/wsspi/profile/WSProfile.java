package com.ibm.wsspi.profile;

import java.io.File;

/**
 * Stand-in for the container's profile registry. The registry is the "profiles" folder of the
 * install root, and a profile is registered when that folder holds a folder of its name.
 */
public class WSProfile
{
	public static File getRegistryFile(String wasHome)
	{
		return new File(wasHome, "profiles");
	}

	public static File getProfileLocation(String profileName, File registryFile) throws WSProfileException
	{
		File location = new File(registryFile, profileName);
		if (!location.isDirectory())
			throw new WSProfileException("Profile " + profileName + " is not registered in " + registryFile);
		return location;
	}
}
