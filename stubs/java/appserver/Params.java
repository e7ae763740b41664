/*
 * Part of the stand-in for the application server (see AppServer).
 */
package appserver;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parameters as the bea.jolt client writes them: int id, int length, value. A string value
 * starts with its encoding: 0 UTF-8, 1 UTF-16, 2 the client's charset, then its int length.
 */
final class Params {

    final List<Integer> ids = new ArrayList<>();
    final List<byte[]> values = new ArrayList<>();

    static Params read(byte[] data, int offset) {
        Params p = new Params();
        ByteBuffer b = ByteBuffer.wrap(data, offset, data.length - offset);
        while (b.hasRemaining()) {
            p.ids.add(b.getInt());
            byte[] v = new byte[b.getInt()];
            b.get(v);
            p.values.add(v);
        }
        return p;
    }

    byte[] get(int id) {
        int i = ids.indexOf(id);
        return i < 0 ? null : values.get(i);
    }

    String getString(int id) {
        byte[] v = get(id);
        return v == null ? null : string(v);
    }

    Params add(int id, byte[] value) {
        ids.add(id);
        values.add(value);
        return this;
    }

    Params addInt(int id, int value) {
        return add(id, ByteBuffer.allocate(4).putInt(value).array());
    }

    Params addString(int id, String value) {
        return add(id, string(value, 1, StandardCharsets.UTF_16BE));
    }

    byte[] toBytes() {
        int n = 0;
        for (byte[] v : values)
            n += 8 + v.length;
        ByteBuffer b = ByteBuffer.allocate(n);
        for (int i = 0; i < ids.size(); i++)
            b.putInt(ids.get(i)).putInt(values.get(i).length).put(values.get(i));
        return b.array();
    }

    static String string(byte[] v) {
        Charset cs = v[0] == 0 ? StandardCharsets.UTF_8 : v[0] == 1 ? StandardCharsets.UTF_16BE : Charset.defaultCharset();
        return new String(Arrays.copyOfRange(v, 5, v.length), cs);
    }

    static byte[] string(String s, int type, Charset cs) {
        byte[] bytes = s.getBytes(cs);
        return ByteBuffer.allocate(5 + bytes.length).put((byte) type).putInt(bytes.length).put(bytes).array();
    }
}
