/*
 * Discovers how the running WebSphere server is set up and writes what it finds into the caller's
 * HashMap under ps.discovery.* and related keys: cell name, server name, HTTP and HTTPS host,
 * address and port, session cookie name and domain, and session timeout. getServerProperties first
 * tries to open a SOAP AdminClient using settings from the profile's wsadmin.properties and
 * soap.client.props. If that succeeds, it queries the Server and TransportChannelService MBeans
 * and then reads cookie settings through a ConfigServiceProxy built on that client. Otherwise it
 * falls back to a local ConfigService that reads the same data from configuration objects,
 * toggling the JVM-wide com.ibm.ws.management.standalone property while it runs. Both paths finish
 * in getCookieDetailsUsingConfigService, and failures are raised as RuntimeExceptions, many of
 * them carrying HTML pages, which getServerProperties turns into ps.discovery.error and a false
 * result.
 */
package psft.pt8.auth;

import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.wsspi.profile.WSProfile;
import com.ibm.wsspi.profile.WSProfileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static fields, so each getServerProperties call rebuilds its client or ConfigService
 * and rediscovers everything from scratch.
 */
public class IBMDiscovery implements WebProfileDiscovery, WebProfileConstants 
{
	static final boolean DEBUG = false;

	/**
	 * Returns true and sets ps.discovery.complete only when no step threw; otherwise the exception
	 * message is stored under ps.discovery.error and false is returned. The request and
	 * propertiesFile arguments are not read here.
	 */
	@Override
	public boolean getServerProperties(HttpServletRequest request, ServletContext ctx, 
								Properties propertiesFile, HashMap aDiscoveryProperties) 
	{
		boolean status = true;
		PrintStream out = System.out;

        try 
	    {
			// createAdminClient returns null instead of throwing when the SOAP client cannot be
			// built, and that null is what selects the local ConfigService branch below.
			AdminClient adminClient = createAdminClient();

			// Both names come from servlet context attributes and are later matched with equals
			// against configuration names, so a null or different name ends in a "Not Found" error
			// rather than a partial match.
			String serverName = (String) ctx.getAttribute("com.ibm.websphere.servlet.application.host");
			String appName = (String) ctx.getAttribute("com.ibm.websphere.servlet.enterprise.application.name");

			if (adminClient != null)
			{
				String nodeName = "";

				// This must run before getCookieDetails because the node name it returns is used
				// there to build the Node=...:Server=... query for the session timeout.
				nodeName = getValuesFromServerMBean(adminClient, aDiscoveryProperties, serverName);

				getValuesFromTransportChannelServiceMBean(adminClient, aDiscoveryProperties, serverName);

				getCookieDetails(adminClient, aDiscoveryProperties, serverName, nodeName, appName);

				out.println("IBMDiscovery: Finished retrieving the server configurations using AdminClient");
			}
			else 
			{
				// Local fallback: reads ports and cookie settings from the configuration
				// repository with a standalone ConfigService instead of live MBeans.
				getServerConfigurationUsingConfigService(aDiscoveryProperties, serverName, appName);

				out.println("IBMDiscovery: Finished retrieving the server configurations using ConfigService in local JVM mode");
			}

			// HashMap.get returns null for keys that were never discovered, so those lines print
			// the text "null".
			out.println("IBMDiscovery: Server configurations discovered...");
 			out.println("IBMDiscovery: ps.discovery.domainName = " + aDiscoveryProperties.get("ps.discovery.domainName"));
			out.println("IBMDiscovery: ps.discovery.JVMID = " + aDiscoveryProperties.get("ps.discovery.JVMID")); 
			out.println("IBMDiscovery: ps.discovery.sessionCookieDomain = " + aDiscoveryProperties.get("ps.discovery.sessionCookieDomain"));
			out.println("IBMDiscovery: AuthTokenDomain = " + aDiscoveryProperties.get("AuthTokenDomain"));
			out.println("IBMDiscovery: ps.discovery.sessionCookieName = " + aDiscoveryProperties.get("ps.discovery.sessionCookieName"));
			out.println("IBMDiscovery: portalServletSessionCookieName = " + aDiscoveryProperties.get("portalServletSessionCookieName"));
			out.println("IBMDiscovery: ps.discovery.maxInactiveInterval = " + aDiscoveryProperties.get("ps.discovery.maxInactiveInterval"));
			out.println("IBMDiscovery: ps.discovery.listenHost = " + aDiscoveryProperties.get("ps.discovery.listenHost"));
			out.println("IBMDiscovery: ps.discovery.listenAddress = " + aDiscoveryProperties.get("ps.discovery.listenAddress"));
			out.println("IBMDiscovery: ps.discovery.listenPort = " + aDiscoveryProperties.get("ps.discovery.listenPort"));
			out.println("IBMDiscovery: PortalHTTPPort = " + aDiscoveryProperties.get("PortalHTTPPort"));	
			out.println("IBMDiscovery: ps.discovery.sslListenHost = " + aDiscoveryProperties.get("ps.discovery.sslListenHost"));
			out.println("IBMDiscovery: ps.discovery.sslListenAddress = " + aDiscoveryProperties.get("ps.discovery.sslListenAddress"));
			out.println("IBMDiscovery: ps.discovery.sslListenPort = " + aDiscoveryProperties.get("ps.discovery.sslListenPort"));		
			out.println("IBMDiscovery: PortalHTTPSPort = " + aDiscoveryProperties.get("PortalHTTPSPort"));

			// Only reached when every discovery step above returned normally.
			aDiscoveryProperties.put("ps.discovery.complete", "true");

		}
        catch (Exception x) 
	    {
			// The message is often one of the HTML pages built from HTML_PROLOG and HTML_EPILOG
			// below, so the error entry may contain markup rather than plain text.
			aDiscoveryProperties.put("ps.discovery.error", x.getMessage());
			status = false;
        }

		return status;		
	}

