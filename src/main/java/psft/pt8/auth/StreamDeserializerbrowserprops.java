/*
 * Converts a stream of user-agent records into browser-properties XML with one CacheHomePage
 * property per user agent, caches the text and returns it. A leading count of exactly 4 starts
 * record parsing, which goes on until a zero count is read. Any other count yields a fixed
 * built-in document instead. The string cached earlier under the same key is read only to size the
 * buffer.
 */
package psft.pt8.auth;

import java.io.IOException;

import psft.pt8.logger.Logger;
import psft.pt8.net.ReadStream;

public class StreamDeserializerbrowserprops implements StreamDeserializer
{
  private Logger logger;

  public StreamDeserializerbrowserprops()
  {
    logger = Logger.getLogger();
  }

  /********************************************************************
   * FUNCTION: deserialize()
   * DESCRIPTION: deserialize the cached web profile object
   *********************************************************************/
  public Object deserialize(ReadStream strm,
                            PSCacheHashTable psCache, String siteName) throws IOException
  {
      String bufStr = null;
      StringBuffer buf;
      Object oldRules;
      int initLen = 2500;
      int numPairs;
      int oldLen;
      String strmId = strm.getId();

      numPairs = strm.getInt();
      if(numPairs != 4)
      {
          // A count of 0 or less falls back silently; only a positive count other than 4 is logged
          // before the fallback.
          if(numPairs > 0)
              logger.warning("ASSUMPTION VIOLATED: browserprops.xml expects 4 fields",1);
          bufStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
              "<useragents>" +
              "<!-- IE 5.01 on NT-->" +
              "<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.01; Windows NT; DigExt)\">" +
              "<property name=\"CacheHomePage\" value=\"true\" /></useragent>" +
              "<!-- IE 5.0 on Macintosh-->" +
              "<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.0; Mac_PowerPC)\">" +
              "<property name=\"CacheHomePage\" value=\"true\" /></useragent>" +
              "<!-- IE 4.5 on Macintosh-->" +
              "<useragent id=\"Mozilla/4.0 (compatible; MSIE 4.5; Mac_PowerPC)\">" +
              "<property name=\"CacheHomePage\" value=\"true\" /></useragent>" +
              "<!--Netscape 4.72 on NT-->" +
              "<useragent id=\"Mozilla/4.72 [en] (WinNT; I)\">" +
              "<property name=\"CacheHomePage\" value=\"true\" /></useragent>" +
              "<!--Netscape 6 on NT-->" +
              "<useragent id=\"Mozilla/5.0 (Windows; U; WinNT4.0; en-US; m18) Gecko/20001108 Netscape6/6.0\">" +
              "<property name=\"CacheHomePage\" value=\"true\" /></useragent>" +
              "</useragents>";
      }
      else
      {
          //get the current rules string for length and to reduce number of allocations
          oldRules = psCache.get(siteName + "_" + strmId);
          if(oldRules != null)
          {
              oldLen = oldRules.toString().length();
              // The buffer starts at 2500 chars, or at the old length plus 500 when the cached
              // string is longer, e.g. an old length of 2800 gives 3300.
              if(oldLen > initLen)
                  initLen = oldLen + 500;
          }

          buf = new StringBuffer(initLen);
          buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
          buf.append("<useragents>\n");
          do
          {
              // Each record is nine strings: the seventh is the user agent id and the ninth the
              // CacheHomePage value. The rest are read and dropped in order so the stream stays
              // aligned for the next record.
              strm.getString();
              strm.getString();
              strm.getString();
              strm.getString();
              strm.getString();
              strm.getString();

              String id = strm.getString();
              buf.append("<useragent id=\"");
              buf.append(id);
              buf.append("\" >\n");

              strm.getString();
              buf.append("<property name=\"");
              buf.append("CacheHomePage");
              buf.append("\" value=\"");
              // Only the property value goes through valueFromPT; the id is appended exactly as
              // read.
              buf.append(GetWebProfileSvc.valueFromPT(strm.getString()));
              buf.append("\" />\n");

              buf.append("</useragent>\n");
          }
          while((numPairs = strm.getInt()) != 0);
          buf.append("</useragents>");

          bufStr = buf.toString();
      }
      // Both the built text and the fallback text are cached under the site name, an underscore
      // and the stream id.
      psCache.put(siteName + "_" + strmId, bufStr);
      return bufStr;
  }
}
