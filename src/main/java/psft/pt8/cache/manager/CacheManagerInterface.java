package psft.pt8.cache.manager;

/**
 * Marker of the managers of the cache store tree.
 */
public interface CacheManagerInterface
{
}
