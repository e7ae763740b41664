/*
 * Loads locale_ entries into PSProperties, then checks which entry Locale10Util.setLocale chooses
 * and the GenParms it builds from it. For "dmy.,.y1" the test expects date order DMY, date
 * separator ".", decimal ",", thousands ".", time 1 and currency 1. For "ymd-, n2" it expects a
 * space as thousands separator, time 0 and currency 2. The last test checks that GenParms takes
 * the currency symbol from the Java Locale it is given.
 */
package psft.pt8.definitions;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

import psft.pt8.util.PSProperties;

public class Locale10UtilTest {

	@Test
	public void setLocaleFallsBackToShorterNames() {
		Properties props = new Properties();
		props.setProperty("locale_fr", "dmy.,.y1");
		// "qmy" is not a known date order, so de_AT is skipped and "de" is used. Unlike fr_CA, the
		// locale then takes the shorter name.
		props.setProperty("locale_de_AT", "qmy.,.y1"); // unknown date order: skipped
		props.setProperty("locale_de", "ymd-, n2");
		PSProperties.loadProperties(props);

		// the language part is tried when the full name is missing; the locale keeps the full name
		Locale10Util.setLocale("fr_CA");
		GenParms g = Locale10Util.getGenParms();
		assertEquals("fr_CA", Locale10Util.getLocale());
		assertEquals(DefinitionConstants.GEN_DATEFMTDMY, g.getiIntlDate());
		assertEquals(".", g.getsIntlDate());
		assertEquals(",", g.getsIntlDecimal());
		assertEquals(".", g.getsIntlThousand());
		assertEquals(1, g.getiIntlTime());
		assertEquals(1, g.getiIntlCurrency());

		Locale10Util.setLocale("de_AT");
		g = Locale10Util.getGenParms();
		assertEquals("de", Locale10Util.getLocale());
		assertEquals(DefinitionConstants.GEN_DATEFMTYMD, g.getiIntlDate());
		assertEquals(" ", g.getsIntlThousand());
		assertEquals(0, g.getiIntlTime());
		assertEquals(2, g.getiIntlCurrency());

		// Neither xx_YY nor xx has an entry, so en_US is used, with MDY order and "/".
		Locale10Util.setLocale("xx_YY");
		g = Locale10Util.getGenParms();
		assertEquals("en_US", Locale10Util.getLocale());
		assertEquals(DefinitionConstants.GEN_DATEFMTMDY, g.getiIntlDate());
		assertEquals("/", g.getsIntlDate());
	}

	@Test
	public void currencySymbolComesFromTheLocale() {
		GenParms g = new GenParms();
		g.setLocaleObj(Locale.US);
		assertEquals("$", g.getsIntlCurrency());
		g.setLocaleObj(Locale.UK);
		assertEquals("\u00a3", g.getsIntlCurrency());
	}
}
