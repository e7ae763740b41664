package psft.pt8.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.logger.LoggerUtil;

/**
 * Helpers of the web servlets: settings of the session and its site, the site's home in the
 * path ("/ps", "/ps_1", "/ps_newwin"), form data, the pages of the site and the HTTP methods
 * that are let through.
 */
public class PSHttpUtil
{
	// The HTTP methods the servlets answer; any other gets 405.
	private static final PSPermittedMethodEntryTable permittedMethods = new PSPermittedMethodEntryTable();
	static {
		// Names are matched ignoring case, so "get" passes like "GET".
		permittedMethods.add(new PSRequestMethodInfo(1, "GET"));
		permittedMethods.add(new PSRequestMethodInfo(2, "POST"));
		permittedMethods.add(new PSRequestMethodInfo(4, "HEAD"));
	}

	// <%=name%> in a page stands for the setting or session value of that name
	private static final Pattern PAGE_FIELD = Pattern.compile("<%=\\s*([\\w.]+)\\s*%>");

	////////////////////////////////////////////////////////////
	// settings of the session and of its site
	////////////////////////////////////////////////////////////

	/**
	 * The session value of the name, else the value in the configuration of the session's site
	 * (psHome). Without properties only the server info is known.
	 */
	public static String getFieldValue(Properties props, String name)
	{
		// Without properties there is no session or site to ask, so any other name gives null.
		if (props == null) {
			if ("serverInfo".equals(name) && PIAContext.getPIAContext().getServletContext() != null)
				return PIAContext.getPIAContext().getServletContext().getServerInfo();
			return null;
		}
		// A session value wins over the site's configuration value of the same name; either is
		// returned through toString.
		Object val = props.get(name);
		if (val == null) {
			Properties cfg = (Properties) get(props, "config_prop");
			val = (cfg == null) ? null : cfg.get(name);
		}
		return (val == null) ? null : val.toString();
	}

	public static String getFieldValue2(Properties props, String name)
	{
		return getFieldValue(props, name);
	}

	public static String getFieldValueByType(Properties props, String name)
	{
		return getFieldValue(props, name);
	}

	/**
	 * An object kept for the site of the properties (psHome) in the site cache.
	 */
	public static Object get(Properties props, String key)
	{
		// getProperty gives null when psHome is missing or not a String, and the key is then used
		// without a site prefix.
		return get(props.getProperty("psHome"), key);
	}

	public static Object get(String site, String key)
	{
		PSCacheHashTable cache = PSAuthenticator.getPSCacheHashTable();
		// No cache yet means nothing is found.
		return (cache == null) ? null : cache.get(siteKey(site, key));
	}

	/** A null value removes the key. */
	public static void put(Properties props, String key, Object value)
	{
		PSCacheHashTable cache = PSAuthenticator.getPSCacheHashTable();
		if (cache == null)
			return;
		// A null value removes the key, since a Hashtable-style cache takes no null values.
		if (value == null)
			cache.remove(siteKey(props.getProperty("psHome"), key));
		else
			cache.put(siteKey(props.getProperty("psHome"), key), value);
	}

	public static void remove(Properties props, String key)
	{
		put(props, key, null);
	}

	private static String siteKey(String site, String key)
	{
		// Every window of a site shares one entry: "/ps_1" and "/ps" with "text_prop" both give
		// "ps_text_prop".
		return (site == null) ? key : getPSHomePrefixNS(site) + "_" + key;
	}

	////////////////////////////////////////////////////////////
	// the site's home in the path
	////////////////////////////////////////////////////////////

	/** "/ps_1" for the path "/ps_1/EMPLOYEE/HRMS/c/..."; null without a path. */
	public static String getCurrpsHome(String pathInfo)
	{
		// Null, "" and "/" have no home; "/ps" with no second slash is the home itself.
		if (pathInfo == null || pathInfo.length() < 2)
			return null;
		int end = pathInfo.indexOf('/', 1);
		return (end == -1) ? pathInfo : pathInfo.substring(0, end);
	}

	public static String getCurrpsHome(PSHttpServletRequest req)
	{
		return getCurrpsHome(req.getPathInfo());
	}

