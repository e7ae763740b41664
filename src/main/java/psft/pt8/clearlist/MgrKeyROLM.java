package psft.pt8.clearlist;

/**
 * The managed object of manager id 75 (see MgrRepository).
 */
public class MgrKeyROLM extends MgrKey
{
}
