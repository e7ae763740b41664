package psft.pt8.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.PSProperties;

/**
 * The site configuration cache. Every site is a directory under the configDir init parameter
 * holding configuration.properties; its entries are kept under "<site>_<name>" keys
 * (<site>_config_prop, <site>_pstools__prop, ...) in the Hashtable given by
 * PSCacheHashTableLoaderImpl. The keys put for a site are collected so that they go when the
 * site goes.
 */
public class PSCacheHashTable extends Hashtable implements WebProfileConstants
{
	/** Told when a site finished its configuration and when it is removed. */
	public interface SiteListener
	{
		/**
		 * Called from finishCleanly with the site name without its leading slash.
		 */
		void siteConfigured(String name, ServletConfig conf, PSCacheHashTable table);

		/**
		 * Called after the site's keys have been removed from the shared table.
		 */
		void siteRemoved(String name, ServletConfig conf, PSCacheHashTable table);
	}

	static final String CONFIG_FILE = "configuration.properties";
	static final String TOOLS_FILE = "pstools.properties";
	/** the browser table that psft.pt8.ws.Browscap reads, kept as bytes under "<site>_browscap" */
	static final String BROWSCAP_FILE = "browscap";

	public static AppServerToSiteNameMap appServerToSiteNameMap = new AppServerToSiteNameMap();

	/** Serializes the server discovery shared by all sites. */
	public final Object webDiscoveryLock = new Object();

	private static Logger logger = Logger.getLogger();

	/**
	 * All get, put, remove and size go to this shared table, never to the inherited Hashtable
	 * storage, so init must run before any of them.
	 */
	private Hashtable m_table = null;
	private ServletConfig m_config = null;
	// site name -> the keys put for it
	private final Map m_siteKeys = new HashMap();
	/**
	 * Per-thread key list; put records each new key in it so the key goes with its site.
	 */
	private final ThreadLocal m_collector = new ThreadLocal();
	private final Vector m_listeners = new Vector();

	/**
	 * Masks the MASK_LIST values in place and returns the original values.
	 */
	public static Map applyMasking(Properties props)
	{
		Map orig = new HashMap();
		for (int i = 0; i < MASK_LIST.length; i++) {
			Object val = props.get(MASK_LIST[i]);
			if (val != null) {
				orig.put(MASK_LIST[i], val);
				props.put(MASK_LIST[i], MASK_VALUE);
			}
		}
		return orig;
	}

