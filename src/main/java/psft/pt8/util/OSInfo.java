/*
 * Holds one operating system's support entry (an uppercased OS key, an OS-level supported flag,
 * min/max versions, display text, image name, link) together with a list of BrowserInfo entries
 * for that OS. A browser check scans that list for the first entry whose name matches, ignoring
 * case, and lets that entry decide on the version; the user-agent overload first gets the browser
 * name and version from BrowserUtil. getSupportedBrowser renders the supported browsers as HTML
 * table rows, and main builds sample entries and prints their checks.
 */
package psft.pt8.util;

import java.util.ArrayList;

public class OSInfo implements BrowserCheckerConstants {

	private String os;
	private boolean supported;
	private double min;
	private double max;
	private String description;
	private String image;
	private String url;
	/**
	 * Raw list whose elements are cast to BrowserInfo when read, so any other element type throws
	 * ClassCastException there; it may be null, and both the browser check and the HTML builder
	 * treat null exactly like an empty list.
	 */
	private ArrayList browsers;

	/**
	 * Every field goes through its setter, so os is uppercased here as well and a null os throws
	 * NullPointerException; the browser list is stored as given, not copied.
	 */
	public OSInfo(String os, String description, boolean supported, double min,
			double max, String image, String url, ArrayList browsers) {

		setOS(os);
		setDescription(description);
		setSupported(supported);
		setMin(min);
		setMax(max);
		setImage(image);
		setURL(url);
		setBrowsers(browsers);
	}

	/**
	 * Fields are assigned directly and then set again through the setters with the same values;
	 * browsers stays null, so a default instance fails every browser check and renders "".
	 */
	public OSInfo() {
		os = "UNKNOWN";
		supported = false;
		min = 0.0;
		max = 0.0;
		description = "UNKNOWN";
		image = "UNKNOWN";
		url = "UNKNOWN";
		browsers = null;

		// Class Level Initialize
		setOS("UNKNOWN");
		setDescription("UNKNOWN");
		setMin(0.0);
		setMax(0.0);
		setSupported(false);
		setImage("UNKNOWN");
		setURL("UNKNOWN");
	}

	public String getOS() {
		return os;
	}

	public void setOS(String in_os) {
		// Uppercasing makes getOS case-normalised, e.g. "Windows NT 5.1" becomes "WINDOWS NT 5.1";
		// a null argument throws NullPointerException.
		os = in_os.toUpperCase();
	}

	public boolean getSupported() {
		return (supported);
	}

	public void setSupported(boolean b) {
		supported = b;
	}

	public double getMin() {
		return (min);
	}

	public void setMin(double version) {
		min = version;
	}

	public double getMax() {
		return (max);
	}

	public void setMax(double version) {
		max = version;
	}

