package psft.pt8.clearlist;

/**
 * The managed object of manager id 51 (see MgrRepository).
 */
public class MgrKeyCLM extends MgrKey
{
}
