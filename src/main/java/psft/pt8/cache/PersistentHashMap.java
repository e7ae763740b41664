package psft.pt8.cache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.manager.CacheScopeManager;
import psft.pt8.logger.Logger;

/**
 * A Hashtable whose values are Cache wrappers. Every put method wraps the value, and get and
 * remove unwrap it. When writeToDisk is set, getCache reloads persistent entries that are no
 * longer cached. The synchronized methods here share Hashtable's lock on this instance.
 */
public class PersistentHashMap extends Hashtable implements CacheStoreStore, Serializable, CacheConstants
{
	//cache ceiling
	private int ceiling = 25;
	private Logger logger = Logger.getLogger();

	/**
	 * First-in-first-out eviction strategy
	 */
	public static final short FIFO = 0;
	/**
	 * LIFO eviction strategy
	 */
	public static final short LIFO = 1;
	/**
	 * Hit count based eviction strategy where the cache entry that has received
	 * the least number of hits is weeded out first
	 */
	public static final short LEAST_ACCESS_OUT = 2;
	/**
	 * Time based eviction strategy where the cache entry that was accessed the
	 * longest time ago is evicted first
	 */
	public static final short OLDEST_ACCESS_OUT = 3;
	/**
	 * Default eviction strategy
	 */
	public static final short DEFAULT_SCHEME = 4;
	/**
	 * Default interval for null cache entry cleanup
	 */
	public static final long DEF_INTERVAL = 36000;

	//the eviction strategy for this cache
	private short scheme;
	private String dirPath; //directory path for persistent cache
	private boolean writeToDisk;
	//entire cache persistence
	private boolean persist = false;
	private boolean enforceCeiling;
	Timer scheduler;
	//client preferred initial size of hash
	int preferredSize;

	CacheScopeManager scopeManager;

	/**
	 * Constructor for creating a cache. <br/>
	 * 
	 * @param initialCapacity
	 *            intial size of the cache store
	 * @param loadFactor
	 *            a useful, accepted value for this param is 0.75 <br/>
	 *            from Hashtable API doc - If the number of entries in the hash
	 *            table exceeds the product of the load factor and the current
	 *            capacity, the capacity is increased by calling the rehash
	 *            method. <br/>
	 *            [Default value = 0.75 ]<br/>
	 *            See Hashtable API documentation for more information. <p>
	 * @param ceiling
	 *            max number of cache entries allowed in memory <p>
	 * @param writeToDisk
	 *            whether to persist cache to disk <p>
	 * @param dirPath
	 *            file path where the cache entries will be stored if persistent
	 *            storage is desired <p>
	 * @param scheme
	 *            eviction scheme to be used in the cache
	 * 
	 * @see Hashtable#rehash
	 */

	public PersistentHashMap(int initialCapacity, float loadFactor, int ceiling, boolean writeToDisk,
			String dirPath, short scheme)
	{

		// Hashtable rejects a negative capacity or a non-positive load factor with
		// IllegalArgumentException. The requested capacity is kept in preferredSize because
		// Hashtable does not expose it.
		super(initialCapacity, loadFactor);
		this.preferredSize = initialCapacity;
		this.ceiling = ceiling;
		this.writeToDisk = writeToDisk;
		this.dirPath = dirPath;
		this.scheme = scheme;

	} //end constr

	/**
	 * Constructor for cache creation
	 * 
	 * @param initialCapacity
	 *            initial size of the cache store
	 * @param ceiling
	 *            max number of cache entries allowed in memory <p>
	 * @param writeToDisk
	 *            whether to persist cache to disk <p>
	 * @param dirPath
	 *            file path where the cache entries will be stored if persistent
	 *            storage is desired <p>
	 * @param scheme
	 *            eviction scheme to be used for this cache <p>
	 */
	public PersistentHashMap(int initialCapacity, int ceiling, boolean writeToDisk, String dirPath,
			short scheme)
	{
		this(initialCapacity, 0.75f, ceiling, writeToDisk, dirPath, scheme);
	}

