/*
 * Stores cached objects as Java-serialized bytes inside regions of the files pooled by
 * FileChannelPool. SpaceManager maps a string built from the directory, namespace and key id to
 * the Range that holds the bytes. store serializes the object, gets a new or reused Range and
 * writes at its start offset. get looks up the Range, reads size bytes back and deserializes them.
 * init must run first, because until then every operation returns an empty result.
 */
package psft.pt8.cache.memory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Random;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheLogger;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.NameSpace;
import psft.pt8.util.Path;

public class MemoryMappedFileManager extends MemoryManager
{
	public static final String STAT_FILE = "cachestats.log";
	String dir = ROOT;
	NameSpace ns;
	SpaceManager mgr;
	boolean inited = false;
    private static Logger logger = Logger.getLogger();


	/**
	 * The namespace argument is not used here. A single SpaceManager serves every namespace,
	 * because the namespace is part of each map key.
	 */
	public void init(NameSpace ns)
	{
		if (inited)
			return;
		mgr = new SpaceManager();
		inited = true;
	}

	/**
	 * The parts are joined with no separator, and the result is used here only as a map key.
	 */
	static String getPathAsString(String dir, HierCacheKey key, NameSpace ns)
	{
		String nsName = "";
		if (ns != null)
			nsName = ns.toString();
		return new StringBuffer(dir).append(nsName)
									.append(key.getCanonicalId()).toString();
	}

	/**
	 * Writes at range.start by position, so the channel's own position is neither used nor
	 * changed. Returns without writing when the entry is missing or not open.
	 */
	void writeBytes(Range range, byte[] bytes) throws IOException
	{
		FileChannel fc;
		FileChannelPool.PoolEntry pe = FileChannelPool.getPoolEntry(range.channelId);
        if (pe == null)
            return;
		fc =  pe.getFileChannel();
		fc.write(ByteBuffer.wrap(bytes), range.start);
	}

