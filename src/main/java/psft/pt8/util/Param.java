package psft.pt8.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/** A parameter is a name, value pair.
 */
public class Param extends EntryImpl implements Serializable
{
    public Param(String name, String value)
        throws IllegalArgumentException
    {
        super(name, value);
        if (value == null)
            value = "";
    }

    /** Returns this parameter as a string of the form name=value.*/
    @Override
    public String toString()
    {
        return new StringBuffer(name).append("=").append(value).toString();
    }

    /** Parse a parameter expression defined in a query string of
     * the format fName=fValue. Match the corresponding parameter name
     * and value by ordinal position.
     */
    public static Param parseParam(String qString)
    {
        // parse the field name and value list
        // tokenize the field names and values
        StringBuffer sb = new StringBuffer();
        // The split is at the first '=', so "a=b=c" has name "a" and value "b=c".
        int eq = qString.indexOf('=');
        String name = PSHttpUtil.parseName(eq < 0 ? qString : qString.substring(0, eq), sb);
        // A missing '=' or a trailing '=' gives an empty value.
        if (eq < 0 || eq == qString.length() - 1)
            return new Param(name, "");
        else
            return new Param(name, PSHttpUtil.parseName(qString.substring(eq + 1), sb));
    }
}
