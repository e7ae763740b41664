/*
 * Maps numeric message ids to localized text held in LocalRes properties files, and fills numbered
 * placeholders in that text. load stores the code base and builds a shared LocalBundle for a given
 * locale; otherwise each lookup creates that bundle on first use with the default locale. Numeric
 * lookups use the id's decimal string as the property key and throw MissingResourceException for
 * an unknown id, while the string-key lookup returns null instead. The parameter overloads fetch
 * the text by id and replace each %n with the n-th supplied string.
 */
package psft.pt8.util;

import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

import psft.pt8.gen.Constants;

/**
 * Message ids and lookup of localized message text.
 */
public class LocalStrings implements Constants
{
	/**
	 * Ids 0 to 20 share the lookup path of every other id here, so getMessage(PPR_SAVE) reads the
	 * property keyed "0".
	 */
	final public static int PPR_SAVE              = 0;
	final public static int PPR_RUN               = 1;
	final public static int PPR_RUNDEF            = 2;
	final public static int PPR_CANCEL            = 3;
	final public static int PPR_PROMPT            = 4;
	final public static int PPR_PROMPTPART = 5;
	final public static int PPR_INSERT            = 6;
	final public static int PPR_INSERTPRIOR               = 7;
	final public static int PPR_INSERTFORCE               = 8;
	final public static int PPR_DELETE            = 9;
	final public static int PPR_ADD               = 10;
	final public static int PPR_UPDATE = 11;
	final public static int PPR_UPDATEALL = 12;
	final public static int PPR_CORRECTION = 13;
	final public static int PPR_NEXTPNLGRP        = 14;
	final public static int PPR_PREVPNLGRP        = 15;
	final public static int PPR_NEXTPNL           = 16;
	final public static int PPR_PREVPNL           = 17;
	final public static int PPR_NEXTLIST          = 18;
	final public static int PPR_PREVLIST          = 19;
	final public static int PPR_LIST              = 20;

	/**
	 * From here on, ids fall in numeric blocks of related texts. The value itself is the key in
	 * the properties file, so LOADING_MSG is looked up as "1000", and changing a constant's number
	 * changes which file entry it reads.
	 */
	final public static int LOADING_MSG	              = 1000;
	final public static int FETCHING_MSG              = 1001;
	final public static int NORECORDS_MSG             = 1002;
	final public static int CANCELLED_MSG             = 1003;
	final public static int EXCEPTION_MSG             = 1004;
	final public static int MSG_2359                  = 1005;
	final public static int MSG_1159                  = 1006;
	final public static int TABLE_SORT_MSG            = 1007;
	final public static int QUERY_NAME_NOT_SPECIFIED  = 1010;
	final public static int PSFT_QUERY                = 1011;
	final public static int QUERY_RESULTS_TITLE       = 1012;
	final public static int QUERY_ENTER_VALUES_TITLE  = 1013;
	final public static int QUERY_NAME_LABEL          = 1014;
	final public static int QUERY_DESCR_LABEL         = 1015;

	final public static int MSGSET_MSGNOTFOUND_NOPARM = 1025;
	final public static int MSGSET_MSGNOTFOUND        = 1026;

	final public static int SIGNON_USER_NAME          = 1030;
	final public static int SIGNON_PASSWORD           = 1031;
	final public static int SIGNON_OK_BUTTON          = 1032;
	final public static int SIGNON_CANCEL_BUTTON      = 1033;
	final public static int SIGNON_NEW_PASSWORD       = 1034;
	final public static int SIGNON_NEW_PASSWORD_VERIFY = 1035;
	final public static int SIGNON_USER_INFO          = 1036;
	final public static int SIGNON_CHANGE_PASSWORD    = 1037;
	final public static int SIGNON_CONNECTION_DETAILS = 1038;
	final public static int SIGNON_ABOUT              = 1039;
	final public static int SIGNON_APP_SERVER         = 1040;
	final public static int SIGNON_TOOLS_VERSION      = 1041;
 	final public static int SIGNON_ABOUT_VERSION      = 1042;
 	final public static int SIGNON_COPYRIGHT	  = 1043;
 	final public static int SIGNON_RIGHTS_RESERVED	  = 1044;
 	final public static int SIGNON_CONFIDENTIAL	  = 1045;
 	final public static int SIGNON_DISCLAIMER	  = 1046;
 	final public static int SIGNON_TITLE	          = 1047;
  final public static int REVALIDATE_PWD_TITLE    = 1048;
  final public static int REVALIDATE_PWD_MSG      = 1049;