    /**
     * Returns the Host Name accessed
     */
    public String getHostName() 
    {
        // Returns the short host name by cutting at the first dot, so a name "a.b.c" becomes "a";
        // the value is used both as listen host and as SOAP host when wsadmin.properties says
        // localhost.
        String hostName = "";

        try 
        {
            hostName = java.net.InetAddress.getLocalHost().getHostName();
            if ( hostName.indexOf( "." ) != -1 )
            {
                hostName = hostName.substring( 0, hostName.indexOf( "." ) );
            }
        } 
        catch (java.net.UnknownHostException e) 
        {
            System.err.println( "Local Host is unknown..." + e );
            // Fix to be valid and resolved.
            hostName = "localhost";
        }
		return hostName;
    }

    /**
     * Returns the Host Address accessed
     */
    public String getHostAddress() 
    {
        // Starts from the loopback address, which is returned unchanged if the local host cannot
        // be resolved; otherwise the textual IP address of the local host is returned.
        String hostAddr = "127.0.0.1";

        try 
        {
            hostAddr = java.net.InetAddress.getLocalHost().getHostAddress();
        } 
        catch (java.net.UnknownHostException e) 
        {
            System.err.println( "Local Host is unknown..." + e );
        }
		return hostAddr;
    }

    /**
     * Prefix and suffix that wrap error text so a RuntimeException message forms a complete HTML
     * page.
     */
    static String HTML_PROLOG =
        "<html><title>WebSphere configuration issue found</title><body>";
    static String HTML_EPILOG = "</body></html>";

    /**
     * Message thrown when no ConfigService or ConfigServiceProxy can be created, pointing to the
     * SOAP host and port in wsadmin.properties.
     */
    static String NEW_SERVER_MSG =
        HTML_PROLOG +
        "<h3>Not able to query WebSphere configuration options. Login cannot continue.</h3>" +
        "<h5>Check the Server wsadmin.properties file for the correct SOAP port and host<br />" +
        "Refer to the web server log for more details.</h5>" +
        HTML_EPILOG;
    /**
     * Generic message thrown when an MBean query or invocation fails.
     */
    static String INTERNAL_SERVER_MSG =
        HTML_PROLOG +
        "<h3>Internal Server Error. Login cannot continue.</h3>" +
        HTML_EPILOG;
    static String REINSTALL_MSG =
        HTML_PROLOG +
        "<h3>Not able to query WebSphere configuration options. Login cannot continue.</h3>" +
        "<h5>Please reinstall WebSphere and use the install verification tool (ivt) to check the integrity.<br />" +
        "Refer to the web server log for more details.</h5>" +
        HTML_EPILOG;

