package psft.pt8.jb;

import java.io.IOException;
import java.util.Vector;

/**
 * Vector of ContentEntry objects.
 */
public class ContentList extends Vector
{
	/**
	 * Constructor
	 */
	public ContentList(int nInitCap)
	{
		super(nInitCap);
	}

	/**
	 * Add an entry into the list
	 *
	 * @param elem ContentEntry to add.
	 *
	 */
	public void addEntry(ContentEntry elem)
	{
		addElement(elem);
	}

  public void deleteEntries(String contentDir)
  {
    for (int i = 0; i < size(); i++)
    {
      ContentEntry c = (ContentEntry) elementAt(i);
      // Failures on one entry are ignored so the rest are still deleted.
      try { c.deleteEntry(contentDir);} catch (IOException e) {}
    }
  }


}
