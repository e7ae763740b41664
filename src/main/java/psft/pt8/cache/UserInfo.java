package psft.pt8.cache;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A signed-in user's roles and options, kept so that menus can be dropped by role or by user.
 */
public class UserInfo implements Serializable
{
	private String userId;
	private Hashtable roles;
	private Hashtable options;
	/**
	 * 0 when roles is null.
	 */
	private int rolesKey;

	public UserInfo(String userId, Hashtable roles, Hashtable options)
	{
		this.userId = userId;
		this.roles = roles;
		this.options = options;
		// The composite key of the role set, the key of the user's role storage scope.
		if (roles != null)
			rolesKey = RoleKeyList.getUserRolesKey(roles).intValue();
	}

	public Hashtable getUserRoles()
	{
		return roles;
	}

	public int getRolesKey()
	{
		return rolesKey;
	}
}
