package psft.pt8.auth;

import java.io.EOFException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;

import javax.servlet.ServletContext;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;
import psft.pt8.util.PSProperties;

/**
 * This class implements the application logic necessary for requesting the
 * web profile from the app server, passing the site properties to it in the
 * request (serializing them to the appserver stream) and deserializing the
 * reply from the app server into the site's cache.
 */
public class GetWebProfileSvc
    extends NetReqRepSvc implements WebProfileConstants
{
   final static boolean DEBUG = false;
   /**
    * Always true regardless of DEBUG, so code guarded by it is kept even when DEBUG is off.
    */
   final static boolean DEBUG_ERROR = DEBUG || true;

   public static final String PT_FALSE = "N";
   public static final String PT_TRUE = "Y";

   /**
    * Translate a local value into a PeopleTools value. Currently this
    * translates Boolean's expressed as true/false into Y/N.
    * 
    * @param val the local value
    * @return a PT oriented value
    */
   public static String valueToPT(String val)
   {
      // Null maps to the empty string, never to null, so callers can write the result to the
      // stream directly.
      if (val == null) return "";
      val = val.trim();
      // Matching ignores case and surrounding blanks, so " TRUE " becomes "Y"; any other value
      // passes through trimmed.
      if (val.equalsIgnoreCase("true")) return PT_TRUE;
      if (val.equalsIgnoreCase("false")) return PT_FALSE;
      return val;
   }

   /**
    * Translate a (remote) PeopleTools value into a local (application server
    * site) value. Currently this translates Boolean's expressed as Y/N into
    * true/false.
    *
    * @param val the PT oriented value
    * @return a local application server/tools value
    */
   public static String valueFromPT(String val)
   {
      if (val == null) return "";
      val = val.trim();
      // Inverse of valueToPT: "y" or "N" in any case become "true"/"false", and anything else is
      // returned trimmed.
      if (val.equalsIgnoreCase(PT_TRUE)) return "true";
      if (val.equalsIgnoreCase(PT_FALSE)) return "false";
      return val;
   }

   static HashMap dbToCfg = null;

   /**
    * initializes a global (static) hashtable that will be used the first time
    * the GetWebProfile command in the class is deserialized. This hashtable
    * maps the names of field in the incoming stream to a transformer object.
    * and yes this is NOT thread-safe but if two threads initialized it then
    * the worst case would be that two threads executed the step
    * "if (dbToCfg==null)" and only a little bit of time would be lost. After
    * initialization this is read-only data used by all threads.
    *
    * @return the map of field names to transformers
    */
   public static HashMap initTransformers()
   {
      // Built once and then only read; a second thread racing here only rebuilds an equal map.
      if (dbToCfg == null)
      {
         Transformer[] def = WebProfileDefaults.defaultTransformers;
         Transformer[] cus = WebProfileDefaults.customTransformers;
         // Capacity is sized to the combined count; HashMap still grows past its load factor, so
         // this is only a hint.
         int len = def.length + cus.length;
         dbToCfg = new HashMap(len);

         for (int i = 0; i < def.length; i++)
         {
            dbToCfg.put(def[i].toString(), def[i]);
         }

         for (int i = 0; i < cus.length; i++)
         {
            // Custom transformers go in after the defaults, so a custom one with the same name
            // replaces the default.
            dbToCfg.put(cus[i].toString(), cus[i]);
         }
      }

      return dbToCfg;
   }

   /**
    * Iterates over all of the default & custom transformers and prompts them
    * to apply their default values to a new configuration. This allows our
    * custom adjustment logic a chance to execute when we first initialize a
    * site BUT ALSO when the config_prop record is absent in Tools-DB. All
    * default items are defined in the hashtable returned by
    * 'initTransformers'.
    *
    * Those defaults can be overridden with the WebProfile in the DB.
    *
    * @param config the configuration properties we are initializing
    * @param tools the internal set of tool properties we are initializing
    */
   public static void applyDefaultTransformers(Properties config,
                                               Properties tools
                                               )
   {
      /**
       * Call (only once) so that the dbToCfg hashtable is initialized, then
       * iterate over all the transformer's, passing null in as the new value.
       */
      initTransformers();
      // Iteration order follows the HashMap, not the defaults arrays, so transformers must not
      // rely on running in a fixed order.
      Iterator it = dbToCfg.entrySet().iterator();
      while (it.hasNext())
      {
         Map.Entry e = (Map.Entry) it.next();

         Transformer trans = (Transformer) e.getValue();
         // A null value signals "apply your default" rather than a value from the database.
         trans.transform(null, config, tools);
      }
   }

   List       siteList = null;
   ServletContext     sctx = null;
   PSCacheHashTable psCache = null;
   private static Logger logger = Logger.getLogger();

   /**
    * Constructor which is passed the LoginInfo and parameters necessary to
    * communicate with the app server. This creates a "NetReqRepSvc" object
    * via the superclass and delegates the actual logic of passing parameters
    * and reading the reply back.
    *
    * @param siteList - the list of properties that will be serialized to the
    *                   appserver. After the operation the list will be
    *                   filled with additional properties
    */
   public GetWebProfileSvc(List            siteList,
                           LoginInfo       loginInfo,
                           String          clientName,
                           ServletContext  sctx,
                           PSCacheHashTable psCache
                           )
      throws IOException
   {
      // The session is built before any field below is set, so the superclass constructor cannot
      // rely on siteList, sctx or psCache.
      super(new NetSession(loginInfo,null,clientName,null, null),
            "GetWebProfile"
            );

      this.siteList = siteList;
      this.sctx = sctx;
      this.psCache = psCache;

      /**
       * This constructor is called during initialization and it's important
       * to make sure that the static member variable table is fully 
       * initialized.
       */
      initTransformers();
   }

   /**
    * This method overrides the super-class version and makes additional calls
    * to add parameters to the WriteStream, then commits it to the parent
    * stream.
    *
    * @throws IOException
    */
   protected void serializeRequest()
      throws IOException
   {
      //
      // Always call "super" to get the parts that it does
      //
      super.serializeRequest();

      // The size of this stream can be non-trivial, let's guess about 4K/site
      //
      WriteStream strm = createWriteStream
            ("GetWebProfileReq", 4096*(siteList.size()+1)
                                 /* (+1 is added to round up), JIC */
                                 );

      //
      // This should never really happen since we always pass in at least one
      // Properties object but... just in case.
      //
      if (siteList.size() == 0)
      {
         logger.warning("ASSUMPTION VIOLATED: GetWebProfile serializing, but no sites in list!",1);
      }

      // The count is written even when it is zero, so the reader always finds the site count
      // first.
      strm.putInt(siteList.size());

      //
      // For each site write its name, the number of properties and then
      // each key/value pair.
      //
      for (int i = 0; i < siteList.size(); i++)
      {
         Properties  cfgProps = (Properties) siteList.get(i);
         Map         unmaskedItems = null;

         /**
          * Apply the masking to the properties for *only* the scope of this
          * method. The returned items are restored in the finally block no
          * matter what happens.
          */
         try
         {
            // Masking changes cfgProps in place; the finally block puts the returned originals
            // back even if writing throws.
            unmaskedItems = PSCacheHashTable.applyMasking(cfgProps);
            String siteName = cfgProps.getProperty("ps.discovery.siteName");
            // A leading slash is dropped, so "/ps" goes out as "ps"; an empty or missing site name
            // throws here.
            if (siteName.charAt(0) == '/') siteName = siteName.substring(1);
            strm.putString(siteName);
            // The pair count is taken after masking, so it matches the number of entries the loop
            // writes.
            strm.putInt (cfgProps.size());

            Iterator it = cfgProps.entrySet().iterator();
            while (it.hasNext())
            {
               Map.Entry e = (Map.Entry) it.next();
               strm.putString(e.getKey().toString());
               // Boolean values go out as Y/N so the receiving side sees its own flag format.
               strm.putString(valueToPT(e.getValue().toString()));
            }
         }
         /**
          * Now we need to put things back the way we found them
          */
         finally
         {
            if (unmaskedItems != null)
            {
               // Runs only when masking returned its originals; the masked values are overwritten
               // by them.
               cfgProps.putAll(unmaskedItems);
            }
         }
      }

      strm.commitToParent();
   }
   
   /**
    * Deserializes the GetWebProfile Reply. This reply consists of a sequence
    * of streams (started with getFirstStream) where the stream id tells what
    * stream is contained within.
    * <br/><br/>
    * Each stream is then read and processed:<ol>
    *    <li>".xml" streams: handed to the matching StreamDeserializer</li>
    *    <li>config_prop: applied to the site configuration through the
    *        transformers</li>
    *    <li>other "_prop" streams: read into properties and cached</li>
    * </ol>
    *
    * @throws IOException if a network problem occurs
    */
   protected void deserializeReply()
      throws IOException
   {
      // Only the first site is read back, even when several sites were serialized in the request.
      Properties inProps = (Properties) siteList.get(0);
      String siteName = inProps.getProperty("ps.discovery.siteName");
      if (siteName.charAt(0) == '/') siteName = siteName.substring(1);

      // This cache entry must already exist: it is used below without a null check.
      Properties wpStreamNames = (Properties)
            psCache.get(siteName+"_webprofStreamNames");
      ReadStream strm = null;
      Properties props = null;
      Properties config = null;
      PSProperties tools = null;
      String atd = "";
      int pairCount = 0;
      psCache.setCollector(siteName);
      // The first call's result is discarded and the collector is set again; the second result is
      // the list checked below.
      List collector = psCache.setCollector(siteName);
      //
      // If the tools properties were already collected, stop collecting.
      //
      if (collector.contains(siteName+"_"+"pstools__prop"))
      {
         // The tools properties are already cached for this site, so collecting stops for this
         // reply.
         psCache.setCollector((List) null); // reset it...
      }

      try
      {
         // The reply is a sequence of streams; an EOFException after the last one ends the loop
         // normally.
         for (strm = getFirstStream(); strm != null; strm=getNextStream())
         {
            
            String strmId = strm.getId();
            // 
            //  WebLibraries does not send props, it sends a single xml 
            //  string, we will deserialize to xml string and put into hashtable
            //  as a single element.
            //
            if (strmId.endsWith(".xml")) 
            {
              if (Logger.isLoggable(PSLevel.FINER)) 
               logger.finer("WebProfile: Creating single unparsed "
                              + "xml string for: " + strmId,1);

              // The ".xml" suffix is cut off, so "X.xml" loads StreamDeserializerX; a null result
              // is still stored.
              Object objRet  = invokeDeserializer(strm, strmId.substring(0, strmId.length()-4),
                                        siteName);
              wpStreamNames.put(strmId, objRet);
            }
            else if (!strmId.endsWith("_prop"))
            {
                    logger.warning("ASSUMPTION VIOLATED in "+
                                   "WebProfileSvc.deserializeReply, strmId="+
                                   strmId, 1);
            }
            else
            {
               // Tested before the other suffixes; "config_prop" streams take the transformer path
               // further down.
               boolean cfgProps = strmId.endsWith("config_prop");
               boolean freestyleProps = strmId.endsWith("tools_prop");
               boolean langsProps = strmId.endsWith("langs_prop");
            
               Properties instProps = null, 
                          langDirProps= null, 
                          langRevProps = null;
               // Compute the ServerTimeInfo - this is identified by "_servertime_prop" in local side.
               boolean serverTimeInfoProps = strmId.endsWith("servertime_prop");
               if (!cfgProps)
               {
                  props = new Properties();
                  // Tools and server-time streams are not cached under their own name: tools
                  // entries are merged into config, and server time is only logged.
                  if (!freestyleProps && !serverTimeInfoProps)
                     psCache.put(siteName+"_"+strmId,props);

                  pairCount = strm.getInt();
                  if (Logger.isLoggable(PSLevel.FINER))
                     logger.finer("WebProfile: Creating map of "
                                    + pairCount + " properties for: "+strmId,1);
                  
                  // Each record begins with its pair count; a count of zero ends the stream.
                  while (pairCount != 0)
                  {
                     strm.getString(); // rec_name -- not used
  
                      // Language records become four maps keyed both ways, so a language code can
                      // be looked up from its locale as well as the reverse.
                      if(langsProps){
                          if(instProps == null){
                              instProps = new Properties();
                              psCache.put(siteName+"_"+"langsinst_prop",instProps);
                              wpStreamNames.put("langsinst_prop", instProps);
                          }
                          if(langRevProps == null){
                              langRevProps = new Properties();
                              psCache.put(siteName+"_"+"langsrev_prop",langRevProps);
                              wpStreamNames.put("langsrev_prop", langRevProps);
                          }
                          if(langDirProps == null){
                              langDirProps = new Properties();
                              psCache.put(siteName+"_"+"langsdir_prop",langDirProps);
                              wpStreamNames.put("langsdir_prop", langDirProps);
                          }
                          String langCD = "";
                          Locale isoLocale = null;
                          String installed = "";
                          // Defaults to "L" when a record has no DIRECTIONALITY field.
                          String directionality = "L";
                          for (int i = 0; i < pairCount; i++)
                          {
                              String nam = strm.getString();
                              String val = strm.getString();
                              
                              // first level used in the application
                              if("LANGUAGE_CD".equals(nam)){
                                  langCD = val;
                              }else if("INSTALLED".equals(nam)){
                                  installed = val;
                              }else if("DIRECTIONALITY".equals(nam)){
                                  directionality = val;
                              }else if("ISO_LOCALE".equals(nam)){
                                  int sign = val.indexOf('-');
                                  if(sign != -1){
                                      // "en-US" splits at the first hyphen into language "en" and
                                      // country "US".
                                      isoLocale = new Locale(val.substring(0,sign),val.substring(sign+1,val.length()));
                                  }else{
                                      isoLocale = new Locale(val);
                                  }
                              }
                          }
                          if (Logger.isLoggable(PSLevel.FINEST))
                          {
                              StringBuffer msg = new StringBuffer(
                                       "WebProfile: Adding language: ");
                              msg.append(langCD).append("=").append(isoLocale).append(" (");
                              msg.append("1".equals(installed) ? "installed" : "not installed").append(")");

                              logger.finest(msg.toString(),1);
                          }
                          
                          // A record without ISO_LOCALE leaves isoLocale null and throws here.
                          props.put(langCD,isoLocale.toString());  
                          langRevProps.put(isoLocale.toString(),langCD);
                          instProps.put(langCD,installed);
                          langDirProps.put(langCD,directionality);
                        }else if(serverTimeInfoProps){
                           // Server-time records have four fields in a fixed order; the unused
                           // ones are still read to keep the stream position right.
                           strm.getString(); // skip this field - actual JSCommand that was processed at DB side
                           String DBServerDateTime = strm.getString();
                           strm.getString(); // skip this field
                           String DBInfo = strm.getString();
                           long DBServerTime = 0;  // not set by default
                           try
                           { 
                              DateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd-kk.mm.ss zzz", Locale.US );
                              DateFormatter.setTimeZone( new SimpleTimeZone(0,"GMT") );
                              // Appending " GMT" matches the trailing zone field of the pattern,
                              // so the time is read as UTC.
                              DBServerTime = DateFormatter.parse(DBServerDateTime + " GMT").getTime();
                           }
                           catch(ParseException exParse)
                           {
                              // A time that cannot be parsed stays 0, so no skew is reported.
                              DBServerTime = 0;
                              StringBuffer msg = new StringBuffer("Invalid datetime format for DB-Server Time:").append(DBServerDateTime);
                              if(sctx != null) sctx.log(msg.toString());
                              else System.out.println(msg.toString());
                           }
                           
                           if(DBServerTime > 0)
                           {
                              // Half the round-trip time estimates how long the reply spent in
                              // transit; it is added only when it exceeds 999 ms.
                              long ServiceTimeLatency = getServiceTime()/2;  // to adjust to what system time would be at DB side
                              if(ServiceTimeLatency > 999) DBServerTime += ServiceTimeLatency;

                              // A negative difference means the database clock is ahead of this
                              // server.
                              long TimeDiff = System.currentTimeMillis()-DBServerTime;
                              if(TimeDiff != 0)
                              {
                                 boolean DBTimeIsLater = (TimeDiff < 0) ? true : false;
                                 // Breaks down whole seconds, e.g. 90061000 ms gives 1 day
                                 // 01:01:01.
                                 TimeDiff = Math.abs(TimeDiff)/1000;
                                 long DiffSec = TimeDiff % 60;
                                 TimeDiff /= 60;
                                 long DiffMin = TimeDiff % 60;
                                 TimeDiff /= 60;
                                 long DiffHour = TimeDiff % 24;
                                 long NumDays = TimeDiff/24;
                                 StringBuffer DaysMsg = null;
                                 if( NumDays > 0 )
                                 {
                                    DaysMsg =  new StringBuffer().append(NumDays).append((NumDays > 1) ? " days " : " day ");
                                     
                                 }
                                 NumberFormat Numformatter = new DecimalFormat("00");
                                 
                                 String ListenPort = inProps.getProperty("ps.discovery.listenPort");
                                 String SSLListenPort = inProps.getProperty("ps.discovery.sslListenPort");
                              
                                 StringBuffer msg = 
                                       new StringBuffer().append("Web server (")
                                       .append(getSession().getClientName())
                                       .append(":")
                                       .append((ListenPort == null) ? "-1" : ListenPort)
                                       .append("|")
                                       .append((SSLListenPort == null) ? "-1" : SSLListenPort)
                                       .append(")/(")
                                       .append(inProps.getProperty("ps.discovery.domainName"))
                                       .append("/")
                                       .append(siteName)
                                       .append(")")                               
                                       .append(" has a time skew of ")
                                       .append(" DB")
                                       .append(DBTimeIsLater ? "-" : "+")
                                       .append(NumDays > 0 ? DaysMsg.toString() : "")               // include # days if any                                       
                                       .append(Numformatter.format(DiffHour))
                                       .append(":")
                                       .append(Numformatter.format(DiffMin))
                                       .append(":")
                                       .append(Numformatter.format(DiffSec))
                                       .append(" ")
                                       .append(DBInfo)
                                       .append(". Round trip time with App-Server ")
                                       .append(getSession().getCurrentAppServerConnectString())
                                       .append(" was ")
                                       .append( new DecimalFormat("0.00").format(new Double(ServiceTimeLatency).doubleValue()/1000) )
                                       .append(" seconds.");
                                 if(sctx != null) sctx.log(msg.toString());
                                 else System.out.println(msg.toString());
                              }
                           }
           
                        }
                        else
                        {
                           for (int i = 0; i < pairCount; i++)
                           {
                              String nam = strm.getString();
                              String val = valueFromPT(strm.getString());
                              props.put(nam,val);
                           }
                        }
                        
                        // Reads the next record's pair count; a count of 0 ends this stream's
                        // loop.
                        pairCount = strm.getInt();
                  }

                  //
                  // the tools_prop entries are added directly to the config
                  //
                  if (freestyleProps)
                  {
                     // Assumes config_prop came earlier in the reply; if it did not, config is
                     // still null and this throws.
                     config.putAll(props);
                  }
               }
               else // this is 'config_prop', process & parse the recfields
               {

                  // The config_prop entry must already be in the cache; it is updated in place, so
                  // other readers of the cache see the changes.
                  config = (Properties) psCache.
                     get(siteName+"_"+"config_prop");

                  props = config;

                  //
                  // First add all the entries from siteList into it
                  //
                  config.putAll(inProps);
                  tools  = (PSProperties) psCache.
                      get(siteName+"_"+"pstools__prop");

                  //
                  // Now that we have applied the site based properties
                  // let's call the 'default transformers' to handle the
                  // initial setting of (generally customized) default
                  // settings that should go into the new config after the
                  // site properties but before applying the "WebProfile"
                  // properties from the DB.
                  //
                  applyDefaultTransformers(config,tools);

                  pairCount = strm.getInt();
                  if (pairCount > 0)
                  {
                     if (Logger.isLoggable(PSLevel.FINER))
                         logger.finer("Applying config_prop recfields for "+
                                               siteName,1);
                     while (pairCount > 0)
                     {
                        strm.getString();  // ignore the rec_name
                        for (int i = 0; i < pairCount; i++)
                        {
                           String nam = strm.getString();
                           String val = valueFromPT(strm.getString());
                           // Names that have a transformer let it decide how the value is applied;
                           // any other name is copied into config as is.
                           Object o = dbToCfg.get(nam);
                           if (o != null)
                           {
                              ((Transformer) o).transform(val, config, tools);
                           }
                           else
                           {
                              if (Logger.isLoggable(PSLevel.FINER))
                              {
                                 StringBuffer msg = 
                                       new StringBuffer(
                                       "WebProfile: non-Transformer item added: ");
                                 msg.append(siteName).append("_").append(strmId).append(" - ");
                                 msg.append(nam).append("=").append(val);

                                 logger.finer(msg.toString(),1);
                              }
                              config.put(nam,val);
                           }
                        }

                        pairCount = strm.getInt();
                     }

                     // Clears an error left by an earlier load that had no web profile rows.
                     config.remove("ps.discovery.error");
                     if (Logger.isLoggable(PSLevel.FINER))
                        logger.finer("Done applying config_prop recfields for "+
                                     siteName,1);
                  }
                  else
                  {
                     // Zero rows means no web profile is stored, so the site runs on the defaults
                     // applied above and the reason is recorded in config.
                     config.put("ps.discovery.error",
                                "THE SITE BOOTED WITH INTERNAL DEFAULT "+
                                "SETTINGS BECAUSE, THE WEBPROFILE WAS NOT"+
                                " FOUND IN THE DATABASE");
                  }
               }

               // Server-time streams only produce a log message, so nothing is registered for
               // them.
               if(!serverTimeInfoProps){
                  wpStreamNames.put(strmId,props);
               }
            }
         }
      }
      catch (EOFException e)
      {
         // we might get this after passing the last stream
      }
      finally
      {
         // The collector is always reset, even when reading fails.
         psCache.setCollector((List) null);
      }
   }

   /**
    * Invokes the deserializer for this stream. If the deserializer can't be
    * loaded or fails, the stream is skipped.
    *
    * Calls into StreamDeserializerSwitchAddition ('addition' is the itemName)
    *
    * @param strm the stream to deserialize
    * @return the deserialized object, or null if it was skipped
    */
   Object invokeDeserializer(ReadStream strm, String itemName,
                             String siteName)
   {
      // The class name is built from the stream id, so adding a new ".xml" stream needs a class
      // with the matching suffix.
      String className = "psft.pt8.auth.StreamDeserializer"+itemName;
      if (Logger.isLoggable(PSLevel.FINEST))
         logger.finest("Loading "+className,1);
      try
      {
         Class clazz = Class.forName(className);
         StreamDeserializer deser =
                            (StreamDeserializer) clazz.newInstance();
         return deser.deserialize(strm, psCache, siteName);
      }
      catch (Exception x)
      {
         logger.warning("Skipping "+className+" because of exception:"+
             x.getMessage(),1);
      }

      return null;
   }

   /**
    * This is called before the request/reply object is released -- that is
    * before the servlet (service) method returns.
    * <p/>
    * This can be used to cleanup any resource that may have been allocated
    * during the serialize/deserialize of the request/reply to/from the
    * appserver.
    */
   public void cleanup()
   {
      // Setting ssnView to null after ending makes a second cleanup call do nothing.
      if (ssnView != null)
      {
         // The call to end the session must be made, but beyond that, if it
         // fails then just log it and go on.
         try
         {
            ssnView.endSession();
         }
         catch (Throwable t)
         {
            logger.warning("WARNING: GetWebProfileSvc.cleanup caught: "
                           +t.getMessage(),1);
         }
         ssnView = null;
      }
   }
}
