package psft.pt8.cache.id;

/**
 * A browser, made of its type, version and platform; content is cached per browser.
 */
public class BrowserCacheId extends CacheId
{
	public String type;
	public String version;
	public String platform;

	public BrowserCacheId(String type, String version, String platform)
	{
		// A null part shows as "null". For example, IE, 6.0 and Win give "IE.6.0.Win".
		super(new StringBuffer(String.valueOf(type)).append('.').append(version).append('.').append(platform).toString());
		this.type = type;
		this.version = version;
		this.platform = platform;
	}
}
