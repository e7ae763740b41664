package psft.pt8.adapter;

/**
 * A cookie that came with the request.
 */
public interface IPSReadCookieAdapter
{
	public String getName();

	/**
	 * getAuthTokenFromRequest compares names exactly, case included.
	 */
	public String getValue();
}
