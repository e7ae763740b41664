/*
 * Checks the output of RoleKeyList's main, and the keys getUserRolesKey computes for sets of role
 * names held in a Hashtable that maps each name to itself. The tests capture System.out to match
 * the printed keys. They also check that a set's key does not depend on insertion order, and that
 * getCompKeysByRole lists the keys of the sets containing a role in the order those sets were
 * keyed here. Finally, UserInfo must report the same key for the same roles.
 */
package psft.pt8.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The RoleKeyList tool and the role keys that the role storage scopes are built on. */
public class RoleKeyListTest {

	static Hashtable roles(String... names) {
		// The capacity only sizes the table; each name is stored as both key and value.
		Hashtable h = new Hashtable(names.length * 7 + 1);
		for (String n : names)
			h.put(n, n);
		return h;
	}

	@Test
	public void mainPrintsCompositeKeyAndRoleKeys() {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			RoleKeyList.main(new String[0]);
		} finally {
			System.setOut(saved);
		}
		String s = buf.toString();
		// The first output line must be the composite key, a run of digits.
		assertTrue(s, s.matches("(?s)CompRolesKey=\\d+\n.*"));
		// The number printed for TESTROLE3 is captured so the USER.ROLE listing below can be
		// checked for the same key.
		Matcher m = Pattern.compile("Key for TESTROLE3=(\\d+)\n").matcher(s);
		assertTrue(s, m.find());
		assertTrue(s, s.contains("USER.ROLE.TESTROLE3 = " + m.group(1) + "\n"));
		for (int i = 1; i <= 4; i++)
			assertTrue(s, s.contains("USER.ROLE.TESTROLE" + i + " = "));
		assertTrue(s, s.contains("\n<END>\n"));
	}

	@Test
	public void roleSetKeyIgnoresOrderAndFindsSetsByRole() {
		// The RK_ prefix keeps these names apart from the TESTROLE names that main prints.
		Integer key = RoleKeyList.getUserRolesKey(roles("RK_A", "RK_B", "RK_C", "RK_D", "RK_E", "RK_F", "RK_G"));
		assertEquals(key, RoleKeyList.getUserRolesKey(roles("RK_G", "RK_F", "RK_E", "RK_D", "RK_C", "RK_B", "RK_A")));
		Integer sub = RoleKeyList.getUserRolesKey(roles("RK_A", "RK_B"));
		assertNotEquals(key, sub);
		Integer ac = RoleKeyList.getUserRolesKey(roles("RK_A", "RK_C"));
		assertNotEquals(sub, ac);
		assertEquals(Arrays.asList(key, sub, ac), RoleKeyList.getCompKeysByRole("RK_A"));
		assertEquals(Arrays.asList(key), RoleKeyList.getCompKeysByRole("RK_G"));
		// A role that belongs to no keyed set gives null, not an empty list.
		assertNull(RoleKeyList.getCompKeysByRole("RK_NONE"));
		// Given {RK_B, RK_A} in the other order, UserInfo computes the same key as the set {RK_A,
		// RK_B}.
		assertEquals(new UserInfo("U", roles("RK_B", "RK_A"), null).getRolesKey(), sub.intValue());
	}
}
