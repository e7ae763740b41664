package bea.jolt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.security.AccessControlException;

/** 
    An extension to DataInputStream that reads the string encodings
    used by Jolt.
 */
class ExtDataInputStream extends DataInputStream
{
     private static final int BUFSIZ = 256;
     private static final String utf8CharSet = "UTF-8";
     
     private static boolean utf8fix = false;
     private static boolean utf8all = false;

     static {
            // tuxedo.jolt.utf8fix turns on utf8fix, which decodes the
            // UTF8 bytes directly into chars
            try {
               String prop = System.getProperty("tuxedo.jolt.utf8fix");
               if (prop != null && prop.length() > 0) {
                    // Any value starting with Y or y enables the mode.
                    if ((prop.charAt(0) == 'Y') || (prop.charAt(0) == 'y'))  {
	                 utf8fix = true;
                    }
               }
            } catch (AccessControlException acc) {
                 // no access
            }

            // tuxedo.jolt.utf8 forces the client to use UTF8-compliant encodings
            try {
               String prop = System.getProperty("tuxedo.jolt.utf8");
               if (prop != null && prop.length() > 0) {
                    if ((prop.charAt(0) == 'Y') || (prop.charAt(0) == 'y'))  {
	                 utf8all = true;
	                 // Read after utf8fix, so tuxedo.jolt.utf8 wins when both properties are set.
	                 utf8fix = false; // utf8 mode turns utf8fix off
                    }
               }
            } catch (AccessControlException acc) {
                 // no access
            }
     }

     ExtDataInputStream( InputStream in )
     {
        super( in );
     }
     
     /** Reads a Utf8 encoded String from a Datainput stream, using what
         appears to be the most sensible utf8 encoding. */
     final String readUTF4()  
     throws IOException 
     {
	  return readUTF4( this );
     }

