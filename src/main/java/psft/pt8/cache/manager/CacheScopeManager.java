package psft.pt8.cache.manager;

import java.io.Serializable;

/**
 * The scope manager kept with each store (PersistentHashMap.getScopeManager); it carries no state.
 */
public class CacheScopeManager implements Serializable
{
}
