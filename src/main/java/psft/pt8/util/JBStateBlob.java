package psft.pt8.util;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheManager;
import psft.pt8.cache.CacheSettings;
import psft.pt8.gen.BuildConstants;
import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.WriteFrame;

/**
 *
 *  This class represents stateBlob inside JB object.  A stateBlob represents 
 *  the State of an object at a paricular instance of time.   
 *  In IB everytime a request is made, the state of the object in question 
 *  is saved in the form of a stateBlob.    So if an object is at stateBlob 2 
 *  and the request action is "Forward", the user is moved to stateBlob 3. So 
 *  if some one says "Back", then user is moved to stateBlob 2. 
 *
 * <br>
 */
public class JBStateBlob implements Serializable, Cloneable, BuildConstants
{
   public int                  stateNum;
   private PSByteArrayInputStream     data;
   private int                 dataLen;
   private String              langData;
   public JBStateBlob          next;
   public JBStateBlob          prev;
   private byte[]				HTMLResponseBin;
   private String				HTMLResponse;
   private String	        	redirectURL;
   public boolean              isCloned;
   private String				contentTypeValue;
   private static Logger logger = Logger.getLogger();
   
   /**
    * Create a stateBlob object.
    *  
    * @param stateNum  State Number
    */
   public JBStateBlob(int stateNum)
   {
      this.stateNum = 1;
      data = null;
      dataLen = 0;
      langData = "";
      next = null;
      prev = null;
      HTMLResponseBin = null;
      HTMLResponse = "";
      redirectURL = null;
      isCloned = false;
      contentTypeValue = "";    
      
      // The stateNum argument replaces the placeholder 1 assigned above, so a new blob carries
      // exactly the number it was created with.
      this.stateNum = stateNum;
   }
    
   /**
    * Get the state number of this stateBlob object..
    */
   public int getstateNum()
   {
        return stateNum;
   }
   
   /**
    * Clears the data
    *
    */
   public void clearStateData()
   {
      data = null;
      dataLen = 0;
      langData = "";
   }

   /**
    * Sets the language data
    *
    * @param langData the language data
    */
   public void setLangData(String langData) {

      this.langData = langData;
      // Language data and binary data are exclusive: setting one clears the other, so isEmpty only
      // reports true when both are unset.
      dataLen = 0;
      data = null;
   }

	
   /**
    * Sets the state data
    *
    * @param data PSByteArrayInputStream that contains the actual data
    */
   public void setData(PSByteArrayInputStream data) {

      this.data = data;
      if (data != null) {
          // dataLen is taken from the stream's copyToSize at the time it is set and is not updated
          // if the stream is read or changed later.
          dataLen = data.copyToSize();          
      }
      else
      {
          dataLen = 0;
      }
      // Setting binary data discards any language data, the reverse of setLangData.
      langData = "";
	
      if (data != null) {
         // The bytes are copied into a local array that is dropped when the method returns; the
         // stored stream is not replaced by it.
         byte[] arrBytes = new byte[dataLen];
         data.copyTo(arrBytes,0);
      }

   }

   /* 
    * Get the state data from this stateBlob object
    * @return a psft.pt8.io.PSByteArrayInputStream
    */
    public PSByteArrayInputStream getData()
    {
        if (data == null) {
            // Callers never receive null; an unset blob yields a fresh empty stream each call, so
            // writes to it are not kept.
            return new PSByteArrayInputStream(new byte[0]);
        }
        else {
            return data;
        }
    }

    /* 
    * Get the language data from this stateBlob object
    * @return a String
    */
    public String getLangData()
    {
        return langData;
    }

    public int getLangLength(){
        // Throws NullPointerException if setLangData was given null.
        return langData.length();
    }

    public boolean isEmpty() {
        // A blob holding only HTML response, redirect or content type still counts as empty, since
        // only dataLen and langData are checked.
        if ((dataLen == 0) && (langData.length() == 0)) {
            return true;
        }
        else {
            return false;
        }
    }

        
    
    /**
     * Serialize this stateBlob object: the JBStateBlob's member data is put into the buffer output.
     * 
     * @param output Output WriteFrame buffer
     * @throws IOException The serialization fails if this IOException is raised
     */
    public void serialize(WriteFrame output) throws IOException
    {   
        // Only the binary state data and its length are written; stateNum, language data and the
        // HTML response fields are not part of the frame.
        output.appendFragment( new PSByteArrayInputStream(data), dataLen, false );
    }

    
    /**
     * Deserialize this stateBlob object: get the JBStateBlob's member from buffer input and 
     * initialize the member of stateBlob object.
     * 
     * @param input Input ReadFrame buffer
     * @throws IOException The deserialization fails if this IOException is raised
     */
    public void deserialize(ReadFrame input) throws IOException
    {	
        // The length comes from available() on the fresh stream, so it is the full byte count only
        // while nothing has been read from it.
        data = input.toByteStream();             
        dataLen = data.available();
    }
    /**
     * Set HTMLResponse binary.
     * 
     * @param HTMLResponseBin a byte array 
     * @param contentTypeValue the Content-Type string
     *
     */
        
