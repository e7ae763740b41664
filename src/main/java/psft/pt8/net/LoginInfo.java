/*
 * Holds one user's sign-on data (operator id and password, server URL, tools release) plus details
 * filled in later: timeout, auth token, password-expiry state, permissions, roles, options and
 * locale settings. Credentials are stored either as EncString values built with a per-instance
 * random cookie or as plain strings, and getOprId and getOprPwd choose the form from bEncode. Most
 * constructors chain to the two-string one, then add the server URL and the tools release, falling
 * back to the tools_rel property. setLanguageCd drives setLocaleObj, which maps the language code
 * to a Locale and rebuilds genParms from it.
 */
package psft.pt8.net;

import java.applet.Applet;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import psft.pt8.definitions.GenParms;
import psft.pt8.definitions.Locale10Util;
import psft.pt8.gen.BuildConstants;
import psft.pt8.gen.EncString;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.signon.SignonConstants;
import psft.pt8.util.PSProperties;

public class LoginInfo implements SignonConstants, BuildConstants, Serializable
{
  private String serverURL = null;
  private String toolsRel = null;
  private EncString oprId = null;
  private EncString oprPwd = null;
  private String  sOprId = null;
  private String  sOprPwd = null;
  /**
   * Key used both to build and to read back the EncString id and password; the copy constructor
   * shares it with the source so the copied EncStrings still decode.
   */
  private int cookie;
  /**
   * True only when both id and password were non-empty at construction; it is never recomputed
   * afterwards.
   */
  private boolean idPwdFilled = false;
  private Object dc = null;
  private boolean formatOnAppServer = false;
  private GenParms genParms = null;
  private String languageCd = "";
  private Locale10Util localeUtil = null;
  private int nTimeOutMin = 0;
  private String sAuthToken = "";
  private boolean bResDoc = false;
  private boolean bPwdExpired = false;
  private boolean pswdExpired = false;
  private int nPwdDaysLeft = 0;
  private String strResultDoc = "";
  private boolean debugDumpFile = false;
  /**
   * Selects which pair the getters read: the EncString fields when true, sOprId and sOprPwd when
   * false.
   */
  private boolean bEncode = true;
  private boolean joltPooling = false;
  private Hashtable m_permissions = null;
  private Hashtable m_roles = null;
  private Hashtable m_options = null;
  private boolean m_bPSAdmin = false;
  private boolean m_bPortalAdmin = false;
  private String acceptLanguage = "en-us";
  private String sCountryCd = null;

  // Logger.
  private static Logger logger = Logger.getLogger();


  // Copies the prior LoginInfo, using a new server URL.
  public LoginInfo( String serverURL, LoginInfo li ) {
    // Only the fields below are carried over; languageCd, country code, roles, options, timeout,
    // auth token and the rest keep their defaults, and genParms and the permissions table are the
    // same objects as in li.
    this.cookie = li.cookie;
    this.oprId = li.oprId;
    this.oprPwd = li.oprPwd;
    this.sOprId = li.sOprId;
    this.sOprPwd = li.sOprPwd;
    this.bEncode = li.bEncode;
    this.serverURL = serverURL;
    this.toolsRel = li.toolsRel;
    this.idPwdFilled = li.idPwdFilled;
    this.formatOnAppServer = li.formatOnAppServer;
    this.genParms = li.genParms;
    this.m_permissions = li.m_permissions;
    this.acceptLanguage = li.acceptLanguage;
  }

  // Encode - the cookie is random for every instance.
  public LoginInfo( String oprId, String oprPwd ) {
    // XORing a fresh random int with the identity hash gives each instance its own cookie; both
    // strings must be non-null, because length() is called on them below.
    this.cookie = new Random().nextInt() ^ this.hashCode() ;
    this.oprId = new EncString( oprId, cookie );
    this.oprPwd = new EncString( oprPwd, cookie );
    idPwdFilled = oprId.length() > 0 && oprPwd.length() > 0;
  }

