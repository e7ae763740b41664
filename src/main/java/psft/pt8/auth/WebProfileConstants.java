/*
 * Gathers, as interface constants, the names and default data that web-profile configuration code
 * shares: property and key names for servlet init, service calls and discovery, a list of
 * sensitive property names with the text to show in their place, and default XML browser
 * capabilities, cookie rules and a two-way language code map in properties-line form. It also
 * builds one instance of each Transformer strategy, which every Transformer naming it shares, plus
 * a small customTransformers table. WebProfileDefaults extends this interface so it can reach
 * those strategies by simple name. Fields are implicitly public, static and final, but the
 * elements of the arrays can still be replaced.
 */
package psft.pt8.auth;

public interface WebProfileConstants
{

	/* ===============================================================
	 	Web Profile Table 
	   =============================================================== */

	// DB key For WEBPROFILETBL:			
	public static final String WEB_PROFILE_TBLKEY            	= "WEBPROFILENAME";			
	
	// Name of config path used by the RPS reader object		
	public static final String CONFIG_PATH = "configPath";
	
	// Properties passed in to PS Server servlet init						
	public static final String WEB_PSSERVER_PNAME            	= "WebAppServer";
	/**
	 * Unlike WEB_PSSERVER_PNAME above, this name is one of the entries in requiredProps.
	 */
	public static final String PSSERVER_PNAME                	= "psserver";
	public static final String JOLT_POOLING                  	= "joltPooling";			

	// Properties passed in to PS Server servlet service
	public static final String WEB_PROFILE_PNAME             	= "WebProfile";
	/**
	 * Listed in requiredProps together with the password name on the next line.
	 */
	public static final String WEB_USERID_PNAME              	= "WebUserId";
	/**
	 * Its string equals the first MASK_LIST entry, so a rename here must be made there too or the
	 * two would no longer match.
	 */
	public static final String WEB_USERPW_PNAME              	= "WebPassword";
	
	// Required properties by RPS Reader Object
	public static final String[] requiredProps               	= 
		{ PSSERVER_PNAME, 
		  WEB_PROFILE_PNAME,
		  WEB_USERID_PNAME,
		  WEB_USERPW_PNAME 
		};
	
	// Property names in the PSTOOLS config file that we don't want to log
	// as console messages at startup time
	public static final String[] MASK_LIST                  = 
	  { "WebPassword",
		"defaultPWD",
		"defaultXMLLinkPWD",
		"auditPWD",
		"RPSSettings"
	  };
	/**
	 * Paired with MASK_LIST, whose entries are exact property names including case, such as
	 * WebPassword and RPSSettings.
	 */
	public static final String MASK_VALUE						 = "(value hidden)";

	public static final String SAFE_MODE_PNAME               	= "safeMode";

	// Property name suffixes
	public static final String CONFIG_PROP_SUFFIX            	= "config_prop";								
	/**
	 * This suffix has two underscores where CONFIG_PROP_SUFFIX has one, so code that builds or
	 * matches names must use the exact string.
	 */
	public static final String PSTOOLS_PROP_SUFFIX           	= "pstools__prop";								

	// Discovery properties																																		

	public static final String DISCOVERY_COMPLETE            	= "ps.discovery.complete";
	/**
	 * Every discovery key shares the ps.discovery. prefix; as Properties keys they match
	 * case-sensitively, e.g. ps.discovery.JVMID with upper-case JVMID.
	 */
	public static final String DISCOVERY_ERROR               	= "ps.discovery.error";
	public static final String DISCOVERY_TOOLSREL            	= "ps.discovery.toolsRelease";
	public static final String DISCOVERY_SITENAME            	= "ps.discovery.siteName";
	public static final String DISCOVERY_CLIENTNAME          	= "ps.discovery.clientName";
	public static final String DISCOVERY_SERVERINFO          	= "ps.discovery.serverInfo";       
	public static final String DISCOVERY_SERVLETCONTEXTNAME  	= "ps.discovery.servletContextName";
	public static final String DISCOVERY_SESSIONCOOKIENAME   	= "ps.discovery.sessionCookieName";
	public static final String DISCOVERY_SESSIONCOOKIEDOMAIN 	= "ps.discovery.sessionCookieDomain";
	public static final String DISCOVERY_DOMAINNAME          	= "ps.discovery.domainName";
	public static final String DISCOVERY_LISTENHOST          	= "ps.discovery.listenHost";
	public static final String DISCOVERY_LISTENADDRESS      	= "ps.discovery.listenAddress";
	/**
	 * The plain listener keys come as host, address, port and an enabled flag, and the SSL keys
	 * below repeat the same four.
	 */
	public static final String DISCOVERY_LISTENPORT          	= "ps.discovery.listenPort";
	public static final String DISCOVERY_LISTENPORTENABLED  	= "ps.discovery.listenPortEnabled";
	public static final String DISCOVERY_SSLLISTENHOST      	= "ps.discovery.sslListenHost";
	public static final String DISCOVERY_SSLLISTENADDRESS    	= "ps.discovery.sslListenAddress";
	public static final String DISCOVERY_SSLLISTENPORT      	= "ps.discovery.sslListenPort";
	public static final String DISCOVERY_SSLLISTENPORTENABLED  	= "ps.discovery.sslListenPortEnabled";
	public static final String DISCOVERY_JVMID               	= "ps.discovery.JVMID";
	public static final String DISCOVERY_MAXINACTIVEINTERVAL 	= "ps.discovery.maxInactiveInterval";
	
