/*
 * Loads provider settings once from the VirusScan.xml classpath resource, then runs each
 * configured provider in order on a file or a stream and folds their outcomes into one
 * VirusScanResult. initialize parses the document into ProviderConfiguration objects and loads
 * each provider class. scanFile and scanStream create a fresh provider instance per configuration,
 * call init, scan, and read getResult. The disableAll flag, true until a Providers element sets it
 * false, makes both scans return DISABLED at once. The log file handler opened from the Providers
 * element is shared with ProviderConfiguration and VirusScanUtilities.
 */
package psft.pt8.virusscan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VirusScanProviderManager 
{

	/**
	 * Created on the first call to getProviderManager and reused afterwards.
	 */
	private static VirusScanProviderManager manager;
    private boolean initialized =false;
    /**
     * Starts true, so if initialize never finds or parses the resource, both scan methods return
     * DISABLED.
     */
    private boolean disableAll=true;
	/**
	 * One entry per Provider element, in document order, which is the order providers are tried;
	 * entries are added even when their class failed to load.
	 */
	private Vector<ProviderConfiguration> providersConfs ;
	private static Logger theLogger;
	/**
	 * Null until a logFile attribute is processed; ProviderConfiguration reads it in its
	 * constructor.
	 */
	private FileHandler fHandler;
	
	static {
		theLogger = Logger.getLogger(VirusScanProviderManager.class.getName());
	}

    private VirusScanProviderManager() 
    {
    	providersConfs = new Vector<ProviderConfiguration>();
    }
          

	public static VirusScanProviderManager getProviderManager() 
	{
		    if (manager == null) 
		    {
		       manager = new VirusScanProviderManager();
			
		    }
		    return  manager;
	}

    public void initialize() 
    {
    	   
    	   // The flag is set only after a successful parse, so a missing resource or a parse
    	   // failure lets a later call try again.
    	   if (initialized)
    		   return;
       
 		   // The path is resolved by the class loader, so the file must be on the classpath under
 		   // the package folder.
 		   InputStream is = this.getClass().getClassLoader()
		             .getResourceAsStream("psft/pt8/virusscan/VirusScan.xml");
 		   if (is == null) {
 			   return;
		   }
		   
		   DOMParser parser = new DOMParser();
			try {
				parser.parse(new InputSource(is));
			} catch (Exception e) {
				theLogger.log(Level.SEVERE, "Exception while parsing", e);
				e.printStackTrace();
				return;
			}

			Node document = parser.getDocument();
		    parse(document);
		    initialized = true;
       
    }
        
    public boolean getDisableAll(){
      return disableAll;
    }
        
    /**
     * Because the walk is depth first, a Providers element's attributes are applied before any
     * Provider element inside it is reached. The log handler therefore exists before those
     * ProviderConfiguration objects are constructed.
     */
    private void parse(Node node) {
		int type = node.getNodeType();
		if (type == Node.TEXT_NODE && node.getNodeValue().trim().equals(""))
			return;

		if (type == Node.ELEMENT_NODE) {
			
			if (node.getNodeName().equalsIgnoreCase("Providers")) {
				NamedNodeMap nMap = node.getAttributes();
				Node logFileNode = nMap.getNamedItem("logFile");
				// A missing attribute yields null from getNamedItem, mapped here to a null file
				// name.
				String logFile= logFileNode == null ? null : logFileNode.getNodeValue();
				if (logFile == null){
					fHandler = null;
				}else{
				   setLogFileHandler(logFile);
				}
				Node disableAllNode = nMap.getNamedItem("disableAll");
		        String disableAllString= disableAllNode == null ? null : disableAllNode.getNodeValue();
		        // A missing disableAll attribute counts as "True", so scanning must be switched on
		        // explicitly with disableAll="false".
		        if (disableAllString == null)
           		   disableAllString="True";

		        // Boolean.valueOf is true only for "true" ignoring case, so any other value, for
		        // example "no" or "1", enables scanning.
		        disableAll = Boolean.valueOf(disableAllString);
		        theLogger.log(Level.INFO, "disable all ="+disableAll);
		        // Returning here skips the recursion below, so no Provider element under Providers
		        // is read and providersConfs stays empty.
		        if (disableAll)
           		   return; 
		        
						
			} else if (node.getNodeName().equalsIgnoreCase("Provider")) {
				
				ProviderConfiguration pConf = new ProviderConfiguration();
				pConf.parse(node);
				// The configuration is stored before its class is loaded, so a failed load still
				// leaves an entry whose provider class is null.
				providersConfs.add(pConf);
				
				String pClass = pConf.getProviderClassName();
				Class providerClass = null;
				try {
					// Class.forName uses this class's loader and runs the provider class's static
					// initializer.
					providerClass = Class.forName(pClass);
					if (providerClass != null){
						theLogger.log(Level.INFO, "Loaded provider class .."+pClass);
						pConf.setProviderClass(providerClass);
					}
				} catch (ClassNotFoundException cnfe) {
					theLogger.log(Level.SEVERE, "Exception Provider Class not found"+pClass, cnfe);
					cnfe.printStackTrace();
				}

			}
		}

		// Recursion also descends into a Provider element's children; they match neither name, so
		// only nested Provider elements would add configurations.
		NodeList children = node.getChildNodes();
		if (children != null) {
			for (int i = 0; i < children.getLength(); i++) {
				parse(children.item(i));
			}
		}
	}

	/**
	 * Tries providers in list order, each with a new instance. An INFECTED result is returned at
	 * once with the provider's own violations, CLEAN sets a flag and moves on, and other outcomes
	 * are counted. After the loop any CLEAN wins. Otherwise a unanimous outcome is returned, then
	 * SCANERROR, CONNECTERROR and CONFIGERROR in that priority.
	 */
	public VirusScanResult scanFile (File file)
	{
	
		boolean isCleanOnce = false;
		int connectErrorCount=0;
		int configErrorCount=0;
		int providerCount=0;
		int disableCount=0;
		int scanErrorCount=0;
		
	    theLogger.log(Level.INFO, "disable all =  "+ disableAll);
	    if (disableAll ) {
	       theLogger.log(Level.INFO, "disableAll is set true. No Scanning by any provider");
		   return new VirusScanResult(VirusScanResult.Result.DISABLED);
	    }
	    
		theLogger.log(Level.INFO, "Start Scanning Request.");
		for(ProviderConfiguration pConf: providersConfs){
			String className=pConf.getProviderClassName();
			VirusScanProvider vProvider = null;
			providerCount++;
			try {
				// A provider whose class failed to load makes getProviderClass null here, and it
				// counts as a configuration error.
				if (pConf.getProviderClass() == null) {
					configErrorCount++;
					theLogger.log(Level.SEVERE, "Provider class not loaded "+ className);
					continue;
				}
				// newInstance needs a public no-argument constructor; runtime exceptions from it,
				// from init or from scanFile are not caught and leave this method.
				vProvider = (VirusScanProvider)pConf.getProviderClass().newInstance();
				vProvider.init(pConf);
				theLogger.log(Level.INFO, "Initializing provider class "+className );
				theLogger.log(Level.INFO, "Scanning file "+file.getName()+
						" using provider = "+pConf.getProviderName()+" Provider classname = "+className);
  		        vProvider.scanFile(file);
				theLogger.log(Level.INFO, file.getName()+" Scanning completed"+
						" using provider = "+pConf.getProviderName()+" Provider classname = "+
						className+"\r\n");


			} catch (InstantiationException e) {
				// The catch blocks continue because vProvider can still be null here and must not
				// reach the result checks below.
				configErrorCount++;
				theLogger.log(Level.SEVERE, "Unable to instantiate "+ className, e);
				continue;
			}catch (IllegalAccessException e) {
				configErrorCount++;
				theLogger.log(Level.SEVERE, "Illegal Access Exception while Instantiating "+ className, e);
				continue;

			} 

			if (vProvider.getResult().getResult().equals(VirusScanResult.Result.INFECTED)) {
  			    theLogger.log(Level.INFO," "+file.getName()+" infected. Result =  "+vProvider.getResult().toString());
				return vProvider.getResult();
			}else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.CLEAN)) {
				isCleanOnce = true;
	        }else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.CONNECTERROR)) {
	        	connectErrorCount++;
		        continue; 
			}else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.CONFIGERROR)) {
				configErrorCount++;
				continue; 
			}else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.DISABLED)) {
				disableCount++;
				continue; 
			}else{
            	// A provider reporting CONNECTED, or any value not tested above, lands here and
            	// counts as a scan error.
            	scanErrorCount++;
            }
		}
		theLogger.log(Level.INFO, "Finish Scanning Request. \r\n\r\n");
		if(isCleanOnce)
			return new VirusScanResult(VirusScanResult.Result.CLEAN);
		
		// With an empty provider list every count equals providerCount at 0, so this first test
		// matches and the result is CONNECTERROR.
		if (connectErrorCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.CONNECTERROR);
		if (disableCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.DISABLED);
		if (configErrorCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.CONFIGERROR);
		if (scanErrorCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.SCANERROR);
		// Mixed outcomes fall to these tests: one CONNECTERROR and two CONFIGERROR among three
		// providers match no unanimous test, scanErrorCount is 0, so CONNECTERROR is returned.
		if (scanErrorCount > 0)
			return new VirusScanResult(VirusScanResult.Result.SCANERROR);
		if (connectErrorCount > 0)
			return new VirusScanResult(VirusScanResult.Result.CONNECTERROR);
		if (configErrorCount > 0)
			return new VirusScanResult(VirusScanResult.Result.CONFIGERROR);
           
		
		return new VirusScanResult(VirusScanResult.Result.DISABLED);
		
	}

	/**
	 * Same decision rules as scanFile; the stream is read once and every provider scans all of it.
	 * Only the first provider that finds it clean copies it to out.
	 */
	public VirusScanResult scanStream (InputStream in, String inputFileName, String outFile, OutputStream out)
	{
		boolean isCleanOnce = false;
		int connectErrorCount=0;
		int configErrorCount=0;
		int providerCount=0;
		int disableCount=0;
		int scanErrorCount=0;
		
	    theLogger.log(Level.INFO, "disable all =  "+ disableAll);
	    if (disableAll ) {
	       theLogger.log(Level.INFO, "disableAll is set true. No Scanning by any provider");
		   return new VirusScanResult(VirusScanResult.Result.DISABLED);
	    }
	    
		theLogger.log(Level.INFO, "Start Scanning Request.");
		byte[] data;
		try {
			// The whole stream is buffered in memory so each provider can read it from the start
			// through its own ByteArrayInputStream. A read failure returns SCANERROR before any
			// provider runs.
			data = in.readAllBytes();
		} catch (IOException e) {
			theLogger.log(Level.SEVERE, "Exception while reading stream "+inputFileName, e);
			return new VirusScanResult(VirusScanResult.Result.SCANERROR);
		}
		for(ProviderConfiguration pConf: providersConfs){
			String className=pConf.getProviderClassName();
			VirusScanProvider vProvider = null;
			providerCount++;
			try {
				vProvider = (VirusScanProvider)pConf.getProviderClass().newInstance();
				vProvider.init(pConf);
				theLogger.log(Level.INFO, "Initializing provider class "+className );
				theLogger.log(Level.INFO, "Scanning Stream of iploaded file  "+inputFileName+
						" using provider = "+pConf.getProviderName()+" Provider classname = "+className);
  		        // Until some provider reports CLEAN, each provider is handed the caller's out;
  		        // after that, later providers write to a buffer that is then dropped.
  		        vProvider.scanStream(new ByteArrayInputStream(data), inputFileName,
  		        		isCleanOnce ? new ByteArrayOutputStream() : out, inputFileName);
				theLogger.log(Level.INFO, " Scanning completed"+
						" using provider = "+pConf.getProviderName()+" Provider classname = "+
						className+"\r\n");

			} catch (InstantiationException e) {
				configErrorCount++;
				theLogger.log(Level.SEVERE, "Unable to instantiate "+ className, e);
				continue;
			}catch (IllegalAccessException e) {
				configErrorCount++;
				theLogger.log(Level.SEVERE, "Illegal Access Exception while Instantiating "+ className, e);
				continue;

			} 

			if (vProvider.getResult().getResult().equals(VirusScanResult.Result.INFECTED)) {
  			    theLogger.log(Level.INFO," Stream  infected. Result =  "+vProvider.getResult().toString());
				return vProvider.getResult();
			}else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.CLEAN)) {
				isCleanOnce = true;
	        }else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.CONNECTERROR)) {
	        	connectErrorCount++;
	        	continue;
			}else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.CONFIGERROR)) {
				configErrorCount++;
				continue;
			}else if (vProvider.getResult().getResult().equals(VirusScanResult.Result.DISABLED)) {
				disableCount++;
				continue; 
			}else{
            	scanErrorCount++;
            }
		}
		theLogger.log(Level.INFO, "Finish Scanning Request. \r\n\r\n");
		if(isCleanOnce)
			return new VirusScanResult(VirusScanResult.Result.CLEAN);
		if (connectErrorCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.CONNECTERROR);
		if (disableCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.DISABLED);
		if (configErrorCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.CONFIGERROR);
		if (scanErrorCount == providerCount)
			return new VirusScanResult(VirusScanResult.Result.SCANERROR);
		if (scanErrorCount > 0)
			return new VirusScanResult(VirusScanResult.Result.SCANERROR);
		if (connectErrorCount > 0)
			return new VirusScanResult(VirusScanResult.Result.CONNECTERROR);
		if (configErrorCount > 0)
			return new VirusScanResult(VirusScanResult.Result.CONFIGERROR);
           
		
		return new VirusScanResult(VirusScanResult.Result.DISABLED);

	}

    public FileHandler getLogFileHandler(){
   		return fHandler;
    }
    
    /**
     * Opens the handler only once; while a handler exists, later calls do nothing. It creates the
     * parent directory when missing, opens the file in append mode, and routes this class's logger
     * only to it. It also passes the handler to VirusScanUtilities.
     */
    private void setLogFileHandler(String fileName){
    	if (fHandler == null){
            File fil = new File(fileName);
            String filePath = fil.getPath();
            // Example: "logs/scan.log" on a system using '/' gives position 4 and directory
            // "logs".
            int lastPathSepearatorPos= filePath.lastIndexOf(File.separatorChar);
            // When the path has no separator the current directory is used.
            String pDirectory = lastPathSepearatorPos < 0 ? "." : filePath.substring(0, lastPathSepearatorPos);
            File file = new File(pDirectory);
            try {
                if (!file.exists()){
                	// If mkdirs cannot create the directory, the FileHandler constructor below
                	// throws and the second catch logs a warning.
                	file.mkdirs();
                }
 		        // On any exception fHandler stays null, so logging keeps its default handlers and
 		        // ProviderConfiguration attaches nothing.
 		        fHandler = new FileHandler(filePath,true);
                theLogger.setUseParentHandlers(false);
                theLogger.addHandler(fHandler);
   			    VirusScanUtilities.setLogFileHandler(fHandler);
            }catch (SecurityException se){
			     theLogger.log(Level.WARNING, "Unable to create logging directory "+pDirectory+" "+se );
			     se.printStackTrace();
            }catch (Exception e) {
  		 	    theLogger.log(Level.WARNING, "Unable to set logging file handler " + filePath+" "+e);
			    e.printStackTrace();
		    } 		
     }
   }
}
