/*
 * Loads a browser and operating-system support matrix from an XML file and answers, for an HTTP
 * user-agent string, whether the client's OS and browser are supported. processConfig turns each
 * os element into an OSInfo, including a list of BrowserInfo objects built by processBrowserTags
 * from the browser elements under it, and stores them in one shared Hashtable keyed by OS name.
 * The query methods pass the user agent to BrowserUtil to get an OS name and version, look that
 * name up in upper case, and leave the version and browser tests to OSInfo. getSupportedOS builds
 * an HTML table from the same data, and getSupported returns the browser list OSInfo supplies.
 * processConfig must run first: until a parse gets past reading the file, the table is null, so
 * the checks answer false and the listing methods return a "None specified" message.
 */
package psft.pt8.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import psft.pt8.logger.Logger;

/**
 * <P>
 * <CODE>BrowserChecker</CODE> class provides convenient methods for
 * determining if a specified client platform is supported for running a web
 * application based on the contents of an XML styled configuration file.
 * </P>
 */
public class BrowserChecker implements BrowserCheckerConstants {
	/**
	 * Lazily created shared instance, set once by getInstance. No constructor is declared, so Java
	 * supplies a public default one, and code that calls new gets a separate instance with its own
	 * configuration, initially empty.
	 */
	private static BrowserChecker _instance = null;

	/**
	 * <CODE>Hash table</CODE> that stores the OS name and its
	 * <CODE>OSInfo</CODE>.
	 */
	private Hashtable browserProp = null;

	/**
	 * Name of config file that was read
	 */
	private String configFile = null;

	/**
	 * Every rejected entry and parse failure is reported here and nowhere else; none of them
	 * reaches the caller of processConfig.
	 */
	private Logger logger = Logger.getLogger();

	/**
	 * Get <CODE>BrowserChecker</CODE> instance for use to detect browser
	 * 
	 * @return returns BrowserChecker instance.
	 */
	public static synchronized BrowserChecker getInstance() {
		// The check and the assignment both run under the static synchronized lock, so concurrent
		// first calls all receive the same object. Creating it reads no file; processConfig must
		// still be called.
		if (_instance == null)
			_instance = new BrowserChecker();
		return _instance;
	}

	/**
	 * Determines whether the OS of a platform is supported for running a web
	 * application.
	 * 
	 * @param userAgent
	 *            a <CODE>String</CODE> containing the user agent.
	 * @return <CODE>boolean</CODE> where <CODE>true</CODE> means the OS is
	 *         supported, <CODE>false</CODE> otherwise.
	 */
	public synchronized boolean isSupportedOS(String userAgent) {
		// Starts false so that a missing table, an unknown OS or a version outside the OS range
		// all fall through to the same negative answer.
		boolean bSupported = false;

		// Detection runs before the table check, so it happens even when no configuration is
		// loaded; both the OS name and the numeric version come from BrowserUtil.
		String os = BrowserUtil.detectOS(userAgent);
		double version = BrowserUtil.osVersion(userAgent);

		// browserProp stays null until processConfig has parsed a file, so before that every agent
		// counts as unsupported.
		if (browserProp == null) {
			return bSupported;
		}

		// The lookup key is the detected name in upper case, while processConfig stores entries
		// under OSInfo.getOS(); an entry matches only when those two strings are equal.
		OSInfo osInfo = (OSInfo) browserProp.get(os.toUpperCase());

		if (osInfo != null) {
			// Only the OS version range is tested here and the browser part of the agent is
			// ignored, which lets callers tell an unsupported OS from an unsupported browser.
			if (osInfo.isSupported(version)) {
				bSupported = true;
			}
		}

		return bSupported;
	}

	/**
	 * Determines whether a browser on a platform is supported for running a web
	 * application.
	 * 
	 * @param userAgent
	 *            a <CODE>String</CODE> containing the user agent.
	 * @return <CODE>boolean</CODE> where <CODE>true</CODE> means the browser
	 *         is supported, <CODE>false</CODE> otherwise.
	 */
	public synchronized boolean isSupported(String userAgent) {
		// Follows the same steps as isSupportedOS, with a second test on the browser once the OS
		// passes.
		boolean bSupported = false;

		String os = BrowserUtil.detectOS(userAgent);
		double version = BrowserUtil.osVersion(userAgent);

		if (browserProp == null) {
			return bSupported;
		}

		OSInfo osInfo = (OSInfo) browserProp.get(os.toUpperCase());

		if (osInfo != null) {
			if (osInfo.isSupported(version)) {
				// Runs only after the OS version passes. OSInfo receives the whole user agent, not
				// the detected values, so any browser parsing happens inside OSInfo.
				if (osInfo.isSupported(userAgent)) {
					bSupported = true;
				}
			}
		}

		return bSupported;
	}

