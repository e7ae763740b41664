/*
 * Part of the stand-in for the application server (see AppServer).
 */
package appserver;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a service call's request or reply, by name, typed by the service's definition
 * (p=NAME,type; see services.txt). On the wire a field's parameter id is its number in the
 * definition (from 1) << 4 | its type.
 */
public final class Fields {

    private static final List<String> TYPES = Arrays.asList(
        "short", "int", "byte", "float", "double", "string", "carray", "struct", "mbstring");

    private final List<String> names = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final Map<String, List<Object>> values = new HashMap<>();

    Fields(String definition) {
        for (String part : definition.split(":")) {
            if (part.startsWith("p=")) {
                String[] f = part.substring(2).split(",");
                names.add(f[0]);
                types.add(TYPES.indexOf(f[1]));
            }
        }
    }

    static Fields read(String definition, byte[] data) {
        Fields fields = new Fields(definition);
        Params p = Params.read(data, 0);
        for (int i = 0; i < p.ids.size(); i++) {
            int id = p.ids.get(i);
            ByteBuffer v = ByteBuffer.wrap(p.values.get(i));
            Object value;
            switch (id & 0xf) {
            case 0: value = v.getShort(); break;
            case 1: value = v.getInt(); break;
            case 2: value = v.get(); break;
            case 3: value = v.getFloat(); break;
            case 4: value = v.getDouble(); break;
            case 6: value = p.values.get(i); break;
            default: value = Params.string(p.values.get(i));
            }
            fields.add(fields.names.get((id >> 4) - 1), value);
        }
        return fields;
    }

    byte[] toBytes() {
        Params p = new Params();
        for (int i = 0; i < names.size(); i++) {
            int type = types.get(i);
            for (Object v : getAll(names.get(i))) {
                ByteBuffer b = ByteBuffer.allocate(8);
                byte[] bytes;
                switch (type) {
                case 0: bytes = Arrays.copyOf(b.putShort(((Number) v).shortValue()).array(), 2); break;
                case 1: bytes = Arrays.copyOf(b.putInt(((Number) v).intValue()).array(), 4); break;
                case 2: bytes = new byte[] { ((Number) v).byteValue() }; break;
                case 3: bytes = Arrays.copyOf(b.putFloat(((Number) v).floatValue()).array(), 4); break;
                case 4: bytes = b.putDouble(((Number) v).doubleValue()).array(); break;
                case 6: bytes = (byte[]) v; break;
                case 8: bytes = Params.string((String) v, 2, Charset.defaultCharset()); break;
                default: bytes = Params.string((String) v, 1, StandardCharsets.UTF_16BE);
                }
                p.add((i + 1) << 4 | type, bytes);
            }
        }
        return p.toBytes();
    }

    public List<Object> getAll(String name) {
        List<Object> v = values.get(name);
        return v == null ? Collections.emptyList() : v;
    }

    public String getString(String name) {
        List<Object> v = getAll(name);
        return v.isEmpty() ? null : (String) v.get(0);
    }

    public byte[] getBytes(String name) {
        List<Object> v = getAll(name);
        return v.isEmpty() ? null : (byte[]) v.get(0);
    }

    /** Adds an occurrence; the field must be in the definition. */
    public Fields add(String name, Object value) {
        if (!names.contains(name))
            throw new IllegalArgumentException("no field " + name);
        values.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        return this;
    }
}
