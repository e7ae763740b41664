package psft.pt8.clearlist;

/**
 * The managed object of manager id 52 (see MgrRepository).
 */
public class MgrKeyUPM extends MgrKey
{
}
