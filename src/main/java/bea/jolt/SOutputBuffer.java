/*
 * Builds an outgoing message as a flat byte stream of id, length and value triples. Int and string
 * values go through begin and end, which reserve a length slot and fill it once the value is
 * written. Raw bytes and nested messages write their known length directly. The buffer and its
 * length then feed SInputBuffer or the session's send.
 */
package bea.jolt;

import java.io.IOException;

/**
 * An outgoing message: parameters are appended to a byte stream (see SBuffer).
 */
class SOutputBuffer extends SBuffer {

    private RaByteArrayOutputStream o_bytes = new RaByteArrayOutputStream(256);
    private RaDataOutputStream o_stream = new RaDataOutputStream(o_bytes);

    RaDataOutputStream getDataStream() {
        return o_stream;
    }

    byte[] getBuf() {
        return o_bytes.getBuf();
    }

    int getLength() {
        return o_bytes.size();
    }

    /**
     * For a T_SHORT id only 2 value bytes are written, and that is how SInputBuffer.getInt tells
     * the two cases apart: it reads a value of length 2 as a short.
     */
    void add(int id, int value) {
        try {
            int pos = begin(id);
            if (type(id) == T_SHORT)
                o_stream.writeShort(value);
            else
                o_stream.writeInt(value);
            end(pos);
        } catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }

    /** Adds a string in the client's multibyte encoding; a null string adds nothing. */
    void add(int id, String value) {
        if (value == null) {
            return;
        }
        try {
            int pos = begin(id);
            o_stream.writeStringenc(value);
            end(pos);
        } catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }

    /** Adds a string in the given encoding (0 UTF-8, 1 UTF-16); a null string adds nothing. */
    void add(int id, String value, int type) {
        if (value == null) {
            return;
        }
        try {
            int pos = begin(id);
            o_stream.writeString(value, type);
            end(pos);
        } catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }

    void add(int id, byte[] value) {
        add(id, value, value.length);
    }

    /**
     * getLength bounds the copy, since the nested buffer's backing array can be longer than the
     * data written into it.
     */
    void add(int id, SOutputBuffer value) {
        add(id, value.getBuf(), value.getLength());
    }

    private void add(int id, byte[] value, int len) {
        try {
            o_stream.writeInt(id);
            o_stream.writeInt(len);
            o_stream.write(value, 0, len);
        } catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }

    /**
     * Returns the offset of a zeroed length slot. Example: in an empty buffer the id takes bytes 0
     * to 3 and pos is 4; after a 4-byte int, end writes 12 - 4 - 4 = 4 into that slot.
     */
    private int begin(int id) throws IOException {
        o_stream.writeInt(id);
        int pos = o_bytes.size();
        o_stream.writeInt(0);
        return pos;
    }

    private void end(int pos) throws IOException {
        o_stream.writeInt(pos, o_bytes.size() - pos - 4);
    }
}
