/*
 * Stores and reads values through _MenuContentCacheManager instances built per site. It checks
 * that an entry is found only under the scope and site it was stored with, and that invalidation
 * removes the levels below the point invalidated. A new manager is built for every call, which
 * shows that stored values live in a store shared by managers of the same site, not in the manager
 * object. A user-info manager is also checked: it must drop only the users whose roles key
 * matches.
 */
package psft.pt8.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.RoleKeyList;
import psft.pt8.cache.RoleStorageScope;
import psft.pt8.cache.UserInfo;
import psft.pt8.cache.UserStorageScope;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

/** The store tree: values kept per scope under each manager's store, and dropped with the levels above them. */
public class RootCacheManagerTest {

	/**
	 * One id is used throughout, so entries are told apart only by site and scope.
	 */
	static final StringCacheId ID = new StringCacheId("MENU1");

	static _MenuContentCacheManager menu(String site) {
		return new _MenuContentCacheManager(site, "ENG", "EMPLOYEE", "/psp/ps/EMPLOYEE/", "IE", "6", "WIN");
	}

	static Hashtable roles(String... names) {
		Hashtable h = new Hashtable();
		for (String n : names)
			h.put(n, n);
		return h;
	}

	/**
	 * Returns null when nothing is cached under ID for that scope.
	 */
	static Object get(RootCacheManager m, psft.pt8.cache.StorageScope scope) {
		Cache c = m.get(ID, scope);
		return c == null ? null : c.getObject();
	}

	@Test
	public void storeAndGetByScope() throws Exception {
		menu("siteA").store(ID, new Cache("app"), new ApplicationStorageScope(), true);
		menu("siteA").store(ID, new Cache("u1"), new UserStorageScope("U1"));
		menu("siteA").store(ID, new Cache("role"), new RoleStorageScope(roles("R1", "R2")));
		// A Cache built with 0 as its second argument is gone after the short sleep below, while
		// the other entries stay.
		menu("siteA").store(new StringCacheId("OLD"), new Cache("old", 0), new ApplicationStorageScope());
		_MenuContentCacheManager m = menu("siteA");
		assertEquals("app", get(m, new ApplicationStorageScope()));
		// A user scope built from the String "U1" and one built from OprScopeId("U1") find the
		// same entry.
		assertEquals("u1", get(m, new UserStorageScope(new OprScopeId("U1"))));
		assertNull(get(m, new UserStorageScope("U2")));
		// The roles are given in the other order and still reach the role-scoped entry.
		assertEquals("role", get(m, new RoleStorageScope(roles("R2", "R1"))));
		// "siteA2" shares a prefix with "siteA" but is a separate site with nothing stored.
		assertNull(get(menu("siteA2"), new ApplicationStorageScope()));
		Thread.sleep(5);
		assertNull(m.get(new StringCacheId("OLD"), new ApplicationStorageScope()));
		boolean found = false;
		// The manager's store must be reachable from one of the paths registered for the
		// CACHESTORE.CONTENT.MENU namespace.
		for (CachePath p : RootCacheManager.getPathsForNameSpace(new StringCacheId("CACHESTORE.CONTENT.MENU")))
			found |= RootCacheManager.getCacheStoreForPath(p) == m.getCacheStore();
		assertEquals(true, found);
	}

	@Test
	public void invalidationGoesDownTheTree() {
		menu("siteB").store(ID, new Cache("app"), new ApplicationStorageScope(), true);
		menu("siteB").store(ID, new Cache("role"), new RoleStorageScope(roles("R3", "R4")), true);
		menu("siteC").store(ID, new Cache("c"), new ApplicationStorageScope());
		// Invalidating role R4 drops the role-scoped entry whose set contains R4, but leaves the
		// application-scoped entry of the same site.
		CacheUtil.invalidateMenuForRole(null, new StringCacheId("R4"));
		assertNull(get(menu("siteB"), new RoleStorageScope(roles("R3", "R4"))));
		assertEquals("app", get(menu("siteB"), new ApplicationStorageScope()));
		// Invalidating the site removes siteB's remaining entry; siteC keeps its own.
		new SiteCacheManager("siteB").invalidateSite();
		assertNull(get(menu("siteB"), new ApplicationStorageScope()));
		assertEquals("c", get(menu("siteC"), new ApplicationStorageScope()));

		_UserInfoCacheManager users = new _UserInfoCacheManager();
		users.store(new OprScopeId("U5"), new UserInfo("U5", roles("R5", "R6"), null));
		users.store(new OprScopeId("U6"), new UserInfo("U6", roles("R6"), null));
		// The key for {R5, R6} matches U5's roles exactly, while U6 holds only {R6}, so only U5 is
		// dropped.
		users.invalidateUserInfoByRole(RoleKeyList.getUserRolesKey(roles("R6", "R5")).intValue());
		assertNull(users.get(new OprScopeId("U5")));
		assertEquals(roles("R6"), users.get(new OprScopeId("U6")).getUserRoles());
	}
}
