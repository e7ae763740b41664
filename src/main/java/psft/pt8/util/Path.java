/*
 * Keeps an ordered list of path entries and renders them with one separator, the platform file
 * separator unless another is given. Rendering starts with the separator and follows each non-null
 * entry with it: entries "a" and "b" with "/" give "/a/b/", and an empty path gives "/".
 */
package psft.pt8.util;

import java.io.File;
import java.util.Vector;

public class Path extends Vector
{
    protected String sep;

    public Path ()
    {
        sep = File.separator;
    }

    public Path (String separator)
    {
        sep = separator;
    }

    public Path addToPath (Object pathEntry)
    {
        super.add (pathEntry);
        return this;
    }

    public String getPathAsString ()
    {
        return toString ();
    }

    public synchronized Object clone ()
    {
        int n = size ();
        Path v = new Path (this.sep);
        
        for (int i = 0; i < n; i++)
        {
            v.addToPath(get (i));
        }

        return v;
    }

    public synchronized String toString ()
    {
        StringBuffer buf = new StringBuffer (sep);
        for (int i = 0; i < size (); i++ )
        {
            Object obj = get (i);
            if (obj != null)
            {
                buf.append (obj.toString ()).
                        append (sep);
            }
        }
        return buf.toString ();
    }
}
