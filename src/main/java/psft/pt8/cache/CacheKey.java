package psft.pt8.cache;

/**
 * The bit-flag key of the flat cache (see CacheManager KEY_* and TYPE_*) as an object.
 */
public interface CacheKey
{
	/**
	 * The KEY_* and TYPE_* flags combined into one int.
	 */
	public int getKey();
}
