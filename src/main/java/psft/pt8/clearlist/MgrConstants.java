package psft.pt8.clearlist;

/**
 * Marker of the clear list classes. Its constants (the initial version 214748355 and the manager
 * ids) are written inline where they are used.
 */
public interface MgrConstants
{
}
