/*
 * Maps one incoming profile setting onto entries of two caller-supplied maps, config and tools.
 * Each instance pairs a record field name, which alone drives its hash and string form, with a
 * storage key, a default and a Strategy. transform hands the raw value to that Strategy, which
 * normally cleans it with an applyDefault method and writes it with saveNewValue. The nested
 * strategies differ in how they check or reshape the value, in which map they write, and in the
 * extra keys they derive, such as options, noExitHelp, RPSSettings or the language pairs.
 */
package psft.pt8.auth;

import java.io.File;
import java.util.Map;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;
import psft.pt8.util.RPSSettings;

/**
 *     Transforms incoming WebProfile settings and stores them into the config and tools maps.
 *
 */
public class Transformer
{
  final static boolean DEBUG=false;
  /**
   * Config keys read by Languages to find the properties to reload; the site name value is used
   * without its first character.
   */
  final static String CONFIG_PATH="configPath";
  final static String DISCOVERY_SITENAME="ps.discovery.siteName";

  String recfieldName;
  /**
   * Key under which saveNewValue and Languages store the value; recfieldName identifies the
   * instance instead.
   */
  String name;
  String defValue;
  Strategy strategy;
  private static Logger logger=Logger.getLogger();

  public Transformer(String recfieldName,String name,String defValue,Strategy strategy)
  {
    this.recfieldName=recfieldName;
    this.name=name;
    this.defValue=defValue;
    this.strategy=strategy;
  }

  public String getName()
  {
    return name;
  }


  /**
   * Hash and toString use recfieldName only, so name, default and strategy play no part in them.
   */
  public int hashCode()
  {
    return recfieldName.hashCode();
  }

  public boolean equals(Object obj)
  {
    return recfieldName.equals(obj);
  }

  public String toString()
  {
    return recfieldName;
  }

  public void transform(String newValue,Map config,Map tools)
  {
    strategy.apply(this,newValue,config,tools);
  }

  /**
   * Returns the trimmed value when anything is left, else defValue, which may itself be null; e.g.
   * "  en " gives "en" and "   " gives the default.
   */
  public String applyDefault(String newValue)
  {
    if(newValue!=null)
    {
      newValue=newValue.trim();
      if(newValue.length()>0)
      {
        return newValue;
      }
    }
    return defValue;
  }

  /**
   * Makes the same choice as applyDefault, then checks the chosen text with Integer.parseInt. A
   * value that fails, e.g. "12a" or one beyond int range, is logged and replaced by defValue,
   * which is returned without being checked itself.
   */
  public String applyDefaultNumber(String newValue)
  {
    String val=defValue;

    if(newValue!=null)
    {
      newValue=newValue.trim();
      if(newValue.length()>0)
      {
        val=newValue;
      }
    }
    if(val!=null && val.length()>0)
    {
      try{
        Integer.parseInt(val);
      }
      catch(NumberFormatException x)
      {
        StringBuffer msg=new StringBuffer();

        msg.append("WebProfile using default value because of numeric parse error, setting was: ");
        msg.append(name).append("=").append(val);

        logger.error(msg.toString(),1);

        // use the default value
        val=defValue;
      }
    }
    else
    {
      val=defValue;
    }
    return val;
  }

  /**
   * Lowercases the chosen text and accepts only "true" or "false", so " TRUE " becomes "true". A
   * value like "yes" is logged and replaced by defValue, which is returned as is, not lowercased.
   */
  public String applyDefaultBool(String newValue)
  {
    String val=defValue;

    if(newValue!=null)
    {
      newValue=newValue.trim();
      if(newValue.length()>0)
      {
        val=newValue;
      }
    }
    if(val!=null && val.length()>0)
    {
      val=val.toLowerCase();

      if(!(val.equals("true") || val.equals("false")))
      {
        StringBuffer msg=new StringBuffer();

        msg.append("WebProfile using default value because of boolean parse error, setting was: ");
        msg.append(name).append("=").append(val);

        logger.error(msg.toString(),1);

        // use the default value
        val=defValue;
      }
    }
    else
    {
      val=defValue;
    }
    return val;
  }

  /**
   * With retain set, a null or empty value leaves any existing entry untouched; without it the
   * value is stored even when null or empty. The previous value returned by Map.put decides
   * between the Replacing and Adding log text.
   */
  public void saveNewValue(String value,Map storage, boolean retain)
  {
    Object oldValue=null;

    if (retain)
    {
        if (value != null && value.length() > 0)
        {
            oldValue = storage.put(name, value);
        }
    }
    else
    {
        oldValue = storage.put(name, value);
    }

    if (Logger.isLoggable(PSLevel.FINER))
    {
        StringBuffer msg = new StringBuffer("WebProfile: ");
        
        if(oldValue!=null)
        {
          msg.append("Replacing ").append(name).append("=").append(value);
          msg.append(" (was: ").append(oldValue).append(")");
        }
        else
        {
          msg.append("Adding ").append(name).append("=").append(value);
        }

        logger.finer(msg.toString(),1);
    }
  }

