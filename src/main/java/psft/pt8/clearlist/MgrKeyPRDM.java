package psft.pt8.clearlist;

/**
 * The managed object of manager id 54 (see MgrRepository).
 */
public class MgrKeyPRDM extends MgrKey
{
}