  // Don't Encode constructor.
  public LoginInfo( String oprId, String oprPwd, boolean bEncode ) {
    this.sOprId = oprId;
    this.sOprPwd = oprPwd;
    this.bEncode = bEncode;
    // With encoding off, the cookie and EncString fields stay unset, so only the plain strings
    // above are read back.
    if ( bEncode ) {
      this.cookie = new Random().nextInt() ^ this.hashCode() ;
      this.oprId = new EncString( oprId, cookie );
      this.oprPwd = new EncString( oprPwd, cookie );
    }
    idPwdFilled = oprId.length() > 0 && oprPwd.length() > 0;
  }

  public LoginInfo( String oprId, String oprPwd, LoginInfo li ) {
    // Gets fresh encoded credentials with a new cookie, then copies only locale and connection
    // settings from li; permissions, roles and the encoding choice are not taken from it.
    this( oprId, oprPwd );
    this.languageCd = li.languageCd;
    this.serverURL = li.serverURL;
    this.toolsRel = li.toolsRel;
    this.formatOnAppServer = li.formatOnAppServer;
    this.genParms = li.genParms;
    this.sCountryCd = li.sCountryCd;
  }
  
  public LoginInfo( String serverURL, String oprId, String oprPwd,
                    String toolsRel, boolean formatOnAppServer )
  {
    this( serverURL, oprId, oprPwd, toolsRel );

    this.formatOnAppServer = formatOnAppServer;
  }

  public LoginInfo( String serverURL, String oprId, String oprPwd,
                    String toolsRel, boolean formatOnAppServer, String newLocale )
  {
    this( serverURL, oprId, oprPwd, toolsRel );

    this.formatOnAppServer = formatOnAppServer;
  }

  public LoginInfo( String serverURL, String oprId, String oprPwd, String toolsRel )
  {
    this( oprId, oprPwd );

    this.serverURL = serverURL;

    if ( toolsRel != null && toolsRel.length() >= 1 )
      this.toolsRel = toolsRel;
    else
      // don't take defaults from client; use configured value
      this.toolsRel = PSProperties.getStringParamValue( "tools_rel", "8.50" );
  }

  // Gives choice for non-encoded strings
  public LoginInfo( boolean bEncode, String serverURL, String oprId, String oprPwd, String toolsRel ) {
    // Same as the four-string constructor except that bEncode decides whether the credentials are
    // encoded.
    this( oprId, oprPwd, bEncode );
    this.serverURL = serverURL;
    
    if ( toolsRel != null && toolsRel.length() >= 1 )
      this.toolsRel = toolsRel;
    else
      // don't take defaults from client; use configured value
      this.toolsRel = PSProperties.getStringParamValue( "tools_rel", "8.50" );    
  }
  
  public LoginInfo( String serverURL, Applet applet )
  
  {
    // Id and password come from the applet parameters logon_id and logon_password, or from
    // properties when the applet lacks them, through getParam.
    this( getParam( "logon_id", applet ), getParam( "logon_password", applet ));
    this.serverURL = serverURL;

    toolsRel = getParam( "tools_rel", applet );
    // An empty tools_rel from getParam sends the lookup to the property with the literal default.
    if( toolsRel.length() < 1 ) {
      // don't take defaults from client; use configured value
      toolsRel = PSProperties.getStringParamValue( "tools_rel", "8.50" );
      if( Logger.isLoggable( PSLevel.FINER ) )
        logger.finer("LoginInfo got toolsRel " + toolsRel + " from ND/Properties", 512 );
    } else {
      if( Logger.isLoggable( PSLevel.FINER ) )
        logger.finer( "LoginInfo got tool_rel " + toolsRel + " from applet parameter.", 512 );
    }
  }

  /**
   * An applet parameter wins even when empty; only a null one leads to the property lookup with an
   * empty default.
   */
  private static String getParam( String param_name, Applet applet ) {
    String id = "";
    String param = null;

    // Get from the applet first
    if ( ( param = applet.getParameter( param_name ) ) != null )
      id = param;
    else
      // then from the properties.
      id = PSProperties.getStringParamValue( param_name, id );

    return id;
  }

