package psft.pt8.cache.handler;

import java.util.Hashtable;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.logger.Logger;

/**
 * Links resources (path infos) to the cache handler named for them. A handler id is the class
 * name of the handler; one instance of each is kept.
 */
public class HandlerRegistry
{
	/**
	 * Keys are matched by id text (CacheId.equals), so any CacheId kind with the same text finds
	 * the entry.
	 */
	private static Hashtable resourceToHandlerId = new Hashtable();
	/**
	 * One instance per handler id, created on first use by getHandler and then reused.
	 */
	private static Hashtable handlers = new Hashtable();
	private static final RequestCacheHandler DEFAULT = new DefaultCacheHandler();
	private static Logger logger = Logger.getLogger();

	public static void registerCacheHandlerForResource(StringCacheId resource, StringCacheId handlerId)
	{
		resourceToHandlerId.put(resource, handlerId);
	}

	/**
	 * The handler registered for the resource; when there is none and useDefault is set, the
	 * default handler.
	 */
	public static RequestCacheHandler getRequestCacheHandlerForResource(CacheId resource, boolean useDefault)
	{
		Object h = null;
		// A null resource or null id is never looked up, so it falls through to the default or
		// null.
		if (resource != null && resource.getId() != null)
		{
			StringCacheId handlerId = (StringCacheId) resourceToHandlerId.get(resource);
			if (handlerId != null)
				h = getHandler(handlerId);
		}
		// A handler of the wrong type, or one that failed to load, counts as none.
		if (h instanceof RequestCacheHandler)
			return (RequestCacheHandler) h;
		return useDefault ? DEFAULT : null;
	}

	public static IPSResponseCacheHandler getIPSResponseCacheHandler(StringCacheId handlerId)
	{
		Object h = getHandler(handlerId);
		return (h instanceof IPSResponseCacheHandler) ? (IPSResponseCacheHandler) h : null;
	}

	/**
	 * Synchronized so that two threads never create two instances of the same handler class.
	 */
	private static synchronized Object getHandler(StringCacheId handlerId)
	{
		Object h = handlers.get(handlerId);
		if (h == null)
		{
			try
			{
				// The class needs a public no-arg constructor. A failure is logged and not cached,
				// so the next call tries again.
				h = Class.forName(handlerId.getId()).newInstance();
				handlers.put(handlerId, h);
			}
			catch (Exception e)
			{
				logger.error("HandlerRegistry: no cache handler " + handlerId + ": " + e, 16);
			}
		}
		return h;
	}
}