  final public static int      LOGON_PROMPT_FAILED = 1050;
  final public static int      SESSION_FAILED_MSG  = 1051;
  final public static int      UNEXPECTED_FAILURE_MSG = 1052;
  final public static int      PASSWORD_CHANGE_FAILED_MSG = 1053;
  final public static int      LOGON_FAILED = 1054;
  final public static int      UNAUTHORIZED_FOR_CURRENT_TIME = 1055;
  final public static int LOGGED_OUT_MSG = 1056;
	final public static int PASSWORD_INVALID_MSG  = 1057;
  final public static int PASSWORD_REQUIRED_MSG = 1058;

	final public static int WORKLIST_FIELDS_NOT_FOUND = 1075;
	final public static int WORKLIST_TREE_ROOT_LABEL =  1076;
	final public static int WORKLIST_APPL_NAME        = 1077;
	final public static int WORKIT_BUTTON_TEXT        = 1078;
	final public static int MARKWORKED_BUTTON_TEXT    = 1079;
	final public static int REFRESH_BUTTON_TEXT       = 1080;
	final public static int WORKLIST_ENTRY_READONLY   = 1081;
	final public static int WLIST_BUTTON_COUNT        = 5;

	final public static int DRARIREX                  = 1100;
	final public static int SCHED_PRCS_TITLE            = 1101;
	final public static int SCHED_PRCS_DESCR_LABEL      = 1102;
	final public static int SCHED_PRCS_NAME_LABEL       = 1103;
	final public static int SCHED_PRCS_TYPE_LABEL       = 1104;
	final public static int SCHED_PRCS_PRINTER_LABEL    = 1105;

	final public static int INIT_APPLET         = 2000;
	final public static int ALERT_MESSAGE       = 2001;
	final public static int MSG_NOT_FOUND       = 2002;
	final public static int OK                  = 2003;
	final public static int CANCEL              = 2004;
	final public static int VALID_VALUES        = 2005;
	final public static int SEARCH              = 2006;
	final public static int LOADING             = 2007;
	final public static int CHANGES_SAVED       = 2008;
	final public static int INVALID_URL         = 2009;
	final public static int TIMEOUT             = 2010;
	final public static int APPLY               = 2011;
	final public static int NONE               = 2012;
	final public static int EXPLAIN                  = 2013;
	final public static int NO_EXPLAIN_MSG     = 2014;
	final public static int CLEAR		    = 2015;
	final public static int YES		    = 2016;
	final public static int NO		    = 2017;
	final public static int FORMAT_ERROR	   = 2018;

	final public static int SEARCH_INST1        = 2020;
	final public static int SEARCH_INST2        = 2021;
	final public static int PROMPT_INST1         = 2022;
	final public static int PROMPT_INST2         = 2023;

	// Navigation buttons on panel groups
	final public static int FIRST_PANEL_BUTTON    = 2025;
	/**
	 * Has the same value as FIRST_PANEL_BUTTON; the nine values 2025 to 2033 form a contiguous run
	 * that matches PANEL_BUTTON_COUNT.
	 */
	final public static int SAVE_BUTTON_TEXT  = 2025;
	final public static int RUN_BUTTON_TEXT   = 2026;
	final public static int SEARCH_BUTTON_TEXT  = 2027;       
	final public static int PREVIOUS_BUTTON_TEXT = 2028;
	final public static int NEXT_BUTTON_TEXT    = 2029;       
	final public static int INSERT_BUTTON_TEXT    = 2030;
	final public static int DELETE_BUTTON_TEXT    = 2031;       
	final public static int LOGOUT_BUTTON_TEXT    = 2032;       
	final public static int HELP_BUTTON_TEXT    = 2033;       
	final public static int PANEL_BUTTON_COUNT = 9;

	// Edit Operations for System Menus
	final public static int FIRST_EDIT_OPERATION  = 2050;
	/**
	 * Has the same value as FIRST_EDIT_OPERATION; the four values 2050 to 2053 match
	 * EDIT_OPERATION_COUNT.
	 */
	final public static int CUT_TEXT    = 2050;
	final public static int COPY_TEXT   = 2051;       
	final public static int PASTE_TEXT  = 2052;       
	final public static int UNDO_TEXT   = 2053;       
	final public static int EDIT_OPERATION_COUNT = 4;

	// Applet Operations
	final public static int APPLET_INIT = 2500;
	final public static int APPLET_RUN = 2501;
	final public static int CREATE_SESS = 2502;
	final public static int APPLET_START = 2503;
	final public static int FETCH_PNLGRP = 2504;
	final public static int START_PNLGRP = 2505;
	final public static int BLD_GUI = 2506;
	final public static int LOAD_DATA = 2507;
	final public static int FINNISHED = 2508;
	final public static int SESS_CONNECTED = 2509;


