/*
 * A timer task that caps the number of in-memory cached entries at the map's preferred size, using
 * hit counts. It first snapshots every entry that is currently cached. When the snapshot has at
 * least the preferred number of entries, it sorts them by ascending hit count. It then evicts the
 * lowest entries beyond that size: persistent ones are written to disk and uncached, and the rest
 * are removed from the map. Each eviction runs under the map's lock.
 */
package psft.pt8.cache.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import psft.pt8.cache.Cache;
import psft.pt8.cache.PersistenceManager;
import psft.pt8.cache.PersistentHashMap;

public class HitCounter extends AgeTimer {

	public HitCounter(PersistentHashMap hm, String dirPath)
		throws IllegalArgumentException {
		super(hm, dirPath);
	}

	public void run() {
		if (hm == null)
			return;

		System.out.println("Running HitCounter");

		// collect the entries that are currently cached in memory
		Set keys = hm.keySet();
		Iterator it = keys.iterator();
		CacheComparator comp = new CacheComparator();
		ArrayList al = new ArrayList();

		while (it.hasNext()) {
			Object key = it.next();
			Cache obj = hm.getMemoryCache(key);

			if (obj != null && obj.isCached())
				al.add(new Entry(key, obj));
		}

		// With 10 cached entries and a preferred size of 8, the loop below evicts indexes 0 and 1,
		// the two least hit. When the count equals the preferred size, nothing is evicted.
		if (al.size() < hm.getPreferredSize()) {
			return;
		}

		Entry[] arrEntry = (Entry[]) al.toArray(new Entry[0]);

		Arrays.sort(arrEntry, comp);

		int i;

		// evict the least hit entries beyond the preferred size
		for (i = 0; i < (arrEntry.length - hm.getPreferredSize());
			i++) {
			synchronized (hm) {
				// Both flags are rechecked under the lock because the snapshot was taken without
				// it. A persistent entry that is no longer cached falls to the else branch and is
				// removed from the map.
				if (arrEntry[i].value.isPersistent()
					&& arrEntry[i].value.isCached()) {
					try {
						String fileName =
							PersistenceManager.getFileName(
								arrEntry[i].key,
								dirPath);

						// serialize the cache object to disk
						PersistenceManager.writeToDisk(
							fileName,
							arrEntry[i].key,
							arrEntry[i].value);

						// Memory is released only once the write has succeeded.
						arrEntry[i].value.removeCache();
					} catch (IOException exp) {
						// When a write fails, the entry keeps its in-memory data and stays in the
						// map.
						exp.printStackTrace(System.out);
					}
				} else {
					hm.remove(arrEntry[i].key);
				}
			}
		}
	}

	/**
	 * Pairs each key with its cache object, so sorting keeps the two together.
	 */
	private class Entry {
		public Object key;
		public Cache value;

		public Entry(Object key, Cache value) {
			this.key = key;
			this.value = value;
		}
	}

	private class CacheComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			Entry e1 = (Entry) obj1, e2 = (Entry) obj2;
			// Ascending by hit count. Ties compare equal, and Arrays.sort on objects is stable, so
			// tied entries keep their key-set order.
			int h1 = e1.value.getHitCount(), h2 = e2.value.getHitCount();

			if (h1 < h2)
				return -1;
			if (h1 == h2)
				return 0;

			return 1;
		}
	}
}
