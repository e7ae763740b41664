package psft.pt8.clearlist;

/**
 * A listener registered with a MgrRepository for one manager id.
 */
public interface IListen
{
}
