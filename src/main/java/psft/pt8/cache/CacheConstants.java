package psft.pt8.cache;

/**
 * Marker of the classes that make up the cache. Its constants are written inline where they are
 * used.
 */
public interface CacheConstants
{
}
