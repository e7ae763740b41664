/*
 * Ant task that reconfigures a WebSphere profile through the admin SOAP connector. It finds the
 * profile through the WAS profile registry, reads the SOAP host, port and credentials from the
 * profile's wsadmin.properties and soap.client.props, and opens a ConfigService. In one shared
 * Session it writes -Dprofile.name into the JVM's generic arguments, moves the WC_defaulthost and
 * WC_defaulthost_secure endpoints to the requested ports, retargets host aliases that used the old
 * ports, and saves. wasHome, profileName and both ports must be set first, and the public setup
 * methods need the configService field that execute assigns.
 */
package psft.pt8.wsconfig;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.wsspi.profile.WSProfile;
import com.ibm.wsspi.profile.WSProfileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Simple task that extends the org.apache.tools.ant.Task.
 * 
 */
public class WASProfileConfig extends Task{
	
	/**
	 * Each instance gets one Session, and every query, change and the final save pass it, so all
	 * edits collect in one workspace until execute saves it.
	 */
	public WASProfileConfig(){
		session = new Session();		
	}
	
	/**
	 * Ports are not taken here; they stay 0 unless setHttpPort and setHttpsPort are called, and
	 * execute would then write port 0.
	 */
	public WASProfileConfig(String wasHome, String profileName){
		session = new Session();
		this.wasHome = wasHome;
		this.profileName = profileName;		
	}
	
	/**
	 * Setter for the Was Home 
	 * @param wasHome the new home of WAS 
	 */
    public void setWasHome( String wasHome )
    {
		this.wasHome = wasHome;
    }
       
	/**
	 * Setter for Profile Name
	 * @param profileName the new Profile Name
	 */
    public void setProfileName( String profileName )
    {
		this.profileName = profileName;
    }
           
	/**
	 * Setter for Http Port of Default Host
	 * @param httpPort the new Http Port of Default Host
	 */
	public void setHttpPort( int httpPort ){
		// Ant calls this for an httpPort attribute on the task, converting the attribute text to
		// int.
		this.httpPort = httpPort;
	}
	   
	/**
	 * Setter for Https Port of Default Host
	 * @param httpsPort the new Https Port of Default Host
	 */
	public void setHttpsPort( int httpsPort ){
		this.httpsPort = httpsPort;
	}

	public void execute()
	  throws BuildException{    
        // The connection must exist before the two setup steps, which read the configService
        // field.
        configService = getConfigService();       
        // The JVM argument is written first; if it or the port update throws BuildException, save
        // is never reached and nothing is saved.
        setupProfileNameSystemProperty();
        setupHttpTransportPorts();        
        try {
           // The false argument asks the save not to overwrite on a conflict.
           configService.save(session, false);
      }
      catch (ConnectorException e) {
          System.out.println("ConnectorException : " + e.getMessage());
          // Save failures are printed and rethrown as BuildException so Ant fails the build.
          throw new BuildException("ConnectorException while saving the configuration : ", e);
      } catch (ConfigServiceException e) {
           System.out.println("ConfigServiceException : " + e.getMessage());
           throw new BuildException("ConfigServiceException while saving the configuration : ", e);
      }
  	}

