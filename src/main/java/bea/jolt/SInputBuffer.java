package bea.jolt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

/**
 * An incoming message: the parameters that follow a header of the given length, in the order
 * they came (see SBuffer).
 */
class SInputBuffer extends SBuffer {

    /** Character set of the multibyte strings, as the sender gives it; null for this client's. */
    String mbencoding;

    /**
     * Reads the whole message from offset 0, header included.
     */
    private ExtDataInputStream i_stream;
    /**
     * Parallel to i_values: entry n is the id of value n, in wire order.
     */
    Vector i_ids = new Vector();
    Vector i_values = new Vector();

    SInputBuffer(int hdrlen, byte[] bytes) throws IOException {
        parse(hdrlen, bytes);
    }

    /** Reads an outgoing message back; a message this client wrote is always well formed. */
    SInputBuffer(int hdrlen, SOutputBuffer out) {
        try {
            // Trimmed to the written length, because any spare capacity in the buffer would
            // otherwise be parsed as more parameters.
            parse(hdrlen, Arrays.copyOf(out.getBuf(), out.getLength()));
        } catch (IOException e) {
        }
    }

    private void parse(int hdrlen, byte[] bytes) throws IOException {
        i_stream = new ExtDataInputStream(new ByteArrayInputStream(bytes));
        // ByteBuffer reads big-endian. Parameters run to the end of the array, with no count or
        // terminator.
        ByteBuffer b = ByteBuffer.wrap(bytes, hdrlen, bytes.length - hdrlen);
        try {
            while (b.hasRemaining()) {
                i_ids.addElement(Integer.valueOf(b.getInt()));
                byte[] value = new byte[b.getInt()];
                b.get(value);
                i_values.addElement(value);
            }
        } catch (RuntimeException e) {
            // A truncated value or a negative length (buffer underflow, negative array size) comes
            // out as IOException.
            throw new IOException(e.toString());
        }
    }

    DataInputStream getDataStream() {
        return i_stream;
    }

    int getInt(int id, int dflt) throws IOException {
        byte[] v = value(id);
        // A 2-byte value is a short and sign-extends, so 0xFFFF reads as -1.
        return v == null ? dflt : v.length == 2 ? ByteBuffer.wrap(v).getShort() : ByteBuffer.wrap(v).getInt();
    }

    String getString(int id, String dflt) throws IOException {
        byte[] v = value(id);
        return v == null ? dflt : decodeString(v, mbencoding);
    }

    byte[] getBytes(int id, byte[] dflt) {
        byte[] v = value(id);
        return v == null ? dflt : v;
    }

    SInputBuffer getStruct(int id, SInputBuffer dflt) throws IOException {
        byte[] v = value(id);
        // Nested messages carry no header, hence a header length of 0.
        return v == null ? dflt : new SInputBuffer(0, v);
    }

    /** Reads a string value in any of its encodings; cs is the multibyte one (null: this client's). */
    static String decodeString(byte[] v, String cs) throws IOException {
        ExtDataInputStream in = new ExtDataInputStream(new ByteArrayInputStream(v));
        // A leading byte 2 marks a multibyte string. Anything else, including an empty value, goes
        // to readString.
        if (v.length > 0 && v[0] == 2) {
            return in.readMBString(cs != null ? cs : MBEncoding.getMBEncoding());
        }
        return in.readString();
    }

    private byte[] value(int id) {
        // When an id repeats, only its first occurrence is found.
        int i = i_ids.indexOf(Integer.valueOf(id));
        return i < 0 ? null : (byte[]) i_values.elementAt(i);
    }
}