	/**
	 * Processes the browser tags to create an array list of the configuration
	 * 
	 * @param listOfBrowsers
	 */
	private ArrayList processBrowserTags(NodeList listOfBrowsers) {
		// Collects one BrowserInfo per valid browser element, in document order; invalid elements
		// are logged and left out, so the list may be shorter than the node list, or empty.
		ArrayList browerArrayLst = new ArrayList();

		// These initial values never reach a BrowserInfo: each path through the loop body
		// reassigns every field before the final check, so no value carries over from one browser
		// element to the next.
		String browser = "UNKNOWN";
		String description = "UNKNOWN";
		boolean supported = false;
		double min = 0;
		double max = 0;
		String image = "UNKNOWN";
		String url = "UNKNOWN";

		// The node list comes from getElementsByTagName on an os element, so it holds every
		// browser element at any depth below it, not just direct children.
		for (int j = 0; j < listOfBrowsers.getLength(); j++) {

			Node firstBrowserNode = listOfBrowsers.item(j);
			if (firstBrowserNode.getNodeType() == Node.ELEMENT_NODE) {

				Element browserElement = (Element) firstBrowserNode;

				// ------- <browser_name> TAG ---------
				NodeList browserNameList = browserElement
						.getElementsByTagName("browser_name");

				// Only the first browser_name found anywhere under the element is used; any
				// further ones are ignored.
				Element browserNameElement = (Element) browserNameList.item(0);

				if (browserNameElement != null) {

					NodeList textFNList = browserNameElement.getChildNodes();

					// Takes the first child node's value as the name. An empty tag has no child,
					// so item(0) is null, and the NullPointerException is caught only by the
					// Throwable handler in processConfig, which stops the rest of the parse.
					browser = textFNList.item(0).getNodeValue().trim();

					// ------- <browser_description> TAG ---------
					NodeList descriptionList = browserElement
							.getElementsByTagName("browser_description");
					Element descriptionElement = (Element) descriptionList
							.item(0);
					if (descriptionElement != null) {
						NodeList textLNList = descriptionElement
								.getChildNodes();
						description = textLNList.item(0).getNodeValue()
								.trim();
					} else {
						// A missing description falls back to UNKNOWN, but an empty description
						// tag fails in the same way as an empty name.
						description = "UNKNOWN";
					}

					// ------- <browser_supported> TAG ---------
					NodeList supportedList = browserElement
							.getElementsByTagName("browser_supported");
					Element supportedElement = (Element) supportedList.item(0);
					if (supportedElement != null) {
						NodeList supportedLNList = supportedElement
								.getChildNodes();
						String supportedStr = supportedLNList.item(0)
								.getNodeValue().trim();
						// compareToIgnoreCase makes Yes, YES and y count as supported. Any other
						// text, such as true or no, counts as unsupported, the same as a missing
						// tag.
						if ((supportedStr.compareToIgnoreCase("yes") == 0)
								|| (supportedStr.compareToIgnoreCase("y") == 0)) {
							supported = true;
						} else {
							supported = false;
						}
					} else {
						supported = false;
					}

					// ------- <browser_min> TAG ---------
					NodeList minVersionList = browserElement
							.getElementsByTagName("browser_min");
					Element minVersionElement = (Element) minVersionList
							.item(0);
					if (minVersionElement != null) {
						NodeList minLNList = minVersionElement.getChildNodes();
						// BrowserUtil.getVersion converts the trimmed text to a double; a missing
						// tag gives 0, which the check below accepts.
						min = BrowserUtil.getVersion(minLNList.item(0)
								.getNodeValue().trim());
					} else {
						min = 0;
					}

					// ------- <browser_max> TAG ---------
					NodeList maxVersionList = browserElement
							.getElementsByTagName("browser_max");
					Element maxVersionElement = (Element) maxVersionList
							.item(0);
					if (maxVersionElement != null) {
						NodeList maxLNList = maxVersionElement.getChildNodes();
						max = BrowserUtil.getVersion(maxLNList.item(0)
								.getNodeValue().trim());
					} else {
						// A missing browser_max gives 0, and the range check exempts a max of 0
						// from the rule that max must not be below min.
						max = 0;
					}

					// ------- <browser_image> TAG ---------
					NodeList imageList = browserElement
							.getElementsByTagName("browser_image");
					Element imageElement = (Element) imageList.item(0);
					if (imageElement != null) {
						NodeList imageLNList = imageElement.getChildNodes();
						image = imageLNList.item(0).getNodeValue()
								.trim();
					} else {
						image = "UNKNOWN";
					}

					// ------- <browser_url> TAG ---------
					NodeList urlList = browserElement
							.getElementsByTagName("browser_url");
					Element urlElement = (Element) urlList.item(0);
					if (urlElement != null) {
						NodeList urlLNList = urlElement.getChildNodes();
						url = urlLNList.item(0).getNodeValue().trim();
					} else {
						url = "UNKNOWN";
					}

					// ------- check the values and add to array list -------
					if ((browser == null) || (max < 0) || (min < 0)
							|| ((max < min) && (max != 0))) {
						logger
								.error("Invalid entry " + browser + " min:max = "
										+ min + ":" + max,
										1);
					} else {
						BrowserInfo browserInfo = new BrowserInfo(browser,
								description, supported, min, max, image, url);

						browerArrayLst.add(browserInfo);
					}
				} else {
					// An element without browser_name is skipped entirely, even when its other
					// tags are present.
					browser = null;
					logger.error("Invalid entry - Missing "
							+ "browser_name"
							+ " tag", 1);
				}
			}
		}	
		
		// processConfig passes this list to the OSInfo of the enclosing os element, even when it
		// is empty.
		return browerArrayLst;
	}

