package psft.pt8.io;

/**
  * This is the interface used for dealing with fragmented Message Buffers.
  */
public interface FragmentHandler
{ public int copyToSize();
  /**
   * Writes this handler's bytes at offset and returns how many were written; callers size buf with
   * copyToSize().
   */
  public int copyTo(byte buf[], int offset);

}