	public String getDescription() {
		return (description);
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public void setImage(String img) {
		image = img;
	}

	public String getImage() {
		return (image);
	}

	public void setURL(String URL) {
		url = URL;
	}

	public String getURL() {
		return (url);
	}

	public void setBrowsers(ArrayList in_browsers) {
		browsers = in_browsers;
	}

	public ArrayList getBrowsers() {
		return (browsers);
	}

	/**
	 * Reduces the user-agent string to a browser name and a numeric version, then defers to the
	 * name/version overload, so the OS-level flag plays no part here.
	 */
	public synchronized boolean isSupported(String userAgent) {
		String browser = BrowserUtil.detectUserAgent(userAgent);
		double version = BrowserUtil.browserVersion(userAgent);

		return (isSupported(browser, version));
	}

	/**
	 * The result depends only on the OS-level supported flag; the version argument does not enter
	 * into it.
	 */
	public boolean isSupported(double version) {
		boolean bSupported = false;

		// Check OS Level Supported
		if (!getSupported()) {
			return (bSupported);
		}

		bSupported = true;
		return (bSupported);
	}

	/**
	 * A null or empty list gives false; otherwise the first entry whose name matches decides
	 * through its own isSupported(version), and no later entry with the same name is consulted
	 * because bFound ends the loop.
	 */
	public boolean isSupported(String browser, double version) {
		boolean bSupported = false;
		boolean bFound = false;
		int i = 0;
		BrowserInfo browserInfo = null;

		// Check Browser List
		if (browsers == null || browsers.isEmpty()) {
			return (bSupported);
		}

		// Iterate Thru List of Browsers
		while (!bFound && i < browsers.size()) {
			browserInfo = (BrowserInfo) browsers.get(i);

			// Check For Browser Match
			if (browserInfo.getBrowser().compareToIgnoreCase(browser) == 0) {
				bFound = true;

				// Check Version Support
				if (browserInfo.isSupported(version)) {
					bSupported = true;
				}
			}
			i++;
		}

		return (bSupported);
	}

	/**
	 * Each entry whose own supported flag is true adds one row; imagePath is prefixed verbatim to
	 * the image name, so it needs its trailing separator, e.g. "/cs/ps/images/" +
	 * "PTBROWSER_IE.gif".
	 */
	public String getSupportedBrowser(String imagePath) {
		String supportedBrowsers = "";

		BrowserInfo browserInfo = null;

		// Check Browser List
		if (browsers == null || browsers.isEmpty()) {
			supportedBrowsers = "";
			return (supportedBrowsers);
		}

		// Iterate Thru List of Browsers
		for (int i = 0; i < browsers.size(); i++) {
			browserInfo = (BrowserInfo) browsers.get(i);

			// Check For Browser Support
			if (browserInfo.getSupported()) {

				// A max of 0.0 means no upper bound: min 7.0 with max 0.0 renders "(Version 7.0
				// and above)", while max 9.0 renders "(Version 7.0 and up to 9.0)".
				supportedBrowsers = supportedBrowsers + "<tr>"
						+ "<td><a href='"
						+ browserInfo.getURL()
						+ "' "
						+ "target='_blank'>"
						+ "<img src='"
						+ imagePath
						+ browserInfo.getImage()
						+ "' "
						+ "border='0' "
						+ "alt='"
						+ browserInfo.getBrowser()
						+ "'>"
						+ "</a></td>"
						+ "<td>"
						+ "<a href='"
						+ browserInfo.getURL()
						+ "' "
						+ "target='_blank'>"
						+ browserInfo.getDescription()
						+ "</a></td>"
						+ "<td>"
						+ "("
						+ "Version "
						+ browserInfo.getMin()
						+ (browserInfo.getMax() == 0.0 ? " and above"
								: " and up to " + browserInfo.getMax()) + ")"
						+ "</td>" + "</tr>";
			}
		}
		// The table wrapper is added only when at least one row was built, so a list with no
		// supported browser yields "" rather than an empty table.
		if (supportedBrowsers.length() > 0) {
			supportedBrowsers = "<table class='pslogintext'>"
					+ supportedBrowsers + "</table>";
		}
		return (supportedBrowsers);
	}

	/**
	 * Both sample OS entries are built with the same browserList instance, so they share one set
	 * of browser entries.
	 */
	public static void main(String[] args) {

		BrowserInfo IEInfo = new BrowserInfo("MSIE", "Internet Explorer", true,
				7.0, 0.0, "PTBROWSER_IE.gif",
				"http://www.microsoft.com/windows/downloads/ie/getitnow.mspx");
		BrowserInfo FireFoxInfo = new BrowserInfo("Firefox", "Mozilla Firefox",
				true, 2.0, 0.0, "PTBROWSER_FF.gif", "http://www.mozilla.com/");

		ArrayList browserList = new ArrayList();
		browserList.add(IEInfo);
		browserList.add(FireFoxInfo);

		OSInfo WindowsXP = new OSInfo("Windows NT 5.1", "Windows XP", true,
				0.0, 0.0, "PTOS_WINDOWS_XP.gif",
				"http://www.microsoft.com/windows/products/windowsxp/default.mspx",
				browserList);

		System.out.println(WindowsXP.getOS() + " " + WindowsXP.getDescription()
				+ " " + WindowsXP.getSupported() + " " + WindowsXP.getMin()
				+ ":" + WindowsXP.getMax() + " " + WindowsXP.getImage() + " "
				+ WindowsXP.getURL());

		System.out
				.println("MSIE  7.0 is [supported] = "
						+ (WindowsXP.isSupported("MSIE", 7.0) ? "supported"
								: "not supported"));
		System.out.println("MSIE  6.0 is [not supported] = "
				+ (WindowsXP.isSupported("MSIE", 6.0) ? "supported"
						: "not supported"));

		System.out.println("Supported browsers for " + WindowsXP.getOS() + " "
				+ WindowsXP.getSupportedBrowser("/cs/ps/images/"));

		OSInfo WindowsW2K = new OSInfo("Windows NT 5.2", "Windows 2003", true,
				0.0, 0.0, "PTOS_WINDOWS_2K3.gif",
				"http://www.microsoft.com/windows/products/windowsxp/default.mspx",
				browserList);

		System.out.println(WindowsW2K.getOS() + " "
				+ WindowsW2K.getDescription() + " " + WindowsW2K.getSupported()
				+ " " + WindowsW2K.getMin() + ":" + WindowsXP.getMax() + " "
				+ WindowsW2K.getImage() + " " + WindowsW2K.getURL());
	}
}
