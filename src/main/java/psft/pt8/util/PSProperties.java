/*
 * Keeps one process-wide property set in the static field self, which the static getters read.
 * loadPSProperties first tries pstools.properties relative to a code base URL, then hands off to
 * loadFromClass, which tries a class-path resource and then a file in the working directory. Each
 * loader that succeeds fills the caller's Properties, makes it self and sets isLoaded. The
 * constructors make the new instance self only while no loaded set exists, and the registered
 * Handler clears self and the flag.
 */
package psft.pt8.util;

import java.io.IOException;
import java.util.Properties;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/**
 * Holds the tools properties, loaded from pstools.properties relative to a
 * code base URL, from the class path, or from the working directory.
 */
public class PSProperties extends Properties implements java.io.Serializable
{
  private final static String PROPERTY_FILE_BASENAME = "pstools.properties";

  /**
   * Shared set that every static getter and the instance isEmpty and size read; null means nothing
   * has been installed yet.
   */
  private static Properties self = null;
  /**
   * Once true, the no-argument and defaults constructors no longer replace self.
   */
  private static boolean isLoaded = false;

  private static Logger logger = Logger.getLogger();

  public static class Handler implements Runnable
  {
    @Override
    public void run()
    {
      // clear the loaded properties and reset the statics
      if (self != null)
        self.clear();
      self = null;
      isLoaded = false;
      if (Logger.isLoggable(PSLevel.FINER))
        logger.finer("PSProperties statics cleaned up", 1);
    }
  }

  /**
   * The registration call runs when the class is initialized, so the Handler's reset is in place
   * before any load.
   */
  private static boolean cleanupRegistered = CleanupHandler.registerCleanup(new Handler());

  public static Properties getProperties ()
  {
    if (self == null) {
      if (Logger.isLoggable(PSLevel.FINE))
        logger.fine("PSProperties not yet initialized!", 1);
      // The empty set is new on each call and not stored, so values put into it are lost.
      return new Properties();
    } else
      return self;
  }

  public static String getStringParamValue(String key, String defaultValue)
  {
    if (key == null || self == null)
      return defaultValue;

    String prop = self.getProperty(key);
    String ret;
    if (prop != null) {
      ret = prop;
    } else {
      ret = defaultValue;
    }
    return ret;
  }

  public static int getIntParamValue(String key, int defaultValue)
  {
    if (key == null || self == null)
      return defaultValue;

    String prop = self.getProperty(key);
    int ret;
    if (prop != null) {
      try
      {
        // A value that does not parse, such as "abc" or "12a", falls back to defaultValue, just
        // like a missing key.
        ret = Integer.valueOf(prop).intValue();
      }
      catch (NumberFormatException e)
      {
        ret = defaultValue;
      }
    } else {
      ret = defaultValue;
    }
    return ret;
  }

  public static void loadProperties(Properties propsToUse)
  {
    self = propsToUse;
    isLoaded = true;
  }


  /**
   * Installs this instance and marks it loaded whatever the argument is; the static field is named
   * through the class because the parameter shadows it.
   */
  public PSProperties(boolean isLoaded) {
    self = this;
    PSProperties.isLoaded = true;
  }

  @Override
  public synchronized boolean isEmpty()
  {
    // Reports on the shared set, not on this object, whenever another object is self.
    if (self == null)
      return true;
    else if (self == this)
      return super.isEmpty();
    else
      return self.isEmpty();
  }


  @Override
  public synchronized int size()
  {
    if (self == null)
      return 0;
    else if (self == this)
      return super.size();
    else
      return self.size();
  }


  public PSProperties()
  {
    // A later instance does not displace a set that was already loaded.
    if (self == null || !isLoaded) {
      self = this;
      isLoaded = false;
    }
  }


  public PSProperties(Properties defaults)
  {
    super(defaults);
    if (self == null || !isLoaded) {
      self = this;
      isLoaded = false;
    }
  }

  public static void loadPSProperties (Properties props, java.net.URL codeBase)
  {
    if (codeBase != null)
    {
      try {
        // The file name is resolved against codeBase, so a directory code base ending in a slash
        // yields the file inside that directory.
        java.net.URL url = new java.net.URL(codeBase,PROPERTY_FILE_BASENAME);
        java.io.BufferedInputStream ins = new java.io.BufferedInputStream(url.openStream());
        props.load(ins);
        self = props;
        isLoaded = true;
        if (Logger.isLoggable(PSLevel.FINER))
          logger.finer("Successfully loaded properties from " + url,
                       1);
        ins.close();
      } catch (Exception ex) {
        if (Logger.isLoggable(PSLevel.FINE))
          if (!isLoaded) {
            logger.fine("PSProperties not loaded, got "+ex.getMessage(),
                        1);
          }
      }
    }

    // we're finally going to look for it in the class or one of its stream loaders
    if (!isLoaded)
    {
      String msg1 = "NULL";
      String msg2 = "NULL";
      if (codeBase != null)
        msg1 = codeBase.toString();
      if (props != null)
        msg2 = props.toString();
      logger.info("PSProperties were not loaded, codeBase=" + msg1 + ", props=" + msg2,
                  1);
      loadFromClass(props);
    }
  }

  public static void loadFromClass(Properties props)
  {
    try
    {
      // The resource name is relative to this class's package, so three levels up reaches the root
      // of the class path; if the class lookup fails, the outer catch falls back to the working
      // directory file.
      java.io.InputStream is = Class.forName("psft.pt8.util.PSProperties").getResourceAsStream("../../../" + PROPERTY_FILE_BASENAME);
      if (is != null)
      {
        props.load(is);
        self = props;
        isLoaded = true;
      } else {
        try
        {
          // A relative file spec is opened from the process's working directory.
          loadFromFileSpec (props, PROPERTY_FILE_BASENAME);
        }
        catch (Exception x2) {
          if (Logger.isLoggable(PSLevel.FINE)) {
            if (!isLoaded) {
              logger.fine("PSProperties not loaded from file.  Couldn't find file: "+PROPERTY_FILE_BASENAME, 1);
            }
          }
        }
      }
    }
    catch (Exception x) {
      try
      {
        loadFromFileSpec (props, PROPERTY_FILE_BASENAME);
      }
      catch (Exception x2) {
        if (Logger.isLoggable(PSLevel.FINE))
          if (!isLoaded) {
            logger.fine(x2.getMessage(), 1);
          }
      }
    }
  }


  public static void loadFromFileSpec(Properties props,String fileSpec) throws IOException
  {
     java.io.BufferedInputStream ins =
         new java.io.BufferedInputStream(new java.io.FileInputStream(fileSpec));
     // self and isLoaded change only after load returns, so a missing or unreadable file leaves
     // them untouched and the IOException reaches the caller.
     props.load(ins);
     self = props;
     isLoaded = true;
     if (Logger.isLoggable(PSLevel.FINER)) {
       logger.finer("Successfully loaded properties from "+fileSpec,
                    1);
     }
    ins.close();
  }
}