    public void setHTMLResponseBin(byte[] HTMLResponseBin,
			String contentTypeValue)
    {
       this.HTMLResponseBin = HTMLResponseBin;
       this.contentTypeValue = contentTypeValue;
    }
	
    /**
     * Set HTMLResponse String.
     * 
     * @param HTMLResponse a String 
     * @param contentTypeValue the Content-Type string
     *
     */
    public void setHTMLResponse(String HTMLResponse,
    					String contentTypeValue)
    {
        this.HTMLResponse = HTMLResponse;
        this.contentTypeValue = contentTypeValue;
    }

    /**
     * Get HTMLResponse binary
     *
     * @return byte[] the byte array
     */
	
    public byte[] getHTMLResponseBin()
    {
        return this.HTMLResponseBin;
    }
	
    /**
     * Get HTMLResponse String
     *
     * @return String the string value
     */
	
    public String getHTMLResponse()
    {
        return this.HTMLResponse;
    } 
    /** * Set redirection URL.
     * 
     * @param redirectURL a String 
     *
     */
        
    public void setRedirectURL(String redirectURL)
    {
        this.redirectURL = redirectURL;
    }

    /**
     * Get getRedirectURL String
     *
     * @return String
     */
	
    public String getRedirectURL()
    {
        return this.redirectURL;
    }     
    /**
     * Get the Content-Type string
     *
     * @return String
     */
    public String getContentType()
    {
        return this.contentTypeValue;
    }
        
/*
 * Clone the state blob to a new one with the special state number
 *
 * @return JBStateBlob a cloned JBStateBlob object
 */
        
    public JBStateBlob cloneToSpecialStateBlob() throws CloneNotSupportedException {
        // All special clones share the fixed state number 9000000, which getFromCache also uses to
        // build its fallback id.
        return cloneToState(9000000);
    }


/*
 * Clone the state blob to a new one and set the state number
 * to the input state number
 *
 * @param stateNum  the new state number of the cloned JBStateBlob object
 * @return JBStateBlob a cloned JBStateBlob object
 */
        
    public JBStateBlob cloneToState(int stateNum) throws CloneNotSupportedException
    {
        Object obj = null;        
        try
        {
    	    // clone() is shallow, so the copy first shares the data stream, links and responses of
    	    // this blob; the steps below detach them.
    	    obj =  this.clone();
        }
        catch ( CloneNotSupportedException exp )
        {
            // print the stack trace and return
            exp.printStackTrace(System.out);
            // Returns null instead of throwing even though the signature declares
            // CloneNotSupportedException, so callers must check for null.
            return null;   
        }

        if (obj instanceof JBStateBlob)
        {
            JBStateBlob jbsb =(JBStateBlob)obj;
            jbsb.stateNum = stateNum;
            // The clone is unlinked so it can be cached or listed without pulling the source
            // blob's history chain along.
            jbsb.next = null;
            jbsb.prev = null;
            jbsb.setHTMLResponseBin(null, null);
            // The clone keeps no rendered response and its content type becomes null, not the
            // empty string a new blob starts with.
            jbsb.setHTMLResponse(null, null);

            if (this.data != null) {
                // The stream is cloned so the copy's read position and length are independent of
                // the source; setData also clears the clone's language data.
                jbsb.setData((PSByteArrayInputStream)this.data.clone());
            }
                
            
            
            return jbsb;
        }
        return null;
    }

    public static String getIdForStateBlob(JBStatusBlock statusBlock, int stateNum) {

        return getIdForStateBlob(stateNum, statusBlock.getElementNum(), statusBlock.getPgltName(), statusBlock.getPortalName());
    }

    public static String getIdForStateBlob(int stateNum, int ICElementNum, String crefName, String portalName) {

        String strPglt = "";
        String strPortal = "";
        if (crefName != null) {
            strPglt = crefName;
        }
        if (portalName != null) {
            strPortal = portalName;
        }
        // The parts are concatenated with no separator, so state 1 with element 23 and state 12
        // with element 3 give the same id "123" when the names match.
        return new StringBuffer(new Integer(stateNum).toString()).append(new Integer(ICElementNum).toString()).append(strPglt).append(strPortal).toString();
    }
    
    public static JBStateBlob getFromCache(String id, CacheInfo info) {

        return null;
    }

