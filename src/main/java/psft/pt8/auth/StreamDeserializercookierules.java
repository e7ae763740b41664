/*
 * Turns a stream of cookie rule records into cookierules XML and returns it. A leading count of
 * exactly 7 builds one cookie element per record until a zero count is read. Any other count
 * returns a fixed built-in document and removes the cached copy keyed by svc_, the site name and
 * the stream id. A built document is cached under that same svc_ key, while buffer sizing reads
 * the entry keyed without the prefix.
 */
package psft.pt8.auth;

import java.io.IOException;
import java.util.Properties;

import psft.pt8.logger.Logger;
import psft.pt8.net.ReadStream;

public class StreamDeserializercookierules implements StreamDeserializer
{
  private Logger logger;

  public StreamDeserializercookierules()
  {
    logger=Logger.getLogger();
  }

  /********************************************************************
   * FUNCTION: deserialize()
   * DESCRIPTION: deserialize the cached web profile object
   *********************************************************************/
  public Object deserialize(ReadStream strm,
                            PSCacheHashTable psCache, String siteName)
      throws IOException
  {
      String bufStr = null;
      StringBuffer buf;
      Object oldRules;
      String atDomain = "";
      int initLen = 2500;
      int numPairs;
      int oldLen;

      // Reads AuthTokenDomain from the site's cached configuration; the instanceof test also
      // covers a missing entry, which leaves the domain empty.
      Object o = psCache.get(siteName + "_" + "config_prop");
      if (o instanceof Properties) {
          Properties config = (Properties)o;
          atDomain = config.getProperty("AuthTokenDomain", "");
      }

      // 7 attribute/value pairs per entry
      String strmId = strm.getId();
      numPairs = strm.getInt();

      if(numPairs != 7)
      {
          // A count of 0 or less takes the fallback silently; only a positive count other than 7
          // is logged.
          if (numPairs > 0)
              logger.warning("ASSUMPTION VIOLATED: cookierules.xml expects 7 fields", 1);

          bufStr="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
          "<cookierules>" +
          "<cookie name=\"*\" secure=\"false\" >" +
              "<forward domain=\"*%AuthTokenDomain\" />" +
              "<delete_on_logout delete=\"false\" /></cookie>" +
          "<cookie name=\"JServSessionId*\" secure=\"false\" proxied=\"true\" ><delete_on_logout delete=\"true\" /></cookie>" +
          "<cookie name=\"*PSJSESSIONID*\" secure=\"false\" ><delete_on_logout delete=\"true\" /></cookie>" +
          "<cookie name=\"*WebLogicSession*\" secure=\"false\" ><delete_on_logout delete=\"true\" /></cookie>" +
          "</cookierules>";

          // get rid of prev rules value so we get this one next time
          psCache.remove("svc_" + siteName + "_" + strmId);
      }
      else
      {
          //get the current rules string for length and to reduce number of allocations
          oldRules=psCache.get(siteName + "_" + strmId);
          // Capacity stays 2500 unless the previous string was longer, e.g. an old length of 3000
          // gives 3500.
          if(oldRules!=null)
          {
              oldLen=oldRules.toString().length();
              if(oldLen>initLen)
                  initLen=oldLen+500;
          }
          buf=new StringBuffer(initLen);
          buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
          buf.append("<cookierules>\n");
          do
          {
              // Each record is fifteen strings: the first four are dropped, then pattern, forward
              // domain, block domain, delete, proxied and secure each follow one dropped string.
              strm.getString();
              strm.getString();
              strm.getString();
              strm.getString();
              String pattern=strm.getString();
              strm.getString();
              String fwd=strm.getString();
              strm.getString();
              String blk=strm.getString();
              strm.getString();
              // The three flag values go through valueFromPT, while pattern and both domains are
              // used as read.
              String delete=GetWebProfileSvc.valueFromPT(strm.getString());
              strm.getString();
              String proxied=GetWebProfileSvc.valueFromPT(strm.getString());
              strm.getString();
              String secure=GetWebProfileSvc.valueFromPT(strm.getString());

              buf.append("<cookie name=\"");
              buf.append(pattern);
              buf.append("\" ");

              buf.append("secure=\"");
              buf.append(secure);
              buf.append("\"");

              // With a proxied value the opening tag ends without a newline; an empty one leaves
              // the attribute out.
              if(proxied.length()>0)
              {
                  buf.append(" proxied=\"");
                  buf.append(proxied);
                  buf.append("\" >");
              }
              else
              {
                  buf.append(" >\n");
              }

              // Forward and block elements appear only for non-empty domains, e.g. pattern
              // "*PSJSESSIONID*" with both domains empty yields just the cookie tag, its
              // delete_on_logout child and the closing tag.
              if(fwd.length()>0)
              {
                  buf.append("<forward domain=\"");
                  buf.append(fwd);
                  buf.append("\" />\n");
              }

              if(blk.length()>0)
              {
                  buf.append("<block domain=\"");
                  buf.append(blk);
                  buf.append("\" />\n");
              }

              // note all cookie rules get the delete_on_logout
              buf.append("<delete_on_logout delete=\"");
              buf.append(delete);
              buf.append("\" />\n");

              buf.append("</cookie>\n");
          }
          while((numPairs=strm.getInt())!=0);
          buf.append("</cookierules>");
          bufStr=buf.toString();

          psCache.put("svc_" + siteName + "_" + strmId, bufStr);
      }
      // Either path returns the XML text, but only the built one was stored in the cache.
      return bufStr;
  }
}
