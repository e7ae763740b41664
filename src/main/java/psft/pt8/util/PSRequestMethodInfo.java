/*
 * Pairs a request method's bit flag with its name, stored upper-cased; a null name makes the
 * constructor throw.
 */
package psft.pt8.util;

class PSRequestMethodInfo {
	private int theMethodFlag;
	private String theMethodName;

	public PSRequestMethodInfo(int methodFlag, String methodName) {
		theMethodFlag = methodFlag;
		theMethodName = methodName.toUpperCase();
	}
	
	public int getMethodFlag() {
		return theMethodFlag;
	}
	public String getMethodName() {
		return theMethodName;
	}
}