    public void setupHttpTransportPorts()
      throws BuildException{    
         try {
     
             // Query to find Named End Point objects
             ObjectName nepObjName = ConfigServiceHelper.createObjectName(null, "NamedEndPoint", null);                     
             // A null scope searches the whole configuration, so named endpoints of every server
             // in the profile are examined.
             ObjectName[] matchednepObjs = configService.queryConfigObjects(session, null, nepObjName, null);                        
             
             // These keep the old ports for the alias step; a value stays 0 if its endpoint is not
             // found, and aliases with port 0 would then match it.
             int curHttpPort = 0, curHttpsPort = 0;
             for (int i = 0; i < matchednepObjs.length ;i = i + 1) {
                 nepObjName = matchednepObjs[i];                    
                 
    	         AttributeList nepAttrList = configService.getAttributes(session, nepObjName, null, false); 
    	         // Only the first attribute of each named endpoint is compared with the two
    	         // endpoint names; any other value is skipped.
    	         Attribute nepAttribute = (Attribute)nepAttrList.get(0);  
        	                           	
             	 if( (nepAttribute.getValue()).equals("WC_defaulthost") ||
             	     (nepAttribute.getValue()).equals("WC_defaulthost_secure") ){
			
                      // Query to find matching EndPoints based on parent (i,e NamedEndPoint)
                      ObjectName epObjName = ConfigServiceHelper.createObjectName(null, "EndPoint", null);
                      // Scoping the query to the named endpoint as parent returns only its own
                      // EndPoint.
                      ObjectName[] epObjNames = configService.queryConfigObjects(session, nepObjName, epObjName, null);
                 		
                      // EndPoint's are singleton within NamedEndPoint, So get first element from epObjNames.  
                      epObjName = epObjNames[0];	
    	         	     	
   	                  AttributeList epAttrList = configService.getAttributes(session, epObjName, null, false);
   	        
  	                  Object portObj = ConfigServiceHelper.getAttributeValue(epAttrList, "port");

	 	 	          // Get EndPoint's attribute List		
                      // Check if it matches for WC_defaulthost or WC_default_secure  
  	          	
 	 	 	          AttributeList portList = new AttributeList();     	   
 	 	          				
 	 	 	          if( (nepAttribute.getValue()).equals("WC_defaulthost") ){
 	 	 	              // The endpoint port is read and written as Integer; example: an old 9080
 	 	 	              // is saved in curHttpPort and replaced by httpPort, say 8000.
 	 	 	              curHttpPort = ((Integer)portObj).intValue();
 	 	 	              portList.add(new Attribute("port", new Integer (httpPort)) );
 	 	 	          }
 	 	 	          else if ( (nepAttribute.getValue()).equals("WC_defaulthost_secure") ) {
 	 	 	              curHttpsPort = ((Integer)portObj).intValue();
 	 	 	              portList.add(new Attribute("port", new Integer (httpsPort)) ); 
 	 	 	          }
 	 	         	     	               
      	          // Modify the portList based on the Task Inputs (i,.e httpPort, httpsPort) & Update the end point
      	          configService.setAttributes(session, epObjName, portList);                                  
                 } // WC_defaulthost EndPoint setting logic
             } //Loop for each endPoint(s)
   
             // A single list is shared by every alias. It is cleared for each alias before that
             // alias's "port" attribute is added and the list is sent.
             AttributeList aliasUpdateList = new AttributeList();         
             
             // Query to find host alias for modified port
             ObjectName aliasObjName = ConfigServiceHelper.createObjectName(null, "HostAlias", null);	
             // A null scope returns every HostAlias in the configuration, not only those of one
             // virtual host.
             ObjectName[] aliasObjNames = configService.queryConfigObjects(session, null, aliasObjName, null);	

	         for(int j=0; j < aliasObjNames.length; j++) {
	         	 aliasUpdateList.clear();
	         	 aliasObjName = aliasObjNames[j];	                	                	                	         	
	         	 AttributeList aliasAttrList = configService.getAttributes(session, aliasObjName, null, false);   
   	        	                	         	
      	         Object aliasPortObj = ConfigServiceHelper.getAttributeValue(aliasAttrList, "port");
      	         // Alias ports come back as strings and are parsed; continuing the example, an
      	         // alias with port "9080" equals curHttpPort and is rewritten to "8000".
      	         int aliasPort = Integer.parseInt((String)aliasPortObj);
      	         
      	         // The http match is tried first, so if both old ports were equal the alias would
      	         // get httpPort.
      	         if(aliasPort == curHttpPort){
      	             aliasUpdateList.add(new Attribute("port", String.valueOf(httpPort)) ); 	         	     	         	
	           	     configService.setAttributes(session, aliasObjName, aliasUpdateList);
	           	 }
      	         else  if(aliasPort == curHttpsPort){
      	         	 // Alias ports are written back as strings, the type they were read as;
      	         	 // aliases matching neither old port are left alone.
      	         	 aliasUpdateList.add(new Attribute("port", String.valueOf(httpsPort)) );
      	         	 configService.setAttributes(session, aliasObjName, aliasUpdateList);
      	         }      	         	                	         	
	       }
         } //ConnectorException, ConfigException, AttributeException   
        catch (ConnectorException e) {
             System.out.println("ConnectorException : " + e.getMessage());
             // Each failure is printed and wrapped in a BuildException naming the port step, which
             // stops execute before the save.
             throw new BuildException("ConnectorException while updating Transport ports : ", e);
        } catch (ConfigServiceException e) {
             System.out.println("ConfigServiceException : " + e.getMessage());
             throw new BuildException("ConfigServiceException while updating Transport ports : ", e);
        } catch (AttributeNotFoundException e) {
             System.out.println("AttributeNotFoundException : " + e.getMessage());
             throw new BuildException("AttributeNotFoundException while updating Transport ports : ", e);
        }
    
    } 
     
