/*
 * Contract for reading a cached object from a stream, given the cache table and a site name.
 */
package psft.pt8.auth;

import java.io.IOException;

import psft.pt8.net.ReadStream;

public interface StreamDeserializer
{
  public Object deserialize(ReadStream strm,
                            PSCacheHashTable psCache, String siteName) throws IOException;
}
