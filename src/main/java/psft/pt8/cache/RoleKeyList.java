package psft.pt8.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Helper class to aid in the uniqueKey management of user roles
 */
public abstract class RoleKeyList extends StrToUniqueKeyListManager {

	//constant fixed prefix for the role entries in the key maps
	public static final String ROLE = "USER.ROLE.";

	/**
	 * Returns the unique key assigned to the Role name
	 */
	public static Integer getKeyForRole( String role)
	{

		// All helpers pass ROLE, so role keys stay apart from names registered under other
		// prefixes.
		return getUniqueKey( role, ROLE);

	} //end getKeyForRole


	/**
	 * Returns the composite Integer key (a unique key for the set) for a
	 * collection representing the Roles for a user The Hashtable can be in this
	 * form: <p/>
	 * <table> <tr> <td> key </td> <td> value </td> </tr> [<RolName>]
	 * [<RoleName>] ..... .... .... <table>
	 * 
	 * @param roles 
	 * <p/>
	 * @return Integer -- the result key
	 */
	public static Integer getUserRolesKey( Hashtable roles)
	{

		return getCompositeKey( roles, ROLE);

	} //end getUserRolesKey

	/**
	 * Returns the ArrayList of compositeKeys (where ach such key unqiuely
	 * identifies a mapping from a StateUser) mapped to the RoleID that has
	 * initially been issued to that users
	 */
	public static ArrayList getCompKeysByRole( String role)
	{

		return getAssignedKeysForStrKey( role, ROLE);

	} //end getCompKeysByRole

	
	/**
	 * Holds the map's lock for the whole walk, so updates made under the same lock cannot
	 * interleave with it. Keys are cast to String and values to Integer, and a null value would
	 * throw at intValue.
	 */
	public static String getRoleToKeyMapDump()
	{

		StringBuffer buf = new StringBuffer();

		synchronized (strToKeyMap)
		{

			Set keys = strToKeyMap.keySet();

			Iterator it = keys.iterator();

			buf.append( "<CacheManager.RoleKeyList.getRoleToKeyMapDump() time=" + new Date().toString() + " Role --> Unique Key map>\n");

			while (it.hasNext())
			{

				String key = (String) it.next();

				Integer val = (Integer) strToKeyMap.get( key);

				buf.append( key).append( " = ").append( val.intValue()).append("\n");

			} //end while iterating roles

			buf.append( "<END>\n");

		} //end synchronized

		return buf.toString();

	} //end getRoleToKeyMapDump


	//TEST app
	public static void main( String[] argv)
	{

		Hashtable h = new Hashtable();
		h.put("TESTROLE1", "TESTROLE1");
		h.put("TESTROLE2", "TESTROLE2");
		h.put("TESTROLE3", "TESTROLE3");
		h.put("TESTROLE4", "TESTROLE4");

		System.out.println( "CompRolesKey=" + RoleKeyList.getUserRolesKey(h));

		System.out.println("Key for TESTROLE3=" + RoleKeyList.getKeyForRole("TESTROLE3"));

		h = new Hashtable();
		h.put("TESTOPT1", "TESTOPT1");
		h.put("TESTOPT2", "TESTOPT2");
		h.put("TESTOPT3", "TESTOPT3");
		h.put("TESTOPT4", "TESTOPT4");

		System.out.println(RoleKeyList.getRoleToKeyMapDump().toString());

	} //end main

} //end class RoleKeyList
