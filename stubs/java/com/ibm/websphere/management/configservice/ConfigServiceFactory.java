package com.ibm.websphere.management.configservice;

import java.util.Properties;

/**
 * Stand-in for the container's local config service factory: a config service in this JVM over
 * the in-memory configuration, without an admin client.
 */
public class ConfigServiceFactory
{
	private static ConfigService configService;

	/** The config service created earlier in this JVM, or null. */
	public static ConfigService getConfigService()
	{
		return configService;
	}

	/**
	 * props is ignored, unlike WebSphere's factory.
	 */
	public static ConfigService createConfigService(boolean keep, Properties props)
	{
		ConfigService created = new ConfigServiceProxy();
		if (keep)
			configService = created;
		return created;
	}
}
