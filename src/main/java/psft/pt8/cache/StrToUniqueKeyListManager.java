package psft.pt8.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import psft.pt8.util.PrimeKeyGenerator;

/**
 * Gives each string (under a prefix) a unique Integer key, and each set of strings a composite key
 * that does not depend on the order of the set. It also remembers which composite keys hold a
 * string, so that everything cached for a set can be found from one member. All maps are locked
 * on strToKeyMap.
 */
public abstract class StrToUniqueKeyListManager
{
	/**
	 * prefix + string --> unique Integer key (a prime)
	 */
	protected static Map strToKeyMap = new HashMap();

	//prefix + sorted member keys --> composite key
	private static Map setToCompKeyMap = new HashMap();

	//prefix + string --> ArrayList of the composite keys whose set holds the string
	private static Map strToCompKeysMap = new HashMap();

	/**
	 * Composite keys count up from 1, apart from the prime unique keys.
	 */
	private static int lastCompKey = 0;

	public static Integer getUniqueKey(String str, String prefix)
	{
		String key = prefix + str;
		synchronized (strToKeyMap)
		{
			Integer uKey = (Integer) strToKeyMap.get(key);
			if (uKey == null)
			{
				// A new string gets the next prime; the same string under another prefix gets its
				// own key.
				uKey = PrimeKeyGenerator.next();
				strToKeyMap.put(key, uKey);
			}
			return uKey;
		}
	}

	/**
	 * The composite key of the set of keys of the table; null for a null table.
	 */
	public static Integer getCompositeKey(Hashtable strs, String prefix)
	{
		if (strs == null)
			return null;
		// The same lock as getUniqueKey, which it calls while holding it.
		synchronized (strToKeyMap)
		{
			// An empty table yields its own composite key, for "<prefix>[]".
			Object[] names = strs.keySet().toArray();
			int[] keys = new int[names.length];
			for (int i = 0; i < names.length; i++)
				keys[i] = getUniqueKey(String.valueOf(names[i]), prefix).intValue();
			// Sorting makes the key independent of table order: members with keys 3 and 2 give
			// "[2, 3]" in either order.
			Arrays.sort(keys);
			String set = prefix + Arrays.toString(keys);
			Integer compKey = (Integer) setToCompKeyMap.get(set);
			if (compKey == null)
			{
				compKey = Integer.valueOf(++lastCompKey);
				setToCompKeyMap.put(set, compKey);
				// Runs only for a newly seen set, so each composite key is listed once per member.
				for (int i = 0; i < names.length; i++)
				{
					String str = prefix + names[i];
					ArrayList list = (ArrayList) strToCompKeysMap.get(str);
					if (list == null)
						strToCompKeysMap.put(str, list = new ArrayList());
					list.add(compKey);
				}
			}
			return compKey;
		}
	}

	/**
	 * The composite keys handed out for sets that hold the string, or null if there are none.
	 */
	public static ArrayList getAssignedKeysForStrKey(String str, String prefix)
	{
		synchronized (strToKeyMap)
		{
			ArrayList list = (ArrayList) strToCompKeysMap.get(prefix + str);
			// A copy, so callers can iterate it without holding the lock.
			return (list == null) ? null : new ArrayList(list);
		}
	}
}