    public void setupProfileNameSystemProperty()
      throws BuildException{    
         try {
             // Query to find matching JVM 
             ObjectName jvm = ConfigServiceHelper.createObjectName(null, "JavaVirtualMachine", null);                    
             // All JVM objects are queried and only the first one is changed; any others are left
             // untouched.
             ObjectName[] matchServers = configService.queryConfigObjects(session, null, jvm, null);                        
             
             jvm = matchServers[0];
      
             // Build the JVM argument attribute list
	         AttributeList jvmArgs = new AttributeList();
	         // The whole genericJvmArguments value is replaced by this one option, so earlier
	         // generic arguments are not kept; profileName "prof1" gives "-Dprofile.name=prof1",
	         // and a null name gives "-Dprofile.name=null".
	         jvmArgs.add(new Attribute("genericJvmArguments", 
	         new String("-Dprofile.name=" + profileName) ) );     
	         
  	         // Update jvm	
	         configService.setAttributes(session, jvm, jvmArgs);
 
         } //ConnectorException, ConfigException   
        catch (ConnectorException e) {
             System.out.println("ConnectorException : " + e.getMessage());
             throw new BuildException("ConnectorException while updating ProfileName JVM System Property : ", e);
        } catch (ConfigServiceException e) {
             System.out.println("ConfigServiceException : " + e.getMessage());
             throw new BuildException("ConfigServiceException while updating ProfileName JVM System Property : ", e);
        }
      
    } 
     
    private ConfigService getConfigService()
    throws BuildException{
		   
        AdminClient adminClient = null;
        // This local shadows the field; execute stores the returned proxy in the field.
        ConfigService configService = null;

        SoapProperties soapInfo = null;
        Properties props = new Properties();	
    	
    	soapInfo = getSoapProperties();
   			
        // These properties select the SOAP connector for AdminClientFactory; because Properties
        // rejects null values, a key missing from either properties file makes these setProperty
        // calls throw NullPointerException.
        props.setProperty("type", "SOAP");
        props.setProperty("host", soapInfo.getHost() );
        props.setProperty("port", soapInfo.getPort() );
        
        // The security flag is passed as the text "true" or "false".
        props.setProperty("securityEnabled", String.valueOf(soapInfo.isSecurityEnabled()) );
        props.setProperty("username", soapInfo.getUserName() );
        props.setProperty("password", soapInfo.getPassword() );
    	
	    try {
	        // A connector failure and a missing config service both end in the same BuildException
	        // after being printed.
	        adminClient = AdminClientFactory.createAdminClient(props);
            configService = new ConfigServiceProxy(adminClient);
        }
        catch (ConnectorException e) {
             System.out.println("ConnectorException : " + e.getMessage());
             throw new BuildException("Unable to get ConfigService", e);
        }
        catch (InstanceNotFoundException e) {
             System.out.println("InstanceNotFoundException : " + e.getMessage());
             throw new BuildException("Unable to get ConfigService", e);
        }        
        
        return(configService);
    }
    