	/**
	 * Constructor for cache creation. <br/>
	 * Default initial capacity is 11.
	 * <p/>
	 * 
	 * @param ceiling
	 *            max number of cache entries allowed in memory <p>
	 * @param writeToDisk
	 *            whether to persist cache to disk <p>
	 * @param dirPath
	 *            file path where the cache entries will be stored if persistent
	 *            storage is desired <p>
	 * @param scheme
	 *            eviction scheme to be used for this cache <p>
	 */
	public PersistentHashMap(int ceiling, boolean writeToDisk, String dirPath, short scheme)
	{
		this(11, ceiling, writeToDisk, dirPath, scheme);
	}

	/**
	 * Constructor for cache creation. <br/>
	 * Default initial capacity is 11 <br/>
	 * Uses the default eviction scheme. <br/>
	 * <p/>
	 * 
	 * @param ceiling
	 *            max number of cache entries allowed in memory <p>
	 * @param writeToDisk
	 *            whether to persist cache to disk <p>
	 * @param dirPath
	 *            file path where the cache entries will be stored if persistent
	 *            storage is desired <p>
	 */
	public PersistentHashMap(int ceiling, boolean writeToDisk, String dirPath)
	{

		this(ceiling, writeToDisk, dirPath, DEFAULT_SCHEME);
	}

	/**
	 * Constructor to create an instance with an empty directory path
	 * 
	 * @param ceiling
	 *            max number of cache entries to keep in memory <p>
	 * @param writeToDisk
	 *            whether to persist cache to disk
	 */

	public PersistentHashMap(int ceiling, boolean writeToDisk)
	{

		this(ceiling, writeToDisk, "");

	}

	/**
	 * Constructor to create an instance with no disk storage
	 * 
	 * @param ceiling
	 *            max number of cache entries to keep in memory
	 * 
	 */

	public PersistentHashMap(int ceiling)
	{
		this(ceiling, false);
	}

	/**
	 * Constructor for cache creation with a ceiling of 1 and no disk storage
	 */
	public PersistentHashMap()
	{
		this(1);

	}

	public void setPreferredSize(int n)
	{
		this.preferredSize = n;
	}

	public int getPreferredSize()
	{
		return this.preferredSize;
	}

	/**
	 * Schedule a TimerTask with this Cache. Each PersistentHashMap/Cache
	 * instance has a single Timer: the TimerTask specified is scheduled with
	 * the Timer associated with that instance. No test is performed to
	 * determine whether a task with the same job was scheduled once before for
	 * this cache instance.
	 * 
	 */

	public void scheduleCleanup(TimerTask task, long initialDelay, long period)
	{
		// The Timer is created on first use and shared by all later tasks of this instance. new
		// Timer() runs a non-daemon thread, which keeps the JVM alive until the Timer is
		// cancelled.
		if (scheduler == null)
		{
			scheduler = new Timer();
		}
		// This is fixed-delay scheduling. A negative delay, a period of zero or less, or an
		// already scheduled task throws IllegalArgumentException.
		scheduler.schedule(task, initialDelay, period);

	}

	/**
	 * This is to control persistence of the entire cache collection. <br/>
	 * Not implemented currently.
	 */
	public void setPersistence(boolean persist)
	{
		this.persist = persist;
	}

	//this is the workhorse
	/**
	 * The fully qualified put method. <br/>
	 * 
	 * @param key
	 *            object key <p>
	 * @param value
	 *            the object to cache <p>
	 * @param ttl
	 *            the time to live for the object <p>
	 * @param reset
	 *            whether each access to the object resets its age <p>
	 * @param writetodisk
	 *            whether the entry is persistent
	 */

	public Object put(Object key, Object value, long ttl, boolean reset, boolean writetodisk)
	{
		// Hashtable.put returns the previous value, so the result is the old Cache wrapper rather
		// than the object it held. A null key throws NullPointerException.
		return super.put(key, new Cache(value, ttl, reset, writetodisk));
	}

