/*
 * Holds the host, port, service name and command of an ICAP scan server; values are set only
 * through the four-argument constructor and read through getters, and the no-argument constructor
 * leaves the strings null and the port 0.
 */
package psft.pt8.virusscan;

public class ICAPConfiguration {
	
	private String  scanServerHost; 
	private int scanServerPort;
	private String	scanServerName;
	private String cmd;
	
	public ICAPConfiguration(String scanServerHost, int scanServerPort,
			String scanServerName, String cmd) {
		super();
		this.scanServerHost = scanServerHost;
		this.scanServerPort = scanServerPort;
		this.scanServerName = scanServerName;
		this.cmd = cmd;
	}
	public ICAPConfiguration() {
		super();
	}
	public String getScanServetHost() {
		return scanServerHost;
	}
	public int getScanServerPort() {
		return scanServerPort;
	}
	public String getScanServerName() {
		return scanServerName;
	}
	public String getCmd() {
		return this.cmd;
	}
}
