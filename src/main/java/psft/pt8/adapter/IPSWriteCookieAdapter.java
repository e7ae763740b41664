package psft.pt8.adapter;

/**
 * A cookie that the application server sets on the response.
 */
public interface IPSWriteCookieAdapter
{
	public void setValue(String value);

	public void setDomain(String domain);

	public void setPath(String path);

	/**
	 * 0 deletes the cookie; negative keeps it for the browser session.
	 */
	public void setMaxAge(int maxAge);

	public void setSecure(boolean secure);
}