    /** Creates an instance of AdminClient based on connector type specified in Websphere properties file
    */
    private AdminClient createAdminClient()
    {
        AdminClient adminClient = null;

        if (adminClient == null)
        {
			String soapHost					= null;
			String soapPort					= null;        
			String securityEnabled			= null;        
			String userName 				= null;
			String password 				= null;
			String adminPropsFile			= null;
			String soapPropsFile			= null;
			String serverTrustStoreFile 	= null;
			String serverKeyStoreFile		= null;

			// read config params for connecting to the deployment manager
			try 
			{
				// Install root and profile name locate the profile directory; the profile name is
				// mandatory.
				String wasHome = System.getProperty( "was.install.root" );

				String profileName = System.getProperty( "profile.name" );

				if (profileName == null) 
				{
					String errorMsg = "profile.name Java System Property not set";
					System.err.println(errorMsg);
					// This RuntimeException is not one of the two exception types caught below, so
					// it leaves createAdminClient and ends up as ps.discovery.error in
					// getServerProperties.
					throw new RuntimeException(
						HTML_PROLOG + "<h3>" + errorMsg + "</h3>" + HTML_EPILOG);
				}

				// The profile registry under the install root maps the profile name to its
				// directory, from which both properties files and the store paths are derived.
				File registryFile = WSProfile.getRegistryFile(wasHome);
				File profileLocation = WSProfile.getProfileLocation(profileName,registryFile);

				adminPropsFile = profileLocation.getAbsolutePath() + File.separator + "properties" + File.separator + "wsadmin.properties";

				Properties wsadminPproperties = new Properties();
				wsadminPproperties.load(new FileInputStream(adminPropsFile));

				// determine the port
				soapPort = wsadminPproperties.getProperty("com.ibm.ws.scripting.port");

				// determine the node host
				soapHost = wsadminPproperties.getProperty("com.ibm.ws.scripting.host");

				// A localhost setting is replaced by this machine's short host name so the SOAP
				// connector targets the named host.
				if (soapHost.equals("localhost")) 
				{
					soapHost = getHostName();
				}

				// soap.client.props supplies the security flag and login settings; its path is
				// also passed to the client as com.ibm.SOAP.ConfigURL.
				soapPropsFile = profileLocation.getAbsolutePath() + File.separator + "properties" + File.separator + "soap.client.props"; 

				Properties soapProperties = new Properties();
				soapProperties.load(new FileInputStream(soapPropsFile));

				// security settings
				securityEnabled = soapProperties.getProperty("com.ibm.SOAP.securityEnabled");

				userName = soapProperties.getProperty("com.ibm.SOAP.loginUserid");

				password = soapProperties.getProperty("com.ibm.SOAP.loginPassword");

				// Store paths under <profile>/etc; they are only passed to the client when
				// security is enabled.
				serverTrustStoreFile = profileLocation.getAbsolutePath() + File.separator + "etc" + File.separator + "DummyServerTrustFile.jks";

				serverKeyStoreFile = profileLocation.getAbsolutePath() + File.separator + "etc" + File.separator + "DummyServerKeyFile.jks";

			}
			catch (IOException ioe1) 
			{
				// If reading either file or resolving the profile fails, the client falls back to
				// localhost:8880, and values read after the failure point stay null.
				System.err.println("IBMDiscovery: Continuing after trying to get SOAP properties:" + ioe1);
				soapHost = "localhost";
				soapPort = "8880";
			}
			catch (WSProfileException e) 
			{
				System.err.println("IBMDiscovery: Continuing after trying to get SOAP properties:" + e);
				soapHost = "localhost";
				soapPort = "8880";
			}

			// Connector properties for AdminClientFactory: always a SOAP connector with host and
			// port, plus security settings when they were read.
			Properties adminProps = new Properties();

            // create an admin client to retrieve config information
            adminProps.setProperty("type", "SOAP");
            adminProps.setProperty("host", soapHost);
            adminProps.setProperty("port", soapPort);
			// the SOAP settings may be missing when the properties files could not be read
			if (securityEnabled != null)
			{
				adminProps.setProperty("securityEnabled", securityEnabled);
			}
			if (soapPropsFile != null)
			{
				adminProps.setProperty("com.ibm.SOAP.ConfigURL", soapPropsFile);
			}

			// Comparing from the literal keeps a null securityEnabled from throwing; any value
			// other than "true", ignoring case, leaves SSL store settings out.
			if ("true".equalsIgnoreCase(securityEnabled)) 
			{
		    	adminProps.setProperty("javax.net.ssl.trustStore", serverTrustStoreFile);
		    	adminProps.setProperty("javax.net.ssl.keyStore", serverKeyStoreFile);

		    	adminProps.setProperty("javax.net.ssl.trustStorePassword", "WebAS");
	        	adminProps.setProperty("javax.net.ssl.keyStorePassword", "WebAS");
			}
            try 
            {
                // Any failure here is logged and leaves adminClient null, which sends
                // getServerProperties to the local ConfigService path.
                adminClient = AdminClientFactory.createAdminClient(adminProps);
                System.out.println("IBMDiscovery: Created AdminClient object");
            } 
            catch ( Exception exc ) 
            {
                System.err.println("IBMDiscovery: AdminClient Exception using SOAP connector : " + soapHost + ":" + soapPort + " error :" + exc.getMessage());
            }
        }

        return adminClient;
    }

