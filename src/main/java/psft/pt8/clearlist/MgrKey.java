package psft.pt8.clearlist;

/**
 * Holds the id and version that MgrRepository.getManager gives every IMgrKey it makes.
 */
public abstract class MgrKey implements IMgrKey
{
	/**
	 * Both stay 0 until getManager sets them.
	 */
	protected int mgrId;
	protected int mgrVersion;

	public void setMgrVersion(int version)
	{
		mgrVersion = version;
	}

	public void setMgrId(int mgrId)
	{
		this.mgrId = mgrId;
	}
}
