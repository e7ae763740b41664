/*
 * Exercises PersistentHashMap and Cache in three cases: expiry by time to live, lookup of nested
 * stores by key string, and eviction to disk of two keys whose hash codes collide.
 */
package psft.pt8.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psft.pt8.cache.id.LangCodeCacheId;
import psft.pt8.cache.id.PSSiteNameCacheId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.CacheStoreFactory;
import psft.pt8.cache.task.HitCounter;

/** The store rules the caches rest on: staleness, hit counts, and nested stores found by any id class. */
public class PersistentHashMapTest {

	@Test
	public void stalenessFollowsTimeToLive() throws Exception {
		Cache never = new Cache("v");
		Cache blob = new Cache("v", -1000000L);
		// Timeline: created at 0 ms with a 30 ms life, it is fresh before the first sleep and
		// stale after about 40 ms.
		Cache shortLived = new Cache("v", 30);
		Cache touched = new Cache("v", 30, true, false);
		assertFalse(shortLived.isStale());
		Thread.sleep(20);
		PersistentHashMap m = new PersistentHashMap();
		m.putCache("k", touched);
		// Reading touched at about 20 ms is expected to restart its clock, so at about 40 ms it is
		// only 20 ms past its last read and still fresh, with one hit counted.
		assertEquals("v", m.get("k"));
		Thread.sleep(20);
		assertTrue(shortLived.isStale());
		assertFalse(touched.isStale());
		assertFalse(never.isStale());
		assertFalse(blob.isStale());
		assertEquals(1, touched.getHitCount());
	}

	@Test
	public void nestedStoresAreFoundAcrossIdClassesAndGoWithTheirParent() {
		PersistentHashMap root = new PersistentHashMap();
		PersistentHashMap site = CacheStoreFactory.getCacheStoreForKey(root, new PSSiteNameCacheId("ps"));
		PersistentHashMap lang = CacheStoreFactory.getCacheStoreForKey(site, new LangCodeCacheId("ENG"));
		lang.put(new StringCacheId("x"), "y");
		// The site store was made under a PSSiteNameCacheId but is found with a StringCacheId of
		// the same text, so lookup goes by the key string, not the id class.
		assertSame(site, root.getCacheStore(new StringCacheId("ps"), false));
		assertEquals("y", CacheStoreFactory.getCacheStoreForKey(site, new StringCacheId("ENG")).get(new StringCacheId("x")));
		// Removal returns the store it took out, after which the store no longer exists under the
		// root.
		assertSame(site, CacheStoreFactory.removeCacheStoreForKey(root, new StringCacheId("ps")));
		assertFalse(CacheStoreFactory.existsCacheStoreForKey(root, new PSSiteNameCacheId("ps")));
		assertNull(CacheStoreFactory.getCacheStoreForKey(null, new StringCacheId("ps")));
	}

	/** "Aa" and "BB" have the same hash code, so their evicted entries share one file. */
	@Test
	public void evictedEntryIsNotReadBackAsAnotherKeysValue() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("pcache").toFile();
		PersistentHashMap m = new PersistentHashMap(1, true, dir.getPath() + "/");
		m.put("Aa", "first", 0, false, true);
		m.put("BB", "second", 0, false, true);
		m.get("BB");                         // the least hit is written first, so "BB" overwrites "Aa"
		m.setPreferredSize(0);
		// With a preferred size of 0, one HitCounter pass is expected to write both entries out
		// under dir.
		new HitCounter(m, dir.getPath() + "/").run();
		assertNull(m.get("Aa"));
		assertEquals("second", m.get("BB"));
	}
}
