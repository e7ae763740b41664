package bea.jolt;

import java.io.UnsupportedEncodingException;

/**
 * Common part of the message buffers. A message is a list of parameters, each written as its int
 * id, the int length of its value and the value. An id is a sequence number and a value type:
 * 0 short, 1 int, 2 byte, 3 float, 4 double, 5 string, 6 bytes, 7 nested message, 8 multibyte
 * string. Strings start with a byte that gives their encoding (see RaDataOutputStream); the int
 * values of message parameters are written in 2 bytes for type 0, 4 otherwise.
 */
abstract class SBuffer {

    /**
     * Type codes must fit in the 4 bits that ID() gives them; every code here is 8 or less.
     */
    static final int T_SHORT = 0, T_INT = 1, T_BYTE = 2, T_FLOAT = 3, T_DOUBLE = 4,
        T_STRING = 5, T_BYTES = 6, T_STRUCT = 7, T_MBSTRING = 8;

    /** Whether strings are sent in the client's multibyte encoding rather than as UTF-8. */
    static boolean jolti18nFlag = false;

    /**
     * The type takes the low 4 bits and the sequence takes the rest, so seq 3 with type 5 gives
     * 0x35 (53). A type above 15 would spill into the sequence.
     */
    static int ID(int seq, int type) {
        return (seq << 4) | type;
    }

    /**
     * Keeps only the low 4 bits, so type(ID(s, t)) == t for t from 0 to 15.
     */
    static int type(int id) {
        return id & 0xf;
    }

    static byte[] getBytes(String s) {
        return getMBBytes(s, MBEncoding.getMBEncoding());
    }

    /**
     * An unknown charset name becomes an unchecked MessageException, so callers need no
     * checked-exception handling.
     */
    static byte[] getMBBytes(String s, String cs) {
        try {
            return s.getBytes(cs);
        } catch (UnsupportedEncodingException e) {
            throw new MessageException(e.toString());
        }
    }

    static String getString(byte[] b, int off, int len) {
        return getMBString(b, off, len, MBEncoding.getMBEncoding());
    }

    static String getMBString(byte[] b, int off, int len, String cs) {
        try {
            return new String(b, off, len, cs);
        } catch (UnsupportedEncodingException e) {
            throw new MessageException(e.toString());
        }
    }
}
