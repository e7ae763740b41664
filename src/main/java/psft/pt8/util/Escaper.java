/*
 * Percent-encodes a string byte by byte in a chosen charset and decodes it back. The type passed
 * to the constructor picks which ASCII characters get escaped, and any byte above 127 is always
 * escaped.
 */
package psft.pt8.util;

import java.io.UnsupportedEncodingException;

public class Escaper {
    public static int COOKIE = 0;
    public static int URL = 1;
    public static int URL2 = 2;

    /**
     * COOKIE adds '.' to this set. URL2 ignores this set and escapes only the three characters in
     * m_strChars2. Any other type value keeps the base set.
     */
    private String m_strChars = " ;/?:@&=+$,<>\"#%{}|\\^~[]`";
    private String m_strChars2 = ";<>";
    private boolean isURL2 = false;

    public Escaper(int nType) {
        if (nType == COOKIE) {
            m_strChars += ".";
        }
        else if (nType == URL) {
            m_strChars += "%";
        }
        else if (nType == URL2) {
            m_strChars += "%";
            isURL2 = true;
        }
    }

    public String escape (String str) {
    	String ret = escape(str, "UTF8");
    	return ret;
    }

    /**
     * Example: "a b" in UTF8 gives "a%20b", and "é" becomes the two bytes C3 A9, giving "%c3%a9"
     * with lowercase hex. A null enc uses the platform default charset. An unsupported charset
     * retries with "UTF8".
     */
    public String escape (String str, String enc)
    {
        StringBuffer out = new StringBuffer();
        byte[]       byteIn = null;

        if (str == null) return null;

        String strChars = m_strChars;
        if (isURL2) strChars = m_strChars2;

        try {
            if (enc != null) {
                byteIn = str.getBytes(enc);
            }
            else {
                byteIn = str.getBytes();
            }
        }
        catch (UnsupportedEncodingException e) {
            return escape(str, "UTF8");
        }

        for (int i = 0; i < byteIn.length; i++) {
            // Masking turns the signed byte into 0–255, so non-ASCII bytes compare above 127 and
            // are escaped.
            int c = byteIn[i] & 0xff;
            if (c <= 127 && strChars.indexOf(c) == -1) {
                out.append((char) c);
            }
            else {
                out.append("%");
                // always emit two hex digits so unescape can read them back
                if (c < 16) out.append('0');
                out.append(Integer.toHexString(c));
            }
        }
        return out.toString();
    }


    public String unescape (String str) {
    	String ret = unescape(str, "UTF8");
    	return ret;
    }
    /**
     * A '%' with at least two characters after it is decoded as two hex digits; a '%' in either of
     * the last two positions is copied as is. Other characters are cast straight to a byte.
     * Example: "a%20b" gives the bytes a, 0x20, b, which decode to "a b". Invalid hex throws
     * NumberFormatException.
     */
    public String unescape (String str, String enc)
    {
       if (str == null) return null;

       String strEscape = "";
       // Each input character yields at most one byte, so the input length is always enough room.
       byte[] byteOut = new byte[str.length()];
       int i = 0, j = 0;

        while (i < str.length()) {
            char c = str.charAt(i);
            if (c == '%') {
                if (str.length() > (i+2)) {
                    strEscape = str.substring(i + 1, i + 3);
                    byteOut[j++] = (byte) Integer.parseInt(strEscape, 16);
                    i = i + 3;
                }
                else {
                    byteOut[j++] = (byte) c;
                    i++;
                }
            }
            else {
                byteOut[j++] = (byte) c;
                i++;
            }
        }
        try {
            if (enc != null) return new String(byteOut, 0, j, enc);
            return new String(byteOut, 0, j);
        }
        catch (UnsupportedEncodingException e) {
            return unescape(str, "UTF8");
        }
    }

}