     /** Reads a Utf8 encoded String from a Datainput stream, using what
         appears to be the most sensible utf8 encoding. */
     static final String readUTF4( DataInput in )  
     throws IOException 
     {
	  // The length counts encoded bytes, read as a big-endian int; a negative value is rejected.
	  int     utflen = in.readInt ();
	  if (utflen < 0) {
	      throw new UTFDataFormatException ();
	  }
	  byte[]  buf = new byte[BUFSIZ]; // read buffer
	  int     bufLoc = 0;
	  byte[]  bytes = null; // decoded bytes when utf8fix is off
	  char[]  chars = null; // decoded chars when utf8fix is on
	  int	  charLoc = 0;	// next index into chars
	  int     bytesLoc = 0;	// next index of bytes to be used
	  int	  copyStart = -1; // start index of significant bytes in carry buffer
	  int	  copyLen = 0;	// length of significant bytes in carry buffer
	  byte[]  carry = null;       // look-ahead buffer for the following bytes
	  boolean checkMyUtf8 = false; // level I check of possible double encoded utf8
	  int	  utf8ChkCnt = 0; // number of following characters kept as decoded bytes
	  int     char1;
	  int     char2;
	  int     char3;
	  int     decoded;

	  // allocate the character buffers
	  if( utf8fix ) {
	      // In utf8fix mode every one to three input bytes yield one char, so utflen chars always
	      // suffice.
	      chars =  new char[utflen];      
	      bufLoc = BUFSIZ; // force read on first loop...
	  }
	  else {
	      // Keeps utflen * 2 within int range; for example, 1073741824 is rejected.
	      if (utflen > Integer.MAX_VALUE / 2) {
	          throw new UTFDataFormatException ();
	      }
	      bytes =  new byte[utflen * 2];      
	      carry = new byte[4];
	      bufLoc = BUFSIZ; // force read on first loop...
	  }

	  while (utflen > 0)
	  {

		if (bufLoc >= BUFSIZ) {
		    if (utf8fix) {
			// Reads at most 256 bytes and never past the end of the string, so no following data
			// is consumed.
			in.readFully (buf, 0, Math.min(utflen, BUFSIZ));
			bufLoc = 0;
		    }
		    else {
			// not utf8fix: first copy the look-ahead bytes already
			// taken from the stream back into the buffer
			int i=0;
			if (copyStart > -1) {
			    for (; i < copyLen; i++) buf[i] = carry[copyStart+i];
			}
			// The read shrinks by the carried bytes. With 1 byte carried and 300 left, 255 new
			// bytes are read.
			in.readFully(buf, i, Math.min(utflen, BUFSIZ)-i);
			bufLoc = 0;
			copyStart = -1;
			copyLen = 0;
		    }
		}
		char1 = (int) buf[bufLoc++] & 0xff;

		// The top four bits give the sequence length: 0-7 is one byte, 12-13 two bytes, 14 three
		// bytes. Continuation bytes (8-11) and 15 are rejected.
		switch( char1 >> 4) /* Test high four bits */ {
		   case 0:
		   case 1:
		   case 2:
		   case 3:
		   case 4:
		   case 5:
		   case 6:
		   case 7:
                        utflen--; // a single-byte character
		        if( utf8fix ) 
		        {
                            chars[charLoc++] = (char) char1;
		        }
		        else /* fast not fix */ 
		        {	    
                            bytes[bytesLoc++] = (byte) char1;
		        }
			break;

		   case 12:
	           case 13:
                        // Two UTF8 bytes; when utf8fix is off, also check whether
                        // the decoded value starts a further UTF8 sequence

                        if ( (utflen - 2) < 0 ) 
                            throw new UTFDataFormatException ();
			// utflen drops once per byte consumed, so the loop stops exactly at the string's end.
			--utflen;

			if (bufLoc >= BUFSIZ) {
                            if (utf8fix) {
				in.readFully (buf, 0, Math.min(utflen, BUFSIZ));
				bufLoc = 0;
			    }
			    else {
				// not utf8fix: first copy the look-ahead bytes already
				// taken from the stream back into the buffer
				int i=0;
				if (copyStart > -1) {
				    for (; i < copyLen; i++) buf[i] = carry[copyStart+i];
				}
				in.readFully(buf, i, Math.min(utflen, BUFSIZ)-i);
				bufLoc = 0;
				copyStart = -1;
				copyLen = 0;
			    }
			}
                        char2 = (int) buf[bufLoc++] & 0xff;
                        // The second byte must be a continuation byte of the form 10xxxxxx.
                        if ((char2 & 0xC0) != 0x80) {
	                        throw new UTFDataFormatException ();
	                }
			--utflen;

		        if (utf8fix) 
		        {
                            chars[charLoc++] = (char) (((char1 & 0x1F) << 6) |
                                                       ((char2 & 0x3F) << 0));
		        }
		        else /* fast not fix */
		        { 
	                    decoded = (((char1 & 0x1F) << 6) |
			    		   ((char2 & 0x3F) << 0));
			    // Kept to 8 bits: C3 A9 decodes to 0xE9. The result is then tested to see whether
			    // it is itself a UTF-8 lead byte.
			    decoded = decoded & 0xFF;

	                    if( utf8ChkCnt == 0 ) {
				// A decoded value of 0xC0-0xDF or 0xE0-0xEF may start a double-encoded sequence,
				// so the following pairs are peeked.
				switch( decoded >> 4) {
				   case 12:
				   case 13:
				     if( (utflen - 2) < 0 )  {
				     }
				     else {
					if (bufLoc >= BUFSIZ) {
					    int i=0;
					    if (copyStart > -1) {
						for (; i < copyLen; i++) buf[i] = carry[copyStart+i];
					    }
					    in.readFully(buf, i, Math.min(utflen, BUFSIZ)-i);
					    bufLoc = 0;
					    copyStart = -1;
					    copyLen = 0;
					}
				        // Peeks without advancing bufLoc; the next loop iteration consumes this
				        // byte normally.
				        carry[0] = buf[bufLoc];

					// An ASCII next byte cannot continue a sequence, so no double encoding is
					// assumed.
					if ( (carry[0] & 0x80) == 0) {
				     
					}
					else {

					    // bufLoc could be the last byte of the buffer.  If so,
					    // take the next byte directly from the stream
					    if (bufLoc == 255) {
						// The byte taken from the stream sits in carry[1] and is marked to be
						// copied back at the next refill.
						copyStart = 1;
						copyLen = 1;
						carry[1] = in.readByte();
					    }
					    else {
						carry[1] = buf[bufLoc+1]; 
					    }
					    byte next = (byte) ((((carry[0] & 0x1F) << 6) | 
						  ((carry[1] & 0x3F) << 0)) & 0xFF);

					    // Lead values 0xC0-0xC3 are not flagged unless utf8all is on.
					    if (utf8all || ((decoded & (0x04 | 0x08 | 0x10)) > 0)) {
						checkMyUtf8 = true;
					    }

					    if (checkMyUtf8 && (utf8all || ((next & 0xC0) == 0x80))) {
						// This decoded byte and the next one are stored raw, so the pair decodes
						// again as one char: C3 83 C2 A9 becomes C3 A9, one char.
						utf8ChkCnt = 2;
					    }
					    checkMyUtf8 = false;
					}
				     }
				     break;
				   case 14:             
                                     if( (utflen - 4) < 0 )  {
                                     }
				     else {
					if (bufLoc >= BUFSIZ) {
					    int i=0;
					    if (copyStart > -1) {
						for (; i < copyLen; i++) buf[i] = carry[copyStart+i];
					    }
					    in.readFully(buf, i, Math.min(utflen, BUFSIZ)-i);
					    bufLoc = 0;
					    copyStart = -1;
					    copyLen = 0;
					}
					// Peeks up to four bytes from buf. Any the buffer lacks are read from the
					// stream into carry and marked for copying back.
					int i=0, j=bufLoc;
					while (i < 4 && j < 256) {
					    carry[i] = buf[j];
					    i++;
					    j++;
					}
					if (i<4) {
					    // the rest of the look-ahead bytes come from the stream
					    int fill = i;
					    if (copyStart > -1) {
						for (int k=0; k < copyLen; k++) {
						    carry[fill] = carry[copyStart+k];
						    fill++;
						}
					    }
					    copyStart = i;
					    copyLen = 4 - i;
					    in.readFully(carry, fill, 4-fill);
					}

					byte next1 = (byte) ((((carry[0] & 0x1F) << 6) | 
					       ((carry[1] & 0x3F) << 0)) & 0xFF);
					byte next2 = (byte) ((((carry[2] & 0x1F) << 6) | 
					       ((carry[3] & 0x3F) << 0)) & 0xFF);

					if (((decoded & (0x01|0x02|0x04|0x08)) > 0) ||
					    ((next1 & (0x04|0x08|0x10|0x20)) > 0) ) {
                                             checkMyUtf8 = true;
	                                }

					if (checkMyUtf8 && ((next1 & 0xC0) == 0x80) &&
                                            ((next2 & 0xC0) == 0x80) ) {
					    // This decoded byte and the next two are stored raw, rebuilding one
					    // three-byte UTF-8 char.
					    utf8ChkCnt = 3;
					}
                                        checkMyUtf8 = false;
				     }
				     break;
				} // end switch
			    }

                            // keep the decoded byte while a double encoded sequence lasts
                            if (utf8ChkCnt > 0) {
		     	        bytes[bytesLoc++] = (byte) decoded;
                                utf8ChkCnt--;
			        break;
	    	            }
		
		            // Otherwise the original two bytes are kept and decoded later by the UTF-8
		            // String constructor.
		            bytes[bytesLoc++] = (byte) char1; // orig bytes of BMP char
		            bytes[bytesLoc++] = (byte) char2;
		        } // end fast not fix

		    /* finished adding chars */
		    break;


		   case 14: 
                        // Three UTF8 bytes

                        if ( (utflen - 3) < 0 ) {
                             throw new UTFDataFormatException ();
                        }
			--utflen;

			if (bufLoc >= BUFSIZ) {
                            if (utf8fix) {
				in.readFully (buf, 0, Math.min(utflen, BUFSIZ));
				bufLoc = 0;
			    }
			    else {
				// not utf8fix: first copy the look-ahead bytes already
				// taken from the stream back into the buffer
				int i=0;
				if (copyStart > -1) {
				    for (; i < copyLen; i++) buf[i] = carry[copyStart+i];
				}
				in.readFully(buf, i, Math.min(utflen, BUFSIZ)-i);
				bufLoc = 0;
				copyStart = -1;
				copyLen = 0;
			    }
			}
                        char2 = (int) buf[bufLoc++] & 0xff;
			--utflen;
			if (bufLoc >= BUFSIZ) {
                            if (utf8fix) {
				in.readFully (buf, 0, Math.min(utflen, BUFSIZ));
				bufLoc = 0;
			    }
			    else {
				int i=0;
				if (copyStart > -1) {
				    for (; i < copyLen; i++) buf[i] = carry[copyStart+i];
				}
				in.readFully(buf, i, Math.min(utflen, BUFSIZ)-i);
				bufLoc = 0;
				copyStart = -1;
				copyLen = 0;
			    }
			}
                        char3 = (int) buf[bufLoc++] & 0xff;

                        if (
                        ((char2 & 0xC0) == 0x80) &&
			((char3 & 0xC0) == 0x80)
			) {   // both following bytes are continuation bytes
		        }
		        else {
			     throw new UTFDataFormatException ();
		        }

		        if (utf8fix) {
                            // E2 82 AC decodes to 0x20AC.
                            chars[charLoc++] = (char) (((char1 & 0x0F) << 12) |
						       ((char2 & 0x3F) << 6)  |  
		                                       ((char3 & 0x3F) << 0));
			}
			else /* fast not fix */ {
				bytes[bytesLoc++] = (byte) char1; // orig bytes of BMP char
				bytes[bytesLoc++] = (byte) char2;
				bytes[bytesLoc++] = (byte) char3;
			} // fast not fix
			--utflen;

		    break;

		   default:
                        throw new UTFDataFormatException ();
		} // end switch
	    } // end while

            if (utf8fix) {
		String localEncoded = null;
		localEncoded = new String( chars, 0,charLoc); 
                return localEncoded;
	    }
	    else {
                // All kept bytes are decoded as UTF-8 in one step, so double-encoded sequences
                // collapse to single chars.
                return new String( bytes, 0, bytesLoc, utf8CharSet );
	    }

	}


