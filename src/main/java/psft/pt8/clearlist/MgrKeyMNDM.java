package psft.pt8.clearlist;

/**
 * The managed object of manager id 25 (see MgrRepository).
 */
public class MgrKeyMNDM extends MgrKey
{
}