    public static JBStateBlob getFromCache(JBStatusBlock statusBlock, ICRequestInfo jbRequest) {

        String id = jbRequest.getParameter("ICStateBlobCacheID");
        if (id == null) {
            // With no explicit cache id in the request, the lookup falls back to the id of the
            // special blob, state 9000000.
            id = JBStateBlob.getIdForStateBlob(statusBlock, 9000000);
        }
        if (id == null) {
            return null;
        }
        
        int scope = CacheManager.getCacheScopeForId(id, jbRequest.getCacheInfo());
        if (Logger.isLoggable(PSLevel.FINER))
        {       
            logger.finer("PIA CACHING DEBUG. JBStateBlob.getFromCache.  Scope of cached state blob with id="+id+" = "+scope, 17);
        }

        Cache cachedBlob;
        // A scope of -1 means no scope is known for this id, so the cache is not queried.
        if (scope == -1) {
            cachedBlob = null;
        }
        else {
            cachedBlob = CacheManager.get(id, scope, jbRequest.getCacheInfo(), CacheManager.getStateBlobCacheKey());
        }
        
        if (cachedBlob == null) {        
            if (Logger.isLoggable(PSLevel.FINER)) 
            {       
                logger.finer("PIA CACHING DEBUG. SpecialStateBlob.getFromCache. Couldn't find special state blob in cache with id="+id, 17);
            }
            return null;
        }
                    
        // The cached object is returned as stored, not cloned, so changes to it are seen by later
        // readers of the same entry.
        return (JBStateBlob) cachedBlob.getObject();
    }

    
    public boolean storeInCache(JBStatusBlock statusBlock, ICRequestInfo jbRequest) {

      
        CacheInfo cInfo = jbRequest.getCacheInfo();        
        String id = getIdForStateBlob(statusBlock, getstateNum());
        CacheSettings cSettings = jbRequest.getCacheSettings();
        // Returns before the settings are recorded in the status block, so nothing is stored when
        // the request has no cache settings.
        if ( cSettings == null )
            return false;
            
        // store the CACHE settings for this object in status block 
        statusBlock.storeCacheSettings( cSettings, "c" );
        
        boolean isPersonalized = false;
        // This check comes after jbRequest has already been dereferenced above, so it cannot be
        // reached with null.
        if (jbRequest != null)
        {
            isPersonalized = jbRequest.isPersonalized();       
            if (Logger.isLoggable(PSLevel.FINER))
            {       
                logger.finer("PIA CACHING DEBUG.  JBStateBlob.storeInCache.  personalize="+isPersonalized, 17);
            }
        }
        if (isPersonalized) {
            CacheManager.personalize(id, cInfo, CacheManager.getStateBlobCacheKey(), null);
            // Personalized entries are forced to scope 1 after the id is personalized, overriding
            // the scope from the request settings.
            cSettings.m_nScope = 1;

        }
        // The result of the inner store is ignored, so this returns true even when the id or cache
        // info is null.
        storeInCache(id, cInfo, cSettings);
        
        return true;
    }

    // Returns false without caching if the id, the settings or the cache info is null.
    public boolean storeInCache(String id, CacheInfo info, CacheSettings cSet) {

        if (id == null) {
            if (Logger.isLoggable(PSLevel.FINER))
            {       
                logger.finer("PIA CACHING DEBUG. JBStateBlob.storeInCache. Couldn't cache state blob because ID IS NULL!", 17);
            }
            return false;
        }
        
        if (cSet == null  || info == null) {
            if (Logger.isLoggable(PSLevel.FINER))
            {       
                logger.finer("PIA CACHING DEBUG. JBStateBlob.storeInCache. Couldn't cache state blob with id="+id, 17);
            }
            return false;
        }
        
        // The settings object passed in is modified, so the caller's CacheSettings keep this
        // interval after the call.
        cSet.m_nInterval = -1000;
        

        Cache cache = CacheManager.getCacheFromSettings(this, cSet);
        
        CacheManager.store(id, cSet.getCacheScope(), cache, info, CacheManager.getStateBlobCacheKey());

        return true;
    }
        
    private String nullToEmpty(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }
    
    public String describe() {
        StringBuffer buf = new StringBuffer();
        buf.append("LANG=").append(langData).append("\n")
        .append("STATENUM=").append(stateNum).append("\n")
        .append("PSBYTEINPUTSTREAM=").append(nullToEmpty(data));
        
        return buf.toString();
    }
    
    public int getLength() {
        return dataLen;
    }
    public static void main(String[] argv) throws IOException, CloneNotSupportedException {
        JBStateBlob b = new JBStateBlob(10);
        b.setLangData("Test Lang");
        PSByteArrayInputStream psb = new PSByteArrayInputStream(new String("HEllo this is a test").getBytes());
        b.setData(psb);
        System.out.println("FIRST ="+b.describe());
        JBStateBlob c= b.cloneToState(20);
        System.out.println("AFTERCLONE="+c.describe());
        psb.read(new String("TEST2").getBytes());
        System.out.println("FIRST2 ="+b.describe());
        System.out.println("AFTERCLONE2="+c.describe());
    }
}