	// Help system
	final public static int HELP_URL_START				 = 3000;
	final public static int HELP_URL_END				 = 3001;
	// Session Timeout
	final public static int TIMEOUT_TIMER_WAIT_TIME 	= 3002;
	final public static int TIMEOUT_TIMER_TIMEOUT_MIN	= 3003;	

	//Applet Menus
	final public static int MENU_APPLET_TITLE	= 4000;
	final public static int MENU_APPLET_GO		= 4001;
	final public static int MENU_APPLET_PANELS	= 4002;
	final public static int MENU_APPLET_WORKLIST	= 4003;	
	final public static int MENU_APPLET_QUERY	= 4004;	
	final public static int MENU_APPLET_PRCSMON = 4005;	
	final public static int MENU_APPLET_FILE	= 4006;	
	final public static int MENU_APPLET_EXIT	= 4007;	
	final public static int MENU_APPLET_HELP	= 4008;
	final public static int MENU_APPLET_HELP_PANEL	= 4009;
	final public static int MENU_APPLET_HELP_MENU	= 4010;
	final public static int MENU_APPLET_HELP_APP	= 4011;
  
	// Panel Group button Defs
	final public static int  PNLCNTNT_SAVE = 5000;
	final public static int  PNLCNTNT_RUNPRCS = 5001;
	final public static int  PNLCNTNT_RUNDEFAULTS = 5002;
	final public static int  PNLCNTNT_CANCEL = 5003;
	final public static int  PNLCNTNT_EDIT = 5004;
	final public static int  PNLCNTNT_PROMPT = 5005;
	final public static int  PNLCNTNT_PROMPTPART = 5006;
	final public static int  PNLCNTNT_INSERT = 5007;
	final public static int  PNLCNTNT_INSERTPRIOR       = 5008;
	final public static int  PNLCNTNT_INSERTFORCE = 5009;
	final public static int  PNLCNTNT_DELETE = 5010;
	final public static int  PNLCNTNT_ADD = 5011;
	final public static int  PNLCNTNT_UPDATE = 5012;
	final public static int  PNLCNTNT_UPDATEALL = 5013;
	final public static int  PNLCNTNT_CORRECTION = 5014;
	final public static int  PNLCNTNT_VIEW = 5015;
	final public static int  PNLCNTNT_NEXTPNLGRP = 5016;
	final public static int  PNLCNTNT_PREVPNLGRP = 5017;
	final public static int  PNLCNTNT_NEXTPNL = 5018;
	final public static int  PNLCNTNT_PREVPNL = 5019;
	final public static int  PNLCNTNT_NEXTLIST = 5020;
	final public static int  PNLCNTNT_PREVLIST = 5021;
	final public static int  PNLCNTNT_LIST = 5022;


	final public static int  OBJ_DEFN_NOT_FOUND = 6000;
	final public static int  OBJ_TYPE_RECORD = 6001;
	final public static int  OBJ_TYPE_PANEL = 6002;
	final public static int  OBJ_TYPE_PANELGROUP = 6003;
	final public static int  OBJ_TYPE_PANELOBJECTLIST = 6004;
	final public static int  OBJ_TYPE_TRANSLATE = 6005;
	final public static int  OBJ_TYPE_SETCONTROLID = 6006;
	final public static int  OBJ_TYPE_MESSAGE_SET = 6007;
	final public static int  OBJ_TYPE_MENU = 6008;
	final public static int  OBJ_TYPE_FIELDFORMAT = 6009;
	final public static int  OBJ_TYPE_STYLE = 6010;
	final public static int  OBJ_TYPE_COLORDEFN = 6011;
	final public static int  OBJ_TYPE_TOOLBAR = 6012;	
	final public static int  OBJ_TYPE_UNDEFINED = 6020;

	final public static int  INVALID_PANEL_EXCEPTION = 6100;
	final public static int  INVALID_RELATED_DISPLAY = 6101;

        final public static int QUERY_USER_SAVE_PANEL = 6200;
        final public static int QUERY_USER_SAVE_TITLE = 6201;

	/**
	 * Set only by load; the lazy creation in the getMessageText overloads uses whatever is stored
	 * here, which is null until load has run.
	 */
	private static URL codeBase;
	/**
	 * Shared by all callers; replaced on each load call, and created with the default locale by
	 * the first lookup when still null.
	 */
	private static LocalBundle bundle;
	/**
	 * Base name handed to LocalBundle, which adds an optional locale suffix and the .properties
	 * extension.
	 */
	private static final String BASEFILE = "LocalRes";


