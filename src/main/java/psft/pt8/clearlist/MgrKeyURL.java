package psft.pt8.clearlist;

/**
 * The managed object of manager id 53 (see MgrRepository).
 */
public class MgrKeyURL extends MgrKey
{
}