	/**
	 * Read the browser config file
	 * 
	 * @param browserConfig
	 *            the complete filename.
	 * @param bForceRead
	 *            A flag to force reading of config file. Config file is read
	 *            only the first time unless forced.
	 */
	public String processConfig(String browserConfig, boolean bForceRead) {
		// Never reassigned, so callers get the same empty result whether or not the parse worked;
		// outcomes are reported only through the logger.
		String processConfigMsg = "";

		// Apart from browser, these locals are reassigned on every path before use. browser keeps
		// its initial value and appears only in the text of the rejection log.
		String os = "UNKNOWN";
		String browser = "UNKNOWN";
		String description = "UNKNOWN";
		boolean supported = false;
		double min = 0;
		double max = 0;
		String image = "UNKNOWN";
		String url = "UNKNOWN";

		boolean bConfigReadAlready = false;
		if (browserProp != null) {
			bConfigReadAlready = true;
		}

		// Only read if force set or files not read already.
		if ((bForceRead != true) && (bConfigReadAlready == true)) {
			return (processConfigMsg);
		}

		// All parsing happens inside one try block, so a failure at any point is logged and
		// swallowed, and whatever the table held at that moment stays in place.
		try {
			// Create DocumentBuilderFactory & Document objects
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Do not resolve external entities
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			// If the parser implementation does not recognise either feature, setFeature throws,
			// and the Throwable handler logs it before any file is read.
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			// A missing or malformed file throws here, before configFile and browserProp change,
			// so a failed forced re-read leaves the last good configuration in use.
			Document doc = docBuilder.parse(new File(browserConfig));

			// Recorded as soon as the file parses, so the fallback messages from getSupportedOS
			// and getSupported name this file even if none of its entries is accepted.
			configFile = browserConfig;

			// The old table is replaced rather than merged, so an OS that is absent from the new
			// file disappears.
			if (browserProp != null) {

				browserProp = null;

			}

			// We are reading the file so create the Hashtable object
			browserProp = new Hashtable();

			// Get a list of all operating systems
			NodeList listOfOSs = doc
					.getElementsByTagName("os");

			// Loop over all operating systems
			for (int i = 0; i < listOfOSs.getLength(); i++) {

				// The list holds every os element anywhere in the document, in document order.
				Node firstOSNode = listOfOSs.item(i);
				if (firstOSNode.getNodeType() == Node.ELEMENT_NODE) {

					Element OSElement = (Element) firstOSNode;

					// ------- <name> TAG ---------
					NodeList OSNameList = OSElement
							.getElementsByTagName("name");

					// Tags at the OS level have no prefix, while browser tags use browser_.
					// Because getElementsByTagName searches all descendants, that difference keeps
					// the OS's name, min, max, image and url from being read out of its nested
					// browser elements.
					Element OSNameElement = (Element) OSNameList.item(0);

					if (OSNameElement != null) {

						NodeList textFNList = OSNameElement.getChildNodes();

						// Uses the same first-child rule as processBrowserTags: an empty name tag
						// throws and ends the whole parse, leaving only the OS entries stored
						// before it.
						os = textFNList.item(0).getNodeValue().trim();

						// ------- <description> TAG ---------
						NodeList descriptionList = OSElement
								.getElementsByTagName("description");
						Element descriptionElement = (Element) descriptionList
								.item(0);
						if (descriptionElement != null) {
							NodeList textLNList = descriptionElement
									.getChildNodes();
							description = textLNList.item(0)
									.getNodeValue().trim();
						} else {
							description = "UNKNOWN";
						}

						// ------- <supported> TAG ---------
						NodeList supportedList = OSElement
								.getElementsByTagName("supported");
						Element supportedElement = (Element) supportedList
								.item(0);
						if (supportedElement != null) {
							NodeList supportedLNList = supportedElement
									.getChildNodes();
							String supportedStr = supportedLNList
									.item(0).getNodeValue().trim();
							// Uses the same yes or y test as for browsers.
							if ((supportedStr.compareToIgnoreCase("yes") == 0)
									|| (supportedStr.compareToIgnoreCase("y") == 0)) {
								supported = true;
							} else {
								supported = false;
							}
						} else {
							supported = false;
						}

						// ------- <min> TAG ---------
						NodeList minVersionList = OSElement
								.getElementsByTagName("min");
						Element minVersionElement = (Element) minVersionList
								.item(0);
						if (minVersionElement != null) {
							NodeList minLNList = minVersionElement
									.getChildNodes();
							min = BrowserUtil.getVersion(minLNList
									.item(0).getNodeValue().trim());
						} else {
							min = 0;
						}

						// ------- <max> TAG ---------
						NodeList maxVersionList = OSElement
								.getElementsByTagName("max");
						Element maxVersionElement = (Element) maxVersionList
								.item(0);
						if (maxVersionElement != null) {
							NodeList maxLNList = maxVersionElement
									.getChildNodes();
							// A missing min or max gives 0, and both are checked by the same range
							// rule as for browsers.
							max = BrowserUtil.getVersion(maxLNList
									.item(0).getNodeValue().trim());
						} else {
							max = 0;
						}

						// ------- <image> TAG ---------
						NodeList imageList = OSElement
								.getElementsByTagName("image");
						Element imageElement = (Element) imageList.item(0);
						if (imageElement != null) {
							NodeList imageLNList = imageElement.getChildNodes();
							image = imageLNList.item(0).getNodeValue()
									.trim();
						} else {
							image = "UNKNOWN";
						}

						// ------- <url> TAG ---------
						NodeList urlList = OSElement
								.getElementsByTagName("url");
						Element urlElement = (Element) urlList.item(0);
						if (urlElement != null) {
							NodeList urlLNList = urlElement.getChildNodes();
							url = urlLNList.item(0).getNodeValue().trim();
						} else {
							url = "UNKNOWN";
						}

						// ------- <browser> TAG ---------
						NodeList listOfBrowsers = OSElement
								.getElementsByTagName("browser");

						// process browser tags
						ArrayList browserArrayLst = processBrowserTags(listOfBrowsers);

						// ------- check the values and add to hashtable -------
						if ((os == null) || (max < 0) || (min < 0)
								|| ((max < min) && (max != 0))) {
							// A rejected OS is dropped together with its browser list.
							logger
									.error("Invalid entry " + browser + " min:max = "
											+ min + ":" + max,
											1);
						} else {
							OSInfo osInfo = new OSInfo(os, description,
									supported, min, max, image, url,
									browserArrayLst);

							// Keyed by getOS(). A later os element with an equal key replaces the
							// earlier one, because Hashtable.put overwrites the existing value.
							browserProp.put(osInfo.getOS(), osInfo);
						}
					} else {
						// An os element without a name tag is skipped together with its browsers,
						// which are not parsed at all.
						os = null;
						logger
								.error("Invalid entry - Missing name tag",
										1);
					}
				}
			}

		} catch (FileNotFoundException e) {
			// parse(File) reports a missing file as FileNotFoundException; other I/O errors fall
			// through to the Throwable handler.
			logger.error("File missing: "
					+ browserConfig, 1);
			logger.error(e.getMessage(), 1);
		} catch (SAXParseException e) {
			// SAXParseException has to be caught before SAXException, its superclass. It carries
			// the line and system id of the markup that failed.
			logger.error(
					"Encountered parsing error while parsing "
							+ browserConfig + ", line " + e.getLineNumber()
							+ ", uri " + e.getSystemId(), 1);
			logger.error(e.getMessage(), 1);
		} catch (SAXException e) {
			logger.error("Encountered exception while parsing "
					+ browserConfig, 1);
			// A SAXException can wrap another exception; this logs the wrapped exception's message
			// when there is one, and otherwise its own.
			Exception x = (e.getException() == null ? e : e.getException());
			logger.error(x.getMessage(), 1);
		} catch (Throwable t) {
			// Catching Throwable also catches errors such as the NullPointerException from an
			// empty tag and any failure from setFeature, so no exception from the parse escapes
			// this method.
			logger.error("Encountered exception while parsing "
					+ browserConfig, 1);
			logger.error(t.getMessage(), 1);
		}

		return (processConfigMsg);
	}

