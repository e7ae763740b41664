package psft.pt8.util;

import java.util.StringTokenizer;

/** A collection of {@link Param elements}.
 */
public class Params extends psft.pt8.cache.KeyToMultipleValuesHashMap
    implements java.io.Serializable
{
    /** Adds a name, value parameter. */
    public void addParam(String name, String value) {
        addParam(new Param(name, value));
    }

    /** Gets Param with name specified. */
    public Param getParam(String name) {
        // A single value is stored as a String and several as an ArrayList. For a list, only the
        // first value is returned.
        Object value = super.get(name);
        if (value==null) {
            return null;
        } else if (value instanceof java.util.ArrayList) {
            return new Param(name, (String)((java.util.ArrayList)value).get(0));
        } else if (value instanceof String) {
            return new Param(name, (String)value);
        }
        return null;

    }

    /** Add parameters defined in the java.util.Map table.  Keys are
     * expected to be Strings; values of type String or String[] are
     * added, other values are skipped. */
    public void addParams(java.util.Map params) {
        // Iteration holds the map's own lock. Each element of a String[] is added under the same
        // key. Keys must be Strings or ClassCastException is thrown.
        synchronized(params) {
          java.util.Set keys = params.keySet();
          java.util.Iterator it = keys.iterator();
          while (it.hasNext()) {
              String key = (String)it.next();
              Object v = params.get(key);
              if (v instanceof String[]) {
                String[] values = (String[])v;
                for (int i=0; i<values.length; i++) {
                  super.put(key, values[i]);
                }
              } else if (v instanceof String) {
                super.put(key, v);
              }
          }
        }
    }


    /** Returns the parameters as a java.util.Map of name to a String
     * value, or to a String[] for names with multiple values. */
    public java.util.Map getParamameterMap()
    {
        // A key with one value maps to a String, and a key with several maps to a String[] copy.
        java.util.HashMap t = new java.util.HashMap(size());
        synchronized(this) {
          java.util.Set keys = this.keySet();
          java.util.Iterator it = keys.iterator();
          while (it.hasNext()) {
              String key = (String)it.next();
              Object v = this.get(key);
              if (v instanceof java.util.ArrayList) {
                t.put(key, (String[])((java.util.ArrayList)v).toArray(new String[0]));
              } else if (v instanceof String) {
                t.put(key, v);
              }
          }
        }
        return t;
    }


    /** Parse parameter expressions defined in a query string of
     * the format fName1=fValue1&fName2=fValue2... */
    public static Params parseParams(String queryParms)
    {
        // The string is turned into bytes with the platform default charset before conversion. A
        // null argument throws here, before the null check.
        queryParms = PSHttpUtil.convUTF8psft(queryParms.getBytes());
        if (queryParms == null) {
            return null;
        }

        // Only one leading '?' and one trailing '&' are removed. Empty pieces from "&&" are
        // skipped by the tokenizer.
        if (queryParms.startsWith("?")) {
            queryParms = queryParms.substring(1);
        }
        if (queryParms.endsWith("&")) {
            queryParms = queryParms.substring(0, queryParms.length() - 1);
        }

        StringTokenizer st = new StringTokenizer(queryParms, "&");
        Params parms = new Params();

        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            // A repeated name adds another value rather than replacing the first.
            parms.addParam(Param.parseParam(s));
        }

        return parms;
    }

    /**
     * Retrieves the values associated with the given name field.
     *
     * @param key the paramter name of interest
     * @return the values return or null if no values are found for
     * the given name
     */
    public String[] getParamameterValues(String key) {
        Object v = this.get(key);
        if (v == null) {
            return null;
        } else if (v instanceof java.util.ArrayList) {
            return (String[])((java.util.ArrayList)v).toArray(new String[0]);
        } else if (v instanceof String) {
            return new String[]{(String)v};
        }
        return null;

    }

    /** Adds a single param to the list of parameters. */
    public void addParam(Param param)
    {
        super.put(param.getName(), param.getValue());
    }

    /**
     * Returns the number of parameters in this parameters list.
     */
    @Override
    public int size() {
        return super.size();
    }

    /**
     * Returns a string representation of this Params object.
     * This is the fully qualified parameter list expression.
     */
    @Override
    public String toString() {
      synchronized(this) {
        if (this.size() == 0) {
            return "";
        }
        java.util.Set keys         = this.keySet();
        java.util.Iterator it = keys.iterator();
        StringBuffer buf      = new StringBuffer();

        // A name with several values is written once per value, so a with values 1 and 2 gives
        // "a=1&a=2". Names and values are written as stored, with no encoding, and name order
        // follows keySet.
        while (it.hasNext()) {
            String key = (String)it.next();
            String[] values = getParamameterValues(key);
            for (int i=0; i<values.length; i++) {
              buf.append(key).append("=");
              buf.append(values[i]);
              buf.append("&");
            }
        }

        String str = buf.toString();
        // Removes the "&" left after the last pair.
        if (str.endsWith("&")) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
      } // synchronized
    }
}
