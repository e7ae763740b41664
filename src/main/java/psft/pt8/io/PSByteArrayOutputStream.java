package psft.pt8.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides an OutputStream implementation that can optionally handle
 * "fragmented" buffers.  Fragments are kept as FragmentHandler instances and
 * are concatenated after this stream's own bytes when copied out.
 */
public class PSByteArrayOutputStream extends ByteArrayOutputStream implements FragmentHandler
{
	/**
	 * Fragments are held by reference, so changes to a fragment before copyTo() appear in the
	 * output.
	 */
	protected Vector bufList = new Vector(10, 5);
	/**
	 * Largest count seen at a resetTo() call; 0 until the first one.
	 */
	protected int valid = 0;
        
	/**
	 * This constructor simply uses the default parent constructor.
	 */
	public PSByteArrayOutputStream()
	{ super();	}

	/**
	 * This constructor allows the caller to specify the size of the buffer.
	 * @param size The size of the internal bytes array
	 */
	public PSByteArrayOutputStream(int size) 
	{ super(size); }

	/**
	 * Moves the write position to pos.  The 'valid' member remembers the
	 * largest extent written so far, so that moving 'count' back does not
	 * drop data already in the buffer from toByteArray() and copyTo().
	 */
	public synchronized void resetTo(int pos) 
	{ valid = (count > valid) ? count : valid;
		// Example: after writing 20 bytes, resetTo(4) and writing 2 bytes leaves count 6 and valid
		// 20, so the output is still 20 bytes.
		count = pos; 
	}

	/**
	 * Returns the current contents of this output stream, as a byte array. Any
	 * change made to the output stream after a call to this method may not be
	 * reflected in the byte array.
	 * @return the current contents of this output stream, as a byte array.
	 */
	public synchronized byte [] toByteArray()
	{ 
		// Raises count to valid for good, so later writes append after the largest extent, not at
		// the resetTo() position.
		count = (count > valid) ? count : valid;
		return super.toByteArray();
	}
        
	/**
	 * Adds a fragment, at the end if frame is true, otherwise at the front.
	 */
	public synchronized void appendFragment(FragmentHandler inbuf, boolean frame) throws IOException
	{
		// Either way fragments come after this stream's own bytes; false only puts it ahead of the
		// other fragments.
		if (frame == true)
		    bufList.addElement(inbuf);
		else
		    bufList.insertElementAt(inbuf, 0);  
	}
        
	/**
	 * This method creates a byte[] of the correct size to extract a copy of the
	 * contents of this stream
	 * @return A byte[] containing a copy of the contents of this stream
	 */
	public byte[] getBuf()
	{
		byte retBuf[] = new byte[copyToSize()];  // alloc a single chunk big enough for the whole output
		copyTo(retBuf, 0);					 // copy into the chunk
		return retBuf;							 // return the byte[] chunk
	}

	/**
	 * Returns the number of bytes copyTo() will write. 
	 * @return The size of the data written by copyTo.
	 */
	public int copyToSize(){
		// Own bytes use the same max(count, valid) as copyTo(), so the two stay in step.
		int theReturnSize = (count > valid) ? count : valid;
					
		//get the size of the FragmentHandler's.
		Enumeration bufs = bufList.elements();		
		while(bufs.hasMoreElements()){
			FragmentHandler fct = (FragmentHandler) bufs.nextElement();
			theReturnSize += fct.copyToSize();						
		}
					
		return theReturnSize;
	}
        
	/**
	 * Copies the fragments to the passed in byte[] array.  The array should 
	 * have been allocated by the caller based on the size returned by a call to
	 * copyToSize.
	 * @param dstBuf The buffer to copy the fragments to.
	 * @param dstOffset The offset of dstBuf to start copying the buffer's data 
	 * to.
	 * @return The size of what data was copied into dstBuf
	 */	
		public int copyTo(byte dstBuf[], int dstOffset){
		//first copy our own top portion of the buffer
		int theOurSize = (count > valid) ? count : valid;
		
		// Own bytes first, then each fragment in bufList order.
		System.arraycopy(buf, 0, dstBuf, dstOffset, theOurSize);
				
		// Move our offset up by what we copied.
		int saveOffset = dstOffset;
		dstOffset += theOurSize;
		
		//go through each fragment handler and copy the resulting data
		Enumeration bufs = bufList.elements();		
		while(bufs.hasMoreElements()){
			FragmentHandler fct = (FragmentHandler) bufs.nextElement();
			// Advances by each fragment's returned count, so fragments are packed with no gaps.
			dstOffset += fct.copyTo(dstBuf, dstOffset);
		}   
		
		return (dstOffset - saveOffset);
	}
	
	/**
	 * This will create a human readable string for debug and logging purposes.
	 * @return The human readable string representing the data in this stream.
	 */
	public String toString()
	{ int theOurSize = (count > valid) ? count : valid;
	  // Decodes at most 16 bytes with the platform charset; the number in front is the array's
	  // identity hash, not its contents.
	  int theOurShow = theOurSize > 16 ? 16 : theOurSize; // display at most 16 chars of the buffer
		return "" + buf.hashCode() + " bytes: " + new String(buf, 0, theOurShow);
	}
}
