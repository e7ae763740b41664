/*
 * String helpers for building a Locale from configuration. ToArray splits a comma list into codes
 * normalised by ToLocalFormat, and CreateLocalObj uses it on both a configured list and an
 * accept-language list before matching them. replaceNamedBindString separately substitutes one
 * %key% placeholder in a string. The class keeps no state.
 */
package psft.pt8.jb;

import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import psft.pt8.util.PSProperties;

public class HtmlUtil implements Serializable
{
	/**
	 * Replaces only the first %bindKey% and copies the rest verbatim; when a key does not match,
	 * its closing % is retried as an opening one. Tracing "a %x% b %y%" with key "y": "x" fails,
	 * then " b " fails, then "y" matches, giving "a %x% b " plus newString. Input with no % is
	 * returned as is.
	 */
	public String replaceNamedBindString (String	searchString,
						String	bindKey,
						String	newString) 
	{
		int	lastIndex = 0;
		int	index;
		int	match;		
		String  curKey = new String();
	
	
		if (searchString.indexOf("%", lastIndex) < 0)  
			return searchString;
		else{
   			String	resultString = new String();
	   		for (;(index = searchString.indexOf("%", lastIndex)) != -1;) {
				resultString = resultString.concat(searchString.substring(lastIndex, index));
	
				// match is found in the text after this %, so it is shifted back into searchString
				// positions below.
				match = searchString.substring(index+1, searchString.length()).indexOf("%");
				if (match != -1)
		    	{
					match = match + index +1;
					curKey = searchString.substring(index+1, match);
					
					if (curKey.compareTo(bindKey) == 0)
					{
						resultString = resultString.concat(newString);
						resultString += searchString.substring(match+1, searchString.length());
						break;
					}
					match = index;
		        }
	        else 
		    	match = index;
				resultString += "%";

				lastIndex = match+1;
			}
			// Reached when no further % exists, so the tail after the last examined % is appended.
			// After a break, index is not -1 and the tail was already added.
			if (index == -1) 
				resultString +=	searchString.substring(lastIndex, searchString.length());
				return  resultString;
		}
	}

	/**
	 * Null or empty input gives an empty array. Otherwise each comma-separated token is cut at its
	 * first ';' and normalised, so "en-us;q=0.8,fr" gives {"en_US", "fr"}. StringTokenizer skips
	 * empty tokens, so ",," adds nothing.
	 */
	public String[] ToArray(String s)
		{
		String[] returnArray;
		StringTokenizer st;
		if (s!= null && s.length() != 0) {
			st = new StringTokenizer (s, ",");
			returnArray = new String [st.countTokens()];
			}
		else
		{
    		returnArray =new String[0];
    		return 	returnArray;
		}

		int i = 0;
		int semiPos =-1;
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			if ((semiPos = t.indexOf((int)';')) != -1) //indexOf overloaded for char
			{
				t= t.substring(0, semiPos);
				}
			returnArray [i] = ToLocalFormat(t);
			i++;
			}

		return returnArray;
		}

	/**
	 * Hyphens become underscores, then only the segment after the first underscore is upper-cased:
	 * "en-us" gives "en_US" and "zh-hant-tw" gives "zh_HANT_tw".
	 */
	private String ToLocalFormat(String in){
		String out = in.replace('-', '_');

		//Letters after the first "_" (up to any further "_") become upper case
		//
		int pos1;
		int pos2;
		if ((pos1 = out.indexOf("_", 0)) != -1)
		{
			if ( (pos2 = out.indexOf("_",pos1+1)) == -1)
				//no extension
                out = out.substring(0, pos1+1) +
		             out.substring(pos1+1, out.length()).toUpperCase();
			else
				out = out.substring(0, pos1+1) +
                    out.substring(pos1+1, pos2).toUpperCase() +
                    out.substring(pos2,out.length());

		}

		return out;
	}
	//building a Locale object from a java-format string
	//in the properties
	public Locale CreateLocalObj(String langCd, String httpAcceptLang)
		{
		// Returns null when langCd has no property. Otherwise the property's comma list is matched
		// against httpAcceptLang, which defaults to "en".
		Properties      props = PSProperties.getProperties();
		Locale newLocale = null;
		String langCode = "en";
		String country = "US";
		String langCode1 = "";
		String country1 = "";
		String langCode2 = "";
		String country2 = "";
		String matchone = "";
		int i,j;
		String langCountry ="";
		if(httpAcceptLang == null)
			httpAcceptLang = "en";

          langCountry = props.getProperty(langCd);

    		if (langCountry == null)
    			return null;

		String [] langCountryArr = ToArray(langCountry);
		String [] acceptLangArr = ToArray(httpAcceptLang);
		matchone = langCountryArr[0];
		int pos = 0;
		// With a single configured entry, that entry is used. With several, accept entries are
		// tried in order against each configured one, and the first configured entry remains the
		// choice if nothing matches.
		if (langCountryArr.length > 1)//has choices
		{
			acceptLoop:
			for ( i = 0; i< acceptLangArr.length; i++)
			{
				for ( j = 0; j< langCountryArr.length; j++)
				{
					if ((pos = acceptLangArr[i].indexOf("_", 0)) != -1)
					{
						//has langCode_country
						langCode1 = acceptLangArr[i].substring(0, pos);
						country1 =  acceptLangArr[i].substring(pos+1, acceptLangArr[i].length());
					}
					else {
						langCode1 = acceptLangArr[i];
						country1 = "";
					}

					if ((pos = langCountryArr[j].indexOf("_", 0)) != -1)
					{	
						//has langCode_country
						langCode2 = langCountryArr[j].substring(0, pos);
						country2 =  langCountryArr[j].substring(pos+1, langCountryArr[j].length());
					}
					else {
						// A configured entry without a country is compared as ENG_US.
						langCode2 = "ENG";
						country2 = "US";
					}
					// An accept entry with no country matches on language code alone; one with a
					// country needs both parts equal. compareTo is case-sensitive, so "fr_FR" from
					// "fr-fr" matches a configured "fr_FR" but not "FR_FR".
					if((country1 == "" &&
						(langCode1.compareTo(langCode2) == 0)) ||  
					  (langCode1.compareTo(langCode2) == 0 && country1.compareTo(country2)==0))
					{
						matchone = langCountryArr[j];
						// Stops at the first match, so earlier accepted languages take precedence.
						break acceptLoop;
					}
   				}
   			}
   		}

    		// With "en_US,fr_FR" configured and "fr-fr;q=0.8,en" accepted, fr_FR is picked, giving
    		// Locale("fr", "FR").
    		if ((pos = matchone.indexOf("_", 0)) != -1)
    		{
    			langCode = matchone.substring(0, pos);
    			country = matchone.substring(pos+1, matchone.length());
    		}
    		else
    		{
    			// a bare language code has no country
    			langCode = matchone;
    			country = "";
    		}
   			newLocale = new Locale(langCode, country);

		return newLocale;

		}

	}
