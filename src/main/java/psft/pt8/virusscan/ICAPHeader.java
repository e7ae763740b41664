/*
 * Templates for the two ICAP requests the client sends, with %NAME% placeholders that getHeader
 * fills in. OPTIONS is a complete request ending in a blank line; RESPMOD gets an Encapsulated
 * header and fixed HTTP request and response heads appended, so a chunked body can follow
 * directly.
 */
package psft.pt8.virusscan;

public enum ICAPHeader {

	RESPMOD("RESPMOD icap://%HOST%:%PORT%%SERVICENAME%%CMD% %ICAPV%\r\n"
			+ "Connection: keep-alive\r\n"
			+ "Host: %HOST%:%PORT%\r\n"
			+ "X-Client-IP: %MYIP%\r\n"
			) ,
	OPTIONS("OPTIONS icap://%HOST%:%PORT%%SERVICENAME% %ICAPV%\r\n\r\n")
    ;
	
	private String HEADER = null;

	ICAPHeader(String header) {
		this.HEADER = header;
	}
	
	/**
	 * Returns null when host, service name or version is null. For RESPMOD, myIP and cmd must be
	 * non-null, since String.replace throws NullPointerException on a null replacement. Offsets
	 * count characters: fileName "a.txt" and host "h" give a 32-character request and a
	 * 19-character response, so res-hdr=32 and res-body=51.
	 */
	public String getHeader(String host, int port, String serviceName, String myIP, String cmd, String fileName , String icapVersion) {
		String retHeader = this.HEADER;
		if(host == null || serviceName == null || icapVersion== null) {
			return null;
		}
		// Compares the enum constant's name; OPTIONS has no %CMD% or %MYIP% placeholder and needs
		// no encapsulated part.
		if(this.toString().equals("OPTIONS")){
			// bypassing cmd and my_IP field. Not required for this method
			retHeader = retHeader.replace("%HOST%", host);
			retHeader = retHeader.replace("%PORT%", Integer.toString(port));
			retHeader = retHeader.replace("%SERVICENAME%", serviceName);
			retHeader = retHeader.replace("%ICAPV%", icapVersion);
			return retHeader;
		}
		retHeader = retHeader.replace("%HOST%", host);
		retHeader = retHeader.replace("%PORT%", Integer.toString(port));
		retHeader = retHeader.replace("%SERVICENAME%", serviceName);
		retHeader = retHeader.replace("%MYIP%", myIP);
		retHeader = retHeader.replace("%CMD%", cmd);
		retHeader = retHeader.replace("%ICAPV%", icapVersion);
		String name = fileName;
		String request = "GET /" + name + " " + "HTTP/1.1" + "\r\n";
		request += "Host: " + host  + "\r\n";
		request += "\r\n";

		String httpResponse = "HTTP/1.1 200 OK\r\n";
		httpResponse += "\r\n";


		int requestLength = request.length();
		int responseLength = httpResponse.length();

		// offsets of the encapsulated HTTP request header, response header and body
		retHeader += "Encapsulated: req-hdr=0, res-hdr=" + requestLength
				+ ", res-body=" + (requestLength + responseLength) + "\r\n";
		// A blank line ends the ICAP header; the encapsulated request head starts right after it
		// at offset 0, with the response head at requestLength.
		retHeader += "\r\n";
		retHeader += request;
		retHeader += httpResponse;

		
		return retHeader;
	}
}
