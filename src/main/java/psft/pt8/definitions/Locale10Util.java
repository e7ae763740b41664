/*
 * Resolves a locale name into date, number and time formatting settings read from properties
 * entries named "locale_<name>". Names are tried from longest to shortest, and the result goes
 * into the public statics locale and genParms. A Handler registered with CleanupHandler sets both
 * to null again. The getters return null until setLocale runs, and again after cleanup.
 */
package psft.pt8.definitions;

import java.util.Properties;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.CleanupHandler;
import psft.pt8.util.PSProperties;

/**
* Get current locale.
* Utility class for java applications.
*/
public class Locale10Util implements DefinitionConstants
{
	public static String locale = null;
	public static GenParms genParms = null;
	private static Logger logger = Logger.getLogger();
	public static class Handler implements Runnable
       {
    	    public void run()
    	    {
    	       locale = null;
    	       genParms = null;
                            if (Logger.isLoggable(PSLevel.FINEST))
		              logger.finest("Locale10Util statics cleaned up", 1);
    	    }
       }
    	/**
    	 * The registration runs when the class is initialized, so loading the class is enough to
    	 * register it.
    	 */
    	static private boolean cleanupRegistered = psft.pt8.util.CleanupHandler.registerCleanup (new Handler());

	public static void setLocale(String newLocale)
	{
                Properties props = PSProperties.getProperties();
		int dateOrder = GEN_DATEFMTMDY;
		String dateSep = "/";
		String decimalSep = ".";
		String kSep = ",";
		int hr24 = 0;
		int iIntlCurrency = 0;
		 String buf;


		String nameParam = null;
		String localeName = newLocale;
		// newLocale must not be null. For "fr_CA_X" the keys tried are locale_fr_CA_X, locale_fr,
		// locale_fr_CA, locale_fr and locale_fr, and the loop ends when the name becomes "".
		while (localeName.length() != 0) {

			nameParam = "locale_" + localeName;
			buf = props.getProperty(nameParam);
			if (buf == null  && (localeName.indexOf("_") != -1)) {
				nameParam = "locale_" + localeName.substring(0, localeName.indexOf("_"));
				buf = props.getProperty(nameParam);
			}

			// The value layout is: character 0 is the order letter, then characters 3, 4 and 5 are
			// the date, decimal and thousands separators, character 6 is y or n for a 24-hour
			// clock, and character 7 is a currency digit.
			if (buf == null || buf.length() < 8) {
				if (buf == null) {
					if (Logger.isLoggable(PSLevel.FINER))
						logger.finer("Skipping missing Locale, param=" + nameParam, 1);
				} else {
					if (Logger.isLoggable(PSLevel.FINE))
						logger.fine("Bad Locale parameter, param=" + nameParam + ", value=" + buf, 1);
				}
			} else {
				if (buf.charAt(0) == 'm')
					dateOrder = GEN_DATEFMTMDY;
				else if (buf.charAt(0) == 'd')
					dateOrder = GEN_DATEFMTDMY;
				else if (buf.charAt(0) == 'y')
					dateOrder = GEN_DATEFMTYMD;
				else {
					if (Logger.isLoggable(PSLevel.FINE))
						logger.fine("Bad Locale parameter, param=" + nameParam + ", value=" + buf, 1);
					// This call is needed because continue skips the stripTail at the bottom of
					// the loop.
					localeName = stripTail(localeName);
					continue;
				}

				dateSep = String.valueOf(buf.charAt(3));
				decimalSep = String.valueOf(buf.charAt(4));
				kSep = String.valueOf(buf.charAt(5));
				if (buf.charAt(6) == 'y') {
					hr24 = 1;
				} else if (buf.charAt(6) == 'n')
					hr24 = 0;
				else {
					// A bad clock flag keeps the earlier hr24 value, and the entry is still
					// accepted.
					if (Logger.isLoggable(PSLevel.FINE))
						logger.fine("Bad Locale parameter, param=" + nameParam + ", value=" + buf, 1);
				}
				if (buf.length() > 7) {
					try {
						iIntlCurrency = (new Integer(String.valueOf(buf.charAt(7)))).intValue();
					} catch (NumberFormatException e) {
					}
				}
				// localeName keeps the name that was tried, even when the value came from the
				// shorter first-segment key.
				break;
			}
			// fall back to the next shorter locale name
			localeName = stripTail(localeName);
		}
		locale = localeName;
		// No entry matched, so the defaults apply: MDY order, "/", ".", ",", a 12-hour clock and
		// currency position 0.
		if (locale.length() == 0)
			locale = "en_US";
		genParms = new GenParms(locale, dateOrder, dateSep, decimalSep, kSep, hr24, iIntlCurrency);
		if (Logger.isLoggable(PSLevel.FINER))
			logger.finer("Locale10Util: Using " + genParms, 1);
	}

	// drops the last "_" segment of the locale name, or returns "" if there is none
	static String stripTail(String localeStr) {
		// For example, "en_US" becomes "en" and "en" becomes "".
		int underBar = localeStr.lastIndexOf('_');
		if (underBar == -1)
			return "";
		return localeStr.substring(0, underBar);
	}

	public static  String getLocale()
	{
		// This only logs, and null is still returned.
		if (locale==null)
		    if (Logger.isLoggable(PSLevel.FINER))
			logger.finer("getLocale, Locale is null ! ", 1);
		return locale;
	}
	public static  GenParms getGenParms()
	{
		return genParms;
	}
}