	/**
	 * Puts a non-persistent Cache into this store. <br/>
	 * 
	 * @param key
	 *            object key <p>
	 * @param value
	 *            the object to cache <p>
	 * @param ttl
	 *            the time to live for the object <p>
	 * @param reset
	 *            whether each access to the object resets its age
	 */

	public Object put(Object key, Object value, long ttl, boolean reset)
	{
		return put(key, value, ttl, reset, false);
	}

	/**
	 * Creates and puts a temporary Cache into this store. <br/>
	 * <p/>
	 * 
	 * @param key
	 *            object key <p>
	 * @param value
	 *            the object to cache <p>
	 * @param ttl
	 *            the time to live for the object
	 */

	public Object put(Object key, Object value, long ttl)
	{
		return super.put(key, new Cache(value, ttl));
	}

	public Object put(Object key, Object value)
	{
		return put(key, value, false);
	}

	/**
	 * Create a temporary cache and store the object. <p>
	 * 
	 * @param key
	 *            object key <p>
	 * 
	 * @param softRef
	 *            whether to store it as a SoftCache <p>
	 * 
	 */

	public Object put(Object key, Object value, boolean softRef)
	{

		if (!softRef)
		{

			return super.put(key, new Cache(value));

		}
		else
		{

			return super.put(key, new SoftCache(value));

		}

	}

	/**
	 * just here for compatibility; functionality NOT supported
	 */
	public void putAll(Map collection)
	{
		return;
	} //end putAll

	/**
	 * Puts a previously retrieved cache entry (one that was stored on disk) in
	 * the Map
	 * <p/>
	 */
	public Object putCache(Object key, Cache value)
	{
		// Stores the wrapper as given, keeping its hit count and TTL state instead of creating a
		// new Cache.
		return super.put(key, value);
	}

	/**
	 * Returns the cached object, counting the hit and updating the access time
	 * when the oldest-access-out scheme is used
	 */
	public Object get(Object key)
	{

		Cache c = getCache(key);

		// Null covers an absent key, a persistent entry that could not be read back from disk, and
		// a key mapped to something other than a Cache.
		if (c == null)
		{
			return null;
		}

		return c.getObject(true, scheme == OLDEST_ACCESS_OUT, false);

	}

	/**
	 * Removes the entry and returns its wrapper. A null key, an absent key or a non-Cache value
	 * yields null. For an entry evicted to disk, the disk copy is read and its file deleted.
	 */
	public synchronized Cache removeCache(Object key)
	{

		if (key == null)
		{
			return null;
		}

		Cache c = null;

		Object obj = super.get(key);

		if (obj instanceof Cache)
		{
			c = (Cache) obj;
		}
		else
		{
			return null;
		}

		if ((c.isPersistent()) && (!c.isCached()) && (writeToDisk))
		{ //eviction handler-- called to evict the entire cache entry
			super.remove(key);
			// Any read or delete failure is swallowed. If the read failed, the in-memory wrapper
			// is returned in place of the disk copy.
			try
			{
				c = (Cache) PersistenceManager.readFromDisk(PersistenceManager.getFileName(key, dirPath), key);
			
				//once retrieved, clean up the serialized disk file
				PersistenceManager.deleteFromDisk(PersistenceManager.getFileName(key, dirPath));
		
			}
			catch (Exception fnf)
			{
			}
			

			return c;

		}
		return (Cache) super.remove(key);

	}

	public Object remove(Object key)
	{

		// When removeCache finds no Cache, Hashtable.remove still runs. It removes and returns a
		// non-Cache value as is, and throws NullPointerException for a null key.
		Cache c = removeCache(key);

		if (c == null)
		{
			return super.remove(key);
		}
		return c.getObject(); //default behavior-- don't play with the ttl policies returned by getCache(key)

	} //end remove(key)

	/**
	 * A failure is logged and reported as false. getCache ignores the result, so the file stays in
	 * place.
	 */
	private boolean deleteFromDisk(Object key)
	{

		try
		{

			PersistenceManager.deleteFromDisk(PersistenceManager.getFileName(key, dirPath));

		}
		catch (Exception fnf)
		{

			logger.error(fnf.getMessage(), 16);
			return false;

		} //end catch

		return true;

	} //end deleteFromDisk

