package bea.jolt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each int key, stored as an Integer, maps to the first IOBuf of a chain. The other buffers for
 * that key hang off it through its next pointer.
 */
final class InQ extends Hashtable 
{    
    //------------------------------------------------------------------------------------------
    // append()
    //
    // Given an int and a IOBuf, this function checks to see if the IOBuf is
    // already in the hash table.  If not, the IOBuf is put in the hash table.
    // If the IOBuf is already in the hash table, then a linked list of IOBufs
    // is started with the new IOBuf as the second item. The count of the number
    // of IOBuf objects in the linked list of IOBuf objects is returned.
    //
    // This is a synchronized method so that only one thread can access the list
    //
    //------------------------------------------------------------------------------------------
    
    synchronized int append(int key, IOBuf iobuf)
    {
        String s = "InQ.append(): ";
        // This calls the int overload below, which boxes the key.
        IOBuf queueBuf = this.get(key);
        
        if (queueBuf == null) {
            super.put(new Integer(key),iobuf);
            return 1;
        }
        // The whole append runs under this table's lock, so two appends to the same key cannot
        // interleave.
        return (queueBuf.appendBuf(iobuf));
    }
    
    //------------------------------------------------------------------------------------------
    // notifyAllBuf()
    //
    // Notifies every linked list of IOBuf objects in the table, holding the
    // table's lock while walking its elements.
    //
    //------------------------------------------------------------------------------------------
    
    synchronized void notifyAllBuf(int mask, int status)
    {
        // The table lock is held first and each chain's lock is taken inside it while the chain is
        // notified.
        Enumeration e = this.elements();
        while (e.hasMoreElements()) {
            IOBuf first = (IOBuf)e.nextElement();
            first.notifyAllBuf(mask, status);
        }
    }
    
    //------------------------------------------------------------------------------------------
    // get()
    //
    // This method extends the super class get() method.
    //
    // This is a synchronized method so that only one thread can access the list
    //
    //------------------------------------------------------------------------------------------
    
    synchronized IOBuf get(int index)
    {
        return (IOBuf)super.get(new Integer(index));
    }
    
    //------------------------------------------------------------------------------------------
    // remove()
    //
    // This method extends the super class remove() method. The second IOBuf object is
    // returned to the hash table if both IOBufs are to be kept.
    //
    // This is a synchronized method so that only one thread can access the list
    //
    //------------------------------------------------------------------------------------------
    
    synchronized void remove(int index)
    {
        IOBuf queueBuf = (IOBuf)super.remove(new Integer(index));
        
        // If nothing were returned then there is nothing further to do
        
        if (queueBuf == null) {
            return;
        }
        
        // If there is anything left in the linked list, then put the first
        // object of the linked list into the hash table
        
        IOBuf keeperBuf = queueBuf.getNext();
        if (keeperBuf != null) {
            super.put(new Integer(index), keeperBuf);
        }
    }

    //------------------------------------------------------------------------------------------
    // removeAll()
    //
    // Removes the whole linked list of IOBuf objects stored under the given key.
    //
    // This is a synchronized method so that only one thread can access the list
    //
    //------------------------------------------------------------------------------------------
    
    synchronized void removeAll(int index)
    {
        // Unlike remove(int), this drops the whole chain at once.
        super.remove(new Integer(index));
    }
    
}
