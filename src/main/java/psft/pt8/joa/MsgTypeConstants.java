package psft.pt8.joa;

/**
 * Message type constants.
 */
interface MsgTypeConstants
{
	final static int  EAPIMsgTypeNone          = 0; // None
	/**
	 * PSMessageCollection counts only this type as an error; every other type is counted as a
	 * warning.
	 */
	final static int  EAPIMsgTypeError         = 1; // Error
	final static int  EAPIMsgTypeWarning       = 2; // Warning
	final static int  EAPIMsgTypeInfo          = 3; // Informational
	final static int  EAPIMsgTypeTrace         = 4; // Trace
}