    // Extract the server configurations using a local ConfigService, and saves it into a hashtable
    private void getServerConfigurationUsingConfigService(HashMap aDiscoveryProperties, String serverName, String appName)
    {
        PrintStream out = System.out;
        PrintStream err =  System.err;

        ConfigService configService = null;
        Session wasSession = null;

        try
        {
			boolean serverFound = false;
			String cellName = "";
			String nodeName = "";

            // If Admin client is null create an instance of ConfigService from the local WS Native JVM for single server instance,
            // i.e, standalone, as the 'com.ibm.ws.management.standalone' property is set to true!
            out.println("IBMDiscovery: AdminClient is null. Get/Create ConfigService from local StandAlone JVM");

            // Set the WebSphere environmental variables required to create a ConfigService from native JVM.
			System.getProperty("com.ibm.ws.management.standalone");

            // Must be true before the factory is asked for a ConfigService so it works against the
            // local repository; being a system property, it affects the whole JVM and is reset to
            // false on every exit below.
            System.setProperty("com.ibm.ws.management.standalone", "true");

			System.getProperty("was.install.root");

			System.getProperty("was.repository.root");

			// Reuses a ConfigService already present in this JVM and only creates a local one when
			// none exists.
			configService = ConfigServiceFactory.getConfigService();

			if (configService == null)
			{
                out.println("IBMDiscovery: Tried fetching the ConfigService from local JVM. No ConfigService exists. Try creating one...");

                Properties configServiceProp = new Properties();
                configServiceProp.setProperty("location", "local");
                configService = ConfigServiceFactory.createConfigService(true, configServiceProp);
			}
        }
        catch (Exception exc) 
        {
            // Restores the property before throwing, since the finally block further down is not
            // reached from this try.
            System.setProperty("com.ibm.ws.management.standalone", "false");
            err.println("IBMDiscovery: Exception creating ConfigServiceProxy from local StandAlone JVM:" + exc);
            throw new RuntimeException(NEW_SERVER_MSG);
        }

        try 
        {
            if (configService != null) 
            {
                out.println("IBMDiscovery: Created ConfigService from local StandAloneJVM");

				// A new session is the workspace for all queries below and is discarded in the
				// finally block.
				wasSession = new Session();

				// construct query to get server object names
				ObjectName[] serverList = configService.resolve(wasSession, "Server=");

				boolean serverFound = false;
				String cellName = "";
				String nodeName = "";
				String curServerName = null;
				ObjectName curServer = null;
				String serverConfigDataId = null;
				String cellPattern = "cells/";
				String nodePattern = "/nodes/";
				String serverPattern = "/servers/";
				int startPos = 0;
				int endPos = 0;
				
					// check whether a server object retrieved has met with the current server name or not
				for (int i = 0; i < serverList.length && !serverFound; i++)
				{
					curServer = serverList[i];

					//get the current server name retrieved from the resolved server list
					curServerName = configService.getAttribute(wasSession, curServer, "name").toString();

					if (!curServerName.equals(serverName)) 
					{
						continue;
					}

					out.println("IBMDiscovery: Current server retrieved = " + curServerName);

					aDiscoveryProperties.put("ps.discovery.JVMID", curServerName);

					//get config data id of the current server name retrieved from the resolved server list 
					serverConfigDataId = ConfigServiceHelper.getConfigDataId(curServer).toString(); 

					// The cell name is the text between "cells/" and "/nodes/", and the node name
					// the text between "/nodes/" and "/servers/"; for an id containing
					// "cells/C1/nodes/N1/servers/S1" this yields cell C1 and node N1.
					startPos = serverConfigDataId.indexOf(cellPattern);

					if (startPos >= 0)
					{
						startPos = startPos + cellPattern.length(); // begin point of cell name; just after '/'
					}
					endPos = serverConfigDataId.indexOf(nodePattern);

					// If either marker is missing, the substring is skipped and the name stays
					// empty, which the check below turns into an error.
					if (startPos >= 0 && endPos >= 0)
					{
						cellName = serverConfigDataId.substring(startPos, endPos);
					}

					out.println("IBMDiscovery: Current cell name = " + cellName);

					aDiscoveryProperties.put("ps.discovery.domainName", cellName);

					startPos = endPos + nodePattern.length(); // begin point of node name; just after '/'

					endPos = serverConfigDataId.indexOf(serverPattern);

					if (startPos >= 0 && endPos >= 0)
					{
						nodeName = serverConfigDataId.substring(startPos, endPos);
					}

					out.println("IBMDiscovery: Current node name = " + nodeName);

					// Both names are required: the node is resolved next, and the node name is
					// used again for the session timeout query.
					if ("".equals(nodeName) || "".equals(cellName))
					{
						String errorMsg = "Could not retrieve the node name and/or cell name to which the server " + serverName + " belongs!";
						System.err.println(errorMsg);

						throw new RuntimeException(HTML_PROLOG + "<h3>" + errorMsg + "</h3>" + HTML_EPILOG);
					}

					serverFound = true;
				}

				if (!serverFound)
				{
					String errorMsg = "Matched Server Object for " + serverName + " Not Found. Unable to retrieve attributes!";
					System.err.println(errorMsg);

					throw new RuntimeException(HTML_PROLOG + "<h3>" + errorMsg + "</h3>" + HTML_EPILOG);
				}

				// Takes the first Node object with that name; an empty result throws an index
				// exception that the outer catch converts into a generic RuntimeException.
				ObjectName node = configService.resolve(wasSession, "Node=" + nodeName)[0];

				ObjectName serverEntryPattern = ConfigServiceHelper.createObjectName(null, "ServerEntry"); 
				// ServerEntry objects under the node carry the named endpoints; only the entry
				// whose serverName matches is examined.
				ObjectName[] serverEntryList = configService.queryConfigObjects(wasSession, node, serverEntryPattern, null);

				ObjectName serverEntry = null;

				ObjectName specialEndPtPattern = null;
				ObjectName[] specialEndPtList = null;
				ObjectName specialEndPt = null;

				ObjectName endPtPattern = null;
				ObjectName endPt = null;

				String endPtName = null;
				String endPtPort = null;
				// Counts endpoints found; reaching 2, one HTTP and one HTTPS, stops both the inner
				// and outer loops.
				int hostPortFound = 0;	

				for (int i = 0; i < serverEntryList.length && hostPortFound != 2; i++) 
				{
					serverEntry = serverEntryList[i];

					//get the current server name retrieved from the resolved server list, cross check with the server name passed in
					curServerName = configService.getAttribute(wasSession, serverEntry, "serverName").toString();
						
					if (!curServerName.equals(serverName))
					{
						continue;
					}

					out.println("IBMDiscovery: Current server entry retrieved for " + curServerName);

					// NamedEndPoint children of the server entry; WC_defaulthost supplies the HTTP
					// port and WC_defaulthost_secure the HTTPS port.
					specialEndPtPattern = ConfigServiceHelper.createObjectName(null, "NamedEndPoint"); 
					specialEndPtList = configService.queryConfigObjects(wasSession, serverEntry, specialEndPtPattern, null);

					for (int j = 0; j < specialEndPtList.length && hostPortFound != 2; j++) 
					{
						specialEndPt = specialEndPtList[j];
						endPtName = configService.getAttribute(wasSession, specialEndPt, "endPointName").toString();

						if (endPtName.equals("WC_defaulthost"))
						{
							out.println("IBMDiscovery: Current special end point retrieved = " + endPtName);

							endPtPattern = ConfigServiceHelper.createObjectName(null, "EndPoint"); 
							// The port comes from the first EndPoint child of the named endpoint,
							// while the host and address come from the local machine, not from the
							// endpoint.
							endPt = configService.queryConfigObjects(wasSession, specialEndPt, endPtPattern, null)[0];
							endPtPort = configService.getAttribute(wasSession, endPt, "port").toString();

							out.println("IBMDiscovery: Listen Host:" + getHostName());
							out.println("IBMDiscovery: Listen Port:" + endPtPort);

							aDiscoveryProperties.put("ps.discovery.listenHost", getHostName()); 
							aDiscoveryProperties.put("ps.discovery.listenAddress", getHostAddress()); 
							aDiscoveryProperties.put("ps.discovery.listenPort", endPtPort);
							aDiscoveryProperties.put("ps.discovery.listenPortEnabled", "true"); 
							aDiscoveryProperties.put("PortalHTTPPort", endPtPort);

							hostPortFound += 1;		
						}

						if (endPtName.equals("WC_defaulthost_secure"))
						{
							out.println("IBMDiscovery: Current special end point retrieved = " + endPtName);

							endPtPattern = ConfigServiceHelper.createObjectName(null, "EndPoint"); 
							endPt = configService.queryConfigObjects(wasSession, specialEndPt, endPtPattern, null)[0];
							endPtPort = configService.getAttribute(wasSession, endPt, "port").toString();

							out.println("IBMDiscovery: SSL Listen Host:" + getHostName());
							out.println("IBMDiscovery: SSL Listen Port:" + endPtPort);

							aDiscoveryProperties.put("ps.discovery.sslListenHost", getHostName());
							aDiscoveryProperties.put("ps.discovery.sslListenAddress", getHostAddress());
							aDiscoveryProperties.put("ps.discovery.sslListenPort", endPtPort);
							aDiscoveryProperties.put("ps.discovery.sslListenPortEnabled", "true");
							aDiscoveryProperties.put("PortalHTTPSPort", endPtPort);

							hostPortFound += 1;	
						}
					}

					// only the first matching server entry is examined
					break;
				}

				// A server lacking either endpoint fails here, so this path requires both an HTTP
				// and an HTTPS port.
				if (hostPortFound != 2)
				{
					String errorMsg = "Not able to retrieve HTTP / HTTPS port for " + serverName;
					System.err.println(errorMsg);

					throw new RuntimeException(HTML_PROLOG + "<h3>" + errorMsg + "</h3>" + HTML_EPILOG);
				}						

				// Cookie details are read with the same session, before the finally block discards
				// it.
				getCookieDetailsUsingConfigService(wasSession, configService, aDiscoveryProperties, serverName, nodeName, appName);
			} 			
        } 
		catch(Exception exc)
		{
			// Every failure in this block, including the HTML errors thrown above, is replaced by
			// this plain message, so the detailed text only reaches the error log.
			String errMsg = "IBMDiscovery: Exception retrieving server configurations using ConfigServiceProxy in local JVM mode";
			err.println(errMsg + ": " + exc);

			throw new RuntimeException(errMsg);	
		}
		finally 
		{
			try 
			{
				if (configService != null)
				{
					// Discarding the session releases the workspace; a failure here is logged
					// only, and the standalone flag is reset whether or not discard succeeds.
					configService.discard(wasSession);
				}
			} 
			catch (Exception exc) 
			{
				System.err.println("IBMDiscovery: Exception discarding Websphere Session using ConfigService: " + exc);
			}
			finally 
			{
				System.setProperty("com.ibm.ws.management.standalone", "false");
			}
		}
	}