	/**
	 * Get a string containing an HTML table of links to the supported
	 * operating systems for use on web pages.
	 * 
	 * @return returns supported operating systems as a string
	 */
	public String getSupportedOS(String imagePath) {
		String supportedOSs = "";
		String os = null;
		OSInfo osInfo = null;

		// configFile is still null if no file has parsed yet, and string concatenation then
		// renders it as the word null.
		if (browserProp == null) {
			return " None specified in " + configFile;
		}

		// Hashtable key enumeration has no defined order, so the rows may appear in any order, not
		// necessarily file order.
		Enumeration k = browserProp.keys();
		while (k.hasMoreElements()) {
			os = (String) k.nextElement();
			osInfo = (OSInfo) browserProp.get(os);
			// Only OSs marked supported get a row; unsupported ones are stored but left out here.
			if (osInfo.getSupported()) {
				// Each row has two cells that both link to the OS URL and open in a new window;
				// only the second cell shows the description as its link text.
				supportedOSs = supportedOSs 
						+ "<tr>" 
						+ "<td><a href='" 
						+ osInfo.getURL() 
						+ "' " 
						+ "target='_blank'>" 
						+ "</td><td>" 
						+ "<a href='" 
						+ osInfo.getURL() 
						+ "' " 
						+ "target='_blank'>" 
						+ osInfo.getDescription() 
						+ "</a></td>" 
						+ "</tr>"
						;
			}
		}

		// The table wrapper is added only when at least one row was built, so an empty result
		// falls through to the fallback message below.
		if (supportedOSs.length() > 0) {
			supportedOSs = "<table class='pslogintext'>" + supportedOSs
					+ "</table>";
		}

		return (supportedOSs.length() > 0) ? supportedOSs
				: (" None specified in " + configFile);
	}

