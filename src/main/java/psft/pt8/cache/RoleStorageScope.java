/*
 * Defines the cache storage scope for one set of user roles. The roles are reduced to a single
 * Integer key, which is wrapped as the scope key and joined with the fixed identifier to form a
 * string canonical key.
 */
package psft.pt8.cache;

import java.util.Hashtable;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.IntegerCacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

public class RoleStorageScope extends CompositeStorageScope
{

	public final static String SCOPE_IDENTIFIER = "CACHESCOPE.ROLE";

	private CacheId key;
	private StringCacheId canKey;

	public RoleStorageScope( Hashtable roles)
			throws IllegalArgumentException
	{

		this( RoleKeyList.getUserRolesKey( roles));

	} //end constr

	public RoleStorageScope( Integer rolesKey)
			throws IllegalArgumentException
	{

		CacheUtil.ifNullThrowException( rolesKey, "User Roles Key");

		key = new IntegerCacheId( rolesKey);

		// The canonical key joins the constant identifier, a dot and the roles key's text, so two
		// scopes with equal role keys share one canonical key.
		canKey = new StringCacheId( new StringBuffer( toString()).append(".").append( key.toString()).toString());

	} //end constr

	public int getStorageScope()
	{

		return 2;

	} //end getStorageScope

	public String getNameSpace()
	{
		return this.toString();
	} //end getNameSpace

	public CacheId getCanonicalKey()
	{

		return canKey;

	} //end getCanonicalKey

	public CacheId getScopeKey()
	{

		return key;

	} //end getScopeKey(
	
	public void personalize( OprScopeId oprId)
	{
		
		// Passes the same level 2 that getStorageScope returns.
		super.personalize( 2, oprId);
		
	} //end personalize

	public String toString()
	{

		return SCOPE_IDENTIFIER;

	} //end toString

} //end RoleStorageScope