	/**
	 * For a persistent entry that is no longer cached, the payload is read from disk into the
	 * existing wrapper, so its hit count and TTL survive the round trip.
	 */
	public synchronized Cache getCache(Object key)
	{

		Cache c = null;
		c = getMemoryCache(key);

		if (c == null)
		{
			return null;

		} //end if null
		else if ((c.isPersistent()) && (!c.isCached()) && (writeToDisk))
		{ //eviction handler
			Cache newCache = getDiskCache(key);

			// A failed read leaves the in-memory wrapper untouched, so the next call tries the
			// disk again.
			if (newCache == null)
			{
				return null;
			}

			// The payload is copied into memory before the file is deleted, so a failed copy never
			// loses the stored version. Reading with all flags false leaves the disk copy's
			// statistics alone.
			c.putObject(newCache.getObject(false, false, false));
			//remove from disk
			deleteFromDisk(key);
		} //end elseif persisted to disk

		return c;

	} //end getCache

	/**
	 * Looks only at memory, with no disk access and no hit counting.
	 */
	public Cache getMemoryCache(Object key)
	{

		Object _c = super.get(key);

		if (_c != null && _c instanceof Cache)
		{

			return (Cache) _c;
		}

		return null;

	} //end getMemoryCache

	/**
	 * Returns null on any failure, including a null key, whose toString throws inside the try. The
	 * disk file is left in place.
	 */
	public Cache getDiskCache(Object key)
	{

		Cache c = null;

		try
		{
			logger.info("PersistentHashMap.getDiskCache(). Retrieving from disk. Key= "
					+ key.toString(), 16);

			c = (Cache) PersistenceManager.readFromDisk(PersistenceManager.getFileName(key, dirPath), key);
	
		}
		catch (Exception fnf)
		{

			c = null;

		}

		return c;

	} //end getDiskCache

	public void finalize()
	{

	} //end finalize

	/**
	 * Writes the entry count, then alternating keys and Cache wrappers; _testUnserialize reads the
	 * same layout. The file name is dirPath plus "pCache.ser" with no separator added, so dirPath
	 * needs a trailing one. Keys and wrappers must be Serializable.
	 */
	public void _doSerialize() throws IOException, FileNotFoundException
	{

		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(dirPath + "pCache.ser"));

		Set keys = keySet();

		Iterator it = keys.iterator();

		os.writeInt(size());

		while (it.hasNext())
		{

			Object o = it.next();

			os.writeObject(o);

			// getCache pulls evicted entries back from disk and deletes their files, so the stream
			// holds full payloads. A failed read writes null here.
			os.writeObject(getCache(o));

		} //end while more keys