    // Extract the server configurations using Admin MBeans, and saves it into a hashtable
    private String getValuesFromServerMBean( AdminClient adminClient, HashMap aDiscoveryProperties, String serverName ) 
    {
        String nodeName = "";
        String curServerName = "";

        try 
        {
            boolean serverFound = false;

            // JMX pattern for the J2EEServer MBeans in the WebSphere domain; the wildcard lets
            // other key properties vary.
            String query = "WebSphere:*,type=Server,j2eeType=J2EEServer";
            ObjectName queryName = new ObjectName(query);
            Set s = adminClient.queryNames(queryName, null);
            try {
                Iterator i = s.iterator();
                while ( i.hasNext() ){
                    ObjectName obj = (ObjectName)i.next();
                    // The first server MBean whose name equals serverName wins; its nodeName
                    // becomes the return value.
                    curServerName = adminClient.getAttribute( obj, "name" ).toString(); 
                    if (! curServerName.equals( serverName ) )
                        continue ; 
                    nodeName = adminClient.getAttribute( obj, "nodeName" ).toString();
                    String processName = adminClient.getAttribute( obj, "name" ).toString();

					// The process name is stored as JVMID and the cell name as domainName.
					aDiscoveryProperties.put("ps.discovery.JVMID", processName);
                    
					adminClient.getAttribute( obj, "pid" ).toString();
                    String cellName = adminClient.getAttribute( obj, "cellName" ).toString();
					aDiscoveryProperties.put("ps.discovery.domainName", cellName);

                    String queryResults = "<i>thisNode/nodename</i>=<b>" + 
                        nodeName + "</b>:<i>servername</i>=<b>" + processName + 
                        "</b>:<i>cell/cellName</i>=<b>" + cellName + "</b>";
                    serverFound = true; // found the right server

                    break;
                }

				if (!serverFound)
				{
					//throw exception because server corresponding to server MBean not found
					String errorMsg = "Matched Server Object for " + serverName + " Not Found. Unable to retrieve attributes!";
					System.err.println(errorMsg);

					throw new RuntimeException(HTML_PROLOG + "<h3>" + errorMsg + "</h3>" + HTML_EPILOG);
                }
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
        } 
		catch (MalformedObjectNameException e) 
		{
			// Only failures in building the query or reaching the connector reach these handlers,
			// and they are reported as INTERNAL_SERVER_MSG.
			System.err.println(e);
			throw new RuntimeException(INTERNAL_SERVER_MSG);
		}
		catch (ConnectorException e) 
		{
			System.err.println(e);
			throw new RuntimeException(INTERNAL_SERVER_MSG);
		}

		return nodeName;
    }

    // Extract the TransportChannelService using Admin MBeans, and saves it into a hashtable
    private void getValuesFromTransportChannelServiceMBean( AdminClient adminClient, HashMap aDiscoveryProperties, String serverName ) 
    {
        try
        {
            // Matches every TransportChannelService MBean; the loop below picks the one whose name
            // contains process=<serverName>.
            String query = "WebSphere:type=TransportChannelService,*";
            ObjectName queryName = new ObjectName(query);
            Set s = adminClient.queryNames(queryName, null);
            Object[] o = s.toArray();
            ObjectName[] on = new ObjectName[ o.length ]; 
            try {
                Iterator i = s.iterator();
                while (i.hasNext()) {
                    ObjectName obj = (ObjectName)i.next();
                    String serverString = obj.toString();             
                    String queryString = "process=" + serverName;
                    if ( serverString.indexOf( queryString ) == -1 )
                        continue ;

                    // getAllChannels takes no arguments; each returned ChannelData exposes a
                    // property bag from which endpoint name and port are read.
                    ChannelData[] cd = (ChannelData[])adminClient.invoke(obj, "getAllChannels", null , null);
                    // cd is the array of ChannelData objects.
                    for (int j = 0; j < cd.length; j++) {
                        Map pBag = cd[j].getPropertyBag();
                        Object endPointName = pBag.get("endPointName");  
                        Object port = pBag.get("port");
                        // Channels without an endpoint name or a port carry no listener details
                        // and are skipped.
                        if (endPointName == null||port == null)
                            continue;
                        // A later channel with the same endpoint name overwrites the values put by
                        // an earlier one. Unlike the ConfigService path, nothing here requires
                        // both endpoints, so a missing one leaves its keys unset.
                        if (endPointName.equals("WC_defaulthost")){
                            System.out.println("Listen Host:" + getHostName());
                            System.out.println("Listen Port:" + port);
							aDiscoveryProperties.put("ps.discovery.listenHost", getHostName()); 
							aDiscoveryProperties.put("ps.discovery.listenAddress", getHostAddress()); 
							aDiscoveryProperties.put("ps.discovery.listenPort", port.toString());
							aDiscoveryProperties.put("ps.discovery.listenPortEnabled", "true"); 
							aDiscoveryProperties.put("PortalHTTPPort", port.toString());
                        }
                        if (endPointName.equals("WC_defaulthost_secure")){
                            System.out.println("SSL Enabled: True");
                            System.out.println("SSL Listen Host:" + getHostName());
                            System.out.println("SSL Listen Port:" + port);
							aDiscoveryProperties.put("ps.discovery.sslListenHost", getHostName()); 
							aDiscoveryProperties.put("ps.discovery.sslListenAddress", getHostAddress()); 
							aDiscoveryProperties.put("ps.discovery.sslListenPort", port.toString());
							aDiscoveryProperties.put("ps.discovery.sslListenPortEnabled", "true"); 
							aDiscoveryProperties.put("PortalHTTPSPort", port.toString());
                        }
                    }
                    // Only the first MBean matching the process is examined.
                    break;
                }
            } 
			catch (InstanceNotFoundException e) 
			{
				// Every failure while reading channels is reported as the same INTERNAL_SERVER_MSG
				// page.
				System.err.println(e);
				throw new RuntimeException(INTERNAL_SERVER_MSG);
			}
			catch (MBeanException e) 
			{
				System.err.println(e);
				throw new RuntimeException(INTERNAL_SERVER_MSG);
			}
			catch (ReflectionException e) 
			{
				System.err.println(e);
				throw new RuntimeException(INTERNAL_SERVER_MSG);
			}
			catch (Exception e) 
			{
				System.err.println(e);
				throw new RuntimeException(INTERNAL_SERVER_MSG);
			}
        } 
		catch (MalformedObjectNameException e) 
		{
			System.err.println(e);
			throw new RuntimeException(INTERNAL_SERVER_MSG);
		}
		catch (ConnectorException e) 
		{
			System.err.println(e);
			throw new RuntimeException(INTERNAL_SERVER_MSG);
		}
	}

    /** 
     * Gets the session cookie details and session timeout value, and saves it into a hashtable
     * 
     * ps.discovery.sessionCookieName
     * ps.discovery.sessionCookieDomain 
     * ps.discovery.maxInactiveInterval 
     *
     * @throws RuntimeException - if the ConfigServiceProxy cannot be created or the cookie details cannot be retrieved
     **/    
    private void getCookieDetails(AdminClient adminClient, HashMap aDiscoveryProperties, String serverName, String nodeName, String appName) 
    {
        ConfigService configService = null;
        Session wasSession = null;

        try 
        {
            // ConfigServiceProxy sends configuration calls through the remote AdminClient; if it
            // cannot be built, discovery stops with NEW_SERVER_MSG.
            configService = new ConfigServiceProxy( adminClient );
        }
        catch(Exception exc) 
        { 
            System.err.println("IBMDiscovery: Exception creating ConfigServiceProxy using AdminClient:" + exc);
            throw new RuntimeException(NEW_SERVER_MSG);
        }

		try 
		{
			if (configService != null)
			{
				// The session lives only for this method and is discarded in the finally block
				// below.
				wasSession = new Session();
				System.out.println("IBMDiscovery: Created ConfigService from using AdminClient object");

		        getCookieDetailsUsingConfigService(wasSession, configService, aDiscoveryProperties, serverName, nodeName, appName);
			}
		}
        catch(Exception exc)
		{
			String errMsg = "IBMDiscovery: Exception retrieving cookie details using ConfigServiceProxy got using AdminClient";
			System.err.println(errMsg + ": " + exc);

			// Replaces the original exception with a plain message; the original is only logged.
			throw new RuntimeException(errMsg);
        }
        finally {
            try {
                if (configService != null)
                    configService.discard(wasSession); 
            } catch (Exception exc){
                System.err.println("IBMDiscovery: Exception discarding Websphere Session using ConfigService: " + exc);
            }
        }
    }

    /** 
    *** Gets the session cookie details and session timeout value, and saves it into a hashtable, using ConfigService
    ***
    *** ps.discovery.sessionCookieName
    *** ps.discovery.sessionCookieDomain 
    *** ps.discovery.maxInactiveInterval 
    ***
    *** Errors during retrieval are logged, not thrown.
    **/    
    private void getCookieDetailsUsingConfigService(Session wasSession, ConfigService configService, HashMap aDiscoveryProperties, String serverName, String nodeName, String appName)
    {
        try 
        {
			// Resolves the first Deployment named after the application; its deployedObject
			// attribute is the application deployment whose WebModuleDeployment children are
			// scanned.
			ObjectName appObj = configService.resolve(wasSession, "Deployment=" + appName)[0];
			AttributeList list1 = configService.getAttributes(wasSession, appObj, new String[]{"deployedObject"}, false);
			ObjectName appDeplId = (ObjectName)ConfigServiceHelper.getAttributeValue(list1, "deployedObject");

			ObjectName wmId = ConfigServiceHelper.createObjectName(null, "WebModuleDeployment");
			ObjectName [] wmObjList = configService.queryConfigObjects(wasSession, appDeplId, wmId, null);				

			int foundCount = 0; 

			for (int i=0;i < wmObjList.length;i++)
			{
				String uriName =  (String)configService.getAttribute(wasSession, wmObjList[i],"uri");
				System.out.println ("URI Module ID : " + uriName);
				// The first web module whose URI starts with "PORTAL" and has a SessionManager
				// supplies the cookie settings; modules without one are skipped.
				if (uriName.startsWith("PORTAL")){ 

					ObjectName wmSessId = ConfigServiceHelper.createObjectName(null, "SessionManager");
					ObjectName [] wmSessObj = configService.queryConfigObjects(wasSession, wmObjList[i], wmSessId, null);
					if (wmSessObj.length != 0){
						AttributeList defaultCookieSettings = (AttributeList)configService.getAttribute(wasSession, wmSessObj[0],"defaultCookieSettings");
						Object domain = ConfigServiceHelper.getAttributeValue(defaultCookieSettings, "domain");
						String domainStr = "";
						// A null domain is stored as an empty string; otherwise it is lowercased,
						// and the same value goes to both the session cookie domain and
						// AuthTokenDomain.
						if(domain != null) 
							domainStr = domain.toString().toLowerCase();
						Object cookieName = ConfigServiceHelper.getAttributeValue(defaultCookieSettings, "name");                    
						aDiscoveryProperties.put("ps.discovery.sessionCookieDomain", domainStr); 
						aDiscoveryProperties.put("AuthTokenDomain", domainStr);
						aDiscoveryProperties.put("ps.discovery.sessionCookieName", cookieName.toString());
						aDiscoveryProperties.put("portalServletSessionCookieName", cookieName.toString());
						foundCount = 1;
						break;
					}
				}
			}

			if (foundCount == 0)
			{
				// The message pieces together a deployment.xml path from was.install.root and
				// nodeName.
				String errorMsg =  "IBMDiscovery: Not able to find the SessionManager - defaultCookieSettings in: " + System.getProperty("was.install.root") + nodeName + "/config/cells/" + nodeName + "NodeCell/" + "applications" +
					nodeName + ".ear/deployments/" + nodeName + "/deployment.xml";

				System.err.println(errorMsg);

				throw new RuntimeException(HTML_PROLOG + "<h3>" + errorMsg + "</h3>" + HTML_EPILOG);
			}

			// session time out details :		
            String queryNodeandServer = new StringBuilder()
                .append("Node=").append(nodeName).append(":")
                .append("Server=").append(serverName).toString();

            // For node N1 and server S1 the query is "Node=N1:Server=S1"; the first resolved
            // server is used.
            ObjectName server1 =  configService.resolve(wasSession, queryNodeandServer)[0];
			ObjectName sesspattern = ConfigServiceHelper.createObjectName(null, "SessionManager");
			// SessionManager objects under that server; only the first one's tuning parameters are
			// read.
			ObjectName [] sessions = configService.queryConfigObjects(wasSession, server1, sesspattern, null);

			// only the first session manager is used
			for(int i =0; i < sessions.length; i++)
			{
				AttributeList tuningParams = (AttributeList)configService.getAttribute(wasSession, sessions[i],"tuningParams"); 
				Object invalidationTimeout = ConfigServiceHelper.getAttributeValue(tuningParams, "invalidationTimeout");
				// For example, an invalidationTimeout of 30 gives 1800, stored as the string
				// "1800"; a value that is not an integer throws, and the key stays unset.
				int maxInactiveInterval = Integer.parseInt(invalidationTimeout.toString()) * 60; // invalidationTimeout is in minutes, and the constant in seconds!
				aDiscoveryProperties.put("ps.discovery.maxInactiveInterval", "" + maxInactiveInterval);
				break;
		    }
		}
		catch (Exception ex) 
		{
			// Keys written before the failure stay in the map, and the caller continues as if
			// discovery succeeded.
			System.err.println("IBMDiscovery: Exception getting CookieDetails :" + ex);
		}
    }
}
