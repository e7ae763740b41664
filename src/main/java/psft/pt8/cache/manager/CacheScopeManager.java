package psft.pt8.cache.manager;

import java.io.Serializable;

/**
 * Kept with each store (PersistentHashMap.getScopeManager); holds nothing yet.
 */
public class CacheScopeManager implements Serializable
{
}