		os.flush();
		os.close();

	} //end _doSerialize

	/**
	 * Reads the layout written by _doSerialize and prints each entry. The cast means every stored
	 * object has to be a String.
	 */
	public void _testUnserialize()
			throws FileNotFoundException, OptionalDataException, ClassNotFoundException,
			IOException, StreamCorruptedException
	{

		ObjectInputStream is = new ObjectInputStream(new FileInputStream(dirPath + "pCache.ser"));

		int size = is.readInt();

		for (int i = 0; i < size; i++)
		{

			//skip the key
			is.readObject();

			Cache c = (Cache) is.readObject();

			System.out.println((String) c.getObject() + "    " + c.getTTL());

		} //end for

		is.close();

	} //end _testUnserialize

	/**
	 * Returns the nested store kept under id, creating an empty one (ceiling 1, no disk) when
	 * doInsert is set. This holds the same lock as put, so the check and the insert happen as one
	 * step. Returns null when the entry holds something other than a store.
	 */
	public synchronized PersistentHashMap getCacheStore(CacheId id, boolean doInsert)
	{

		Cache cache = getCache(id);

		if (cache == null)
		{

			if (!doInsert)
			{
				return null;
			}

			PersistentHashMap pHash = new PersistentHashMap();

			putCacheStore(id, pHash);

			return pHash;

		} //end if null

		Object o = cache.getObject();

		if (o instanceof PersistentHashMap)
		{
			return (PersistentHashMap) o;
		}

		return null;

	} //end getCacheStore

	public synchronized PersistentHashMap putCacheStore(CacheId id, PersistentHashMap obj)
	{

		Object _obj = put(id, obj);

		if (_obj instanceof PersistentHashMap)
		{
			return (PersistentHashMap) _obj;
		}

		return null;

	} //end putCacheStore

	/**
	 * Never inserts, because doInsert is false.
	 */
	public boolean containsCacheStore(CacheId id)
	{
		PersistentHashMap pHash = getCacheStore(id, false);
		if (pHash == null)
			return false;
		return true;
	}

	/**
	 * remove unwraps the Cache. An entry that is not a store yields null after remove has run on
	 * it.
	 */
	public PersistentHashMap removeCacheStore(CacheId id)
	{

		Object obj = this.remove(id);

		if ((obj == null) || (!(obj instanceof PersistentHashMap)))
		{
			return null;
		}

		return (PersistentHashMap) obj;

	}

	/**
	 * Returns the scope manager of this cache, creating it on first use
	 */

	public CacheScopeManager getScopeManager()
	{

		if (scopeManager == null)
		{
			scopeManager = new CacheScopeManager();
		}

		return scopeManager;
	}

	public CacheScopeManager setScopeManager(CacheScopeManager man)
	{
		CacheScopeManager m = scopeManager;
		// Returns the previous manager, which is null if none was ever set or created.
		scopeManager = man;
		return m;
	} //end setScopeManager

	/**
	 * Describes the entries of this cache as XML-like text, nesting stores
	 * held in entries
	 */
	public synchronized StringBuffer describe(int _n)
	{

		StringBuffer buf = new StringBuffer();

		Set keys = keySet();

		if (keys == null)
		{
			return buf;
		}

		String n = "";

		Iterator it = keys.iterator();

		try
		{

			while (it.hasNext())
			{

				buf.append("<").append(n).append("entry").append(">\n");

				Object entryKey = it.next();

				buf.append("<").append(n).append("name").append(">\n")
						.append(entryKey.toString()).append("\n");

				buf.append("</").append(n).append("name").append(">\n");

				// Describing has side effects: getCache reloads evicted entries and deletes their
				// disk files. A null here (a failed read) throws on the next line, and the catch
				// below ends the output early.
				Cache cache = getCache(entryKey);

				Object storedValue = cache.getObject(false, false, false); //get a reference to the object in this cache

				String val = "$NULL$";

				String hits = "";
				String state = "";
				String ttl = "";
				hits = String.valueOf(cache.getHitCount());
				state = (cache.isPersistent()) ? "persisted" : "in-memory";
				ttl = String.valueOf(cache.getTTLInMinutes());

				if (storedValue != null)
				{

					if (storedValue instanceof PersistentHashMap)
					{ //nest the data structure

						buf.append("<").append(n).append("storage").append(">\n");
						buf.append(((PersistentHashMap) storedValue).describe(_n++));
						buf.append("</").append(n).append("storage").append(">\n");

						buf.append("</").append(n).append("entry").append(">\n");

						continue;

					} //end instanceof PersistentHashMap
					val = storedValue.toString();
				} //end if storedValue != null

				buf.append("<").append(n).append("value").append(" ").append("hits").append("=\"")
						.append(hits).append("\"").append(" ").append("state").append("=\"")
						.append(state).append("\"").append(" ").append("timetoLive").append("=\"")
						.append(ttl).append("\" ")
						.append(">\n")
						.append(val).append("</").append(n).append("value").append(">\n");

				//close off the entry node
				buf.append("</").append(n).append("entry").append(">\n");

			} //while more keys
		}
		catch (Exception e)
		{
			// Whatever was appended before the failure is still returned, possibly with an
			// unclosed entry element.
			logger.error("Error while describing cache: " + e.getMessage(), 16);
		}
		return buf;

	} //end describe
} //end PersistentHashMap class
