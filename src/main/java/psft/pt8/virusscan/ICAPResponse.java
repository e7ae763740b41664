/*
 * Status-line prefixes "ICAP/1.0 nnn" for ICAP reply codes; the client compares replies against
 * them with startsWith, so a prefix matches whatever reason text follows the code.
 */
package psft.pt8.virusscan;

public enum ICAPResponse {
	
	HUNDRED("ICAP/1.0 100") ,
	TWOHUNDERED("ICAP/1.0 200"),
	TWOHUNDEREDONE("ICAP/1.0 201"),
	TWOHUNDEREDFOUR("ICAP/1.0 204"),
	FOURHUNDERED("ICAP/1.0 400"),
	FOURHUNDEREDTHREE("ICAP/1.0 403"),
	FOURHUNDEREDFOUR("ICAP/1.0 404"),
	FOURHUNDEREDFIVE("ICAP/1.0 405"),
	FOURHUNDEREDEIGHT("ICAP/1.0 408"),
	FIVEHUNDRED("ICAP/1.0 500"), 
	FIVEHUNDREDTHREE("ICAP/1.0 503"),
	FIVEHUNDREDFIVE("ICAP/1.0 505")
	;

	private String iRespHeader = null;
	
	ICAPResponse(String respHeader) {
		this.iRespHeader = respHeader;
	}
	
	public String getICAPResponseHeader() {
		return this.iRespHeader;
	}
}
