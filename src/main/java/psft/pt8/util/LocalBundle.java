/*
 * Loads one set of key/value strings from a properties file resolved against a base URL, choosing
 * the most specific locale variant that can be opened and read. The constructor tries up to three
 * files in order and stops at the first one that loads. getString then serves lookups from the
 * loaded table and throws on an unknown key. For locale fr_CA and base name LocalRes, the
 * candidates are LocalRes_fr_CA.properties, LocalRes_fr.properties and LocalRes.properties, each
 * relative to the base URL.
 */
package psft.pt8.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

import psft.pt8.gen.Constants;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 * Loads localized properties from the code base, trying language and country,
 * then language only, then the plain file.
 */
public class LocalBundle implements Constants
{


	/**
	 * Filled by the constructor from the first file that loads; getString reads it, and nothing in
	 * this class writes to it after construction.
	 */
	private Properties props;
	private URL codeBase;
	/**
	 * Base file name without locale suffix or extension; it is also reported as the class name in
	 * every MissingResourceException thrown here.
	 */
	private String baseClass;

    private Logger logger = Logger.getLogger();
	

	public LocalBundle(URL codeBase, String baseClass, Locale locale) throws MissingResourceException
	{
		this.codeBase = codeBase;
		this.baseClass = baseClass;
		props = new Properties();
		// Each locale-specific attempt runs only when its codes are exactly two letters, so a
		// locale with an empty country (e.g. plain "en") goes straight to the language-only file.
		String langStr = locale.getLanguage();
		String countryStr = locale.getCountry();
		InputStream istream = null;
		//first try w, lang and country
		if ((langStr.length() == 2) && (countryStr.length() == 2)) 
		{
			try
			{
				// The name is resolved relative to codeBase. A malformed result throws
				// MalformedURLException, which is an IOException, so it falls through to the next,
				// less specific attempt.
				URL url = new URL(codeBase, baseClass + "_" + langStr + "_" + countryStr + ".properties");
                if (Logger.isLoggable(PSLevel.FINER)) logger.finer("trying first URL now: " + url.toString(),1);
				istream = url.openStream();
				if (istream != null)
				{
					istream = new BufferedInputStream(istream);
					// Returning right after a successful load keeps later, less specific files
					// from adding their entries to the same table.
					props.load(istream);
					istream.close();
					istream = null;
                    if (Logger.isLoggable(PSLevel.FINER)) logger.finer("got resource!", 1);
                    return;
				} 
			} catch (IOException e) {
                // A missing or unreadable file is not an error at this stage; control drops to the
                // next candidate.
                if (Logger.isLoggable(PSLevel.FINE)) logger.fine("1st URL failed*",1);
                istream = null;
                if (Logger.isLoggable(PSLevel.FINE)) logger.fine("Setting istream to null",1);
			}
		}
		else 
		{
            if (Logger.isLoggable(PSLevel.FINER)) logger.finer("Skipping empty full locale string",1);
 		}
       
        // no country is good enough
		if (langStr.length() == 2)
		{
			try
			{
				URL url = new URL(codeBase, baseClass + "_" + langStr + ".properties");
                if (Logger.isLoggable(PSLevel.FINER)) logger.finer("trying 2nd URL now: " + url,1);
				istream = url.openStream();
				if (istream != null)
				{
					istream = new BufferedInputStream(istream);
					props.load(istream);
					istream.close();
					istream = null;
                    if (Logger.isLoggable(PSLevel.FINER)) logger.finer("got resource!",1);
                    return;
				} 
			} catch (IOException e2) {
                if (Logger.isLoggable(PSLevel.FINE)) logger.fine("2nd URL failed*",1);
                istream = null;
                if (Logger.isLoggable(PSLevel.FINE)) logger.fine("Setting istream to null",1);
			}
		}
		else 
		{
            if (Logger.isLoggable(PSLevel.FINER)) logger.finer("Skipping unnecessary language string",1);
 		}
		//finally try plain old file
		try
		{
			// Last candidate, tried whatever the locale; its failure is the only one that aborts
			// construction.
			URL url = new URL(codeBase, baseClass + ".properties");
            if (Logger.isLoggable(PSLevel.FINER)) logger.finer("trying 3rd URL now: " + url,1);
			istream = url.openStream();
			if (istream != null)
			{
				istream = new BufferedInputStream(istream);
				props.load(istream);
				istream.close();
				istream = null;
                if (Logger.isLoggable(PSLevel.FINER)) logger.finer("got resource!",1);
                return;
			} 
		} catch (IOException e3) {
            if (Logger.isLoggable(PSLevel.FINE)) logger.fine("ALL tries failed",1);
                    try
                    {
                        // The base URL is rebuilt only for the error message; if even that is
                        // malformed, the inner catch throws the same exception type without the
                        // URL text.
                        URL url = new URL(codeBase, baseClass);
                        logger.error("Could not find or load local resources from " + url.toString(), 1);
                        logger.error("MissingResourceException" + e3.toString(), 1);
                        throw new MissingResourceException
                            ("Could not find or load local resources from " + url.toString(), baseClass, "");
                    }
                    catch (MalformedURLException e) {
                        logger.error("Could not find or load local resources. MissingResourceException" + e.toString(), 1);

                        throw new MissingResourceException(
                            "Could not find or load local resources from ", baseClass, "");
                    }
		}
	}

	/**
	 * getString method
	 *
	 * @param key java.lang.String
	 *
	 * @return java.lang.String
	 */
	public String getString(String key) throws MissingResourceException
	{
		// Lookup is exact and case-sensitive; a key present with an empty value returns the empty
		// string, while an absent key raises MissingResourceException carrying that key.
		String value = props.getProperty(key);
		if (value == null)
		{
			logger.error("Could not found string for key "+ key +" in local constants file",1);
			throw new MissingResourceException("Could not found string for key "+ key +" in local constants file", baseClass, key );
		}
		return value;
	}
}