	/**
	 * getMessage method
	 *
	 * @param messageNum int
	 *
	 * @return java.lang.String
	 */
	public static String getMessage(int messageNum) {
	    // Gives the same result, and throws the same MissingResourceException, as
	    // getMessageText(int).
	    return getMessageText(messageNum);
	}


  /**
   *
   * load method
   *
   */
  public static void load(URL cbase, java.util.Locale locale) {
      codeBase = cbase;
      // The bundle is built before this returns, so a missing LocalRes file surfaces here as
      // MissingResourceException. In that case the previous bundle stays in place, while codeBase
      // already holds the new value.
      bundle = new LocalBundle(codeBase, BASEFILE, locale);
  }

  /**
   * getMessageText method
   *
   * @param messageNum int
   *
   * @return java.lang.String
   */
  public static String getMessageText(int messageNum) {
      // When load was never called, the first lookup builds the bundle for the JVM default locale,
      // and later lookups reuse it until load replaces it.
      if (bundle == null) bundle = new LocalBundle(codeBase, BASEFILE, Locale.getDefault());
      // The id becomes its decimal string, so 1000 looks up key "1000"; an absent key propagates
      // MissingResourceException to the caller.
      return bundle.getString(String.valueOf(messageNum));
  }

  /**
   * getMessageText method
   *
   * @param key java.lang.String
   *
   * @return java.lang.String, or null if the key is missing
   */
  public static String getMessageText(String key) {
      if (bundle == null) bundle = new LocalBundle(codeBase, BASEFILE, Locale.getDefault());
      try{
        return bundle.getString(key);
      }
      catch(MissingResourceException mre){
        // Only a missing key is turned into null, so callers must check for it. An exception from
        // the lazy bundle creation above sits outside this try and still propagates.
        return null;
      }
  }


	/**
	 * GetMessageText method 
	 *
	 * @param messageNum message set number
     * @param param String which contains the parameter
	 * @return string containing parms inserted
     */	
	public static String getMessageText(int messageNum, String param)
	{
	    // Wraps the single argument as parameter 1, so only %1 in the text is filled; any other %n
	    // has an out-of-range index and is dropped. A null param makes concat throw inside the
	    // substitution loop; that is caught, so the placeholder is simply removed.
	    Vector v = new Vector(1);
	    v.addElement(param);
        return getMessageText(messageNum, v);
	}	


	/**
	 * Fills %1 to %9 with params.elementAt(0) to elementAt(8). For example, text "Record %1 not
	 * found in %2" with params ["A","B"] gives "Record A not found in B". Only one digit is read
	 * after each percent sign, so "%12" inserts parameter 1 followed by a literal "2".
	 */
	public static String getMessageText(int messageNum, Vector params)
	{
	    // An unknown id throws MissingResourceException here, before any substitution happens.
	    String PSText = getMessageText(messageNum);
			
	   	int NEXTPERCENT;
	   	// Start of the text not yet copied to result; each pass appends the text from here up to
	   	// the next percent sign.
	   	int LASTPERCENT = 0;
	    String result = new String();
			
		// The search resumes two characters past each percent sign, but never past the end of the
		// text.
		while ( (NEXTPERCENT = PSText.indexOf('%', LASTPERCENT)) != -1 )
		{
			//add the filler text
    		result = result.concat(PSText.substring(LASTPERCENT, NEXTPERCENT));
			
			//add the parameter
	    	try
		    {	
	       		// Any failure lands in the catch: a non-digit after the percent sign, %0, a number
	       		// beyond params.size(), a percent sign at the very end, or a parameter that is
	       		// null or not a String. In each case both the percent sign and the character after
	       		// it are dropped. For example, "50%." becomes "50", and a trailing "50%" also
	       		// becomes "50" because the clamp keeps the start index at 3.
	       		int param = (new Integer(PSText.substring(NEXTPERCENT+1, NEXTPERCENT+2))).intValue();
	       		// Placeholders are 1-based in the text, but the Vector is 0-based, hence param-1.
	       		result = result.concat((String)params.elementAt(param-1));
		    }
	    	catch (Exception nfe) 
			{
				//Ignore errors to allow other params to be inserted
			}			
			
			//update starting point for next search
			LASTPERCENT = Math.min(NEXTPERCENT + 2, PSText.length());
		}
		
		//add the remaining filler text
		result = result.concat(PSText.substring(LASTPERCENT));
		
		// Text with no percent sign comes back unchanged, copied once by the final concat.
		return result;
	}

}
