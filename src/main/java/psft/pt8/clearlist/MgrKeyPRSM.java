package psft.pt8.clearlist;

/**
 * The managed object of manager id 55 (see MgrRepository).
 */
public class MgrKeyPRSM extends MgrKey
{
}