  /**
   * Returns true when either the server URL or the tools release differs from otherLi; this
   * instance's two fields must be non-null because equals is called on them.
   */
  public boolean tooDifferent( LoginInfo otherLi ) {
    boolean result = false;
    if( serverURL.equals( otherLi.serverURL )
        && toolsRel.equals( otherLi.toolsRel ) )
      result = false;
    else
      result = true;
    return result;
  }

  /**
   * When encoding is on, each call decodes with this instance's cookie.
   */
  public String getOprId() {
    if (bEncode)
      return oprId.get( cookie );
    else
      return sOprId;
  }

  // Exposes the boolean idPwdFilled
  public boolean idsHaveValues() {
    return idPwdFilled;
  }
   

  public String getOprPwd() {
    if (bEncode)
      return oprPwd.get( cookie );
    else
      return sOprPwd;
  }
    
  public String getServerURL() {
    return serverURL;
  }
    
  public String getToolsRel() {
    return toolsRel;
  }
    
  public boolean getFormatOnAppServer() {
    return formatOnAppServer;
  }


  public GenParms getGenParms() {return genParms;}
  public Object getDC() {return dc;}

  public int getTimeOutMin() {return nTimeOutMin;}
  public String getAuthToken() {return sAuthToken;}
    
  public void setTimeOutMin( int nMin ) { nTimeOutMin = nMin; }
  public void setAuthToken( String sNewAuthToken ) { sAuthToken = sNewAuthToken; }
    
  public boolean isPwdExpired() {
    return bPwdExpired;
  }

  public int getPwdDaysLeft() {
    return nPwdDaysLeft;
  }

  public void setPwdExpired(boolean bPwdExpired) {
    this.bPwdExpired = bPwdExpired;
  }

  public void setPwdDaysLeft(int nPwdDaysLeft) {
    this.nPwdDaysLeft = nPwdDaysLeft;
  }

  /**
   * Reads pswdExpired, a field separate from the bPwdExpired used by isPwdExpired and
   * setPwdExpired.
   */
  public boolean getPswdExpired() { return pswdExpired; }

  public void setResultDoc(String strResultDoc) { this.strResultDoc = strResultDoc; }
  public String getResultDoc() { return strResultDoc; }

  public void setDebugDumpFile(boolean debugDumpFile) { this.debugDumpFile = debugDumpFile; }
  public boolean getDebugDumpFile() { return debugDumpFile; }

  public void setDC(Object dc) { this.dc = dc; }
    
  public String getCountryCd() { return sCountryCd; }
  public void setCountryCd(String value) { sCountryCd = value; }
  
  public String getLanguageCd() { return languageCd; }

  /**
   * The tables are returned as stored, so callers see and can change the same Hashtable object.
   */
  public synchronized Hashtable getUserPermissions() { return m_permissions; }
  public synchronized Hashtable getUserRoles() { return m_roles; }
  public void setUserPermissions( Hashtable permissions ) { m_permissions = permissions; }
  public synchronized void setUserRoles( Hashtable roles ) { m_roles = roles; }
  public void setPSAdmin( boolean bPSAdmin ) { m_bPSAdmin = bPSAdmin; }
  public void setPortalAdmin( boolean bPortalAdmin ) { m_bPortalAdmin = bPortalAdmin; }
  public boolean getPSAdmin() { return m_bPSAdmin; }
  public boolean getPortalAdmin() { return m_bPortalAdmin; }
  
  /**
   * Changing the language at once rebuilds the locale and genParms from it and the current country
   * code, so set the country first if it should count.
   */
  public void setLanguageCd(String languageCd) { 
    this.languageCd = languageCd;
    setLocaleObj();
  } 
  // Returns true if successful, false if localeObj is null.
    
  public boolean setLocaleObj(Locale localeObj) {
    boolean bSuccess = true;
        
    // A null locale leaves localeUtil and genParms unchanged and returns false.
    if (localeObj == null) {
      bSuccess = false;
    }
    else {
    
      // Alter setting of math, and geo, and date formats.        
      localeUtil = new Locale10Util();
      // Language and country are joined by an underscore, e.g. fr and CA give fr_CA, and an empty
      // country gives fr_.
      localeUtil.setLocale(localeObj.getLanguage() + "_" + localeObj.getCountry());
      // genParms is replaced by the new Locale10Util's object, so one copied from another
      // LoginInfo is no longer shared.
      genParms = localeUtil.getGenParms();
      genParms.setLocaleObj(localeObj);
    }
        
    return bSuccess;
  }
    
