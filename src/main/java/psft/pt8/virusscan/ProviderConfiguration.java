/*
 * Holds one scan provider's settings, filled in by walking a DOM subtree with parse and then read
 * through getters by the manager and by the provider's init. The manager constructs one per
 * Provider element, calls parse on that element, then stores the loaded class through
 * setProviderClass. The constructor attaches the manager's log file handler to a logger shared by
 * every instance. That handler must therefore already be open before construction for this class's
 * messages to reach the file.
 */
package psft.pt8.virusscan;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProviderConfiguration {
	
	private String scanServerHost;
	/**
	 * Stays 0 when no port element is present, because an int field with no initializer starts at
	 * zero.
	 */
	private int scanServerPort;
	private String scanServerName;
	private String cmd;
	private String icapversion;
	/**
	 * Set only from outside through setProviderClass; parse fills providerClassName but never this
	 * field.
	 */
	private Class providerClass;
	private String providerClassName;
	private String providerName;
	/**
	 * Changed only by a disable element; Boolean.valueOf gives true only for the text "true" in
	 * any letter case, so values such as "yes" or "1" leave the provider enabled.
	 */
	private boolean disable=false;
	/**
	 * Response codes are kept as the raw text of the clean and infected elements; nothing is split
	 * or trimmed here.
	 */
	private String cleanRespCodes;
	private String infectedRespCodes;
	/**
	 * Static, so every instance logs through the same logger and shares any handler attached to
	 * it.
	 */
	private static Logger theLogger;
	
	static {
		theLogger = Logger.getLogger(ProviderConfiguration.class.getName());
	}

	
    public ProviderConfiguration() {
   		// Asks the manager singleton for its handler; null means no logFile attribute was given or
   		// the file could not be opened, and messages then go to the usual parent handlers.
   		FileHandler fHandler = VirusScanProviderManager.getProviderManager().getLogFileHandler();
   		if(fHandler != null ){
   			// Turning off parent handlers keeps messages from also going to the parent handlers
   			// once the file handler is added.
   			theLogger.setUseParentHandlers(false);
   			theLogger.addHandler(fHandler);
   			
   		}
	}
	
	public String getScanServetHost(){
		return scanServerHost;
	}

	public int getScanServerPort(){
		return scanServerPort;
	}

	public String getScanServerName(){
		return scanServerName;
	}
	
	public String getCmd(){
		return cmd;
	}

	public String getVersion(){
		return icapversion;
	}
	public Class getProviderClass(){
		return providerClass;
	}
	
	public void setProviderClass(Class providerClass){
		this.providerClass = providerClass;
	}
	public String getProviderClassName(){
		return providerClassName;
	}
	
	public String getProviderName(){
		return providerName;
	}
	
	public boolean isDisabled(){
		return disable;
	}
	public String getCleanResponseCodes(){
		return cleanRespCodes;
	}
	public String getInfectedResponseCodes(){
		return infectedRespCodes;
	}
	
	/**
	 * Recursive depth-first walk. Values are read only when an element named exactly "Provider" is
	 * reached, and only from its direct children. The walk then continues into every child, so a
	 * nested Provider element would overwrite fields set earlier.
	 */
	public void parse(Node node){
		int type = node.getNodeType();
		// Whitespace-only text nodes, such as indentation between elements, end here so they are
		// not logged.
		if (type == Node.TEXT_NODE  && node.getNodeValue().trim().equals(""))
			return;
		
		
		theLogger.log(Level.INFO, "Node = "+node.getNodeName()+" Type = "+type);
		if (type == Node.ELEMENT_NODE){
			// This name match is case sensitive, as is the "name" match; the other child names
			// below ignore case.
			if (node.getNodeName().equals("Provider")){
				NodeList childrens = node.getChildNodes();
				if (childrens != null){
					// When a child name appears twice, the later one wins, since each branch
					// simply assigns its field.
					for (int i=0;i<childrens.getLength();i++){
						Node n = childrens.item(i);
						  if (n.getNodeName().equals("name")){
							// Only the first child node is read, so the value is untrimmed and
							// stops at any comment or nested element inside name. An empty element
							// has no child and is logged as SEVERE instead.
							Node nameNode = n.getFirstChild();
							if(nameNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
													" Value = "+nameNode.getNodeValue());
								providerName = nameNode.getNodeValue();
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
						                            "has no Value = " );
						
						 } else if (n.getNodeName().equalsIgnoreCase("class")){
							Node classNode = n.getFirstChild();
							if(classNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+classNode.getNodeValue());
								providerClassName = classNode.getNodeValue();
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
						                          "has no Value = " );
							
						 }else if (n.getNodeName().equalsIgnoreCase("service-name")){
							Node serviceNode = n.getFirstChild();
							if(serviceNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+serviceNode.getNodeValue());
								scanServerName = serviceNode.getNodeValue();
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
			                                          "has no Value = " );
							
					    }else if (n.getNodeName().equalsIgnoreCase("policycommand")){
							Node policyNode = n.getFirstChild();
							if(policyNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+policyNode.getNodeValue());
								cmd = policyNode.getNodeValue();
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
		                                          "has no Value = " );
							
					    }else if (n.getNodeName().equalsIgnoreCase("icapversion")){
							Node icapversionNode = n.getFirstChild();
							if(icapversionNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+icapversionNode.getNodeValue());
								icapversion = icapversionNode.getNodeValue();
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
		                                          "has no Value = " );
							
					    }else if (n.getNodeName().equalsIgnoreCase("address")){
							// An empty address element leaves scanServerHost unchanged.
							Node addressNode = n.getFirstChild();
							if(addressNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+addressNode.getNodeValue());
								scanServerHost = addressNode.getNodeValue();
							}
					    }else if (n.getNodeName().equalsIgnoreCase("port")){
							Node portNode = n.getFirstChild();
							if(portNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+portNode.getNodeValue());
								// Integer.valueOf does not trim, so text such as " 8080 " with
								// surrounding spaces throws NumberFormatException. That exception
								// is not caught here and leaves parse.
								scanServerPort = Integer.valueOf(portNode.getNodeValue());
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
		                                          "has no Value = " );
							
					    }else if (n.getNodeName().equalsIgnoreCase("disable")){
							Node disableNode = n.getFirstChild();
							if(disableNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+disableNode.getNodeValue());
								disable = Boolean.valueOf(disableNode.getNodeValue());
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
		                                          "has no Value = " );
							
					    }else if (n.getNodeName().equalsIgnoreCase("clean")){
							Node cleanNode = n.getFirstChild();
							if(cleanNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+cleanNode.getNodeValue());
								cleanRespCodes = cleanNode.getNodeValue();
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
		                                          "has no Value = " );
							
					    }else if (n.getNodeName().equalsIgnoreCase("infected")){
							Node infectedNode = n.getFirstChild();
							if(infectedNode != null){
								theLogger.log(Level.INFO, "Element = "+n.getNodeName()+
										" Value = "+infectedNode.getNodeValue());
								infectedRespCodes = infectedNode.getNodeValue();
							}else
                                theLogger.log(Level.SEVERE, "Element = "+n.getNodeName()+
		                                          "has no Value = " );
							
					    }
						
					}
				}
			}
			
		}
		
		// Recursion happens for every node type, including the Provider element's own children,
		// which simply fall through the checks above.
		NodeList children = node.getChildNodes();
		if(children != null)
			for (int i = 0; i < children.getLength(); i++) {
				parse(children.item(i));
			}
		
	}

}
