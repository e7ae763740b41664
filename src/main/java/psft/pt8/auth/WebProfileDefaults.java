/*
 * Supplies the default table of Transformer entries for web-profile settings. Each entry is built
 * from an upper-case key, a property name, a default value string and one of the shared strategy
 * instances inherited from WebProfileConstants. Building this array reads those inherited strategy
 * fields, which initializes WebProfileConstants, so every strategy exists before any entry is
 * constructed. Entries that name the same strategy hold the same object.
 */
package psft.pt8.auth;

/**
 * Extending WebProfileConstants is what lets the entries below name std, stdBool, altNum and the
 * other strategies without qualification, and any class implementing this interface sees all those
 * constants as well.
 */
public interface WebProfileDefaults extends WebProfileConstants
{

	/**
	 * Entries run roughly alphabetically by key but not strictly (BROWSERID_LAST comes before
	 * BROWSERCONFIGERROR), so code must not rely on sorted order. Defaults are strings even for
	 * numbers and flags, e.g. SESSIONTIMEOUT "1200" with stdNum and SSLREQUIRED "false" with
	 * stdBool. The property name AuthTokenDomain matches the %AuthTokenDomain token in
	 * defaultCookieRules, and several key and property pairs are identical, such as
	 * PUBLICSESSTIMEOUT and ENABLEPPMAGENT.
	 */
	public static Transformer [] defaultTransformers
	= { 

	new Transformer(
		"ALLOWUNREGCONTENT",
		"AllowUnRegisteredContent","true",stdBool),
	new Transformer(
		"AUTHTOKENABLEPAGE",
		"authtokenenabled_page","authtokenenabled.html",std),
	new Transformer(
		"AUTHTOKENDOMAIN",
		"AuthTokenDomain","",stdLCRetain),
	new Transformer(
		"AUTHUSERHTTPINTRVL",
		"authUserHttpInterval","0",stdNum),
	new Transformer(
		"BROWSERID_LAST",
		"BROWSERID_LAST_IN_DB","6",stdNum),	

	new Transformer(
		"BROWSERCONFIGERROR",
		"browserConfigErrorhtml","browserConfigError.html",std),
	new Transformer(
		"BYPASSSIGNON",
		"byPassSignOn","false",stdBool),
	new Transformer(
		"CACHEMENUONWEBSRVR",
		"cacheMenuOnWebServer","false",stdBool),
	new Transformer(
		"CACHEPURGEALLHITCT",
		"CachePurgeAllHitCount","1000",stdNum),
	new Transformer(
		"CACHEPURGESTALEINT",
		"CachePurgeStaleInterval","300",stdNum),
	new Transformer(
		"CACHETARGETCONTENT",
		"CacheTargetContent","true",stdBool),	

	new Transformer(
		"CHARTDIRPHYS",
		"chartfilesys", "/cache/chart",stdFileSep),
	new Transformer(
		"CHARTDIRWEB",
		"chartURL", "/cache/chart",std),
	
	new Transformer(
		"CHGPWDONEXPIRE",
		"chgPwdOnExpire","MAINTAIN_SECURITY.EXPIRE_CHANGE_PSWD.GBL",stdUC),
	new Transformer(
		"CHGPWDONWARN",
		"chgPwdOnWarn","MAINTAIN_SECURITY.CHANGE_PASSWORD.GBL",stdUC),
	new Transformer("COMPRESSCACHEFILES",
		"compressCacheFiles","false",stdBool),
	new Transformer(
		"COMPRESSMIMETYPES",
		"compressMimeTypes",
		"application/x-javascript,text/javascript,text/css,text/html",
		std),	

	new Transformer("COMPRESSQUERY", "compressQuery", "true", stdBool),
	new Transformer("COMPRESSREPORTNS", 
		"CompressReportOutputNetscape", "true", stdBool),
	new Transformer(
		"COMPRESSREPORTOUT", 
		"CompressReportOutput", "true", stdBool),
	new Transformer( 
		"COMPRESSRESPONSE", 
		"compressResponse", "true", stdBoolComp),
	new Transformer(
		"CONNECTINFO", 
		"connectionInformation", "false", stdBoolOpt),

	new Transformer(
		"COOKIEREQUIREDPAGE", 
		"cookiesrequired_page", "cookiesrequired.html", std),

	new Transformer("CSSDIRPHYS", "cssfilesys", "/cache",stdFileSep),
	new Transformer(
		"CSSDIRWEB", 
		"cssURL", "/cache",std),
	new Transformer( 
		"DEBUGINLINEJS", 
		"debug_inlinejavascript", "false", stdBoolOpt),
	new Transformer( 
		"DEBUGINLINESS", 
		"debug_inlinestylesheet", "false", stdBoolOpt),
	new Transformer("DEBUGOVERLAP",
		"debug_overlap", "false", stdBoolOpt),
	new Transformer("DEBUGSAVEFILE",
		"debug_savefile","false", stdBoolOpt),
	new Transformer("DEBUGSHOWLAYOUT",
		"debug_showlayout","false", stdBoolOpt),

	// A default port of 0 is zeroed out rather than kept as a number
	new Transformer("DEFAULTPORT",
		"defaultPort", "0", stdNumZeroOut),
 
	new Transformer(
		"DEFAULTPWD",
		"defaultPWD", "", std),
	new Transformer( 
		"DEFAULTSCHEME", 
		"defaultScheme", "", stdLC),
	new Transformer(
	 "DEFAULTUSERID", 	
	 "defaultUSERID", "", std),
	new Transformer(
		"DEFAULTXMLLINKPWD",
		"defaultXMLLinkPWD", "", std),
	new Transformer(
		"DEFAULTXMLLINKUSER",
		"defaultXMLLinkUSERID", "", std),
	new Transformer(
		"DESCR",
		"DESCR_IN_DB", "Installation defaults", std),
	new Transformer("ENABLEBROWSERCACHE",
		"enableBrowserCache", "true", stdBool),
	new Transformer("ENABLEDEBUGDUMPFL",
		"enableDebugDumpFile", "false", stdBool),
	new Transformer("ENABLENEWWINDOW",
		"enableNewWindow","true", stdBool),
	new Transformer("ENABLENOVERSION",
		"enableNoVersion", "false", stdBool),
	new Transformer("ENABLEPPMAGENT", 
		"ENABLEPPMAGENT", "true", stdBool),
	new Transformer("ENABLEPROCESSWAIT",
		"enableProcessingWait", "true", stdBoolProc),
	new Transformer("ENABLEREPORTREPOS",
		"enableReportRepository", "true", stdBool),
	new Transformer("ENABLETRACE", 
		"enableTrace", "false", stdBool),

	new Transformer("EXCEPTIONPAGE",
		"exception_page", "exception.html,exception.wml", std),
	new Transformer("EXPIREPAGE",
		"expire_page", "expire.html,expire.wml", std),
	new Transformer("EXPIREPAGECONTNAME",
		"expirePage_ContentName","PT_EXPIRE,PT_EXPIRE_WML", stdUC),
		
	new Transformer("HELPURL", "helpURL", "", std),
	new Transformer("IMAGEDIRPHYS", 
		"imagefilesys", "/cache",stdFileSep),
	new Transformer("IMAGEDIRWEB",
		"imageURL", "/cache",std),
	new Transformer("JSDIRPHYS", "jsfilesys", "/cache",stdFileSep),
	new Transformer("JSDIRWEB", "jsURL", "/cache",std),
	new Transformer(
		"LANGUAGESUPPORT",
		"LANGUAGESUPPORT", "zh_HK=ZHT", lang),   		  	
	new Transformer(
		"LOGOUTPAGE",
		"logout_page", "signin.html,signin.wml",std),
	new Transformer(
		"MAXSAVEDSTATE",
		"maxSavedState", "5", stdNum),	
	new Transformer(
		"MCFAUTHFAILUREPAGE",
		"mcfAuthFailure_page", "mcferror.html",std),
		
	new Transformer(
		"PAGELETERRORPAGE",
		"pagelet_error_page", "portalerrorpagelet.html",std),
		
	new Transformer(
		"PASSWORDEXPIREDPAG",
		"passwordexpired_page", "passwordexpired.html",std),
	new Transformer(
		"PASSWORDWARNPAGE",
		"passwordwarning_page", "passwordwarning.html",std),
	new Transformer(
		"PHYSICALPATH",
		"physicalpath", "",std),
	
	new Transformer(
		"PORTALCACHEHPBROW",
		"PortalCacheHomepageOnBrowser","true",stdBool),	 
	new Transformer(
		"PORTALCACHEOBJECTS",
		"PortalCacheObjects","true",stdBool),	
	new Transformer(
		"PORTALCACHESTALE",
		"PortalCacheStaleInterval","86400",stdNum),
	new Transformer(
		"PORTALDTLERRPAGE",
		"portal_detail_error_page", "portalerrordetail.html",std),
	new Transformer( 
		"PORTALHPSTALEINT", 
		"PortalHomepageStaleInterval","1200",stdNum),
	new Transformer(
		"PORTALTRGTERRPAGE",
		"portal_target_error_page", "portalerrortarget.html",std),
	new Transformer( 
		"PORTALUSECACHEPROX", 
		"portalUseCachedProxiedJS","true",stdBool),
	new Transformer( 
		"PORTALUSEHTTP",
		"portalUseHttpForSameServer","false",stdBool),
	new Transformer(
		 "PPMMONITORBUFFSIZE",
		 "PPMMonitorBufferSize","51200",stdNum),
	new Transformer(
		"PPMTRACE", 
		"PPMTrace", "false", stdBool), 		  
	new Transformer(
		"PSWEBSERVERNAME",
		"pswebservername", "", stdLC),
	new Transformer(
		"PUBLICSESSTIMEOUT",
		"PUBLICSESSTIMEOUT", "0",stdNum),
	new Transformer(
		"RELATIVEURL",
		"relativeURL", "true",stdBool),			
	
	new Transformer(
		"REPORTREPOSITORYPT",
		"ReportRepositoryPath", "",stdRetain),
	new Transformer( 
		"RPS",
		"RPS", "", rps),
	new Transformer(
		"SAVECONFIRMDISPLAY",
		"saveConfirmDisplayTime","3000",stdNum),
	new Transformer(
		"SESSIONTIMEOUT",
		"sessionTimeout", "1200",stdNum),
	
	new Transformer(
		"SIGNONERRORPAGE",
		"signonError_page", "signin.html,signin.wml",std),
	new Transformer(
	 "SIGNONPAGE", 
	 "signon_page", "signon.html,signon.wml",std),
	 
	new Transformer(
		"SIGNONRESULTDOCPAG",
		"signonresultdoc_page","signonresultdoctext.html",std),
			
	new Transformer(
		"SIGNONSESSION", 
		"newSignonSession",	"false", stdBool),
	new Transformer(
		"SIGNONTRACEPAGE",
		"signontrace_page", "signintrace.html", std),
	new Transformer( 
		"SINGLETHREADNS",
		"singleThreadNS", "false", stdBool),
	new Transformer(
		"SSLREQUIRED", 
		"SSLRequired", "false", stdBool),
	new Transformer(
		"SSLREQUIREDPAGE",
		"sslrequired_page", "sslrequired.html", std),
	new Transformer(
		"STARTPAGE",
		"start_page", "start.html,start.wml",std),
	new Transformer("STARTPAGESCRIPT",
		 "startPageScript", "WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_StartHtml",std),
	new Transformer(
		"STATUSBLOCKTIMEOUT",
		"statusBlockTimeout", "0",stdNum),
	new Transformer(
		"TESTING", 
		"testing", "false",stdBoolOpt),
	new Transformer(
		"THREADDELAY",
		"threadDelay", "1000",stdNum),
	new Transformer("TIMEOUTWARNSCRIPT","timeoutWarningScript",
		"WEBLIB_TIMEOUT.PT_TIMEOUTWARNING.FieldFormula.IScript_TIMEOUTWARNING",std),
	new Transformer("TRACEPPMAGENT", 
		"TracePPMAgent", "false", stdBool),
	
	// Tuxedo timeouts use the alternate number strategy
	new Transformer(
		"TUXEDORCVTIMEOUT",
		"tuxedo_receive_timeout","1300",altNum),
	new Transformer(
		"TUXEDOSENDTIMEOUT",
		"tuxedo_send_timeout","50",altNum),
	new Transformer(
		"TUXNETDISTIMEOUT",
		"tuxedo_network_disconnect_timeout","0",altNum),
  
	new Transformer(
		"USERIDCOOKIEAGE", 
		"userIDCookieAge", "7",stdNum),
	new Transformer(
		"USERPROFILEPAGE",
		"userprofile_page", "userprofile.html",std),
	new Transformer(
		"USESECURECOOKIESSL", 
		"UseSecureCookieWithSSL", "true", stdBool),
	new Transformer(
		"VIEWFILETTL",
		"viewFileTTL", "0",stdNum),
			
	new Transformer(
		"WARNINGTIMEOUT",
		"warningTimeout", "1080",stdNum),
		
	new Transformer(
		"XMLLNKHTTPSAMSERV", 
		"XMLLinkUseHttpForSameServer","true",stdBool)
		};

}