	/** The window suffix of a home: "1" for "/ps_1", "newwin" for "/ps_newwin", else null. */
	public static String getPSHomeSuffix(String psHome)
	{
		if (psHome == null)
			return null;
		int under = psHome.lastIndexOf('_');
		// No underscore, or one only at the start, means no suffix.
		if (under <= 0)
			return null;
		String suffix = psHome.substring(under + 1);
		// The suffix keeps its case, so "/ps_NEWWIN" gives "NEWWIN".
		if (suffix.equalsIgnoreCase("newwin"))
			return suffix;
		// Any other suffix, e.g. "x" in "/ps_x", is part of the site name and gives null.
		try {
			Integer.parseInt(suffix);
			return suffix;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The home without its window suffix: "/ps" for "/ps_1". */
	public static String getPSHomePrefix(String psHome)
	{
		String suffix = getPSHomeSuffix(psHome);
		// Cuts the suffix and its underscore: "/ps_newwin" gives "/ps", "/ps_x" stays whole.
		return (suffix == null) ? psHome : psHome.substring(0, psHome.length() - suffix.length() - 1);
	}

	/** The site name: the home without window suffix and leading slash, "ps" for "/ps_1". */
	public static String getPSHomePrefixNS(String psHome)
	{
		String prefix = getPSHomePrefix(psHome);
		// Null stays null.
		return (prefix != null && prefix.startsWith("/")) ? prefix.substring(1) : prefix;
	}

	public static String getPortalName(String pathInfo)
	{
		return new PSPathUtil(pathInfo).getPortal();
	}

	public static String getContentType(String pathInfo)
	{
		return new PSPathUtil(pathInfo).getContentTypeString();
	}

	public static String getContentID(String pathInfo)
	{
		return new PSPathUtil(pathInfo).getContentID();
	}

	/** scheme://server[:port]/context */
	private static String getBaseFullPath(PSHttpServletRequest req)
	{
		StringBuffer loc = new StringBuffer(req.getScheme()).append("://").append(req.getServerName());
		if (req.getServerPort() != 80 && req.getServerPort() != 443)
			loc.append(':').append(req.getServerPort());
		return loc.append(req.getContextPath()).toString();
	}

	/**
	 * The servlet's URL for the site, ending in "/": "http://host:port/ctx/psc/ps/". Keeps
	 * baseFullPath and psCtxPath in the properties.
	 */
	public static String getServletFullLoc(PSHttpServletRequest req, Properties props)
	{
		String base = getBaseFullPath(req);
		if (props != null) {
			// Kept in the properties so <%=baseFullPath%> and <%=psCtxPath%> in pages can use
			// them.
			props.put("baseFullPath", base);
			props.put("psCtxPath", req.getContextPath());
		}
		String home = getCurrpsHome(req);
		String loc = base + req.getServletPath() + (home == null ? "" : home) + "/";
		if (props != null)
			props.put("servletFullLoc", loc);
		return loc;
	}

	public static String getPortalURI(PSHttpServletRequest req)
	{
		return req.getPortalURI();
	}

	/** The request's URL with the home's "_newwin" replaced by the window number given. */
	public static String getNewWinUrlLoc(int nextElementNum, Properties props, PSHttpServletRequest req)
	{
		// The request must have a path that starts with a home; the path after the home and the
		// query are kept.
		String home = getCurrpsHome(req);
		String query = req.getQueryString();
		// "/ps_newwin/EMPLOYEE/c/x" with query "a=1" and 3 gives ".../psc/ps_3/EMPLOYEE/c/x?a=1".
		return getBaseFullPath(req) + req.getServletPath() + getPSHomePrefix(home) + "_" + nextElementNum
			+ req.getPathInfo().substring(home.length()) + (query == null ? "" : "?" + query);
	}

	/** The folder under which the site's content cache (/cs/<site>) lies. */
	public static String getBasePhysicalPath(PSHttpServletRequest req, String psHome)
	{
		// getRealPath gives null when the container can't map the path to a folder.
		return PIAContext.getPIAContext().getServletContext().getRealPath("/cs" + getPSHomePrefix(psHome));
	}

	////////////////////////////////////////////////////////////
	// session
	////////////////////////////////////////////////////////////

	/** The session attribute holding the properties of the request's site. */
	public static String getSessionPropName(PSHttpServletRequest req, String name)
	{
		// "/ps_1" gives name + "_ps", so all windows of a site use one attribute; with no home the
		// bare name is used.
		String site = getPSHomePrefixNS(getCurrpsHome(req));
		return (site == null) ? name : name + "_" + site;
	}

	public static String getSessionId(HttpSession session, Properties props)
	{
		return session.getId();
	}

	/** The session-id token that pages send back as ICSID. */
	public static String EncryptICSid(String sessionId)
	{
		try {
			// One-way: the same session id always gives the same 43-character token, and the id
			// can't be read back from it.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes("UTF-8"));
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (Exception e) {
			// SHA-256 and UTF-8 are part of every Java platform, so this is not expected to be
			// reached.
			throw new IllegalStateException(e.toString());
		}
	}

	/** True for a POST. */
	public static boolean checkGetPost(PSHttpServletRequest req)
	{
		return "POST".equalsIgnoreCase(req.getMethod());
	}

	/** True when the session outlived its timeout since the last sign-on or access. */
	public static boolean isExpired(Properties props)
	{
		Object last = props.get("lastAccess");
		String timeout = getFieldValue(props, "sessionTimeout");
		// With no last access date or no timeout the session never expires.
		if (!(last instanceof Date) || timeout == null)
			return false;
		try {
			// The timeout is in seconds; "1200" expires the session 1,200,000 ms after the last
			// access, and 0 or less never does.
			long secs = Long.parseLong(timeout.trim());
			return secs > 0 && System.currentTimeMillis() - ((Date) last).getTime() >= secs * 1000L;
		} catch (NumberFormatException e) {
			// A timeout that is not a number never expires the session.
			return false;
		}
	}

	////////////////////////////////////////////////////////////
	// logging
	////////////////////////////////////////////////////////////

	public static String doIDDALogging(String where, String msg, Throwable t, PSHttpServletRequest req, Properties props)
	{
		// Only builds the line; the caller writes it to the log.
		return LoggerUtil.msgPrefix(req, props) + where + " " + msg + (t == null ? "" : " " + getFormattedStackTrace(t));
	}

	public static String doIDDALogging2(String where, ICRequestInfo info, Throwable t, IPSRequestAdapter req,
		String icType, JBStatusBlock statusBlock)
	{
		return LoggerUtil.msgPrefix(info) + where + " ICType=" + icType
			+ (statusBlock == null ? "" : " ICElementNum=" + statusBlock.getElementNum())
			+ (t == null ? "" : " " + getFormattedStackTrace(t));
	}

	public static String getFormattedStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	////////////////////////////////////////////////////////////
	// request data
	////////////////////////////////////////////////////////////

	public static Cookie getCookie(PSHttpServletRequest req, String name)
	{
		Cookie[] cookies = req.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (cookies[i].getName().equals(name))
				return cookies[i];
		}
		return null;
	}

	/** Reads len bytes of the body (all of it when len is -1). */
	public static byte[] getPostDataBin(int len, ServletInputStream in) throws IOException
	{
		// A length of 0 reads nothing; -1 reads to the end of the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream(len > 0 ? len : 4096);
		byte[] buf = new byte[4096];
		int n;
		// Each read asks for at most the bytes still wanted, so nothing past len is taken from the
		// stream; a shorter body returns fewer bytes.
		while ((len < 0 || out.size() < len)
			&& (n = in.read(buf, 0, len < 0 ? buf.length : Math.min(buf.length, len - out.size()))) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * name=value&... (UTF-8 URL encoding) into a Hashtable of String[]; a null string gives an
	 * empty table. Bad escapes throw IllegalArgumentException.
	 */
	public static Hashtable parseQueryString(String s)
	{
		Hashtable table = new Hashtable();
		if (s == null)
			return table;
		StringBuffer sb = new StringBuffer();
		// Empty pairs are skipped: "a=1&&a=2" gives a -> {"1","2"}, kept in order.
		StringTokenizer st = new StringTokenizer(s, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			String name = parseName(eq == -1 ? pair : pair.substring(0, eq), sb);
			// A name with no "=" gets an empty value; "+" decodes to a space.
			String value = (eq == -1) ? "" : parseName(pair.substring(eq + 1), sb);
			String[] old = (String[]) table.get(name);
			String[] values = new String[old == null ? 1 : old.length + 1];
			if (old != null)
				System.arraycopy(old, 0, values, 0, old.length);
			values[values.length - 1] = value;
			table.put(name, values);
		}
		return table;
	}

	public static Hashtable parsePostData(int len, byte[] data)
	{
		try {
			// ISO-8859-1 turns each byte into one char, so the %-escapes reach the UTF-8 decode as
			// they were sent.
			return parseQueryString(new String(data, 0, len < 0 ? data.length : Math.min(len, data.length), "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	/** Decodes one URL-encoded name or value; sb is the work buffer. */
	public static String parseName(String s, StringBuffer sb)
	{
		// The buffer is cleared first, so one buffer can serve every name and value of a parse.
		sb.setLength(0);
		try {
			sb.append(URLDecoder.decode(s, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.toString());
		}
		return sb.toString();
	}

	public static String convUTF8psft(byte[] bytes)
	{
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so null is not returned in practice.
			return null;
		}
	}

	public static ArrayList parseCommaSepString(String s)
	{
		ArrayList list = new ArrayList();
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()) {
			// Blanks around items are trimmed and empty items dropped: " a, ,b" gives [a, b].
			String item = st.nextToken().trim();
			if (item.length() > 0)
				list.add(item);
		}
		return list;
	}

	public static int indexOfIgnoreCase(String[] array, String s)
	{
		// A null array gives -1.
		for (int i = 0; array != null && i < array.length; i++) {
			if (array[i].equalsIgnoreCase(s))
				return i;
		}
		return -1;
	}

	/** A query (path type "q") that answers with something else than a page. */
	public static boolean isQueryDownload(PSHttpServletRequest req, Properties props, String contentType)
	{
		// Only query paths count; an HTML answer, or no content type, is shown as a page.
		return new PSPathUtil(req.getPathInfo()).getContentType() == PSPathUtil.QUERY
			&& contentType != null && !contentType.toLowerCase().startsWith("text/html");
	}

	/**
	 * Answers 405 to a method the servlets don't serve.
	 */
	public static boolean isRequestMethodPermitted(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		if (permittedMethods.isPermittedMethodStateValid()) {
			for (int i = 0; i < permittedMethods.size(); i++) {
				if (permittedMethods.get(i).getMethodName().equalsIgnoreCase(req.getMethod()))
					return true;
			}
		}
		res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		return false;
	}

	public static String getBrowserCompression(PSHttpServletRequest req, Properties props)
	{
		String accept = req.getHeader("accept-encoding");
		// "" means no compression; gzip needs both the site setting and the browser's
		// Accept-Encoding.
		return ("true".equalsIgnoreCase(getFieldValue(props, "compressResponse"))
			&& accept != null && accept.toLowerCase().indexOf("gzip") != -1) ? "gzip" : "";
	}

	////////////////////////////////////////////////////////////
	// the site's pages and texts
	////////////////////////////////////////////////////////////

	/** The page file in the site's folder (configPath); a setting "a.html,a.wml" names a.html. */
	private static File getPageFile(Properties props, String page)
	{
		String dir = getFieldValue(props, "configPath");
		// No site folder or no page name means no page.
		if (dir == null || page == null)
			return null;
		int comma = page.indexOf(',');
		// "a.html,a.wml" names a.html; a name without a comma is used as is.
		return new File(dir, (comma == -1) ? page : page.substring(0, comma));
	}

	public static boolean isFileExist(Properties props, PSHttpServletRequest req, PSHttpServletResponse res, String page)
	{
		File f = getPageFile(props, page);
		return f != null && f.isFile();
	}

	/**
	 * The page with each <%=name%> replaced by that value of the session or site; null when
	 * the site has no such page.
	 */
	public static byte[] readFileRetBin(Properties props, PSHttpServletRequest req, String page) throws IOException
	{
		File f = getPageFile(props, page);
		if (f == null || !f.isFile())
			return null;
		byte[] bytes = new byte[(int) f.length()];
		InputStream in = new FileInputStream(f);
		try {
			int off = 0, n;
			// Loops because one read may return fewer bytes than asked.
			while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1)
				off += n;
		} finally {
			in.close();
		}
		// The page is read as UTF-8; a name may contain dots, and blanks around it are allowed, as
		// in "<%= serverInfo %>".
		Matcher m = PAGE_FIELD.matcher(new String(bytes, "UTF-8"));
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String val = getFieldValue(props, m.group(1));
			// quoteReplacement keeps "$" and "\" in values literal; a name with no value becomes
			// "".
			m.appendReplacement(out, Matcher.quoteReplacement(val == null ? "" : val));
		}
		m.appendTail(out);
		return out.toString().getBytes("UTF-8");
	}

	/** Sends the page, or 404 when the site has none. */
	public static void readFile(Properties props, PSHttpServletRequest req, PSHttpServletResponse res, String page) throws IOException
	{
		byte[] bytes = readFileRetBin(props, req, page);
		if (bytes == null)
			res.sendError(HttpServletResponse.SC_NOT_FOUND, page);
		else
			writeResponseBin(req, res, props, bytes, "text/html; charset=UTF-8");
	}

	/**
	 * Sends the message as a page and ends the session with its auth cookie.
	 */
	public static void readFileAndCleanUp(PSHttpServletRequest req, PSHttpServletResponse res, Properties props,
		Object unused1, Object unused2, String message, String authTokenDomain) throws IOException
	{
		// An empty value with max age 0 makes the browser drop the cookie; path and domain must
		// match those it was set with.
		Cookie token = new Cookie(PSAuthenticator.AUTH_TOKEN_COOKIE, "");
		token.setMaxAge(0);
		token.setPath("/");
		if (authTokenDomain != null && authTokenDomain.length() > 0)
			token.setDomain(authTokenDomain);
		res.addCookie(token);
		// false: no session is created just to end it.
		HttpSession session = req.getSession(false);
		if (session != null)
			session.invalidate();
		writeResponseBin(req, res, props, ("<html><body>" + message + "</body></html>").getBytes("UTF-8"),
			"text/html; charset=UTF-8");
	}

	public static void writeResponseBin(PSHttpServletRequest req, PSHttpServletResponse res, Properties props,
		byte[] bytes, String contentType) throws IOException
	{
		// With no content type given, the site's defaultContentType is used, and with neither none
		// is set.
		if (contentType == null)
			contentType = getFieldValue(props, "defaultContentType");
		if (contentType != null)
			res.setContentType(contentType);
		// The length is set before anything is written, while headers can still change.
		res.setContentLength(bytes.length);
		res.getOutputStream().write(bytes);
	}

	/** The responses that set refresh cookies must not be cached. */
	public static void setCacheControl(PSHttpServletResponse res)
	{
		res.setHeader("Cache-Control", "no-cache");
	}

	/**
	 * The site's texts in the session's language (lan), else the default texts: cached by the
	 * web profile as <site>_text[_LAN]_prop, or text.properties in the site's folder.
	 */
	public static Properties loadTextProp(Properties props, HttpSession session)
	{
		String lan = props.getProperty("lan");
		// Order: texts of the session's language, then the site's default texts, then
		// text.properties.
		Properties text = (lan == null || lan.length() == 0) ? null : (Properties) get(props, "text_" + lan + "_prop");
		if (text == null)
			text = (Properties) get(props, "text_prop");
		String dir = getFieldValue(props, "configPath");
		// The file is read again on each call when neither is cached; a missing file gives empty
		// texts, and null comes only without cache and folder.
		if (text == null && dir != null) {
			text = new Properties();
			try {
				InputStream in = new FileInputStream(new File(dir, "text.properties"));
				try {
					text.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// no texts for the site
			}
		}
		return text;
	}

	/** The text of the message number, or the number when the site has no such text. */
	public static String getError(Properties props, HttpSession session, String msgNum)
	{
		Properties text = loadTextProp(props, session);
		// A message number with no text comes back as itself.
		return (text == null) ? msgNum : text.getProperty(msgNum, msgNum);
	}
}