        /** Reads a String from the stream; the first byte gives
          * its encoding.
          */
     
        public final String readString()  
            throws IOException {

            int encoding, strlen;
            
            // get string encoding    
            if ((encoding = readByte()) != 0) {
                 // Encoding byte 0 means the UTF-8 form, 1 means length-prefixed two-byte chars,
                 // and anything else is rejected.
                 if (encoding != 1) {
                     // unknown format
                     throw new IOException ("Unknown string encoding format");
                }

                // encoding 1: byte length followed by two-byte chars
                int cnt = (strlen = readInt()) / 2;
                if (strlen < 0) {
                    throw new IOException ("Invalid string length");
                }
                StringBuffer s = new StringBuffer (cnt);    

                while (--cnt >= 0) {
                    s.append (readChar());
                }
                return new String (s);
            }

            // in String format, so get the UTF formatted string
            return readUTF4( this );
        }

        public final String readStringenc()  
            throws IOException {
            // Only encoding 2 is accepted: a byte count followed by raw bytes that SBuffer
            // converts.
            if (readByte() == 2) {
                int strlen = readInt();
                if (strlen < 0) {
                    throw new IOException ("Invalid string length");
                }
                byte[] msad = new byte[strlen];
                readFully (msad, 0, strlen);
		return SBuffer.getString (msad, 0, strlen);
	    }
	    throw new IOException ("Unknown string encoding format");
        }

        public final String readMBString(String charSet)  
            throws IOException {
            // Same layout as readStringenc, but the bytes are decoded with the given charset.
            if (readByte() == 2) {
                int strlen = readInt();
                if (strlen < 0) {
                    throw new IOException ("Invalid string length");
                }
                byte[] msad = new byte[strlen];
                readFully (msad, 0, strlen);
		return SBuffer.getMBString (msad, 0, strlen, charSet);
	    }
	    throw new IOException ("Unknown string encoding format");
        }
}
