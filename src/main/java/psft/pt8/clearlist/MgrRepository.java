/*
 * Keeps one manager registry per application-server key in a shared static table, created on first
 * request. Each registry maps decimal-string manager ids to tokens that hold the numeric id, a
 * version and a fully qualified class name. getManager creates a fresh manager object from a token
 * by reflection and stamps it with the token's id and version. Versions travel as a count followed
 * by id/version int pairs, and per-id listener lists are kept alongside.
 */
package psft.pt8.clearlist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

public class MgrRepository implements MgrConstants 
{
	private static final boolean DEBUG = false;
	/**
	 * Keys are manager ids as decimal strings such as "53", and values are MgrToken; int ids are
	 * turned into strings before every lookup.
	 */
	private Hashtable m_mgrTokens = new Hashtable();
	/**
	 * Maps a manager id string to an ArrayList of IListen objects, kept in insertion order.
	 */
	private Hashtable m_mgrListerns = new Hashtable();
	/**
	 * Static, so every caller of getMgrRepository with the same key gets the same instance.
	 */
	private static Hashtable m_repositoryHash = new Hashtable();
	/**
	 * Starts at the same initial value given to new tokens, and resteManagerversions restores it.
	 */
	private int m_sysversion = 214748355;
	private static Logger logger = Logger.getLogger();

	public synchronized void setSysVersion(int sysversion) {
		m_sysversion = sysversion;
	}

	public int getSysVersion() {
		return m_sysversion;
	}

	/**
	 * Only versions are touched: registrations, class names and listeners stay as they are.
	 */
	public void resteManagerversions() {
		if (logger.isLoggable(PSLevel.FINEST))
			logger.finest("Reset Manager Versions to MGR_INIT_VERSION", 1);
		

		m_sysversion = 214748355;
		Enumeration manangers = m_mgrTokens.elements();
		while (manangers.hasMoreElements()) {
			MgrToken mgrTkn = (MgrToken) manangers.nextElement();
			if (mgrTkn != null) {
				mgrTkn.setVersion(214748355);
			}
		}
	}

	/**
	 * Registers eight managers with the default package prefix; for example, id 53 gets the class
	 * name "psft.pt8.clearlist.MgrKeyURL".
	 */
	protected MgrRepository() {
		addManager((new Integer(53)).toString(), "MgrKeyURL");
		addManager((new Integer(55)).toString(), "MgrKeyPRSM");
		addManager((new Integer(54)).toString(), "MgrKeyPRDM");
		addManager((new Integer(25)).toString(), "MgrKeyMNDM");
		addManager((new Integer(51)).toString(), "MgrKeyCLM");
		addManager((new Integer(52)).toString(), "MgrKeyUPM");
		addManager((new Integer(60)).toString(), "MgrKeyPRUF");
		addManager((new Integer(75)).toString(), "MgrKeyROLM");
	}

	/**
	 * retrieve MgrRepository from static HashTable, creating it if needed
	 * @param psAppSvr
	 * @return MgrRepository
	 */
	public static synchronized MgrRepository getMgrRepository(
		String psAppSvr) 
	{
		// The method is synchronized on the class, so two callers with a new key cannot both
		// create and store a repository.
		MgrRepository rep =
			(MgrRepository) m_repositoryHash.get(psAppSvr);
		if (rep == null) {
			rep = new MgrRepository();
			//store new repository object
			m_repositoryHash.put(psAppSvr, rep);
			if (logger.isLoggable(PSLevel.FINER))
				logger.finer(
					"MgrRepository created for: " + psAppSvr,
					1);

		}

		return rep;
	}

	/**
	 * create a new manager object for a registered manager id
	 * @param managerId
	 * @return IMgrKey mgr
	 */

	public IMgrKey getManager(int managerId) {

		MgrToken mgrTkn = null;
		IMgrKey mgr = null;

		mgrTkn = (MgrToken) m_mgrTokens.get(
				(new Integer(managerId)).toString());

		try 
		{
			// Get the object by its class name
			if (mgrTkn != null) 
			{
				// The class is loaded on each call and newInstance needs an accessible no-argument
				// constructor, so every call returns a new object.
				Class mgrClass = Class.forName(mgrTkn.getClassName());
				if (logger.isLoggable(PSLevel.FINER))
					logger.finer("MgrId created: " + managerId + "=" + mgrClass.getName() + " v" + mgrTkn.getVersion(), 1);

				mgr = (IMgrKey) mgrClass.newInstance();
				// The int version is copied now, so later setVersion or deserializeVersions calls
				// do not change objects that already exist.
				mgr.setMgrVersion(mgrTkn.getVersion());
				mgr.setMgrId(mgrTkn.getMgrId());
			} 
			else 
			{
				if (logger.isLoggable(PSLevel.FINE))
					logger.fine("Managed Object not added to the MgrRepository. " +
					"Could not find the specified object.", 1);
			}
		} 
		catch (Exception e) 
		{
			// A missing class, failed instantiation or a class that is not IMgrKey all end here
			// with null; an unknown id also yields null but only logs at FINE.
			logger.error("Exception: Class could not be found or could not be instantiated:  "
							+ e.getMessage(), 1);
			return null;
		}

		return mgr;
	}