    private SoapProperties getSoapProperties()
    {
	    
        String soapHost = null;
        String soapPort = null;
        boolean securityEnabled = false;
        String userName = null;
        String password = null;            
	    		
		try {
	       	// The profile directory is found through the registry under wasHome rather than by a
	       	// fixed path.
	       	File registryFile = WSProfile.getRegistryFile(wasHome);
	    	File profileLocation = WSProfile.getProfileLocation(profileName, registryFile );          
        
	    	// Example: a profile at /opt/was/profiles/prof1 on Unix gives
	    	// /opt/was/profiles/prof1/properties/wsadmin.properties.
	    	String adminPropsFile = profileLocation.getAbsolutePath() +  File.separator + PROPERTIES + File.separator + WSADMIN_PROPS_FILE;
	    	System.out.println("wsadmin property file path : " + adminPropsFile);
	        	    	
	    	Properties wsadminPproperties = new Properties();
	    	wsadminPproperties.load(new FileInputStream (adminPropsFile));
	    	
	    	// The wsadmin scripting host and port become the SOAP address for the admin
	    	// connection; missing keys yield null.
	    	soapPort = wsadminPproperties.getProperty("com.ibm.ws.scripting.port");
	    	soapHost = wsadminPproperties.getProperty("com.ibm.ws.scripting.host");
	    	
	    	System.out.println("SOAP Host : " + soapHost); 
	    	System.out.println("SOAP Port : " + soapPort); 
	    	
		    String soapPropsFile = profileLocation.getAbsolutePath() +  File.separator + PROPERTIES + File.separator + SOAPCLIENT_PROPS_FILE;
		    System.out.println("soap client property file path : " + soapPropsFile);
		    
		    Properties soapProperties = new Properties();
		    soapProperties.load(new FileInputStream (soapPropsFile));
		    
		    String securityFlag = soapProperties.getProperty("com.ibm.SOAP.securityEnabled");
		    // parseBoolean gives true only for "true" in any case, so a missing or different value
		    // means security off.
		    securityEnabled = Boolean.parseBoolean(securityFlag);
		    userName = soapProperties.getProperty("com.ibm.SOAP.loginUserid");
		    password = soapProperties.getProperty("com.ibm.SOAP.loginPassword");
		    		    
		    System.out.println("SOAP Security Enabled : " + securityEnabled);
		    System.out.println("SOAP User Name : " + userName);
        }
        catch (IOException e) {
        	// I/O and profile lookup errors are printed to stderr and turned into BuildException,
        	// so no partly filled SoapProperties is returned.
        	System.err.println("IOException : " + e.getMessage());
        	throw new BuildException("Unable to retrieve soap properties", e);
        }
        catch (WSProfileException e) {
        	System.err.println("WSProfileException : " + e.getMessage());
        	throw new BuildException("Unable to retrieve soap properties", e);
        }
                
        return new SoapProperties(soapHost, soapPort, securityEnabled, userName, password);	
    }
    
    /**
     * Read-only holder for the connection settings; its fields are assigned only in the
     * constructor.
     */
    class SoapProperties {

	    private String host = null;
		private String port = null;	         
	    private boolean securityEnabled = false;
	    private String userName = null;
	    private String password = null;
	   
	    String getHost() {return host;}
	    String getPort() {return port;}
	    boolean isSecurityEnabled() {return securityEnabled;}
    	String getUserName() {return userName;}
        String getPassword() {return password;}
	   
    	SoapProperties(String host, String port,  boolean securityEnabled, String userName, String password){
    		this.host = host;
    		this.port = port;    		
    		this.securityEnabled = securityEnabled;
    		this.userName = userName;
    		this.password = password;    	
		}   
	
	}
	
	// wasHome stores the value of the Path of WAS.
	private String wasHome = null;
	
	// profileName stores the value of the Profile Name.    
	private String profileName = null; 

	// httpPort stores the value of the http port for default Host.
	private int httpPort; 

	// httpsPort stores the value of the https port for default Host.
	private int httpsPort;
	 
	/**
	 * Shared by every config call of this task and created in both constructors.
	 */
	private Session session = null;
	
	/**
	 * Null until execute connects; setupHttpTransportPorts and setupProfileNameSystemProperty use
	 * it directly.
	 */
	private ConfigService configService = null;
	
 	 // WebSphere directory name
 	 public static final String PROPERTIES = "properties";

 	 // WebSphere wsadmin properties file
 	 public static final String WSADMIN_PROPS_FILE = "wsadmin.properties" ;

 	 // SOAP client properties file
 	 public static final String SOAPCLIENT_PROPS_FILE = "soap.client.props";
	
    /**
     * Runs the profile configuration from the command line.
     * @param args command line args
     */
    public static void main(String args[])
    { 
	    // Expects WAS home, profile name, http port and https port in that order; both ports must
	    // parse as int.
	    String wasHome = args[0];
	    String profileName = args[1];
	    int httpPort = Integer.parseInt(args[2]);
	    int httpsPort = Integer.parseInt(args[3]);
	    
	    WASProfileConfig wsconfig = new WASProfileConfig( );
	    wsconfig.setWasHome(wasHome);
	    wsconfig.setProfileName(profileName);
	    wsconfig.setHttpPort(httpPort);
	    wsconfig.setHttpsPort(httpsPort);
	    
	    // execute uses no Ant project state, so the task runs here without an Ant build.
	    wsconfig.execute();      
    }	
   
}
