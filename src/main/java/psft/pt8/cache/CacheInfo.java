package psft.pt8.cache;

import java.util.Properties;

/**
 * What the cache needs to know of the current request: site, language, portal, browser (through
 * the session properties), application server, user and the user's roles.
 */
public interface CacheInfo
{
	public String getPortalName();

	public String getPSHome();

	public Properties getSessionProps();

	public String getLanguageCode();

	public String getPortalURI();

	public String getAppServer();

	public String getOprId();

	/**
	 * Composite key of the user's role set; null when unknown.
	 */
	public Integer getUserRolesKey();
}
