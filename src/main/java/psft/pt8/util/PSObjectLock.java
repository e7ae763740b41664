package psft.pt8.util;

import java.io.Serializable;

/**
 * Utility class for synchronizing multi-thread access to a shared object.
 *
 **/

public class PSObjectLock implements Serializable
{
}