	/**
	 * Get a string containing links to the supported browsers for use on web
	 * pages.
	 * 
	 * @return returns supported browsers as a string
	 */
	public String getSupported(String userAgent, String imagePath) {
		// Unlike isSupported, only the OS and its version are checked here; the browser part of
		// the agent does not affect which list is returned.
		String supportedBrowsers = "";
		String os = BrowserUtil.detectOS(userAgent);
		double version = BrowserUtil.osVersion(userAgent);

		if (browserProp == null) {
			return " None specified in " + configFile;
		}

		OSInfo osInfo = (OSInfo) browserProp.get(os.toUpperCase());

		if (osInfo != null) {
			// An OS outside its version range yields no browser list, only the fallback message,
			// even if it has browsers configured.
			if (osInfo.isSupported(version)) {
				// OSInfo decides the content and format of the list; imagePath is passed through
				// unchanged.
				supportedBrowsers = osInfo.getSupportedBrowser(imagePath);
			}
		}

		return (supportedBrowsers.length() > 0) ? supportedBrowsers
				: (" None specified in " + configFile);
	}

	/**
	 * Main function for testing this class
	 */
	public static void main(String args[]) {
		// The config path is hard-coded. With bAlwaysRead false, the file is parsed only if this
		// instance has no table yet.
		String configFile = "c:\\browser.xml";
		String imagePath = "/ps/images/";
		boolean bAlwaysRead = false;
		String userAgent = null;
		String os = null;
		String supportedOS = null;
		String supportedBrowsers = null;

		BrowserChecker browserChecker = BrowserChecker.getInstance();
		String processConfigMsg = browserChecker.processConfig(configFile,
				bAlwaysRead);

		// Proceeds only if processConfig returned its empty message, which it does on every path,
		// so a failed parse still leads into the checks, with every agent reported as unsupported.
		if (processConfigMsg == "") {
			userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.3) Gecko/20070309 Firefox/2.0.0.3";
			// The bracketed word in each label is the expected answer, printed next to the actual
			// one.
			System.out.println("Firefox 2.0.0.3 is [supported]  = "
					+ ((browserChecker.isSupported(userAgent)) == true ? "supported"
							: "not supported"));

			userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.3) Gecko/20070309 Firefox/1.0.0.3";
			System.out.println("Firefox 1.0.0.3 is [not supported]  = "
					+ ((browserChecker.isSupported(userAgent)) == true ? "supported"
							: "not supported"));