	// Location for discovered pstools.properties file 
	public static final String  DISCOVERY_DEFAULT_PSTOOLSPROPS
		   = "ps.discovery.pstoolsProps";

	// ======================================
	// Default Browser Capabilities definition
	// ======================================
	public static final String defaultBrowserProps =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<useragents>" +

		"<!-- IE 5.01 on NT-->" +
		"<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.01; Windows NT; DigExt)\">" +
		"<property name=\"CacheHomePage\" value=\"true\" />" +
		"</useragent>" +

		"<!-- IE 5.0 on Macintosh-->" +
		"<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.0; Mac_PowerPC)\">" +
		"<property name=\"CacheHomePage\" value=\"true\" />" +
		"</useragent>" +

		"<!-- IE 4.5 on Macintosh-->" +
		"<useragent id=\"Mozilla/4.0 (compatible; MSIE 4.5; Mac_PowerPC)\">" +
		"<property name=\"CacheHomePage\" value=\"true\" />" +
		"</useragent>" +

		"<!--Netscape 4.72 on NT-->" +
		"<useragent id=\"Mozilla/4.72 [en] (WinNT; I)\">" +
		"<property name=\"CacheHomePage\" value=\"true\" />" +
		"</useragent>" +

		"<!--Netscape 6 on NT-->" +
		"<useragent id=\"Mozilla/5.0 (Windows; U; WinNT4.0; en-US; m18) Gecko/20001108 Netscape6/6.0\">" +
		"<property name=\"CacheHomePage\" value=\"true\" />" +
		"</useragent>" +

		"</useragents>";

	// ====================================
	// Default Cookie Rules Definition
	// ====================================
	public static final String defaultCookieRules =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<cookierules>" +

		"<cookie name=\"*\" secure=\"false\" >" + "<forward domain=\"*%AuthTokenDomain\" />" +
		"<delete_on_logout delete=\"false\" />" + "</cookie>" +

		"<cookie name=\"JServSessionId*\" secure=\"false\" proxied=\"true\" >" +
		"<delete_on_logout delete=\"true\" />" + "</cookie>" +

		"<cookie name=\"*PSJSESSIONID*\" secure=\"false\" >" + "<delete_on_logout delete=\"true\" />" +
		"</cookie>" +

		"<cookie name=\"*WebLogicSession*\" secure=\"false\" >" + "<delete_on_logout delete=\"true\" />" +
		"</cookie>" +

		"</cookierules>";

	// ====================================
	// Default Language Code Mapping Definition
	// ====================================
	public static final String defaultLanguages =
		"CFR=fr_CA" + "\n" + 
		"DAN=da" + "\n" + 
		"DUT=nl" + "\n" + 
		"ENG=en" + "\n" + 
		"ESP=es" + "\n" + 
		"FRA=fr" + "\n" +
		"GER=de" + "\n" + 
		"ITA=it" + "\n" + 
		"JPN=ja" + "\n" + 
		"POL=pl" + "\n" + 
		"POR=pt" + "\n" +
		"SVE=sv" + "\n" + 
 		"ZHS=zh_CN" + "\n" + 
		"ZHT=zh_TW" + "\n" + 
		"fr_CA=CFR" + "\n" + 
		"da=DAN" + "\n" + 
		"nl=DUT" + "\n" + 
		"en=ENG" + "\n" + 
		"es=ESP" + "\n" +
		"fr=FRA" + "\n" + 
		"de=GER" + "\n" + 
		"it=ITA" + "\n" + 
		"ja=JPN" + "\n" + 
		"pl=POL" + "\n" +
		"pt=POR" + "\n" + 
		"sv=SVE" + "\n" + 
		"zh_CN=ZHS" + "\n" + 
		"zh_TW=ZHT" + "\n" + 
		"psftLanCodes=CFR,DAN,DUT,ENG,ESP,FRA,GER,ITA,JPN,POL,POR,SVE,ZHS,ZHT" + "\n";




