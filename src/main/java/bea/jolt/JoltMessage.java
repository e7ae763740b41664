/*
 * Holds, per field number, a node with the field's values in occurrence order, created the first
 * time a field is set or decoded. Every setter goes through put, which checks the name and type
 * against the definition, so a message holds only fields the definition declares; getters look
 * values up without a type check and fall back to the caller's default. serialize writes the
 * fields in definition order; unserialize clears the message and rebuilds it from a received
 * buffer.
 */
package bea.jolt;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The field values of a service call's request or reply, checked against the service's
 * definition. On the wire each occurrence is a parameter whose id is the field's number and type
 * (see SBuffer); strings travel as UTF-16, multibyte strings in the client's encoding.
 */
public class JoltMessage implements Message
{
    private JoltDefinition m_def;
    /**
     * Keyed by the field's number as an Integer; each value is a VNode whose vector holds the
     * occurrences.
     */
    private Hashtable m_fields = new Hashtable();

    public JoltMessage(JoltDefinition def)
    {
        m_def = def;
    }

    public void clear()
    {
        m_fields.clear();
    }

    boolean includeMBString()
    {
        // A field whose occurrences were all removed by deleteItem keeps an empty node and does
        // not count.
        for (Enumeration e = m_fields.elements(); e.hasMoreElements(); ) {
            VNode n = (VNode) e.nextElement();
            if (m_def.getParam(n.v_id).p_type == SBuffer.T_MBSTRING && !n.v_values.isEmpty())
                return true;
        }
        return false;
    }

    void serialize(SOutputBuffer out)
    {
        // Walking the definition rather than the table puts fields on the wire in field-number
        // order, each occurrence as its own parameter.
        for (Enumeration e = m_def.getParams(); e.hasMoreElements(); ) {
            JoltParam p = (JoltParam) e.nextElement();
            VNode n = (VNode) m_fields.get(Integer.valueOf(p.p_id));
            if (n == null)
                continue;
            // The wire id combines field number and type; unserialize gets the number back as id
            // >> 4.
            int id = SBuffer.ID(p.p_id, p.p_type);
            for (int i = 0; i < n.v_values.size(); i++) {
                Object v = n.v_values.elementAt(i);
                switch (p.p_type) {
                case SBuffer.T_STRING:
                    out.add(id, (String) v, 1);
                    break;
                case SBuffer.T_MBSTRING:
                    out.add(id, (String) v);
                    break;
                case SBuffer.T_INT:
                    out.add(id, ((Integer) v).intValue());
                    break;
                case SBuffer.T_BYTES:
                    out.add(id, (byte[]) v);
                    break;
                default:
                    // short, byte, float and double become fixed-width bytes in number().
                    out.add(id, number(p.p_type, (Number) v));
                }
            }
        }
    }

    void unserialize(SInputBuffer in, String mbencoding)
    {
        clear();
        // An encoding passed in wins over the one the buffer carries.
        String cs = mbencoding != null ? mbencoding : in.mbencoding;
        try {
            for (int i = 0; i < in.i_ids.size(); i++) {
                int id = ((Integer) in.i_ids.elementAt(i)).intValue();
                byte[] v = (byte[]) in.i_values.elementAt(i);
                JoltParam p = m_def.getParam(id >> 4);
                // A parameter whose number is not in the definition, or whose type differs, fails
                // the whole decode, and the message keeps the values decoded before it.
                if (p == null || p.p_type != SBuffer.type(id))
                    throw new MessageException(Jolt.getString("JoltMessage_unknown_field") + id);
                // A value shorter than its type needs makes ByteBuffer throw
                // BufferUnderflowException, which becomes a MessageException below.
                ByteBuffer b = ByteBuffer.wrap(v);
                Object value;
                switch (p.p_type) {
                case SBuffer.T_SHORT:  value = Short.valueOf(b.getShort()); break;
                case SBuffer.T_INT:    value = Integer.valueOf(b.getInt()); break;
                case SBuffer.T_BYTE:   value = Byte.valueOf(b.get()); break;
                case SBuffer.T_FLOAT:  value = Float.valueOf(b.getFloat()); break;
                case SBuffer.T_DOUBLE: value = Double.valueOf(b.getDouble()); break;
                case SBuffer.T_BYTES:  value = v; break;
                // Both string and mbstring values are decoded with cs.
                default:               value = SInputBuffer.decodeString(v, cs);
                }
                // Appending keeps the buffer's order as the occurrence order.
                node(p, null).v_values.addElement(value);
            }
        } catch (IOException | BufferUnderflowException e) {
            throw new MessageException(e.toString());
        }
    }

