/*
 * Holds one browser's support rule (name, description, supported flag, inclusive min and max
 * version, image and URL) and answers whether a given version meets it. Both constructors go
 * through the setters, so the stored name is always uppercase. main builds and prints three sample
 * entries.
 */
package psft.pt8.util;

public class BrowserInfo implements BrowserCheckerConstants {
	/**
	 * These initial values are overwritten by both constructors.
	 */
	private String browser = UNKNOWN;
	private boolean supported = false;
	private double min = 0.0;
	private double max = 0.0;
	private String description = UNKNOWN;
	private String image = UNKNOWN;
	private String url = UNKNOWN;

	/**
	 * Because setBrowser calls toUpperCase, passing a null browser throws a NullPointerException.
	 */
	public BrowserInfo(String browser, String description, boolean supported,
			double min, double max, String image, String url) {
		
		this.setBrowser(browser);
		this.setDescription(description);
		this.setSupported(supported);
		this.setMin(min);
		this.setMax(max);
		this.setImage(image);
		this.setURL(url);
	}
	
	public BrowserInfo() {
		this.setBrowser(UNKNOWN);
		this.setDescription(UNKNOWN);
		this.setMin(UNKNOWN_VERSION);
		this.setMax(UNKNOWN_VERSION);
		this.setSupported(false);
		this.setImage(UNKNOWN);
		this.setURL(UNKNOWN);		
	}
	
	public String getBrowser() {
		return browser;
	}

	/**
	 * The name is stored uppercased in the default locale, so "Firefox" is kept as "FIREFOX".
	 * getBrowser never returns the caller's original case, so comparisons against it should ignore
	 * case.
	 */
	public void setBrowser(String browser) {
		this.browser = browser.toUpperCase();
	}

	public boolean getSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImage(String image) {
	    this.image = image;

	}

	public String getImage() {
	    return image;
	}
	
	public void setURL(String url) {
	    this.url = url;

	}

	public String getURL() {
	    return url;
	}
	
	/**
	 * Returns false whenever the supported flag is false. Otherwise each bound is checked
	 * inclusively unless it equals UNKNOWN_VERSION. With min 6.0 and max 7.0, 6.5 passes and 8.0
	 * fails. With min 5.1 and max 0.0 there is no upper limit, so 9.0 passes.
	 */
	public boolean isSupported(double version) {
		boolean bSupported = false;
		// If not supported, just return
		if (!getSupported()) return bSupported;
		
		// A bound is skipped only when it is exactly 0.0. A version of 0.0 therefore passes any
		// entry whose min is 0.0.
		if ((version >= getMin() || getMin() == UNKNOWN_VERSION ) &&
		    (version <= getMax() || getMax() == UNKNOWN_VERSION ))
			bSupported = true;
		
		return bSupported;
	}
	
	public static void main(String args[]) {
		BrowserInfo browserInfo = null;
		
		browserInfo = new BrowserInfo("MSIE",
                         	 		  "Microsoft Internet Explorer",
                         	 		  true,6.0,7.0,
                         	 		  "ie.gif", 
                         	 		  "http://www.microsoft.com/windows/downloads/ie/getitnow.mspx");
		System.out.println(browserInfo.getBrowser() + " " + browserInfo.getDescription() + " " +
				           browserInfo.getSupported() + " " + browserInfo.getMin() + ":" +
				           browserInfo.getMax() + " " + browserInfo.getImage() + " " +
				           browserInfo.getURL());
		
		browserInfo = new BrowserInfo("Firefox",
                					   "FireFox Mozilla",
                					   true,5.1,6.2,
                					   "firefox.gif", 
                					   "http://www.mozilla.com/");
		System.out.println(browserInfo.getBrowser() + " " + browserInfo.getDescription() + " " +
				           browserInfo.getSupported() + " " + browserInfo.getMin() + ":" +
				           browserInfo.getMax() + " " + browserInfo.getImage() + " " +
				           browserInfo.getURL());
		
		// Both bounds are 0.0, so this entry accepts every version.
		browserInfo = new BrowserInfo("Netscape",
                					   "Netscape browser",
                					   true,0.0,0.0,
                					   "Netscape.gif", 
                					   UNKNOWN);
		System.out.println(browserInfo.getBrowser() + " " + browserInfo.getDescription() + " " +
				           browserInfo.getSupported() + " " + browserInfo.getMin() + ":" +
				           browserInfo.getMax() + " " + browserInfo.getImage() + " " +
				           browserInfo.getURL());
	}
}
