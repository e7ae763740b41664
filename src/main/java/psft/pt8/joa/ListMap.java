/*
 * Stores values under case-insensitive names while also keeping insertion order, so items can be
 * fetched by position or by name.
 */
package psft.pt8.joa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

class ListMap implements Serializable
{
  public void add(String sName, Object oValue)
  {
    // A repeated name replaces the map entry, but the list keeps both values, so size() counts
    // duplicates.
    m_mapItems.put(sName.toUpperCase(), oValue);
    m_listItems.add(oValue);
  }

  public Object get(String sName)
  {
    return m_mapItems.get(sName.toUpperCase());
  }

  public Object get(int nIndex)
  {
    return m_listItems.get(nIndex);
  }

  public int size()
  {
    return m_listItems.size();
  }

  public Iterator iterator()
  {
    return m_listItems.iterator();
  }

  public Iterator sortedIterator()
  {
    return m_mapItems.values().iterator();
  }

  private SortedMap m_mapItems = new TreeMap();
  private List      m_listItems = new ArrayList();
}
