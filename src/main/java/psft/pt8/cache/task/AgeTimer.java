/*
 * A timer task that scans the map's keys and ages out in-memory entries that report themselves
 * stale. A persistent stale entry is written to disk and then has removeCache called on it. A
 * non-persistent stale entry is removed from the key set through the iterator. If a write fails,
 * the error is logged and the entry is left untouched.
 */
package psft.pt8.cache.task;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

import psft.pt8.cache.Cache;
import psft.pt8.cache.PersistenceManager;
import psft.pt8.cache.PersistentHashMap;

public class AgeTimer extends TimerTask {
	protected PersistentHashMap hm;
	protected String dirPath;

	public AgeTimer(PersistentHashMap hm, String dirPath)
		throws IllegalArgumentException {

		if (hm == null)
			throw new IllegalArgumentException(
				"PersistentHashMap can not be null!");

		this.hm = hm;
		this.dirPath = dirPath;
	}

	public void run() {
		if (hm == null)
			return;

		Set keys = hm.keySet();
		Iterator it = keys.iterator();

		while (it.hasNext()) {
			Object key = it.next();
			// Keys with no in-memory object return null here and are skipped.
			Cache obj = hm.getMemoryCache(key);

			if (obj == null)
				continue;

			if (obj.isStale()) {
				System.out.println("Garbage collecting " + key.toString());

				if (obj.isPersistent()) {
					try {
						writeToDisk(key, obj);
					} catch (IOException ioexp) {
						System.out.println(
							"Could not write to file= "
								+ PersistenceManager.getFileName(
									key,
									dirPath));
						ioexp.printStackTrace(System.out);
					}
				} else {
					// Removal goes through the iterator, so the scan can carry on over the same
					// key set.
					synchronized (it) {
						it.remove();
					}
				}
			}
		}
	}

	protected void writeToDisk(Object key, Cache obj) throws IOException {
		PersistenceManager.writeToDisk(
			PersistenceManager.getFileName(key, dirPath),
			key,
			obj);
		// This call runs only after writeToDisk returns normally, so a failed write leaves the
		// in-memory object in place.
		obj.removeCache();
	}

}
