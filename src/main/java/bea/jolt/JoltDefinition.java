/*
 * Parses the definition text once, in the constructor, into a name, a kind, an attribute table and
 * a list of fields numbered from 1 in order; the other methods only read these. JoltMessage finds
 * fields by name when values are set and by number when a reply is decoded.
 */
package bea.jolt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A repository definition, made from its text: the key ("SVC/" and the service name), then
 * attributes and fields, each ended by ':'. An attribute is name=value (ver= the version, ex=0 a
 * definition kept from non-admin sessions); a field is p=NAME,type with type one of byte, short,
 * int, float, double, string, carray, mbstring. Example:
 * <pre>SVC/TOUPPER:ver=1:p=TEXT,string:p=RESULT,string:</pre>
 */
public class JoltDefinition implements Definition
{
    /**
     * A field's type code is its index here, so this order fixes the codes that JoltMessage
     * compares with SBuffer's types.
     */
    private static final String[] TYPES =
        { "short", "int", "byte", "float", "double", "string", "carray", "struct", "mbstring" };

    private String d_name;
    private int d_type;
    private Hashtable d_props = new Hashtable();
    private Hashtable d_params = new Hashtable();
    private JoltParam d_first;

    public JoltDefinition(String text)
    {
        // The example splits into SVC/TOUPPER, ver=1, p=TEXT,string and p=RESULT,string; split
        // drops the trailing empty part.
        String[] parts = text.split(":");
        int slash = parts[0].indexOf('/');
        d_name = parts[0].substring(slash + 1);
        d_type = parts[0].startsWith("SVC/") ? Request.SERVICE : Request.QUEUE;
        JoltParam last = null;
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0)
                continue;
            String name = parts[i].substring(0, eq);
            String value = parts[i].substring(eq + 1);
            if (!name.equals("p")) {
                d_props.put(name, value);
                continue;
            }
            int comma = value.indexOf(',');
            String type = value.substring(comma + 1);
            int t = 0;
            while (t < TYPES.length && !TYPES[t].equals(type))
                t++;
            // A field without a comma or with an unknown type fails the whole definition.
            if (comma < 0 || t == TYPES.length)
                throw new DefinitionException(text);
            // Numbers follow the table's size, so TEXT gets 1 and RESULT 2.
            JoltParam p = new JoltParam(value.substring(0, comma), d_params.size() + 1, t);
            d_params.put(p.p_name, p);
            if (last == null)
                d_first = p;
            else
                last.p_nextParam = p;
            last = p;
        }
    }

    public int getType()
    {
        return d_type;
    }

    public String getName()
    {
        return d_name;
    }

    public int getVersion()
    {
        String v = (String) d_props.get("ver");
        // 0 when the text has no ver; a non-numeric value throws NumberFormatException.
        return v == null ? 0 : Integer.parseInt(v);
    }

    public Enumeration getParams()
    {
        return new ParamEnumeration(d_first);
    }

    public String getProperty(String name)
    {
        return (String) d_props.get(name);
    }

    JoltParam getParam(String name)
    {
        return (JoltParam) d_params.get(name);
    }

    JoltParam getParam(int id)
    {
        // Linear walk of the list; unserialize decodes by number through here.
        for (JoltParam p = d_first; p != null; p = p.p_nextParam)
            if (p.p_id == id)
                return p;
        return null;
    }

    String id2name(int id)
    {
        JoltParam p = getParam(id);
        return p == null ? null : p.p_name;
    }
}
