/*
 * Hashtable in which each key maps to an ArrayList of values. put appends to that list, first
 * wrapping any non-list value already stored, and with onlyUnique skips values already present by
 * equals. putList replaces a key's list outright.
 */
package psft.pt8.cache;

import java.util.ArrayList;
import java.util.Hashtable;

public class KeyToMultipleValuesHashMap extends Hashtable
{
    public synchronized Object put(Object key, Object value, boolean onlyUnique) 
    {
        Object list = get(key);
     
        if (list == null) list = new ArrayList();        
        else if (!(list instanceof ArrayList)) 
        {
          Object tmp = list;
          list = new ArrayList();
          ((ArrayList)list).add(tmp);
        }    
        
        //storing the list under the key
        super.put(key, list);
                
        if (onlyUnique && ((ArrayList)list).contains(value))
            return list;            
              
        ((ArrayList)list).add(value); 
        return list;           
    }
    
    public synchronized Object put(Object key, Object value) 
    {
       return put(key, value, false);
    }

    public Object putList(Object key, ArrayList al) 
    {
        return super.put(key, al);
    }

}