			// This diagnosis is repeated for each agent below. If the agent fails, the OS is
			// tested alone: an unsupported OS prints the supported OS table, and a supported OS
			// prints the supported browsers for it.
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					// Here the full agent is passed, so getSupported detects the OS and version
					// from it.
					supportedBrowsers = browserChecker.getSupported(userAgent,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			// Differs from the first agent only in the Windows platform token.
			userAgent = "Mozilla/5.0 (Windows; U; Windows NTx 5.1; en-US; rv:1.8.1.3) Gecko/20070309 Firefox/2.0.0.3";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					// From here on, getSupported receives the detected OS name instead of the
					// agent and runs detection again on that name, so the result depends on what
					// BrowserUtil makes of the bare name.
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			// These agents begin with a literal User-Agent: prefix, which detection receives as
			// part of the string.
			userAgent = "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.1)";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			userAgent = "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SLCC1; .NET CLR 2.0.50727; .NET CLR 3.0.04506; InfoPath.2)";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			userAgent = "User-Agent: Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.9) Gecko/20071025 Firefox/2.0.0.9";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			userAgent = "User-Agent: Mozilla/5.0 (Macintosh; U; PPC Mac OS X Mach-O; en-US; rv:1.8.1.3) Gecko/20070309 Firefox/2.0.0.3";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			userAgent = "User-Agent: Mozilla/5.0 (Macintosh; U; PPC Mac OS X; en) AppleWebKit/523.12 (KHTML, like Gecko) Version/3.0.4 Safari/523.12";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			userAgent = "User-Agent: Mozilla/5.0 (Macintosh; U; Intel Mac OS X; en-us) AppleWebKit/523.10.3 (KHTML, like Gecko) Version/3.0.4 Safari/523.10";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			// Identical to the first MSIE 7.0 agent plus a trailing Netscape/8.0.4 token, so the
			// pair shows whether that token changes the outcome.
			userAgent = "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.1) Netscape/8.0.4";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			// Carries both a Firefox token and a Navigator token in one agent.
			userAgent = "User-Agent: Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.5pre) Gecko/20070604 Firefox/2.0.0.4 Navigator/9.0b1";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			userAgent = "User-Agent: Mozilla/5.0 (Macintosh; U; PPC Mac OS X; en) AppleWebKit/419.3 (KHTML, like Gecko) Safari/419.3";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

			userAgent = "User-Agent: Mozilla/5.0 (Windows; U; Windows NT 6.0; en) AppleWebKit/522.15.5 (KHTML, like Gecko) Version/3.0.3 Safari/522.15.5";
			if (browserChecker.isSupported(userAgent) == false) {
				System.out.println("User agent is NOT supported: " + userAgent);
				if (browserChecker.isSupportedOS(userAgent) == false) {
					supportedOS = browserChecker.getSupportedOS(imagePath);
					System.out.println("Supported OS:\n " + supportedOS);
				} else {
					os = BrowserUtil.detectOS(userAgent);
					supportedBrowsers = browserChecker.getSupported(os,
							imagePath);
					System.out.println("Supported browsers:\n "
							+ supportedBrowsers);
				}
			} else {
				System.out.println("User agent is supported: " + userAgent);
			}

		} else {
			// processConfigMsg is empty on every path, so the second line prints an empty string.
			System.err.println("Failed reading " + configFile);
			System.err.println(processConfigMsg);
		}
	}
}
