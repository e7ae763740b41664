package bea.jolt;

import java.util.Hashtable;

/**
 * The settings of a session: APPADDRESS (//host:port of the server), and IDLETIMEOUT,
 * SENDTIMEOUT and RECVTIMEOUT in seconds (0: none).
 */
public class JoltSessionAttributes
{
    private Hashtable a_values = new Hashtable();

    /**
     * A later value replaces an earlier one under the same name. Hashtable rejects a null value
     * with NullPointerException.
     */
    public void setString(String name, String value)
    {
        a_values.put(name, value);
    }

    public void setInt(String name, int value)
    {
        a_values.put(name, Integer.valueOf(value));
    }

    String getString(String name)
    {
        return (String) a_values.get(name);
    }

    int getInt(String name, int dflt)
    {
        // A value stored with setString makes this throw ClassCastException.
        Integer v = (Integer) a_values.get(name);
        return v == null ? dflt : v.intValue();
    }

    public String JoltClientVersion()
    {
        // Reports the protocol version the header code uses.
        return "Jolt client, protocol version " + MsgHdr.VERSION;
    }
}
