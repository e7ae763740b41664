package psft.pt8.clearlist;

/**
 * The managed object of manager id 60 (see MgrRepository).
 */
public class MgrKeyPRUF extends MgrKey
{
}