	/**
	 * Takes the shared table on the first call, then adds the sites found under configDir and
	 * removes the sites whose directory is gone.
	 */
	public synchronized void init(ServletConfig config)
	{
		m_config = config;
		// Only the first call takes the shared table; later calls keep it and rescan configDir.
		if (m_table == null)
			m_table = PSCacheHashTableLoaderImpl.getHashtable(config);
		String dir = config.getInitParameter("configDir");
		if (dir == null)
			return;
		File root = new File(dir);
		// A relative configDir is resolved in the web application; if that gives no path, it stays
		// relative to the working directory.
		if (!root.isAbsolute()) {
			String real = config.getServletContext().getRealPath(dir);
			if (real != null)
				root = new File(real);
		}
		List found = new ArrayList();
		File[] sites = root.listFiles();
		for (int i = 0; sites != null && i < sites.length; i++) {
			// A directory without configuration.properties is not a site, and an existing site
			// that loses the file is removed below.
			if (!new File(sites[i], CONFIG_FILE).isFile())
				continue;
			String name = sites[i].getName();
			found.add(name);
			// Sites already cached are left as they are; only new ones are added.
			if (get(name + "_" + CONFIG_PROP_SUFFIX) == null)
				addSite(name, sites[i]);
		}
		// Iterates a copy because removeSite takes entries out of m_siteKeys.
		Iterator it = new ArrayList(m_siteKeys.keySet()).iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			if (!found.contains(name))
				removeSite(name);
		}
		if (Logger.isLoggable(PSLevel.FINER))
			logger.finer("PSCacheHashTable: sites " + found + " under " + root, 1);
	}

	/**
	 * A new site starts unconfigured (ps.discovery.error set), so its first request loads its
	 * web profile.
	 */
	private void addSite(String name, File dir)
	{
		Properties cfg = new Properties();
		cfg.put(CONFIG_PATH, dir.getPath());
		// The slash form of the name, e.g. "/ps" for site directory "ps".
		cfg.put(DISCOVERY_SITENAME, ("/" + name).intern());
		cfg.put(DISCOVERY_ERROR, "Site " + name + " is not configured yet");
		PSProperties tools = new PSProperties();
		File toolsFile = new File(dir, TOOLS_FILE);
		if (toolsFile.isFile())
			load(tools, toolsFile);
		// Keys put from here on are recorded for the site; collecting stops at the reset below.
		setCollector(name);
		put(name + "_" + PSTOOLS_PROP_SUFFIX, tools);
		put(name + "_" + CONFIG_PROP_SUFFIX, cfg);
		File browscap = new File(dir, BROWSCAP_FILE);
		try {
			if (browscap.isFile())
				put(name + "_" + BROWSCAP_FILE, Files.readAllBytes(browscap.toPath()));
		} catch (IOException x) {
			logger.error("PSCacheHashTable: cannot read " + browscap + ": " + x.getMessage(), 1);
		}
		setCollector((List) null);
	}

	private synchronized void removeSite(String name)
	{
		List keys = (List) m_siteKeys.remove(name);
		for (int i = 0; keys != null && i < keys.size(); i++)
			remove(keys.get(i));
		appServerToSiteNameMap.siteRemoved(name);
		// A snapshot, so a listener may register or clear listeners during the call.
		Object[] listeners = m_listeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((SiteListener) listeners[i]).siteRemoved(name, m_config, this);
	}

	/**
	 * Reads the site's configuration.properties into cfgProps.
	 */
	public void readConfigFile(Properties cfgProps, String cfgPath) throws IOException
	{
		Properties file = new Properties();
		// load has already logged the cause; on failure cfgProps is left unchanged.
		if (!load(file, new File(cfgPath, CONFIG_FILE)))
			throw new IOException("Cannot read " + new File(cfgPath, CONFIG_FILE));
		cfgProps.putAll(file);
	}

	/**
	 * Sets the internal default settings, for a site whose web profile could not be loaded.
	 */
	public void loadSafeModeConfig(Properties cfgProps, String siteName)
	{
		Object tools = get(siteName + "_" + PSTOOLS_PROP_SUFFIX);
		// A site with no pstools entry gets defaults built on empty tools properties.
		GetWebProfileSvc.applyDefaultTransformers(cfgProps, tools != null ? (Properties) tools : new Properties());
	}

	/**
	 * Ends a site's configuration run: the collector is reset, the site is recorded for its
	 * application server and the listeners are told.
	 */
	public void finishCleanly(Properties cfgProps, String siteName)
	{
		// Stops collecting keys on this thread for the configuration run.
		setCollector((List) null);
		// Accepts "/ps" or "ps"; the name must not be empty.
		String name = siteName.charAt(0) == '/' ? siteName.substring(1) : siteName;
		String appServer = cfgProps.getProperty(WEB_PSSERVER_PNAME);
		// The web server's app server setting wins; an empty one falls back to PSSERVER_PNAME, and
		// with neither no mapping is made.
		if (appServer == null || appServer.length() == 0)
			appServer = cfgProps.getProperty(PSSERVER_PNAME);
		if (appServer != null && appServer.length() > 0)
			appServerToSiteNameMap.putSiteNameForAppServer(appServer, name);
		Object[] listeners = m_listeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((SiteListener) listeners[i]).siteConfigured(name, m_config, this);
	}

	/**
	 * Loads the site's text properties, text.properties and text_LANG.properties, from the
	 * configuration path into "<site>_text_prop" and "<site>_text_LANG_prop".
	 */
	public void loadProps(String configPath, String siteName, Map config)
	{
		File[] files = new File(configPath).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String fn = files[i].getName();
			if (!fn.startsWith("text") || !fn.endsWith(".properties"))
				continue;
			Properties props = new Properties();
			load(props, files[i]);
			// The previous list is restored afterward, so an enclosing run keeps collecting into
			// its own list.
			List old = setCollector(siteName);
			// Drops ".properties" (11 chars): "text_FRA.properties" becomes
			// "<site>_text_FRA_prop".
			put(siteName + "_" + fn.substring(0, fn.length() - 11) + "_prop", props);
			setCollector(old);
		}
	}

	/**
	 * Returns false after logging; props may then hold part of the file.
	 */
	private static boolean load(Properties props, File file)
	{
		try {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException x) {
			logger.error("PSCacheHashTable: cannot read " + file + ": " + x.getMessage(), 1);
			return false;
		}
	}

	/**
	 * Keys put by this thread are collected for the site from now on; returns its key list.
	 */
	public synchronized List setCollector(String siteName)
	{
		List keys = (List) m_siteKeys.get(siteName);
		if (keys == null) {
			// A Vector, as put may add keys from several threads.
			keys = new Vector();
			m_siteKeys.put(siteName, keys);
		}
		m_collector.set(keys);
		return keys;
	}

	/** Sets the key list to collect into; null stops collecting. */
	public void setCollector(List keys)
	{
		m_collector.set(keys);
	}

	public void setSiteListener(SiteListener l)
	{
		// A listener registered twice is told once.
		if (!m_listeners.contains(l))
			m_listeners.add(l);
	}

	public void clearSiteListener(SiteListener l)
	{
		m_listeners.remove(l);
	}

	public Object get(Object key)
	{
		return m_table.get(key);
	}

	public Object put(Object key, Object value)
	{
		List keys = (List) m_collector.get();
		// Each key is listed once per site.
		if (keys != null && !keys.contains(key))
			keys.add(key);
		return m_table.put(key, value);
	}

	public Object remove(Object key)
	{
		return m_table.remove(key);
	}

	public int size()
	{
		return m_table.size();
	}
}
