package psft.pt8.joa;

/**
 * Shared numeric and string codes for component interface items, queued ops, messages and
 * severities.
 */
interface CIConstants
{
    // CI node types
    int TYPE_SEARCHKEY    = 1;
    int TYPE_ADDSEARCHKEY = 2;
    int TYPE_SCROLL       = 3;
    int TYPE_SIMPLE       = 4;
    int TYPE_ALTSEARCHKEY = 5;

    // CI access modes
    int ACCESS_READWRITE  = 1;
    /**
     * The key nodes shown are built read-write.
     */
    int ACCESS_READONLY = 2;

    /**
     * Key node IDs append a two-part suffix to the root ID. The properties ID has no root prefix.
     */
    String SCROLLID_ROOT = "AA-AA";
    String SCROLLID_SEARCHKEYS = "AA-AA-00-00";
    String SCROLLID_ADDSEARCHKEYS   = "AA-AA-00-01";
    String SCROLLID_ALTSEARCHKEYS = "AA-AA-00-02";
    String SCROLLID_PROPERTIES = "00-00";

    String LABEL_ROOT = "PS_ROOT";
    String LABEL_SEARCHKEYS = "GETKEYS";
    /**
     * The find-keys node is labelled FINDKEYS and the create-keys node CREATEKEYS. Their children
     * are what CI.findKey searches.
     */
    String LABEL_ALTSEARCHKEYS = "FINDKEYS";
    String LABEL_ADDSEARCHKEYS = "CREATEKEYS";
    String LABEL_PROPERTIES = "PROPERTIES";
    String LABEL_METHODS = "METHODS";

//PSAPITYPETAG_ is returned by IPSObjectPropertyInfo.getType,
//indicates the type of data for the object property.

  /**
  *  PSAPITYPETAG_NONE indicates that IPSObjectPropertyInfo.getType
  *  value is not available.
  */
  int  PSAPITYPETAG_NONE    = 0x00;//VT_EMPTY

  /**
  *  PSAPITYPETAG_BOOL indicates that the IPSObjectPropertyInfo.getType
  *  data is the OLE Automation BOOL type (VARIANT_BOOL).
  */
  int PSAPITYPETAG_BOOL      = 0x01;//VT_BOOL

  /**
  *  PSAPITYPETAG_NUMBER indicates that the IPSObjectPropertyInfo.getType
  *  data is the OLE Automation NUMBER type (long).
  */
  int PSAPITYPETAG_NUMBER    = 0x02; //VT_I4

  /**
  *  PSAPITYPETAG_FLOAT indicates that the IPSObjectPropertyInfo.getType
  *  data is the OLE Automation FLOAT type (double).
  */
  int PSAPITYPETAG_FLOAT     = 0x03;//VT_R8

  /**
  *  PSAPITYPETAG_STRING indicates that the IPSObjectPropertyInfo.getType
  *  data is the OLE Automation STRING type (BSTR).
  */
  int PSAPITYPETAG_STRING    = 0x04;//VT_BSTR

  /**
  *  PSAPITYPETAG_OBJECT indicates that the IPSObjectPropertyInfo.getType
  *  data is the OLE Automation IDispatch type (IDispatch*).
  */
  int PSAPITYPETAG_OBJECT    = 0x05;//VT_DISPATCH


  /**
  *  PSAPITYPETAG_COLLECTION indicates that the IPSObjectPropertyInfo.getType
  *  data is the DrariRex collection interface type.  DrariRex
  *  collections are not OLE Automation compatible (though they are COM
  *  interfaces).
  */
  int PSAPITYPETAG_COLLECTION        = 0x06; //VT_UNKNOWN

  /**
  *  A BLOB's type and contents are not specified by the API, and can only
  *  have meaning with respect to the usage context.  A BLOB is passed
  *  via COM as a string object blob.
  */
  int PSAPITYPETAG_BLOB                 = 0x07;//VT_BSTRBLOB

  /**
  *  A Scroll's type and contents are not specified by the API, and can only
  *  have meaning with respect to the usage context.  A Scroll is passed
  *  via COM as a wide string.
  */
  int PSAPITYPETAG_SCROLL                   = 0x08;//VT_SAFEARRAY

  /**
  *  A variant is passed via COM as a type and value pair.
  */
  int PSAPITYPETAG_VARIANT                  = 0x09;//VT_VARIANT

    // CIQueuedOpInfo types
	int EQUEUED_SETPROPERTY = 0;
	/**
	 * Stored in CIQueuedOpInfo.m_eType and matched by CI.findQueuedOpRowReference. CI itself
	 * queues only SETPROPERTY.
	 */
	int EQUEUED_INSERTROW = 1;
	int EQUEUED_DELETEROW = 2;

    //---------------------------------
    // PSAPI Exception Message numbers
    //---------------------------------
    int MSG_SETCOMPONENTAPI = 91;