  public void setLocaleObj() {
    // The property keyed by languageCd is read as a comma-separated list; the loop gathers
    // characters of each entry and, at a comma or the last character, keeps the first entry that
    // contains sCountryCd.
    String languageListCdISO = PSProperties.getStringParamValue( languageCd, null );
    String languageCdISO = "";
    String countryCdISO = "";
        
    if (languageListCdISO != null && sCountryCd != null) {
            
      char[] languageCdISOArray = languageListCdISO.toCharArray();
      // E.g. list fr_FR,fr_CA with country CA: fr_FR lacks CA and is cleared, fr_CA matches,
      // giving language fr and country CA; with country BE nothing matches and languageCdISO ends
      // empty.
      for (int index = 0; index < languageCdISOArray.length; index++) {
        String value = "";
        value = String.valueOf(languageCdISOArray[index]);
        if (!value.equals(",")) {
          languageCdISO = languageCdISO + value;
        }
        if (value.equals(",") || index == (languageCdISOArray.length -1)) {
          if (languageCdISO.indexOf(sCountryCd) > -1) {
            // The first two characters of the matching entry are taken as the ISO language.
            languageCdISO = languageCdISO.substring(0,2);
            countryCdISO = sCountryCd;
            break;
          }
          else {
            languageCdISO = "";
          }
        }
      }
    }
        
    // No list, no country code or no matching entry: the three-letter code is mapped through the
    // table below, any unknown code becomes en, and the country stays empty.
    if (languageCdISO.length() == 0) {
      if (languageCd.equals("ENG")) {
        languageCdISO = "en";
      }
      else if (languageCd.equals("ESP")) {
        languageCdISO = "es";
      }
      else if (languageCd.equals("FRA")) {
        languageCdISO = "fr";
      }
      else if (languageCd.equals("ITA")) {
        languageCdISO = "it";
      }
      else if (languageCd.equals("JPN")) {
        languageCdISO = "ja";
      }
      else if (languageCd.equals("DUT")) {
        languageCdISO = "nl";
      }
      else if (languageCd.equals("GER")) {
        languageCdISO = "de";
      }
      else if (languageCd.equals("POR")) {
        languageCdISO = "pt";
      }
      else if (languageCd.equals("DAN")) {
        languageCdISO = "da";
      }
      else if (languageCd.equals("SVE")) {
        languageCdISO = "sv";
      }
      else if (languageCd.equals("ZHT")) {
        languageCdISO = "zh";
      }
      else if (languageCd.equals("KOR")) {
        languageCdISO = "ko";
      }
      else if (languageCd.equals("THA")) {
        languageCdISO = "th";
      }
      else if (languageCd.equals("GRK")) {
        languageCdISO = "el";
      }    
      else {
        languageCdISO = "en";
      }
    }
        
    // E.g. languageCd JPN with no matching entry gives Locale ja with an empty country, and
    // Locale10Util then receives ja_.
    Locale aLocale = new Locale(languageCdISO, countryCdISO);
    setLocaleObj(aLocale);
  }
    
  public boolean getJoltPooling() {
    return joltPooling;
  }
    
  public void setJoltPooling( boolean pooling ) {
    joltPooling = pooling;
  }    	
  
  public void setAcceptLanguage( String acceptLanguage ) {
      // A null argument is ignored, so the field keeps its en-us default or its last non-null
      // value.
      if( acceptLanguage != null )
          this.acceptLanguage = acceptLanguage;
  }

public String getAcceptLanguage() {
      return acceptLanguage;
  }

  public synchronized void setUserOptions( Hashtable userOptions ) { m_options = userOptions; }
  public synchronized Hashtable getUserOptions() { return m_options; }


    /**
     * Changes the URL in place, so later tooDifferent calls compare against the new value.
     */
    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }
}