    /**
     * Big-endian, as ByteBuffer writes by default: a short gives 2 bytes, a byte 1, a float 4, and
     * any other type a double's 8.
     */
    private static byte[] number(int type, Number v)
    {
        switch (type) {
        case SBuffer.T_SHORT:  return ByteBuffer.allocate(2).putShort(v.shortValue()).array();
        case SBuffer.T_BYTE:   return new byte[] { v.byteValue() };
        case SBuffer.T_FLOAT:  return ByteBuffer.allocate(4).putFloat(v.floatValue()).array();
        default:               return ByteBuffer.allocate(8).putDouble(v.doubleValue()).array();
        }
    }

    /** The field's values; the field must be of the given type. */
    private VNode node(String name, int type)
    {
        JoltParam p = m_def.getParam(name);
        if (p == null || p.p_type != type)
            throw new MessageException(Jolt.getString("JoltMessage_unknown_field") + name);
        return node(p, name);
    }

    /**
     * Creates the node on first use; the name is null when it comes from unserialize.
     */
    private VNode node(JoltParam p, String name)
    {
        Integer key = Integer.valueOf(p.p_id);
        VNode n = (VNode) m_fields.get(key);
        if (n == null) {
            n = new VNode(name, p.p_id);
            m_fields.put(key, n);
        }
        return n;
    }

    private void put(String name, int type, int occ, Object value)
    {
        VNode n = node(name, type);
        // A negative occ or one equal to the count appends, a smaller occ replaces, a larger one
        // throws: with two values, occ 2 appends, 1 replaces, 3 fails.
        if (occ < 0 || occ == n.v_values.size())
            n.v_values.addElement(value);
        else if (occ < n.v_values.size())
            n.v_values.setElementAt(value, occ);
        else
            throw new MessageException(Jolt.getString("JoltMessage_no_such_occurrence") + name + "[" + occ + "]");
    }

    private Object get(String name, int occ)
    {
        JoltParam p = m_def.getParam(name);
        VNode n = p == null ? null : (VNode) m_fields.get(Integer.valueOf(p.p_id));
        // null for an unknown name, an absent field or an occurrence past the end; the type is not
        // checked here.
        return n == null || occ >= n.v_values.size() ? null : n.v_values.elementAt(occ);
    }

    public void addByte(String name, byte value) { put(name, SBuffer.T_BYTE, -1, Byte.valueOf(value)); }
    public void addShort(String name, short value) { put(name, SBuffer.T_SHORT, -1, Short.valueOf(value)); }
    public void addInt(String name, int value) { put(name, SBuffer.T_INT, -1, Integer.valueOf(value)); }
    public void addFloat(String name, float value) { put(name, SBuffer.T_FLOAT, -1, Float.valueOf(value)); }
    public void addDouble(String name, double value) { put(name, SBuffer.T_DOUBLE, -1, Double.valueOf(value)); }
    public void addString(String name, String value) { put(name, SBuffer.T_STRING, -1, value); }
    /**
     * Arrays.copyOf takes the first len bytes, padding with zeros if len exceeds the array, so
     * later changes to the caller's array do not reach the message.
     */
    public void addBytes(String name, byte[] value, int len) { put(name, SBuffer.T_BYTES, -1, Arrays.copyOf(value, len)); }
    public void addMBString(String name, String value) { put(name, SBuffer.T_MBSTRING, -1, value); }

    /**
     * Each of these writes occurrence 0, which put appends when the field is still empty.
     */
    public void setByte(String name, byte value) { setByteItem(name, 0, value); }
    public void setShort(String name, short value) { setShortItem(name, 0, value); }
    public void setInt(String name, int value) { setIntItem(name, 0, value); }
    public void setFloat(String name, float value) { setFloatItem(name, 0, value); }
    public void setDouble(String name, double value) { setDoubleItem(name, 0, value); }
    public void setString(String name, String value) { setStringItem(name, 0, value); }
    public void setBytes(String name, byte[] value, int len) { setBytesItem(name, 0, value, len); }
    public void setMBString(String name, String value) { setMBStringItem(name, 0, value); }

