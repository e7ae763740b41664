package psft.pt8.util;

import java.math.BigInteger;
import java.util.Random;

/**
* This is a wrapper for the Java API Random class. The first instance builds
* a seed from the current time, the current thread's identity hash code and
* the free memory, and initializes a Random shared by all instances.
*/
public class Randomizer
{
    /**
     * Shared by all instances. Only the first constructor call seeds it.
     */
    static Random r = null;

    /**
    * We do our own initialization here.
    */
    public Randomizer()
    {
        // The check is not synchronized, so instances created at the same moment on several
        // threads may each build a seed.
        if (r == null)
        {
            Long hashcode =
                new Long(System.identityHashCode (Thread.currentThread()));
            BigInteger bighashcode = new BigInteger(hashcode.toString());

            Long time = new Long(System.currentTimeMillis());
            BigInteger bigtime = new BigInteger(time.toString());
            Long memory = new Long (Runtime.getRuntime().freeMemory());
            BigInteger bigmemory = new BigInteger (memory.toString());
            //perform the seed generation            
            BigInteger seed = new BigInteger(bigtime.toString());
            seed = seed.shiftLeft(4);
            seed = seed.xor(bighashcode);
            seed = seed.shiftRight(4);
            seed = seed.xor(bigmemory);
            
            r = new Random(seed.longValue());
        }
    }

    /**
    * We wrap the java api call here.
    */
    public int nextInt()
    {
        int x = r.nextInt();
        return x;
    }

    
}
