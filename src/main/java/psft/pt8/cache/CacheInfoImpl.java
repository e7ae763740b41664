/*
 * Gathers a request's cache context at construction: portal name and URI from the request,
 * application server and role key from a NetSession reached through the "JBridge" session
 * property; language, user and home are read from the session properties on each call.
 */
package psft.pt8.cache;

import java.util.Hashtable;
import java.util.Properties;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.jb.JBEntry;
import psft.pt8.net.NetSession;

/**
 * The CacheInfo of a request: user, site, language and browser from the session properties,
 * portal from the request, application server and roles from the session's NetSession.
 */
public class CacheInfoImpl implements CacheInfo
{
	private Properties sessionProps;
	private String portalName;
	private String portalURI;
	private String appServer;
	private Integer rolesKey;

	public CacheInfoImpl(Properties icSessionProp, PSHttpServletRequest request)
	{
		// A null session map becomes an empty one, so the property getters return null instead of
		// failing.
		sessionProps = (icSessionProp == null) ? new Properties() : icSessionProp;
		if (request != null)
		{
			portalName = request.getHeader("PortalRegistryName");
			// The header wins; the request parameter is only a fallback.
			if (portalName == null)
				portalName = request.getParameter("PortalRegistryName");
			portalURI = request.getPortalURI();
		}
		Object jb = sessionProps.get("JBridge");
		// Anything other than a JBEntry leaves appServer and rolesKey null.
		NetSession session = (jb instanceof JBEntry) ? ((JBEntry) jb).getSession() : null;
		if (session != null)
		{
			appServer = session.getCurrentAppServer();
			// Without login info or roles, rolesKey stays null.
			Hashtable roles = (session.getLoginInfo() == null) ? null : session.getLoginInfo().getUserRoles();
			if (roles != null)
				rolesKey = RoleKeyList.getUserRolesKey(roles);
		}
	}

	public String getPortalName()
	{
		return portalName;
	}

	public String getPSHome()
	{
		return sessionProps.getProperty("psHome");
	}

	public Properties getSessionProps()
	{
		return sessionProps;
	}

	public String getLanguageCode()
	{
		return sessionProps.getProperty("lan");
	}

	public String getPortalURI()
	{
		return portalURI;
	}

	public String getAppServer()
	{
		return appServer;
	}

	public String getOprId()
	{
		return sessionProps.getProperty("USERID");
	}

	public Integer getUserRolesKey()
	{
		return rolesKey;
	}
}