    public void setByteItem(String name, int occ, byte value) { put(name, SBuffer.T_BYTE, occ, Byte.valueOf(value)); }
    public void setShortItem(String name, int occ, short value) { put(name, SBuffer.T_SHORT, occ, Short.valueOf(value)); }
    public void setIntItem(String name, int occ, int value) { put(name, SBuffer.T_INT, occ, Integer.valueOf(value)); }
    public void setFloatItem(String name, int occ, float value) { put(name, SBuffer.T_FLOAT, occ, Float.valueOf(value)); }
    public void setDoubleItem(String name, int occ, double value) { put(name, SBuffer.T_DOUBLE, occ, Double.valueOf(value)); }
    public void setStringItem(String name, int occ, String value) { put(name, SBuffer.T_STRING, occ, value); }
    public void setBytesItem(String name, int occ, byte[] value, int len) { put(name, SBuffer.T_BYTES, occ, Arrays.copyOf(value, len)); }
    public void setMBStringItem(String name, int occ, String value) { put(name, SBuffer.T_MBSTRING, occ, value); }

    public void delete(String name)
    {
        JoltParam p = m_def.getParam(name);
        // An unknown name is ignored.
        if (p != null)
            m_fields.remove(Integer.valueOf(p.p_id));
    }

    public void deleteItem(String name, int occ)
    {
        JoltParam p = m_def.getParam(name);
        VNode n = p == null ? null : (VNode) m_fields.get(Integer.valueOf(p.p_id));
        // Occurrences after the removed one move down by one; an occurrence past the end is
        // ignored.
        if (n != null && occ < n.v_values.size())
            n.v_values.removeElementAt(occ);
    }

    public int getOccurrenceCount(String name)
    {
        JoltParam p = m_def.getParam(name);
        VNode n = p == null ? null : (VNode) m_fields.get(Integer.valueOf(p.p_id));
        // 0 both for an unknown name and for a field with no values.
        return n == null ? 0 : n.v_values.size();
    }

    public byte getByteDef(String name, byte d) { return getByteItemDef(name, 0, d); }
    public short getShortDef(String name, short d) { return getShortItemDef(name, 0, d); }
    public int getIntDef(String name, int d) { return getIntItemDef(name, 0, d); }
    public float getFloatDef(String name, float d) { return getFloatItemDef(name, 0, d); }
    public double getDoubleDef(String name, double d) { return getDoubleItemDef(name, 0, d); }
    public String getStringDef(String name, String d) { return getStringItemDef(name, 0, d); }
    public String getMBStringDef(String name, String d) { return getMBStringItemDef(name, 0, d); }
    public byte[] getBytesDef(String name, byte[] d) { return getBytesItemDef(name, 0, d); }

    /**
     * Numeric values are read through Number, so a short field can be read with getIntItemDef; a
     * non-numeric value there throws ClassCastException.
     */
    public byte getByteItemDef(String name, int occ, byte d) { Object v = get(name, occ); return v == null ? d : ((Number) v).byteValue(); }
    public short getShortItemDef(String name, int occ, short d) { Object v = get(name, occ); return v == null ? d : ((Number) v).shortValue(); }
    public int getIntItemDef(String name, int occ, int d) { Object v = get(name, occ); return v == null ? d : ((Number) v).intValue(); }
    public float getFloatItemDef(String name, int occ, float d) { Object v = get(name, occ); return v == null ? d : ((Number) v).floatValue(); }
    public double getDoubleItemDef(String name, int occ, double d) { Object v = get(name, occ); return v == null ? d : ((Number) v).doubleValue(); }
    public String getStringItemDef(String name, int occ, String d) { Object v = get(name, occ); return v == null ? d : (String) v; }
    /**
     * Strings and multibyte strings are stored alike as String, so this reads the same way.
     */
    public String getMBStringItemDef(String name, int occ, String d) { return getStringItemDef(name, occ, d); }
    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getBytesItemDef(String name, int occ, byte[] d) { Object v = get(name, occ); return v == null ? d : (byte[]) v; }
}