  public static class Std implements Strategy
  {
    boolean retain=false;
    public Std(){}
    public Std(boolean retain)
    {
        this.retain = retain;
    }
    /**
     * Stores the trimmed value or the default in config, passing its retain flag through to
     * saveNewValue.
     */
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefault(newValue);
      xform.saveNewValue(val,config, retain);
    }
  }

  public static class StdLC implements Strategy
  {
    boolean retain = false;
    public StdLC(){}
    public StdLC(boolean retain)
    {
        this.retain = retain;
    }
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      // The applyDefault result is lowercased, so this needs a non-null default whenever the
      // incoming value can be blank.
      String val=xform.applyDefault(newValue);
      val=val.toLowerCase();
      xform.saveNewValue(val,config, retain);
    }
  }

  public static class StdUC implements Strategy
  {
    public StdUC(){}
    /**
     * Uppercases the value and, unlike Std and StdLC, always replaces the stored entry, even with
     * an empty value.
     */
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefault(newValue);
      val=val.toUpperCase();
      xform.saveNewValue(val,config, false);
    }
  }

  public static class StdBool implements Strategy
  {
    public StdBool(){}
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefaultBool(newValue);
      xform.saveNewValue(val,config, false);
    }
  }

  public static class StdNumber implements Strategy
  {
    public StdNumber(){}

    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefaultNumber(newValue);
      xform.saveNewValue(val,config, false);
    }
  }

  public static class StdBoolOption implements Strategy
  {
    Strategy optionStrategy;
    public StdBoolOption(Strategy optionStrategy)
    {
      this.optionStrategy=optionStrategy;
    }
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefaultBool(newValue);
      xform.saveNewValue(val,config, false);
      // The wrapped strategy gets null for xform and newValue, so one that dereferences xform,
      // unlike StdOptionNumber, would throw NullPointerException.
      optionStrategy.apply(null,null,config,tools);
    }
  }

  public static class StdOptionNumber implements Strategy
  {
    /**
     * Bit values combined into the options number; this strategy sets six of them, and the other
     * three reach options only through debug_flags.
     */
    final static int PIA_LOGHTMLERR=0x0001;
    final static int PIA_SHOWTABLELAYOUT=0x0002;
    final static int PIA_ANNOTATEOVERLAP=0x0004;
    final static int PIA_TRACETABLEGEN=0x0008;
    final static int PIA_INLINESTYLESHEET=0x0010;
    final static int PIA_INLINEJAVASCRIPT=0x0020;
    final static int PIA_QATESTING=0x0040;
    final static int PIA_FORMATSRC=0x0080;
    final static int PIA_SAVEFILE=0x0100;

    // collect individual "debug option" booleans from config, coalesce to a single number
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      int options=0;

      // start by capturing the existing combined value
      Object tmp = config.get("debug_flags");
      // A missing or non-numeric debug_flags starts the sum from 0.
      if (tmp != null)
      {
        try {
            options = Integer.parseInt(tmp.toString());
        }
        catch (NumberFormatException e) {
            options = 0;
        }
      }

      // add in each individual setting
      if(getBool(config, "debug_showlayout"))
          options |= PIA_SHOWTABLELAYOUT;
      // Bits are only added, never cleared, e.g. debug_flags "1" with debug_showlayout "true" and
      // testing "TRUE" gives 1|2|64 = 67, stored as "67".
      if(getBool(config, "debug_inlinestylesheet"))
          options |= PIA_INLINESTYLESHEET;
      if(getBool(config, "debug_inlinejavascript"))
          options |= PIA_INLINEJAVASCRIPT;
      if(getBool(config, "testing"))
          options |= PIA_QATESTING;
      if(getBool(config, "debug_overlap"))
          options |= PIA_ANNOTATEOVERLAP;
      if(getBool(config, "debug_savefile"))
          options |= PIA_SAVEFILE;

      // store back in config as 'options'
      config.put("options", String.valueOf(options).trim());

      // Only a case-insensitive "true" stays true; a missing or other value is rewritten as
      // "false".
      if (getBool(config, "connectionInformation"))
      {
          config.put("connectionInformation","true");
      }
      else
      {
          config.put("connectionInformation","false");
      }

    }

    // return value from Map based on key, defaulting to false
    private final boolean getBool(Map config, String key)
    {
      Object tmp = config.get(key);
      if (tmp != null)
      {
        return ( "true".equalsIgnoreCase(tmp.toString()) );
      }
      else
      {
        return false;
      }
    }

  }

  /**
   * Stores an empty value when the number is 0.
   */
  public static class StdNumberZeroOut implements Strategy
  {
    public StdNumberZeroOut(){}

    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefaultNumber(newValue);
      // Only the exact text "0" is blanked; "00" passes the number check and is stored unchanged.
      if ("0".equals(val))
      {
        val="";
      }
      xform.saveNewValue(val,config, false);
    }
  }

  /*
    Stores the numeric value in the tools map instead of the config map.
  */
  public static class AltNumber implements Strategy
  {
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefaultNumber(newValue);
      xform.saveNewValue(val,tools,false);
    }
  }

  /* **********************************************************************
      Puts the language name/value lines into the tools map and reloads the
      site properties; on failure it retries once with the default value.
  *********************************************************************** */
  public static class Languages implements Strategy
  {
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      if(Logger.isLoggable(PSLevel.FINER))
      {
          logger.finer(new StringBuffer().append("PSWEBPROFILE.LANGUAGESUPPORT new value: ").append(newValue).toString(), 1);
      }

      String val=xform.applyDefault(newValue);
      boolean retried=false;

      while(true)
      {
        try{
          // make the language setting
          int x;
          // Each newline-separated line is split at its first '=', e.g. "ENG=English\nFRA=French"
          // puts ENG to English and FRA to French into tools. A line without '=' makes substring
          // throw, and pairs already stored stay in tools.
          SimpleTokenizer lines=new SimpleTokenizer(val,'\n');
          String nvp;
          while(lines.hasMoreTokens())
          {
            nvp=lines.nextToken();
            x=nvp.indexOf('=');
            tools.put(nvp.substring(0,x),nvp.substring(x+1));
          }
          // The full text is also stored under the transformer's name before the reload, and a
          // missing config path or site name entry throws here too.
          tools.put(xform.getName(),val);
          PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
          psCache.loadProps(config.get(CONFIG_PATH).toString(),
                            config.get(DISCOVERY_SITENAME).toString().substring(1),
                            config);
          break;
        }
        catch(Throwable t)
        {
          logger.error(new StringBuffer().append("WebProfile language support failed, setting was: ").append(val).toString(), 1);
          logger.error(t.getMessage(), 1);

          // Stops after the second failure, or after the first when newValue was null, because val
          // was already the default then. A blank but non-null value still gets a retry with that
          // same default.
          if(retried || newValue==null)
          {
            break;
          }
        }
        // only reached after a failure: retry once with the default value
        retried=true;
        val=xform.applyDefault(null);
      }
    }
  }

  public static class ProcessingWait implements Strategy
  {
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
    String val=xform.applyDefaultBool(newValue);
    xform.saveNewValue(val,config, false);
    // noExitHelp takes the opposite of the stored value: "false" gives "true", and "true" or any
    // default other than "false" gives "false".
    if(val.equals("false"))
      {
      config.put("noExitHelp","true");
      }
    else
      {
      config.put("noExitHelp","false");
      }
    }
  }

  public static class RPS implements Strategy
  {
    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
    String val=xform.applyDefault(newValue);
    val = val.toLowerCase();
    // values no longer than "://:0:0" are not saved; the default is used instead
    if (val.length() > ("://:0:0").length())
      {
      xform.saveNewValue(val,config,false);
      }
    else
      {
      // In this branch the default is neither lowercased nor saved under the transformer's name;
      // it only feeds RPSSettings below.
      val=xform.applyDefault(null);
      }
    // A null or empty result removes any earlier RPSSettings object from config.
    if(val==null || val.length()==0)
      {
      config.remove("RPSSettings");
      }
    else
      {
      RPSSettings settings = new RPSSettings(val);
      config.put("RPSSettings",settings);
      }
    }
  }

  public static class StdFileSep implements Strategy
  {
    public StdFileSep(){}

    public void apply(Transformer xform,String newValue,Map config,Map tools)
    {
      String val=xform.applyDefault(newValue);
      // E.g. "logs/web" becomes "logs\web" where File.separatorChar is '\'.
      val=val.replace('/',File.separatorChar);
      xform.saveNewValue(val,config, false);
    }
  }

  /**
   * Also sets the portal response compression settings.
   *
   */
  public static class StdCompress implements Strategy
  {
      public void apply(Transformer xform, String newValue,Map config,Map tools)
      {
      String val=xform.applyDefaultBool(newValue);
      xform.saveNewValue(val,config, false);

      // The checked value, already stored under the transformer's name, is copied unchanged to
      // both portal compression keys.
      config.put("portalCompressResponse",val);
      config.put("portalAcceptCompressedEncodings",val);
    }
  }

  public interface Strategy
    {
    /**
     * Receives the transformer, the raw incoming value and both maps; StdBoolOption passes null
     * for the first two.
     */
    void apply(Transformer xform,String newValue,Map config,Map tools);
  }

}
