/*
 * Each getter and setter delegates straight to the LoginInfo given at construction, with format
 * values taken from its general parameters; the session passed in is used only for its decoration
 * flag and is not kept.
 */
package psft.pt8.joa;

import java.io.Serializable;

import psft.pt8.net.LoginInfo;

/**
   * Exposes a session's regional settings, read from and written to the session's login
   * information.
   */
class RegionalSettings extends JOAObject implements IRegionalSettings, Serializable
{
  public RegionalSettings(Session session, LoginInfo loginInfo)
  {
    super(session.getDecorateObjects(), "DrariRex", "RegionalSettings", IRegionalSettings.class);
    m_loginInfo = loginInfo;
  }
  
  public String getLanguageCd()
  {
    return m_loginInfo.getLanguageCd();
  }
  
  public void setLanguageCd(String value)
  {
    m_loginInfo.setLanguageCd(value);
  }
  
  public void setLanguageCd(String valueLanguageCD, String valueCountryCD)
  {
    // Country is written first, then language, through the one-argument setters.
    setCountryCd(valueCountryCD);
    setLanguageCd(valueLanguageCD);
  }
  
  public String getCountryCd()
  {
    return m_loginInfo.getCountryCd();
  }

  public void setCountryCd(String value)
  {
    m_loginInfo.setCountryCd(value);
  }

  public String getDecimalSymbol()
  {
    // The decimal, grouping and currency symbols, the date separator and the client time zone
    // (sIntlTime) come from string fields of the general parameters; the date and currency formats
    // come from their integer fields.
    return m_loginInfo.getGenParms().getsIntlDecimal();
  }

  public String getDigitGroupingSymbol()
  {
    return m_loginInfo.getGenParms().getsIntlThousand();
  }

  public int getDateFormat()
  {
    return m_loginInfo.getGenParms().getiIntlDate();
  }

  public String getClientTimeZone()
  {
    return m_loginInfo.getGenParms().getsIntlTime();
  }

  public String getCurrencySymbol()
  {
    return m_loginInfo.getGenParms().getsIntlCurrency();
  }

  public String getDateSeparator()
  {
    return m_loginInfo.getGenParms().getsIntlDate();
  }

  public int getCurrencyFormat()
  {
    return m_loginInfo.getGenParms().getiIntlCurrency();
  }
  
  private LoginInfo m_loginInfo;
}