	// Static Strategy objects available to transformers

	public static final Transformer.Strategy std = new Transformer.Std();
	
	/**
	 * Same class as std but constructed with true; in WebProfileDefaults only REPORTREPOSITORYPT
	 * uses it.
	 */
	public static final Transformer.Strategy stdRetain = 
		new Transformer.Std(true);
	
	/**
	 * One instance is shared by all entries in both tables that name it, such as SSLREQUIRED and
	 * PORTALDEBUGCACHE.
	 */
	public static final Transformer.Strategy stdBool = new Transformer.StdBool();
	
	/**
	 * Used by BROWSERURL, DEFAULTSCHEME and PSWEBSERVERNAME.
	 */
	public static final Transformer.Strategy stdLC = new Transformer.StdLC();
	/**
	 * StdLC built with true, just as stdRetain is Std built with true; WebProfileDefaults uses it
	 * for AUTHTOKENDOMAIN.
	 */
	public static final Transformer.Strategy stdLCRetain = 
		new Transformer.StdLC(true);
	
	/**
	 * Used for CHGPWDONEXPIRE, CHGPWDONWARN and EXPIREPAGECONTNAME, whose defaults are already
	 * upper case.
	 */
	public static final Transformer.Strategy stdUC = new Transformer.StdUC();
	
	public static final Transformer.Strategy stdNum = new Transformer.StdNumber();		
	/**
	 * Of the two transformer tables, only DEFAULTPORT uses it, with a default of "0".
	 */
	public static final Transformer.Strategy stdNumZeroOut = 
		new Transformer.StdNumberZeroOut();
	
	// 2-in-1 strategies that first require option/RPS determination, then check and set it
	// value.
	
	public static final Transformer.Strategy stdOptNum = 
		new Transformer.StdOptionNumber();

	/**
	 * Receives the very instance held in stdOptNum, so the two share it. stdOptNum has to stay
	 * declared above, because naming it by simple name before its declaration in this initializer
	 * would not compile. Used by CONNECTINFO, TESTING and the DEBUG* entries.
	 */
	public static final Transformer.Strategy stdBoolOpt 
		= new Transformer.StdBoolOption(stdOptNum);
	
	/**
	 * Used for the three Tuxedo timeout entries, whose defaults are 1300, 50 and 0.
	 */
	public static final Transformer.Strategy altNum = new Transformer.AltNumber();

		
	/**
	 * Used by LANGUAGESUPPORT, whose default zh_HK=ZHT has the same key=value form as the lines of
	 * defaultLanguages.
	 */
	public static final Transformer.Strategy lang = new Transformer.Languages();
		
	// Special-case strategies
	
	public static final Transformer.Strategy stdBoolProc = new Transformer.ProcessingWait();
	/**
	 * Used by the RPS entry in WebProfileDefaults, whose property name is RPS and not the
	 * RPSSettings listed in MASK_LIST.
	 */
	public static final Transformer.Strategy rps = new Transformer.RPS();
		
	/**
	 * Used by each *DIRPHYS entry, while the matching *DIRWEB entries keep std for the same
	 * "/cache" style default.
	 */
	public static final Transformer.Strategy stdFileSep = 
		new Transformer.StdFileSep();
	/**
	 * Only COMPRESSRESPONSE uses it; the other true/false COMPRESS* entries use stdBool.
	 */
	public static final Transformer.Strategy stdBoolComp = 
		new Transformer.StdCompress();
		
	// ================== CUSTOM TRANSFORMERS =========================

	public static Transformer[] customTransformers = 
		{ new Transformer( 	"BROWSERURL","browserURL","",stdLC),
		  new Transformer("ISCLUSTERINGCONFIG","isClusteringConfigured","false", stdBool),
		  new Transformer("PORTALDEBUGCACHE","PortalDebugCache","false",stdBool),
		  new Transformer("PTPERFTESTPAGEURL","ptperf_test_page_url","PTPERF_TEST",std),
		  new Transformer("REDIRECTPAGE","redirect_page","redirect.html",std),
		  new Transformer("customHeaders","customHeaders","PortalContentID;PortalRegistryName;PortalRegistryExpiresDate;PortalContentURL;PortalContentProvider;PortalActualURL",std)
		};
}
