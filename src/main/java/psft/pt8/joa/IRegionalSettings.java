package psft.pt8.joa;

/**
 * RegionalSettings interface
 */
public interface IRegionalSettings
{
    /**
     * Returns the language code for this session
     * 
     * @return Language Code
     */
    public String getLanguageCd();
    
    /**
     * Sets the language code for this session
     * 
     * @param sLanguageCd   new Language Code for the Session
     */
    public void setLanguageCd(String sLanguageCd);
    
    /**
     * Sets the language code and country code for this session
     * 
     * @param sLanguageCd   new Language Code for the Session
     * @param sCountryCd Country Code
     * 
     */ 
    public void setLanguageCd (String sLanguageCd, String sCountryCd);
    
    /**
     * Returns the country code for this session
     * 
     * @return Country Code
     */ 
    public String getCountryCd();
    
    /**
     * Sets the country code for this session
     * 
     * @param sCountryCd Country Code
     */
    public void setCountryCd (String sCountryCd);
    
    /**
     * Returns the decimal symbol (e.g. .) for this session
     * 
     * @return Decimal Symbol
     */  
    public String getDecimalSymbol();
    
    /**
     * Returns the digit grouping symbol (e.g. ,)
     * 
     * @return Digit Grouping Symbol
     */    
    public String  getDigitGroupingSymbol();           

    /**
     * Returns the date format code for this session
     * 
     * @return Date format code
     */             
    public int getDateFormat();
    
    /**
     * Returns the client time zone for this session
     * 
     * @return Time zone code
     */      
    public String getClientTimeZone();
    
    /**
     * Returns the currency symbol (e.g. $) for this session
     * 
     * @return Currency Symbol
     */      
    public String getCurrencySymbol();
    
    /**
     * Returns the date separator (e.g. /)
     * 
     * @return date separator
     */     
    public String getDateSeparator();
    
    /**
     * Returns the currency format for this session
     * 
     * @return Currency Format
     */      
    public int getCurrencyFormat();    
}
