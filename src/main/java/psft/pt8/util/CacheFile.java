package psft.pt8.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *
 * An extension to java.io.File that can hold the contents of the file
 * in memory, optionally compressed.
 * 
 */

public class CacheFile extends File {
		
	byte []		contents = null;
	long		_lastModifiedDate;
  boolean				isCompressed = false;
  double 	nRatio = 1.0;
	
	public CacheFile(String strPath)
	{
		super(strPath);
		// The timestamp is captured once at construction and is not refreshed by lastModified
		// changes on disk.
		_lastModifiedDate = lastModified();
	}
	
	/**
	 * Initializes the contents of the file as a byte array
	 */
	public void init()
		throws IOException {
		// Sizes the buffer from the file length, which is cast to int, so files of 2 GB or more
		// cannot be cached this way.
		contents = new byte [(int) this.length()];
    BufferedInputStream buf = 
    new BufferedInputStream( new FileInputStream(this) );
    buf.read( contents );
    buf.close();
		isCompressed =  false;
	}
	
	/**
	 * Adopts the caller's array as is; nRatio is stored only for callers to read back.
	 */
	public void init( byte []contents, boolean isCompressed, double nRatio )
	{
		this.contents = contents;
    this.isCompressed = isCompressed;
    this.nRatio = nRatio;
	}

	
	public byte [] getBytes()
	{
		return contents;
	}
	
	public int getLength() 
	{
		if ( isInitialized() )
			return contents.length;
		else 
			return 0;
	}
	
	/**
	 * Checks if the file contents are cached in memory
	 */
	public boolean isInitialized()
	{
		return ( contents != null );
	}
	
	/**
	 * Removes the contents from memory, free up the resource 
	 */
	public void removeContents()
	{
		contents = null;
	}
	

	public long getCachedLastModified()
	{
		return _lastModifiedDate;
	}
	
	public void setCachedLastModified( long lastModified )
	{
		_lastModifiedDate = lastModified;
	}
  
	public boolean isCompressed()
	{		return isCompressed;  };
	
  public double getCompressionRatio()
	{		return nRatio;  };
}