	public void addManager(String ManagerId, String MgrName) 
	{
		addManager(ManagerId, MgrName, "psft.pt8.clearlist.");
	}

	private void removeManager(String ManagerId) 
	{

		MgrToken mgrTkn =
			(MgrToken) m_mgrTokens.get(ManagerId);

		if (mgrTkn != null) {
			m_mgrTokens.remove(ManagerId);
		}
	}

	/**
	 * The first registration of an id wins and a duplicate only logs. A null prefix falls back to
	 * the default package, and a non-numeric id throws NumberFormatException in the MgrToken
	 * constructor.
	 */
	public void addManager(String ManagerId, String MgrName, String MgrClassName) 
	{
		MgrToken tkn = (MgrToken) m_mgrTokens.get(ManagerId);


		if (tkn == null) {
			if (MgrClassName == null) {
				MgrClassName = "psft.pt8.clearlist.";
			}
			tkn = new MgrToken(ManagerId, 214748355, MgrClassName + MgrName);
			m_mgrTokens.put(ManagerId, tkn);
		} else {
			if (logger.isLoggable(PSLevel.FINE))
				logger.fine("Managed Object is already added to the repository.", 1);
		}

	}

	/**
	 * Writes the token count, then one id/version pair per token in Hashtable enumeration order,
	 * which is unspecified.
	 */
	public void serializeVersions(WriteStream stream)
			throws IOException 
	{
		Enumeration manangers = m_mgrTokens.elements();

		stream.putInt(m_mgrTokens.size());
		while (manangers.hasMoreElements()) {
			MgrToken mgrTkn = (MgrToken) manangers.nextElement();
			if (mgrTkn != null) {
				stream.putInt(mgrTkn.getMgrId());
				stream.putInt(mgrTkn.getVersion());
			}
		}

	}

	/**
	 * Pairs for unregistered ids are still read, so the stream stays aligned; tokens not named in
	 * the stream keep their version.
	 */
	public void deserializeVersions(ReadStream stream)
			throws IOException 
	{
		MgrToken mgrTkn ;
		int count = stream.getInt();
		if (logger.isLoggable(PSLevel.FINER))
		logger.finer("MgrRepository.deserializeVersions count=" + count, 1);

		if (count>0)
		{
			for (int i=0;i<count;i++)
			{
				int mgrId = stream.getInt();
				int vers = stream.getInt();
				if (logger.isLoggable(PSLevel.FINER))
				logger.finer("MgrRepository.deserializeVersions for mgrId=" + mgrId + ", vers=" + vers, 1);

				mgrTkn = (MgrToken) m_mgrTokens.get(
							(new Integer(mgrId)).toString());
				if (mgrTkn != null) 
				{
					mgrTkn.setVersion(vers);
				} 
			}
		}

	}

	/**
	 * adds passed object to some cache to track its changes
	 * @param ManagerId
	 * @param MgrListener
     * @return  Index of listener in collection
	 */

	public int addListner(String ManagerId, IListen MgrListener) 
	{
		List Listeners;

		// A null id or listener is rejected with -1 and nothing is stored.
		if (ManagerId == null || MgrListener == null) {
			return -1;
		}

		Listeners = (List) m_mgrListerns.get(ManagerId);

		if (Listeners == null) {
			Listeners = new ArrayList();
			Listeners.add(MgrListener);
			m_mgrListerns.put(ManagerId, Listeners);
		} else {
			Listeners.add(MgrListener);
		}

		// indexOf finds the first equal element, so adding the same listener twice returns the
		// index of its first copy.
		return Listeners.indexOf(MgrListener);
	}

	public void removeListner(String ManagerId, int Index) {
		List Listeners;

		if (ManagerId == null) {
			return;
		}

		Listeners = (List) m_mgrListerns.get(ManagerId);

		if (Listeners != null) {
			// Removal is by position, so listeners after it shift down by one and indexes handed
			// out earlier move with them; an out-of-range index throws IndexOutOfBoundsException.
			Listeners.remove(Index);
		}
	}

	public List getListners(String ManagerId) {
		List Listeners;

		if (ManagerId == null) {
			return null;
		}

		// Returns the stored list itself, or null if no listener was ever added for this id.
		Listeners = (List) m_mgrListerns.get(ManagerId);

		return Listeners;
	}

	public Hashtable getListners() {

		// Returns the internal table, not a copy.
		return m_mgrListerns;
	}

	private class MgrToken {
		private int mgrId;
		private int version;
		private String strClassName;

		public MgrToken(String id, int ver, String name) {
			// The id string must parse as an int, or Integer.valueOf throws NumberFormatException.
			mgrId = Integer.valueOf(id).intValue();
			strClassName = name;
			version = ver;
		}

		public void setMgrId(int mgrId) {
			this.mgrId = mgrId;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public void setClassName(String strClassName) {
			this.strClassName = strClassName;
		}

		public int getVersion() {
			return version;
		}

		public int getMgrId() {
			return mgrId;
		}

		public String getClassName() {
			return strClassName;
		}
	}
}