    /**
     * MSG_SETCOMPONENTAPI and MSG_BCAPI go in JOAException's first number; the MSG_BC values below
     * go in its second.
     */
    int MSG_BCAPI = 1;
    int MSG_BCCANNOTFINDCOMP = 2;
    int MSG_BCINSTANCEEXIST = 3;
    int MSG_BCINSTANCEMUSTEXIST = 4;
    int MSG_BCNEEDROWSETARGUM = 5;
    int MSG_BCNEEDRECORDPAIR = 6;
    int MSG_BCINVALIDLANCODE =7;
    int MSG_BCINSTANCECANNOTEXIST = 8;
    int MSG_BCRECORDNOTINSCROLL = 9;
    int MSG_BCCANNOTSETKEY = 10;
    int MSG_BCNOTAPROPERTY = 11;
    int MSG_BCCANNOTOPERATEONDATACOLL = 12;
    int MSG_BCCANNOTOPERATEREADONLY = 13;
    int MSG_BCINSTANCEEXISTSETPROP = 14;
    int MSG_BCUNKNOWNPROP = 15;
    int MSG_BCUNKNOWNKEY = 16;
    int MSG_BCUNKNOWNMETHOD = 17;
    int MSG_BCERRORSEARCHRECORD = 18;
    int MSG_BCERRORCREATECOMP = 19;
    int MSG_BCERRORINITIALCOMP= 20;
    int MSG_BCERRORGETPANELGP = 21;
    int MSG_BCCREATEFAILED= 22;
    int MSG_BCERRORCREATEPPR= 23;
    int MSG_BCERRORLOADPPR =24;
    int MSG_BCINSERTDELETEFAILED= 25;
    int MSG_BCERRORCREATEKEYLIST = 26;
    int MSG_BCCANNOTFINDKEY = 27;
    int MSG_BCUNSUPPORTKEYTYPE = 28;
    int MSG_BCTYPELIMIT = 29;
    int MSG_BCCANNOTFINDRECORD	 = 30;
    int MSG_BCCANNOTFINDFIELD	 = 31;
    int MSG_BCCANNOTFINDVALUE	 = 32;
    int MSG_BCERRORFORMATFIELD	 = 33;
    int MSG_BCERRORCHANGEVALUE	 = 34;
    int MSG_BCERRORGETPEOPLECODE	 = 35;
    int MSG_BCERRORRUNPEOPLECODE = 36;
    int MSG_BCERORSAVECOMP		 = 37;
    int MSG_BCNOCURRENTEFFITEMNUM	 = 38;
    int MSG_BCNOEFFITEM	 = 39;
    int MSG_BCCOPYROWSETFAILED	 = 40;
    int MSG_BCERRORFINDDBRECORD = 41;
    int MSG_BCERRORFINDBCITEM = 42;
    int MSG_BCERRORGETRECORDFIELD = 43;
    int MSG_BCERRORFORMATPROP	 = 44;
    int MSG_BCNEEDSTRING	 = 45;
    int MSG_BCERRORFINDITEM	 = 46;
    int MSG_BCERRORGETSEARCHRECORD	 = 47;
    int MSG_BCERRORSEARCH	 = 48;
    int MSG_BCROWCANNOTEXIST	 = 49;
    int MSG_BCNOROWSEXIST	 = 50;
    int MSG_BCMORETHANONEROWSEXIST	 = 51;
    int MSG_BCMALFORMEDKEYCHANGE = 52;
    int MSG_BCUNKNOWNMETHOD1 = 53;
    int MSG_BCINVALIDITEMNUM = 54;
    int MSG_BCINVALIDDATESTRING	 = 55;
    int MSG_BCPROPREADONLY	 = 56;
    int MSG_BCERROREXTRACTMETHOD = 57;
    int MSG_BCERRORGETCOMP = 58;
    int MSG_BCFAILGETCOMP = 59;
    int MSG_BCFAILFINDCOMP = 60;
    int MSG_BCFAILCREATECOMP = 61;
    int MSG_BCUNKNOWNRECORD = 62;
    int MSG_BCUNKNOWNFIELD	 = 63;
    int MSG_BCUNSUPPORTEDTYPE = 64;
    int MSG_BCCLASSREGFAILED = 65;
    
	int MSG_SETSESSIONAPI = 90;

    //-------------------------------------------
    // Message Severity Types
    //-------------------------------------------
    char MSGSEVERITY_CANCEL = 'C';
    /**
     * Single-letter severity codes. Each must stay distinct.
     */
    char MSGSEVERITY_ERROR = 'E';
    char MSGSEVERITY_WARNING = 'W';
    char MSGSEVERITY_MESSAGE = 'M';

    /**
     * Ordered codes from 0 (none) to 4 (trace).
     */
    int   EAPIMsgTypeNone                  = 0;
    int   EAPIMsgTypeError                 = 1;
    int   EAPIMsgTypeWarning               = 2;
    int   EAPIMsgTypeInfo                  = 3;
    int   EAPIMsgTypeTrace                 = 4;

}