	/**
	 * Reads up to range.size bytes starting at range.start. A short read returns only the i bytes
	 * actually read, and a read that returns 0 or -1 gives null.
	 */
	byte[] getBytes(Range range) throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocate(new Long(range.size).intValue());
		byte[] b;
        FileChannelPool.PoolEntry pe = FileChannelPool.getPoolEntry(range.channelId);
        if (pe == null)
            return null;
        FileChannel fc = pe.getFileChannel();
		int i = fc.read(buf, range.start);
		if (i <= 0)
			return null;
		b = new byte[i];
		// The read moved the buffer position forward, so rewind is needed for get to copy from
		// byte 0.
		buf.rewind(); 
		buf.get(b);
		return b;
	}


    /**
     * Returns false for a null payload, empty serialized bytes, or any exception, which is logged
     * with free memory. On success the key maps to a Range whose size equals the new byte count.
     */
    public boolean store(HierCacheKey key, NameSpace ns, Cache value)
    {
		if (!inited)
            return false;
	    long start = System.currentTimeMillis();
		byte[] bytes;
		Range range;
        Object obj = value.getObject();
		if (obj == null)
			return false;

		ObjectOutputStream out = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		try
		{
			out = new ObjectOutputStream(new BufferedOutputStream(bout));
			out.writeObject(obj);
			out.flush();
			// Closing flushes the buffered stream into bout before its bytes are taken.
			out.close();
			bytes = bout.toByteArray();
			if (bytes == null || bytes.length == 0)
				return false;
			// With create true, this either reuses the key's current range or allocates a new one.
			// bytes.length is above zero here, which SpaceManager needs.
			range = mgr.getRange(dir, key, ns, bytes, true);
			writeBytes(range, bytes);
			range.isValid = true;
			long end = System.currentTimeMillis();
			CacheLogger.logTimeStatistic(this.getClass(), key, start, end, "[STORE]");
			return true;

		} catch (Exception e) {
			CacheLogger.logException(this.getClass(), key, "Exception Occurred; Available Memory=" + Runtime.getRuntime().freeMemory(), "[STORE]", e);
			return false;
		}
    }


	/**
	 * Returns null for an unknown key, a range marked invalid, an empty read, or any exception. It
	 * reads exactly the range.size from the last store, so a short value written over a longer one
	 * comes back at its own length.
	 */
	public Object get(HierCacheKey key, NameSpace ns)
	{
		if (!inited)
			return null;
		ByteArrayInputStream bis;
		ObjectInputStream in; 
		byte[] bytes = null;
		BufferedInputStream bus;
        Range range = null;
        long start = System.currentTimeMillis();
        try
		{
			// With create false, this only looks up the range and never allocates one.
			range = mgr.getRange(dir, key, ns, null, false);
			if (range == null || !(range.isValid))
				return null;
			bytes = getBytes(range);
            if (bytes == null){
                if ( Logger.isLoggable(PSLevel.FINEST) )
                    logger.finest("Found the range but the cache is not there.", 16);
                return null;
            }
			bis = new ByteArrayInputStream(bytes);
			bus = new BufferedInputStream(bis);
		    in = new ObjectInputStream(bus);
			Object obj = in.readObject();
			long end = System.currentTimeMillis();
			CacheLogger.logTimeStatistic(this.getClass(), key, start, end, "[GET]");

            return obj;
		}catch (Exception e)
		{
			CacheLogger.logException(this.getClass(), key, new StringBuilder().append("Exception Occurred. Range=").append(range.toString()).append("; ").
					                 				   append("Available Memory=")
					                                   .append(Runtime.getRuntime().freeMemory()).toString(), 
									 				   "[GET]", 
									 				   e);
			return null;
		}
	}


    /**
     * Drops only the key-to-range mapping. The bytes stay in the file, and since EOF only grows,
     * that space is never handed out again.
     */
    public void delete(HierCacheKey key, NameSpace ns)
    {
	    if (!inited || key == null)
			return;

	    try
		{
			mgr.removeRange(dir,key,ns);
		}catch (Exception e){
			CacheLogger.logException(this.getClass(), key, "Exception Occurred; Available Memory=" + Runtime.getRuntime().freeMemory(), "[DELETE]", e);
	    }
		return;
	}

    
    /**
     * Wraps the map's text, made of each Range.toString, in RANGEMAP tags. Returns an empty buffer
     * before init.
     */
    public StringBuffer debugXML()
	{
		if (!inited)
			return new StringBuffer();
		return new StringBuffer("<RANGEMAP>\n").append(mgr.toString()).append("\n</RANGEMAP>\n");
	}

	/**
	 * Holds the key-to-Range map. Every access goes through getRangeMap and then synchronizes on
	 * the map object, so lookups, replacements and removals run one at a time.
	 */
	class SpaceManager
    {
		HashMap rangeMap = new HashMap(100);

		synchronized HashMap getRangeMap()
		{
			if (rangeMap == null)
				rangeMap = new HashMap(100);
			return rangeMap;
		}

		Range getRange(String dir, HierCacheKey key, NameSpace ns, byte[] bytes, boolean create) throws IOException
		{
			int size = -1;
			if (bytes != null)
				size = bytes.length;
			return getRange(getPathAsString(dir, key, ns), size, create);
		}

		void removeRange(String dir, HierCacheKey key, NameSpace ns)
		{
			HashMap rangeMap = getRangeMap();
			synchronized (rangeMap)
			{
				rangeMap.remove(getPathAsString(dir, key, ns));
			}
		}

		/**
		 * With create false, returns the current range or null. With create true, it takes a new
		 * region from the pool when there is none yet or the current capacity is not strictly
		 * above size; otherwise it keeps the range and changes only its size. Example: a first
		 * store of 100 bytes gets capacity 105. Storing 104 bytes later reuses it with size 104,
		 * while storing 105 bytes allocates a new range and leaves the old space unused. size must
		 * be above 0 when creating.
		 */
		Range getRange(String uKey, long size, boolean create) throws IOException
		{
			HashMap rangeMap = getRangeMap();
			synchronized (rangeMap)
			{
				Range range = (Range)rangeMap.get(uKey);
				if (!create){
					return range;
				}

				if ( size > 0 && (range == null || !range.satisfies(size))){
					range = FileChannelPool.getRange(size);
					rangeMap.put(uKey, range);
				}
				else{
					range.size = size;
				}
				return range;
			}
		}

		public String toString()
		{
			HashMap rangeMap = getRangeMap();
			return rangeMap.toString();
		}
	}

	/**
	 * Round-trip benchmark with 100 untimed runs followed by 1000 timed ones. Each call appends
	 * the loop index to b, so every value is longer than the previous one.
	 */
	public static void main(String[] argv)
	{

		NameSpace ns1 = new NameSpace();
		ns1.addToPath("test1");

		MemoryMappedFileManager mgr = new MemoryMappedFileManager();
		mgr.init(ns1);
		System.out.println("FREE MEMORY=" + Runtime.getRuntime().freeMemory());


		StringBuffer b = new StringBuffer();

		b.append("ababababababababcbcb");
	    for (int i = 0; i <400; i++)
        b.append("akljhdslahdiuwcbdsjbcjsbdjc");

		for (int i = 0; i <100; i++)
			testStoreAndGet(mgr, "MemoryMappedFileManager.SetAndGet.SingleThreaded.Test."+i, b.append(i).toString());

	    long startTime = System.currentTimeMillis();

		for (int i = 0; i <1000; i++)
			testStoreAndGet(mgr, "MemoryMappedFileManager.SetAndGet.SingleThreaded.Test."+i, b.append(i).toString());

	    System.out.println("FREE MEMORY=" + Runtime.getRuntime().freeMemory());
	    long endTime = System.currentTimeMillis();
		System.out.println("Time Taken=" + (endTime - startTime));

	}

	/**
	 * Stores a long value under k3, then overwrites it twice with short values. These fit within
	 * k3's first capacity, so that range is reused with a smaller size.
	 */
	static void testRanges(MemoryManager mgr, String testName)
	{

		NameSpace ns2 = new NameSpace();

		System.out.println("Start test: " + testName);
		StringBuffer b = new StringBuffer();
		b.append("ababababababababcbcb");
	    for (int i = 0; i <400; i++)
        b.append("akljhdslahdiuwcbdsjbcjsbdjc");

	    Cache cache1 = new Cache(b.toString());
		HierCacheKey k3 = MockHierCacheKey.getKey();
		mgr.store(k3, ns2, cache1);

	    HierCacheKey k4 = MockHierCacheKey.getKey();
		mgr.store(k4, ns2, new Cache("MockObject2"));

	    mgr.store(k3, ns2, new Cache("MockObject1.akhsdjhaskjdasjkhdjashdkjahskjhdkajshdsada"));
		String obj = (String)mgr.get(k3, ns2);
		System.out.println(obj);

	    mgr.store(k3, ns2, new Cache("MockObject1.akhsdjhaskjdasjkhdjashdkjahskjhdkajshdsadaaaa"));
	    obj = (String)mgr.get(k3, ns2);

		System.out.println(obj);
	}


	/**
	 * Stores a value under a new random key, reads it back, and prints FAILED when the two strings
	 * differ.
	 */
	static void testStoreAndGet(MemoryManager mgr, String testName, String cache)
	{

		NameSpace ns2;

	    Runtime.getRuntime().freeMemory();
		ns2 = new NameSpace();
		Cache v = new Cache(cache);
		HierCacheKey k = MockHierCacheKey.getKey();

	    mgr.store(k, ns2, v);
		String obj;
		obj = (String)mgr.get(k, ns2);

		if (!cache.equals(obj))
			System.out.println(testName + " FAILED!!!!");
	}

	/**
	 * Test key whose canonical id is a random integer string, so each getKey call gets its own map
	 * entry unless a random number repeats.
	 */
	static class MockHierCacheKey extends HierCacheKey
	{
		static Random ran = new Random( System.currentTimeMillis() );
		String cid;
		public MockHierCacheKey(String canId)
		{
			super(new Path(), "", null);
			this.cid = canId;
		}

		static HierCacheKey getKey()
		{
			return new MockHierCacheKey(new Integer(ran.nextInt()).toString());
		}

		public String getCanonicalId()
		{
			return cid;
		}
	}

}
