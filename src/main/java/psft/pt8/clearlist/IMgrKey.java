package psft.pt8.clearlist;

/**
 * A managed object of the application server, made by MgrRepository.getManager with the id and
 * version the repository holds for it.
 */
public interface IMgrKey
{
	/**
	 * The version the repository holds for this manager id.
	 */
	public void setMgrVersion(int version);

	public void setMgrId(int mgrId);
}
