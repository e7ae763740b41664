package psft.pt8.definitions;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

/**
   This is the general parameters class containing general definitions for
   Locale'd international definitions.
   <P>
   @see Locale10Util#setLocale
**/
public class GenParms implements DefinitionConstants, Serializable
{
   /**
   * String for get current Locale
   */
    String locale;

   /**
                   Default constructor, beware...
   **/
    GenParms() {}

    GenParms(String locale, int intlDate, String dateSepChars, String intlDecimal,
             String intlThousand, int intlTime, int iIntlCurrency
           )
    {
	this.locale = locale;
        iIntlDate = intlDate;
        // The string arguments must be non-null or toCharArray throws NullPointerException.
        sIntlDate = dateSepChars.toCharArray();
        sIntlDecimal = intlDecimal.toCharArray();
        sIntlThousand = intlThousand.toCharArray();
        iIntlTime = intlTime;
        this.iIntlCurrency = iIntlCurrency;
    }

    /** Integer corresponding to relative location of currency sign
        within the numeric value (leading, trailing, etc.).
    **/
    int iIntlCurrency;

    public int getiIntlCurrency()
    {
       return iIntlCurrency;
    }

    String sIntlCurrency = "$";

    /** Return a string containing the plain symbol for the current
        currency, e.g., "$".  Defaults to "$" until setLocaleObj is called.
    **/
    public String getsIntlCurrency()
    {
       return sIntlCurrency;
    }

    /**
        International date parameters.
    **/

    int iIntlDate = GEN_DATEFMTMDY;
    /** Return an integer representing the date order (in
        GEN_DATEFMTMDY/DMY/YMD format) for the current locale.  If the
        date order has not yet been specified, return GEN_DATEFMTMDY.
     **/
    public int getiIntlDate() { return iIntlDate; }


    /**
       International time parameters represented as an Integer.
       A value of 1 indicates a 24 hour clock (e.g., 0.00 - 23.59).
       A value of 0 indicates a 12 hour clock (e.g., 12.01AM-12.00PM).
       Initialized to default value...
    **/
    int iIntlTime = 0;
    /** Return an integer representing the time type (1 for 24 hour
        clock, 0 for 12 hour clock).
     **/
    public int getiIntlTime() { return iIntlTime; }


    /**
       Date field separator characters.
       Initialized to default value...
    **/
    char[] sIntlDate = { '/'};
    /** Return a String containing the date separator characters
        for the current locale.  If not yet specified, return "/".
    **/
    public String getsIntlDate() { return String.valueOf(sIntlDate); }


    /**
       International decimal point.
       Initialized to default value...
    **/
    char[] sIntlDecimal = {'.'};

    /**
       Return a String containing the decimal point character for the current
       locale.  If not yet specified, return the default period, ".", (English).
    **/
    public String getsIntlDecimal() { return String.valueOf(sIntlDecimal); }

    char[] sIntlThousand = {','};

    public String getsIntlThousand() { return String.valueOf(sIntlThousand); }

    /**
       International time separation
       Initialized to default value...
    **/
    char[] sIntlTime = {':'};
    /**
       Return a String containing the time separation character for the
       current locale.  If not yet specified, return the default
       character, ":", (for English culture).
    **/
    public String getsIntlTime() { return String.valueOf(sIntlTime); }

    /**
     * Holds '.' by default and is read by no method shown here.
     */
    char[] decimal = {'.'};
    private Locale localeObj = null;

    public void setLocaleObj(Locale localeObj) 
    {
	this.localeObj = localeObj;
	// Derives the bare currency symbol by formatting zero and stripping the digits, e.g. "$0.00"
	// loses "0.00" and leaves "$".
	NumberFormat price = 
		NumberFormat.getCurrencyInstance(localeObj);
	String amt = price.format(0);
	int pos = 0;
	if ((pos = amt.indexOf("0.00", 0))!=-1)
	{
		// Removes the four characters "0.00"; locales formatting zero another way, such as "0,00",
		// are instead cleaned by the replacements below.
		amt = amt.substring(0, pos) + amt.substring(pos+4, amt.length());
	}
	// Digits, minus signs and commas left over become spaces so trim drops them at the ends.
	amt = amt.replace('0', ' ');
	amt = amt.replace('-', ' ');
	amt = amt.replace(',', ' ');
	amt = amt.trim();
	sIntlCurrency = amt;
    }

}
